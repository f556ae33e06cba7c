/*
 * Manual demo rather than a check of fixed values. It opens MainActivity and prints both monitor
 * statuses from its settings fragment. It then fills FireDistance's four coordinate fields from
 * the pointA and pointB properties, presses back to save, and fires the saved bundle through Host,
 * printing each returned variable. Only the result code is asserted.
 */
package com.zenrotro.symefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.zenrotro.symefen.ui.FireDistance;
import com.zenrotro.symefen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import plugin.PluginHelper;

/**
 * The start, run only by name: {@code mvn -B test -Dtest=HostExample -DpointA=lat,lon -DpointB=lat,lon}.
 * Shows the main screen's statuses, then plays the host: edits a distance action and fires it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        Host host = new Host();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.settings);
        for (String key : new String[]{"geofence_monitor_status", "location_monitor_status"}) {
            Preference status = settings.findPreference(key);
            System.out.println(status.getTitle() + ": " + status.getSummary());
        }

        // The defaults apply when a property is absent. Each value must hold a comma, or a[1] and
        // b[1] below throw.
        String[] a = System.getProperty("pointA", "45.4642,9.1900").split(",");
        String[] b = System.getProperty("pointB", "41.9028,12.4964").split(",");
        // Started the way a host starts an action editor.
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClass(host.app, FireDistance.class);
        FireDistance screen = Robolectric.buildActivity(FireDistance.class, edit).setup().get();
        int[] fields = {R.id.editTextLatitudeA, R.id.editTextLongitudeA, R.id.editTextLatitudeB, R.id.editTextLongitudeB};
        String[] values = {a[0], a[1], b[0], b[1]};
        // Fields and values line up by index; trim drops the spaces in input such as "45.4, 9.1".
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i].trim());
        }
        // Back is what saves here: afterwards the screen's result intent holds the blurb and the
        // bundle.
        screen.onBackPressed();
        Intent saved = shadowOf(screen).getResultIntent();
        System.out.println("Blurb: " + saved.getStringExtra(PluginHelper.EXTRA_BLURB));

        // The saved bundle is fired exactly as a host would fire it after editing.
        Host.Answer answer = host.fire(saved.getBundleExtra(PluginHelper.EXTRA_BUNDLE));
        for (String name : answer.vars.keySet()) {
            System.out.println(name + " = " + answer.vars.get(name));
        }
        assertEquals(Activity.RESULT_OK, answer.code);
    }
}
