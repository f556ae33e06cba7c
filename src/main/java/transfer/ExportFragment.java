/*
 * Exports the stored areas to a document the user picked: newInstance stores the target Uri in the
 * arguments, onCreate starts one AsyncTask, the task reads all areas from the database and writes
 * them with writeAreas off the main thread, and onPostExecute hands a done or failed message to
 * TransferFragment.finished.
 */
package transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.SymeFen;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Headless fragment that writes every stored area to a document, one line each:
 * {@code name,latitude,longitude,radius,delay}.
 */
public class ExportFragment extends TransferFragment {

    public static final String TAG = "ExportFragment";

    private static final String ARG_URI = "uri";

    /**
     * A file name with today's date, e.g. "symefen-areas-2026-12-15.txt".
     */
    public static String buildFileName(Context context) {
        // Locale.US keeps the date digits the same whatever the device locale; the app name is
        // lower-cased with Locale.ROOT for the same reason.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return context.getString(R.string.app_name).toLowerCase(Locale.ROOT) + "-areas-" + date + ".txt";
    }

    public static ExportFragment newInstance(Uri uri) {
        ExportFragment fragment = new ExportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate runs once for this fragment and the export starts only once across
        // configuration changes.
        setRetainInstance(true);
        Uri uri = getArguments().getParcelable(ARG_URI);
        // The application context outlives the activity, which may be recreated while the task
        // runs.
        new ExportTask(getActivity().getApplicationContext(), uri).execute();
    }

    /**
     * Writes all areas as lines. Numbers use Java's own format, which does not depend on the
     * locale.
     */
    static void writeAreas(List<MonitoringArea> areas, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (MonitoringArea area : areas) {
            writer.write(area.getName() + ","
                    + area.getCenter().getLatitude() + ","
                    + area.getCenter().getLongitude() + ","
                    + area.getRadius() + ","
                    + area.getDelay() + "\n");
        }
        // The writer buffers, so it is flushed before the caller closes the stream; the writer
        // itself is not closed, leaving the stream to its owner.
        writer.flush();
    }

    @SuppressLint("StaticFieldLeak")
    private class ExportTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final Uri uri;

        ExportTask(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                AreaDbHelper dbHelper = SymeFen.getInstance(context).getDbHelper();
                List<MonitoringArea> areas = dbHelper.getAreas(dbHelper.getReadableDatabase());
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream may return null; that counts as a failure.
                    if (out == null) {
                        return false;
                    }
                    writeAreas(areas, out);
                }
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Runs on the main thread, where the toast and the fragment removal in finished take
            // place.
            finished(context, context.getString(ok ? R.string.export_done : R.string.export_failed));
        }
    }
}
