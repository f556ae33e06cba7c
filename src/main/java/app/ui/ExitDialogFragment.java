/*
 * Confirmation dialog whose title and message are string resource ids kept in the arguments
 * bundle, so they survive the fragment being recreated. The positive button finishes the hosting
 * activity, and the negative button only dismisses the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.annotation.StringRes;

import com.zenrotro.symefen.R;

/**
 * Asks whether to leave the screen without saving: OK finishes the activity, Cancel keeps it.
 */
public class ExitDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";

    /**
     * Both ids must name string resources. onCreateDialog reads them back under ARG_TITLE and
     * ARG_TEXT and passes them to the builder's id-taking setters.
     */
    public static ExitDialogFragment newInstance(@StringRes int titleRes, @StringRes int textRes) {
        ExitDialogFragment fragment = new ExitDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_TEXT, textRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setMessage(getArguments().getInt(ARG_TEXT))
                .setPositiveButton(R.string.ok, (dialog, which) -> getActivity().finish())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
