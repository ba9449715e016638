/*
 * Wraps one private SharedPreferences file for int values. Reads go straight to the file, and
 * writes are applied asynchronously through an editor that is created once.
 */
package com.ixvoro.freevpn2021.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings in one preferences file, opened to "read" or to "edit".
 */
public class PrefsHelper {

    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsHelper(Context context, String prefsName, String mode) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Only the mode string "edit" creates an editor. Any other mode leaves it null, so putInt
        // needs a helper opened with "edit".
        if ("edit".equals(mode)) {
            editor = prefs.edit();
        }
    }

    /** 0 when the key was never written. */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }
}
