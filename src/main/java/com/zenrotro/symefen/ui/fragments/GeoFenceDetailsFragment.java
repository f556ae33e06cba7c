/*
 * Preference screen for editing a monitoring area's name and loitering delay, and for saving the
 * area to the database on a background thread. The fragment is retained across configuration
 * changes, so a save started before a rotation finishes in this same instance. deliverResult hands
 * the result to the attached host, or keeps it in pendingResult until an onAttach delivers it. The
 * saving flag blocks a second save while one is running, and the host must implement SaveListener
 * because onAttach casts to it.
 */
package com.zenrotro.symefen.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.SymeFen;
import com.zenrotro.symefen.core.MonitoringArea;

public class GeoFenceDetailsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * Wrapping the result means a null pendingResult always means nothing is waiting, whatever the
     * result value is.
     */
    private class PendingResult
    {
        AreaDbHelper.GeofenceResult result;
    }

    public interface SaveListener{
        void onSaveResult(AreaDbHelper.GeofenceResult result);
    }

    private EditTextPreference namePreference, delayPreference;
    private SaveListener listener;
    private PendingResult pendingResult;
    private boolean saving;


    /**
     * Runs on the main thread from onPostExecute and clears saving first, so a new save can start
     * even while no listener is attached.
     */
    private void deliverResult(AreaDbHelper.GeofenceResult result)
    {
        saving = false;
        if(listener != null)
            listener.onSaveResult(result);
        else {
            pendingResult = new PendingResult();
            pendingResult.result = result;
        }
    }

    /**
     * An inner, non-static class, so onPostExecute can reach deliverResult on the fragment.
     */
    private class SaveAreaTask extends AsyncTask<Void, Void, AreaDbHelper.GeofenceResult>
    {
        private AreaDbHelper database;
        private MonitoringArea area;
        private boolean update;

        public SaveAreaTask(SymeFen context, MonitoringArea area){
            database = context.getDbHelper();
            this.area = area;
            update = false;
        }

        @Override
        protected AreaDbHelper.GeofenceResult doInBackground(Void... params) {
            SQLiteDatabase db = database.getWritableDatabase();
            // Stays GENERIC_ERROR if the insert or update throws.
            AreaDbHelper.GeofenceResult ret = AreaDbHelper.GeofenceResult.GENERIC_ERROR;
            try {
                if (update)
                    ret = database.updateArea(db, area);
                else
                    ret = database.insertArea(db, area);
            }catch(Exception e){

            }finally{
                // Closes the helper whether or not the write succeeded.
                database.close();
            }

            return ret;
        }

        /**
         * Must be called before execute, because doInBackground reads update only when it runs.
         */
        public void markAsUpdate(){
            update = true;
        }

        @Override
        protected void onPostExecute(AreaDbHelper.GeofenceResult result) {
            deliverResult(result);
        }
    }

    public void bindArea(MonitoringArea area){
        namePreference.getEditText().setText(area.getName());
        namePreference.setSummary(area.getName());
        delayPreference.setText(Integer.toString(area.getDelay()));
        // The delay is shown in seconds, for example "30 s".
        delayPreference.setSummary(area.getDelay() + " s");
    }

    public void saveArea(MonitoringArea area, boolean isNew){
        // An empty name and a name containing a comma are both rejected with a toast before
        // anything on area is changed.
        if(namePreference.getEditText().getText().toString().isEmpty()){
            Toast.makeText(getActivity(), R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if(namePreference.getEditText().getText().toString().contains(",")){
            Toast.makeText(getActivity(), R.string.name_not_valid, Toast.LENGTH_SHORT).show();
            return;
        }

        // Calls made while a task is still running are ignored.
        if(!saving) {
            saving = true;
            area.setName(namePreference.getEditText().getText().toString());
            try {
                // A delay that is not a number resets saving so the user can try again; by then
                // the name has already been written to area.
                area.setDelay(Integer.parseInt(delayPreference.getText()));
            } catch (NumberFormatException e) {
                saving = false;
                Toast.makeText(getActivity(), R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return;
            }
            SaveAreaTask task = new SaveAreaTask(SymeFen.getInstance(getActivity().getApplicationContext()), area);
            if (!isNew)
                task.markAsUpdate();
            task.execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement SaveListener.
        listener = (SaveListener)context;
        // Delivers a result that finished while detached, then clears it so it is sent only once.
        if(pendingResult != null) {
            listener.onSaveResult(pendingResult.result);
            pendingResult = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.details);
        // Retaining keeps pendingResult, saving and any running task tied to this instance across
        // activity recreation.
        setRetainInstance(true);
        namePreference = (EditTextPreference) findPreference("name");
        namePreference.setOnPreferenceChangeListener(this);
        delayPreference = (EditTextPreference)findPreference("loitering_delay");
        delayPreference.setOnPreferenceChangeListener(this);
        // Shows the stored delay as the summary from the start, before any change is made.
        delayPreference.setSummary(delayPreference.getText() + " s");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();

        switch(key){
            case "name":
                namePreference.setSummary((String)newValue);
                break;
            case "loitering_delay":
                delayPreference.setSummary(newValue + " s");
                break;
        }

        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Below M the framework calls only this overload; from M on, onAttach(Context) does the
        // binding, so this check keeps it from happening twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener = (SaveListener)activity;
            if(pendingResult != null) {
                listener.onSaveResult(pendingResult.result);
                pendingResult = null;
            }

        }
    }

    public void setNameSelectable(boolean selectable){
        namePreference.setSelectable(selectable);
    }
}
