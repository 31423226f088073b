package org.torvodor.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class User {

    /**
     * A random id made on first use and kept for this install.
     */
    public static String getUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
