/*
 * Robolectric tests of StateDrawable, which shows the child whose state set matches the current
 * view state. One checks that the red pressed child shows only while state_pressed is present and
 * the blue wildcard child otherwise. The other checks that mutate gives a copy its own StateSets,
 * so a child added to the copy leaves the original it was built from unchanged.
 */
package statedrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.StateSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateDrawableTest {
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] FOCUSED = {android.R.attr.state_focused};

    /** Builds a drawable with a pressed (red) child and a wildcard (blue) child. */
    private static StateDrawable pressedOrDefault() {
        // Built with null arguments, it still has a StateSets, which the test fills through
        // getConstantState.
        StateDrawable drawable = new StateDrawable(null, null);
        StateDrawable.StateSets state = (StateDrawable.StateSets) drawable.getConstantState();
        state.addStateSet(PRESSED, new ColorDrawable(Color.RED));
        state.addStateSet(StateSet.WILD_CARD, new ColorDrawable(Color.BLUE));
        return drawable;
    }

    private static int currentColor(StateDrawable drawable) {
        return ((ColorDrawable) drawable.getCurrent()).getColor();
    }

    @Test
    public void showsPressedChildOnlyWhenPressed() {
        StateDrawable drawable = pressedOrDefault();

        // An extra state such as state_enabled does not stop the pressed set from matching.
        drawable.setState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed});
        assertEquals(Color.RED, currentColor(drawable));

        drawable.setState(new int[] {android.R.attr.state_enabled});
        assertEquals(Color.BLUE, currentColor(drawable));
    }

    @Test
    public void mutateSeparatesSharedState() {
        // No wildcard here: it would match any state before a later-added entry.
        StateDrawable original = new StateDrawable(null, null);
        ((StateDrawable.StateSets) original.getConstantState())
                .addStateSet(PRESSED, new ColorDrawable(Color.RED));
        // The copy starts out on the very StateSets object of the original.
        StateDrawable copy = new StateDrawable((StateDrawable.StateSets) original.getConstantState());

        // mutate has to come before addStateSet, or the green child would also land in the
        // original's shared state.
        copy.mutate();
        ((StateDrawable.StateSets) copy.getConstantState())
                .addStateSet(FOCUSED, new ColorDrawable(Color.GREEN));

        copy.setState(FOCUSED);
        assertEquals(Color.GREEN, currentColor(copy));
        original.setState(FOCUSED);
        // The original has no focused or wildcard entry, so no child matches and getCurrent is
        // null; it still holds one child.
        assertNull(original.getCurrent());
        assertEquals(1, original.getConstantState().getChildCount());
    }
}
