/*
 * Drives a floating button from its list's scroll callbacks. onScroll compares the first visible
 * row and its pixel offset with those from the previous call to find the direction, and setVisible
 * acts only when the button's visibility actually changes. The held flag, set by hide and cleared
 * by show, keeps upward scrolling from bringing the button back.
 */
package list;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;

import com.zenrotro.symefen.R;

/**
 * Hides a floating button while its list scrolls down and shows it again when the list scrolls
 * up. After {@link #hide()} the button stays hidden, whatever the scrolling, until
 * {@link #show()}.
 */
public class FabScrollListener implements AbsListView.OnScrollListener {

    private final ImageButton fab;
    private final Context context;

    /**
     * Set by hide() and cleared by show(); scrolling does not show the button meanwhile.
     */
    private boolean held;

    /**
     * Row index and top offset of the first visible row at the previous onScroll; both start at 0,
     * the top of the list.
     */
    private int lastFirstVisible;
    private int lastTop;

    public FabScrollListener(ImageButton fab, Context context) {
        this.fab = fab;
        this.context = context;
    }

    public void hide() {
        held = true;
        setVisible(false);
    }

    public void show() {
        held = false;
        setVisible(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the scroll position matters.
    }

    /**
     * The direction comes from the first visible row: a later row, or the same row moved
     * further up, means the list scrolls down.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        // With no child views the offset counts as 0.
        int top = first == null ? 0 : first.getTop();

        // For example, going from row 3 at top -10 to row 3 at top -40 hides the button, and then
        // going to row 2 at top -5 shows it unless held. When neither the row nor the offset
        // changes, the button is left alone.
        if (firstVisibleItem > lastFirstVisible || (firstVisibleItem == lastFirstVisible && top < lastTop)) {
            setVisible(false);
        } else if (firstVisibleItem < lastFirstVisible || top > lastTop) {
            if (!held) {
                setVisible(true);
            }
        }
        lastFirstVisible = firstVisibleItem;
        lastTop = top;
    }

    private void setVisible(boolean visible) {
        // Fades in only on a real change from hidden, so repeated scroll calls do not restart the
        // animation; hiding stops any running fade-in first.
        if (visible && fab.getVisibility() != View.VISIBLE) {
            fab.setVisibility(View.VISIBLE);
            fab.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
        } else if (!visible && fab.getVisibility() != View.GONE) {
            fab.clearAnimation();
            fab.setVisibility(View.GONE);
        }
    }
}
