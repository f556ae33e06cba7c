/*
 * Runs a first-start permission walk-through and hosts the settings screen. setupFlow chains named
 * steps into a flow that onCreate starts or restores from saved state. The steps are a location
 * information alert, a request for fine and coarse location (plus notifications from API 33), a
 * background location request from API 29, and finally a prompt about battery optimisation. Each
 * step handler either shows its prompt or, when nothing is needed, calls h on the next b_2 object
 * with the flow context, and permission answers return through onRequestPermissionsResult. A local
 * REFRESH broadcast keeps the settings fragment's geofence and location status current.
 */
package com.zenrotro.symefen.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apipas.easyflow.android.FlowContext;
import com.apipas.easyflow.android.c_2;
import com.apipas.easyflow.android.e_2;
import com.zenrotro.symefen.R;
import com.zenrotro.symefen.services.LocationHelperService;
import com.zenrotro.symefen.services.SetupService;
import com.zenrotro.symefen.ui.fragments.MainSettingsFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import permissions.PermissionCallback;
import permissions.PermissionChecker;

import java.util.HashMap;

public class MainActivity extends Activity implements PermissionCallback {
    private com.apipas.easyflow.android.a_2 flow;
    /**
     * Named e_2 steps; setupFlow attaches a handler to each one through i.
     */
    private final e_2 showLocationInfoStep = c_2.d("SHOW_LOC_INFO");
    private final e_2 askPermissionsStep = c_2.d("ASK_PERMISSIONS");
    private final e_2 askBackgroundStep = c_2.d("ASK_BACKGROUND_PERMISSIONS");
    private final e_2 askDozeStep = c_2.d("ASK_DOZE");
    /**
     * b_2 objects that handlers and callbacks call h on, passing the flow context; setupFlow
     * places each one before the step that comes after it.
     */
    private final com.apipas.easyflow.android.b_2 locationPermissionStep = c_2.b();
    private final com.apipas.easyflow.android.b_2 foregroundPermissionStep = c_2.b();
    private final com.apipas.easyflow.android.b_2 backgroundPermissionStep = c_2.b();

    private MainSettingsFragment settingsFragment;
    private RefreshReceiver refreshReceiver;
    private AlertDialog dialog;

    private final PermissionChecker permissionHelper = new PermissionChecker(this);

    @Override
    public PermissionChecker getPermissionChecker() {
        return permissionHelper;
    }

    /**
     * In the nesting, locationPermissionStep leads to askPermissionsStep, foregroundPermissionStep
     * leads to askBackgroundStep, and backgroundPermissionStep leads to askDozeStep. Handlers are
     * attached after the flow is built.
     */
    @SuppressLint("InlinedApi")
    private void setupFlow() {
        flow = c_2.c(showLocationInfoStep, "main")
                .e(locationPermissionStep
                        .g(askPermissionsStep)
                        .c(foregroundPermissionStep
                                .g(askBackgroundStep)
                                .c(backgroundPermissionStep
                                        .d(askDozeStep))
                        )
                ).a();
        showLocationInfoStep.i(this::showLocationStep);
        askDozeStep.i(this::showDozeStep);
        askPermissionsStep.i(this::showForegroundStep);
        askBackgroundStep.i(this::showBackgroundStep);
    }

    /**
     * Skips the alert when background, fine and coarse location are all granted. Otherwise the
     * alert cannot be cancelled, and its OK button moves on in the same way through
     * confirmLocationPermission.
     */
    private void showLocationStep(e_2 step, FlowContext flowContext) {
        if (!permissionHelper.hasPermissions(new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION})) {
            showLocationAlert();
        } else {
            locationPermissionStep.h(flowContext);
        }
    }

    /**
     * POST_NOTIFICATIONS exists only from API 33. Request code 1 routes the answer through
     * onRequestPermissionsResult to foregroundPermissionStep; when checkOrRequest returns
     * true, that step is reached at once instead.
     */
    private void showForegroundStep(e_2 step, FlowContext flowContext) {
        HashMap<String, Integer> permissionSetMap = new HashMap<>();
        permissionSetMap.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
        permissionSetMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionSetMap.put(Manifest.permission.POST_NOTIFICATIONS, 0);
        }
        if (permissionHelper.checkOrRequest(permissionSetMap, 1)) {
            foregroundPermissionStep.h(flowContext);
        }
    }

    /**
     * Before API 29 there is no separate background permission, so the step passes straight on.
     * Request code 2 routes the answer back through onRequestPermissionsResult.
     */
    private void showBackgroundStep(e_2 step, FlowContext flowContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            HashMap<String, Integer> permissionSetMap = new HashMap<>();
            permissionSetMap.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
            if (permissionHelper.checkOrRequest(permissionSetMap, 2)) {
                backgroundPermissionStep.h(flowContext);
            }
        } else {
            backgroundPermissionStep.h(flowContext);
        }
    }

    /**
     * Last step: it only asks about battery optimisation and calls h on nothing afterwards.
     */
    private void showDozeStep(e_2 step, FlowContext flowContext) {
        requestBatteryOptimization();
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the opened page out of the back stack; if no app can open it,
     * startActivity throws and the exception is ignored.
     */
    private void openPolicy(DialogInterface dialogInterface, int i) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://apps.example/policy.html"));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(browserIntent);
        } catch (Exception ignored) {
        }
    }

    private void confirmLocationPermission(DialogInterface dialogInterface, int i) {
        locationPermissionStep.h(flow.i());
    }

    /**
     * Opens the system exemption prompt for this package only from API 23 and only when the app is
     * not already exempt; a failure to start the prompt is ignored.
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }

    private void showLocationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_alert_title);
        builder.setMessage(R.string.location_alert_text)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, this::confirmLocationPermission)
                .setNeutralButton(R.string.policy, this::openPolicy);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The settings pane gets the current statuses before the refresh receiver is registered, and
     * onDestroy unregisters that receiver. A Play services problem shows the library's error
     * dialog but does not stop the rest of onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsFragment = (MainSettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
        IntentFilter filter = new IntentFilter("com.zenrotro.symefen.services.action.REFRESH");
        refreshReceiver = new RefreshReceiver();
        settingsFragment.setGeofenceStatus(SetupService.isGeofenceActive(this));
        settingsFragment.setLocationStatus(LocationHelperService.isLocationTracking(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this, code, 0);
        }
        setupFlow();
        if (savedInstanceState == null) {
            flow.o();
        } else {
            flow.k(savedInstanceState);
            // The alert was dismissed with the old activity, so the info step shows it again.
            if (flow.i().getState() == showLocationInfoStep) {
                showLocationStep(showLocationInfoStep, flow.i());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        // Dismissing the alert here keeps its window from outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Request code 1 belongs to the foreground step, and any other code is treated as the
     * background step. The flow moves on whatever the grant results were.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            foregroundPermissionStep.h(flow.i());
        } else {
            backgroundPermissionStep.h(flow.i());
        }
    }

    /**
     * Re-reads both statuses each time a REFRESH broadcast arrives through LocalBroadcastManager.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            settingsFragment.setGeofenceStatus(SetupService.isGeofenceActive(context));
            settingsFragment.setLocationStatus(LocationHelperService.isLocationTracking(context));
        }
    }
}
