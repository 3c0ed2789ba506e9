/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves: only the members
 * that ServerUtilities calls. The flag is kept in the app's shared preferences.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm_registrar";
    private static final String REGISTERED_ON_SERVER = "registered_on_server";

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(REGISTERED_ON_SERVER, flag).commit();
    }

    /**
     * Never expires here, unlike GCMRegistrar, where the flag lapses after its on-server lifespan.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(REGISTERED_ON_SERVER, false);
    }
}
