/*
 * Returns the installed version code of the app's own package through PackageInfoCompat.
 */
package symefen.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Reads the app's own version code, which request bundles carry as INT_VERSION_CODE.
 */
public final class AppVersion {

    private AppVersion() {
    }

    /**
     * The manifest's versionCode, as the PackageManager reports it.
     */
    public static int getVersionCode(Context context) {
        try {
            // The long code is cast to int, which keeps only its low 32 bits, so a
            // versionCodeMajor set in the manifest is lost.
            return (int) PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
