package com.jalriro.common.util;

import android.app.Activity;

/**
 * Runs code on an activity's UI thread.
 */
public final class ActivityRunner {
    private ActivityRunner() {
    }

    /**
     * Runs the action at once when called on the UI thread, otherwise posts it there.
     */
    public static void run(Activity activity, Runnable action) {
        activity.runOnUiThread(action);
    }
}
