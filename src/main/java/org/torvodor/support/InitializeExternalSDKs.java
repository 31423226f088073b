package org.torvodor.support;

import android.content.Context;

/**
 * No external SDK is linked: the consent is kept in the "ExternalSDKs" preferences for them.
 */
public class InitializeExternalSDKs {

    public void setGDPRConsent(Context context, boolean consent) {
        CrashlyticsHelper.CrashlyticsLog("setGDPRConsent " + consent);
        context.getSharedPreferences("ExternalSDKs", Context.MODE_PRIVATE).edit().putBoolean("GDPRConsent", consent).apply();
    }
}
