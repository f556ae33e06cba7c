/*
 * Builds a dialog around a single-line text field created in code. OK passes the field's text to
 * the hosting activity through PlaceListener; Cancel sends nothing. No arguments are stored.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import com.zenrotro.symefen.R;

/**
 * Asks for a place name and hands it to the activity, which must be a {@link PlaceListener}.
 */
public class PlacePickerDialogFragment extends DialogFragment {

    /**
     * Receives the entered place name.
     */
    public interface PlaceListener {
        void onPlaceEntered(String placeName);
    }

    public static PlacePickerDialogFragment newInstance() {
        return new PlacePickerDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText placeField = new EditText(getActivity());
        placeField.setSingleLine(true);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.place)
                .setView(placeField)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        ((PlaceListener) getActivity()).onPlaceEntered(placeField.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
