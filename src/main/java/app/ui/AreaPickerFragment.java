/*
 * Builds a multi-choice dialog that lists every stored area by name, read through the
 * application's shared database helper each time the dialog is created. The item listener and the
 * OK listener share the ticked array, so OK sends exactly what is ticked at that moment. The
 * chosen names keep the list order and are joined with commas for the activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.SymeFen;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick stored areas and hands their names, joined by ",", to the activity, which
 * must be an {@link AreaSelectionListener}.
 */
public class AreaPickerFragment extends DialogFragment {

    public static final String TAG = "AreaPickerFragment";

    /**
     * Receives the chosen area names.
     */
    public interface AreaSelectionListener {
        void onAreasChosen(String areas);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AreaDbHelper dbHelper = SymeFen.getInstance(getActivity()).getDbHelper();
        // The read runs on the thread that creates the dialog, which is the main thread. Names
        // come in the order getAreas returns them.
        List<MonitoringArea> areas = dbHelper.getAreas(dbHelper.getReadableDatabase());

        final String[] names = new String[areas.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = areas.get(i).getName();
        }
        // Every entry starts unticked, and index i here always matches index i of names.
        final boolean[] ticked = new boolean[names.length];

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_areas)
                .setMultiChoiceItems(names, ticked, (dialog, which, isChecked) -> ticked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    List<String> chosen = new ArrayList<>();
                    for (int i = 0; i < names.length; i++) {
                        if (ticked[i]) {
                            chosen.add(names[i]);
                        }
                    }
                    ((AreaSelectionListener) getActivity()).onAreasChosen(TextUtils.join(",", chosen));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
