package org.torvodor.notifications;

import android.util.Log;

/**
 * Usage events. No analytics service is linked, so they are logged.
 */
public enum CreateAnalyticsEvent {
    INSTANCE;

    public void createEvent(int categoryRes, String action, String label) {
        Log.d("Analytics", "category " + categoryRes + ": " + action + " " + label);
    }

    public void setLastUsed(String name) {
        Log.d("Analytics", "last used: " + name);
    }
}
