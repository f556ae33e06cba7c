/*
 * Deletes areas on an AsyncTask and reports the end to the activity exactly once. newInstance puts
 * the areas in the arguments bundle, and onCreate reads them and starts the task. onPostExecute
 * sets done, and both it and onResume call deliverIfDone, so whichever of the two comes last does
 * the delivery. The done and delivered flags are only touched on the main thread, shared by the
 * task callbacks and the lifecycle callbacks.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.SymeFen;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that deletes the given areas off the main thread and then tells the activity,
 * which must implement {@link SaveListener} and removes the fragment. It is retained, so the
 * deletion goes on across configuration changes.
 */
public class AreaSaveFragment extends Fragment {

    public static final String TAG = "AreaSaveFragment";

    private static final String ARG_AREAS = "areas";

    public interface SaveListener {
        void onSaveComplete();
    }

    /**
     * Set by onPostExecute and never reset, so a later resume still sees that the task has ended.
     */
    private boolean done;
    /**
     * Stops a second onSaveComplete when the fragment resumes again after it has already
     * delivered.
     */
    private boolean delivered;

    public static AreaSaveFragment newInstance(ArrayList<MonitoringArea> areas) {
        AreaSaveFragment fragment = new AreaSaveFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_AREAS, areas);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once for it, and a rotation does not
        // start a second deletion.
        setRetainInstance(true);
        List<MonitoringArea> areas = getArguments().getParcelableArrayList(ARG_AREAS);
        // The task's context field gets the application context, so that field refers to no
        // activity.
        new DeleteTask(getActivity().getApplicationContext(), areas).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverIfDone();
    }

    /**
     * The activity hears of the end once, and only while resumed, so it may commit transactions.
     */
    private void deliverIfDone() {
        // If the task ends while the fragment is paused, for example during a rotation, nothing is
        // sent here and the next onResume delivers instead.
        if (done && !delivered && isResumed()) {
            delivered = true;
            ((SaveListener) getActivity()).onSaveComplete();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeleteTask extends AsyncTask<Void, Void, Void> {

        private final Context context;
        private final List<MonitoringArea> areas;

        DeleteTask(Context context, List<MonitoringArea> areas) {
            this.context = context;
            this.areas = areas;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AreaDbHelper dbHelper = SymeFen.getInstance(context).getDbHelper();
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (MonitoringArea area : areas) {
                    // The result is not checked: an area that is already gone gives GENERIC_ERROR
                    // and the loop goes on. Each delete that removes a row broadcasts the change
                    // and queues the fence removal inside deleteArea.
                    dbHelper.deleteArea(db, area);
                }
            } catch (RuntimeException ignored) {
                // The activity is told all the same, so its list does not stay disabled; the
                // list shows what is stored.
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, as onResume does, so the flags need no locking.
            done = true;
            deliverIfDone();
        }
    }
}
