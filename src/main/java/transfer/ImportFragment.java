/*
 * Imports areas from a document the user picked: newInstance stores the Uri and the replace
 * choice, onCreate starts one background task, the task parses the whole file with readAreas and
 * then inserts each area, updating on a duplicate name only when replace is set, and onPostExecute
 * reports the number of stored areas or a failure through TransferFragment.finished.
 */
package transfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.core.AreaDbHelper;
import com.zenrotro.symefen.core.AreaDbHelper.GeofenceResult;
import com.zenrotro.symefen.core.MonitoringArea;
import com.zenrotro.symefen.core.ParcelableLatLng;
import com.zenrotro.symefen.core.SymeFen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that reads areas back from a file written by ExportFragment and stores them.
 * It tells the number of stored areas, or a failure.
 */
public class ImportFragment extends TransferFragment {

    public static final String TAG = "ImportFragment";

    private static final String ARG_URI = "uri";
    /**
     * Chooses between updating and skipping an area whose name is already stored.
     */
    private static final String ARG_REPLACE = "replace";

    /**
     * @param replace true to update an area whose name is stored already; false to skip it
     */
    public static ImportFragment newInstance(Uri uri, boolean replace) {
        ImportFragment fragment = new ImportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putBoolean(ARG_REPLACE, replace);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate and the task run once across configuration changes.
        setRetainInstance(true);
        Uri uri = getArguments().getParcelable(ARG_URI);
        boolean replace = getArguments().getBoolean(ARG_REPLACE);
        new ImportTask(getActivity().getApplicationContext(), uri, replace).execute();
    }

    /**
     * Parses the whole file before anything is stored; blank lines are skipped.
     *
     * @throws IllegalArgumentException for a line that is not {@code name,latitude,longitude,radius,delay}
     */
    static List<MonitoringArea> readAreas(InputStream in) throws IOException {
        List<MonitoringArea> areas = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Whitespace-only lines count as blank too, so a trailing newline or empty lines
            // between areas are accepted.
            if (line.trim().isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "a,1,2,3," gives five fields with an empty
            // delay, which Integer.parseInt then rejects; a name holding a comma gives six fields
            // and is rejected as not an area.
            String[] fields = line.split(",", -1);
            if (fields.length != 5 || fields[0].trim().isEmpty()) {
                throw new IllegalArgumentException("Not an area: " + line);
            }
            ParcelableLatLng center = new ParcelableLatLng();
            // Fields are trimmed before parsing, so " 52.5 " reads as 52.5; a malformed number
            // throws NumberFormatException, which the task treats as failure.
            center.setLatitude(Double.parseDouble(fields[1].trim()));
            center.setLongitude(Double.parseDouble(fields[2].trim()));

            MonitoringArea area = new MonitoringArea();
            area.setName(fields[0].trim());
            area.setCenter(center);
            area.setRadius(Double.parseDouble(fields[3].trim()));
            area.setDelay(Integer.parseInt(fields[4].trim()));
            areas.add(area);
        }
        // A bad line anywhere throws before any area is returned, so nothing from a malformed file
        // reaches the database.
        return areas;
    }

    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<Void, Void, Integer> {

        private final Context context;
        private final Uri uri;
        private final boolean replace;

        ImportTask(Context context, Uri uri, boolean replace) {
            this.context = context;
            this.uri = uri;
            this.replace = replace;
        }

        /**
         * @return the number of areas stored, or -1 when the file could not be read
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                List<MonitoringArea> areas;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // openInputStream may return null; that is reported as failure.
                    if (in == null) {
                        return -1;
                    }
                    areas = readAreas(in);
                }

                // Storing starts only after the whole file is parsed and the stream closed.
                AreaDbHelper dbHelper = SymeFen.getInstance(context).getDbHelper();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int count = 0;
                for (MonitoringArea area : areas) {
                    GeofenceResult result = dbHelper.insertArea(db, area);
                    // A duplicate name is retried as an update only with replace; otherwise it
                    // stays DUPLICATED_NAME and is not counted.
                    if (result == GeofenceResult.DUPLICATED_NAME && replace) {
                        result = dbHelper.updateArea(db, area);
                    }
                    // Only SUCCESS counts, e.g. three areas with one skipped duplicate give 2.
                    if (result == GeofenceResult.SUCCESS) {
                        count++;
                    }
                }
                return count;
            } catch (IOException | RuntimeException e) {
                // An error while storing also gives -1, while areas stored before it stay stored.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Only a negative count means failure; 0 is a valid result, e.g. when every area was a
            // skipped duplicate.
            String text = count < 0
                    ? context.getString(R.string.import_failed)
                    : context.getString(R.string.import_done, count);
            finished(context, text);
        }
    }
}
