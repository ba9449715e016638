/*
 * Reads two counters from app_data at startup and, when a prompt is due, opens the rating flow by
 * clicking the rate view in code.
 */
package com.ixvoro.freevpn2021.utils;

import android.app.Activity;

import com.ixvoro.freevpn2021.R;

/**
 * Runs at the end of each start, after the launch counter was raised: every fifth launch asks the
 * user to rate the app through the rate icon, unless the user has rated it (rate_index 420).
 */
public class StartupTasks {

    private final Activity activity;

    public StartupTasks(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        PrefsHelper appPrefs = new PrefsHelper(activity, "app_data", "read");
        // An open_count of 5, 10 or 15 triggers the prompt, and so does 0, because a key that was
        // never written reads as 0; 4 or 6 do not.
        if (appPrefs.getInt("rate_index") != 420 && appPrefs.getInt("open_count") % 5 == 0) {
            activity.findViewById(R.id.rate_us_tv).performClick();
        }
    }
}
