/*
 * Loads the stored monitoring areas through the framework loader lifecycle. onStartLoading
 * registers a local broadcast receiver and starts a background load, loadInBackground reads the
 * database, and deliverResult caches the list and passes it on while the loader is started. A
 * change broadcast calls onContentChanged, which reloads at once when started or marks the content
 * as changed for the next start. onReset drops the cache and unregisters the receiver.
 */
package list;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.SymeFen;

import java.util.List;

/**
 * Loads the stored areas off the main thread, and loads them again whenever
 * {@link AreaDbHelper#ACTION_AREAS_CHANGED} arrives.
 */
public class AreaLoader extends AsyncTaskLoader<List<MonitoringArea>> {

    private List<MonitoringArea> areas;
    private BroadcastReceiver changeReceiver;

    public AreaLoader(Context context) {
        super(context);
    }

    @Override
    public List<MonitoringArea> loadInBackground() {
        AreaDbHelper dbHelper = SymeFen.getInstance(getContext()).getDbHelper();
        return dbHelper.getAreas(dbHelper.getReadableDatabase());
    }

    @Override
    public void deliverResult(List<MonitoringArea> data) {
        // A load that finishes after reset is dropped, so a reset loader keeps no list.
        if (isReset()) {
            return;
        }
        areas = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (changeReceiver == null) {
            changeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver,
                    new IntentFilter(AreaDbHelper.ACTION_AREAS_CHANGED));
        }
        if (areas != null) {
            deliverResult(areas);
        }
        // Reloads when a change arrived while stopped, or on the first start when nothing is
        // cached; otherwise the cached list delivered above stands.
        if (takeContentChanged() || areas == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only the running load is cancelled; the receiver stays registered, so changes made while
        // stopped are still noted for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        areas = null;
        if (changeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }
    }
}
