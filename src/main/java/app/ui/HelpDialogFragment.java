/*
 * Dialog with a message only, no title. The text's string resource id is stored in the arguments
 * bundle by newInstance, so it survives recreation, and OK, with a null listener, just dismisses.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import androidx.annotation.StringRes;

import com.zenrotro.symefen.R;

/**
 * Shows a help text with an OK button.
 */
public class HelpDialogFragment extends DialogFragment {

    private static final String ARG_TEXT = "text";

    /**
     * textRes must name a string resource. onCreateDialog reads it back under ARG_TEXT.
     */
    public static HelpDialogFragment newInstance(@StringRes int textRes) {
        HelpDialogFragment fragment = new HelpDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, textRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_TEXT))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
