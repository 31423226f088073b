package org.torvodor.support;

import android.util.Log;

/**
 * Breadcrumbs for crash reports. No crash reporter is linked, so they are logged.
 */
public class CrashlyticsHelper {

    public static void CrashlyticsLog(String message) {
        Log.d("Crashlytics", message);
    }
}
