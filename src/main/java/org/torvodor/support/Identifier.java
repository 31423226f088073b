package org.torvodor.support;

import android.content.Context;

public class Identifier {

    /**
     * Names this app to the server.
     */
    public String appIdentifier(Context context) {
        return context.getPackageName();
    }
}
