/*
 * Main settings screen: loads the preference XML, shows whether the geofence and location monitors
 * are running, and turns clicks on six preferences into intents. The host calls setGeofenceStatus
 * and setLocationStatus to update the summaries, which needs onCreate to have run, since both look
 * up preferences loaded there. Every outgoing launch is guarded, so a missing handler app shows a
 * no_app_found toast rather than an uncaught exception.
 */
package com.zenrotro.symefen.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.symefen.R;
import com.zenrotro.symefen.ui.GeoFenceList;

public class MainSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
{

    /**
     * Only the summary text changes; nothing else about the preference is touched.
     */
    public void setGeofenceStatus(boolean started)
    {
        Preference status = findPreference("geofence_monitor_status");
        if(started)
            status.setSummary(getString(R.string.process_started));
        else
            status.setSummary(getString(R.string.process_stopped));
    }

    public void setLocationStatus(boolean started)
    {
        Preference status = findPreference("location_monitor_status");
        if(started)
            status.setSummary(getString(R.string.process_started));
        else
            status.setSummary(getString(R.string.process_stopped));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Only keys registered here reach onPreferenceClick, and each must match a branch there to
        // have any effect.
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("other_apps").setOnPreferenceClickListener(this);
        findPreference("geofence_mng").setOnPreferenceClickListener(this);
        findPreference("tasker").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String pref = preference.getKey();
        if (pref.equals("share")) {
            // Sends a plain-text subject and a store link through a chooser, so the user picks the
            // sharing app.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            String shareBody = getActivity().getResources().getString(R.string.share_pref_title);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody + " " + getActivity().getResources().getString(R.string.app_name));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.symefen");
            // NO_HISTORY keeps the launched activity out of the back stack once the user leaves
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

            try {
                startActivity(Intent.createChooser(intent, shareBody));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (pref.equals("contact")) {

            // A mailto SENDTO intent limits the choice to apps that handle email.
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "support@mail.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            try {
                startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_with)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (pref.equals("other_apps")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // This branch checks for a handler before starting, so it needs no catch for a missing
            // activity.
            if(getActivity().getPackageManager().queryIntentActivities(intent, 0 /* no flags */).size() > 0)
                startActivity(intent);
            else
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            return true;
        } else if (pref.equals("geofence_mng")) {
            // Opens the area list and falls through to the final return.
            startActivity(new Intent(getActivity(), GeoFenceList.class));
        } else if (pref.equals("privacy")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://apps.example/policy.html"));
            try
            {
                startActivity(intent);
            }catch(Exception ex){
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
        } else if (pref.equals("tasker")) {
            PackageManager pm = getActivity().getPackageManager();
            try
            {
                Intent intent = null;
                // Tries the first package name and, only if it has no launch intent, the second;
                // the assignment inside the condition keeps whichever one was found.
                if(((intent = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm")) != null)
                        || ((intent = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker")) != null))
                {
                    // NEW_TASK starts the other app in its own task rather than on top of this
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();}
        }
        // Only the share, contact and other_apps branches return true; every other key ends here
        // and returns false.
        return false;
    }
}
