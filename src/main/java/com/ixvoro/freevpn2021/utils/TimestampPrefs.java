/*
 * Wraps the private timestamps preferences file, where MainActivityTest finds last_db_updated and
 * last_country_code. Each put opens its own editor and applies it, and reads pass the caller's
 * default through.
 */
package com.ixvoro.freevpn2021.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the server list was last fetched, and the last country connected to.
 */
public class TimestampPrefs {

    private final SharedPreferences prefs;

    public TimestampPrefs(Context context) {
        prefs = context.getSharedPreferences("timestamps", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // apply returns before the disk write finishes, but later reads in the same process
        // already see the new value.
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
