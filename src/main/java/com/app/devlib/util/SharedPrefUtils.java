/*
 * Reads string settings from the app's private app_prefs preferences store.
 */
package com.app.devlib.util;

import android.content.Context;

public class SharedPrefUtils {
    private static final String PREF_NAME = "app_prefs";

    /**
     * defValue comes back when the key is absent; a non-string value stored under the key throws
     * ClassCastException.
     */
    public static String obtainData(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
