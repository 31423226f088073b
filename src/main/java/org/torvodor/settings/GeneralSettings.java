package org.torvodor.settings;

import android.content.Context;

public class GeneralSettings {

    /**
     * Whether the personal voucher codes are accepted; off unless the "Settings" preferences say so.
     */
    public static boolean customCodes(Context context) {
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("customCodes", false);
    }
}
