/*
 * Gives the transfer fragments one ending: finished shows a toast and marks the transfer done, and
 * the fragment removes itself then or, if it is not resumed, at its next onResume.
 */
package transfer;

import android.app.Fragment;
import android.content.Context;
import android.widget.Toast;

/**
 * Base of the headless transfer fragments: retained, so the transfer goes on across configuration
 * changes; at the end it tells the user how it went and removes itself.
 */
abstract class TransferFragment extends Fragment {

    private boolean done;

    @Override
    public void onResume() {
        super.onResume();
        removeIfDone();
    }

    /**
     * Shows the outcome and removes the fragment.
     */
    void finished(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // The toast is shown at once, while the removal may wait for onResume.
        done = true;
        removeIfDone();
    }

    /**
     * Removal waits until the fragment is resumed, so it never commits after the state is saved.
     */
    private void removeIfDone() {
        if (done && isResumed()) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
