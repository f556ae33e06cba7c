/*
 * Checks and requests runtime permissions for activities and background code. checkOrRequest
 * collects the missing permissions and their explanation texts, then either requests them at once
 * or shows ExplanationDialogFragment, whose OK button finds the activity's checker through
 * PermissionCallback and requests them then. The static check serves code without an activity: it
 * only posts or clears a notice through NotificationHelper.
 */
package permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrotro.symefen.R;

import utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks runtime permissions and asks for the missing ones, explaining them first when there is a
 * text for it.
 */
public class PermissionChecker {

    /**
     * Tag of the explanation dialog in the activity's fragment manager.
     */
    private static final String DIALOG_TAG = "permissions.PermissionChecker.explanation";

    /** Only stored here: checkers are made in field initialisers, before the activity is set up. */
    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when every one of the permissions is granted.
     */
    public boolean hasPermissions(String[] permissions) {
        return allGranted(activity, permissions);
    }

    /**
     * True when all permissions (the map's keys) are granted already. Otherwise asks for the
     * missing ones and answers false; the result arrives in the activity's
     * onRequestPermissionsResult with requestCode. If some missing permission has an explanation
     * text (its value, 0 for none), a dialog with the texts comes before the request.
     */
    public boolean checkOrRequest(Map<String, Integer> permissionToExplanationRes, int requestCode) {
        // Only permissions that are not yet granted are collected; granted entries add neither a
        // permission nor a text.
        final List<String> missing = new ArrayList<>();
        final List<String> explanations = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : permissionToExplanationRes.entrySet()) {
            if (ContextCompat.checkSelfPermission(activity, entry.getKey()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(entry.getKey());
                final Integer res = entry.getValue();
                // Both null and 0 mean no explanation. Equal texts are kept once, so two
                // permissions that share one resource show a single paragraph.
                if (res != null && res != 0) {
                    final String text = activity.getString(res);
                    if (!explanations.contains(text))
                        explanations.add(text);
                }
            }
        }

        if (missing.isEmpty())
            return true;

        // The request covers every missing permission, including those without a text, so a single
        // system prompt follows the dialog.
        final String[] permissions = missing.toArray(new String[0]);
        // With no texts the request goes out directly. Otherwise the dialog keeps the permissions
        // and request code in its arguments, so OK can still request them after the activity is
        // recreated; paragraphs are separated by a blank line.
        if (explanations.isEmpty())
            requestPermissions(permissions, requestCode);
        else
            ExplanationDialogFragment.newInstance(TextUtils.join("\n\n", explanations), permissions, requestCode)
                    .show(activity.getFragmentManager(), DIALOG_TAG);
        return false;
    }

    /**
     * True when all permissions are granted, and then the missing-permission notice is cleared.
     * Otherwise posts that notice with textRes and answers false.
     */
    public static boolean check(Context context, String[] permissions, @StringRes int textRes) {
        if (allGranted(context, permissions)) {
            NotificationHelper.clearNotification(context);
            return true;
        }
        NotificationHelper.showPermissionNotification(context, textRes);
        return false;
    }

    /**
     * Private, but ExplanationDialogFragment can call it because it is nested in this class.
     */
    private void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * An empty array counts as all granted.
     */
    private static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Explains why permissions are needed; OK asks for them through the activity's checker.
     */
    public static class ExplanationDialogFragment extends DialogFragment {

        private static final String ARG_TEXT = "text";
        private static final String ARG_PERMISSIONS = "permissions";
        private static final String ARG_REQUEST_CODE = "requestCode";

        /**
         * The framework recreates the fragment through this no-argument constructor, so all of its
         * data lives in the arguments bundle.
         */
        public ExplanationDialogFragment() {
        }

        static ExplanationDialogFragment newInstance(String text, String[] permissions, int requestCode) {
            final Bundle args = new Bundle();
            args.putString(ARG_TEXT, text);
            args.putStringArray(ARG_PERMISSIONS, permissions);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            final ExplanationDialogFragment fragment = new ExplanationDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            // The hosting activity must implement PermissionCallback, or the cast fails when OK is
            // tapped. Cancel only dismisses the dialog, so no request is made and the earlier
            // false is the caller's only answer.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.permission_title)
                    .setMessage(args.getString(ARG_TEXT))
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            ((PermissionCallback) getActivity()).getPermissionChecker().requestPermissions(
                                    args.getStringArray(ARG_PERMISSIONS), args.getInt(ARG_REQUEST_CODE)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
