/*
 * Removes a view from its parent later, on the parent's message queue via ActivityRunner, then
 * runs an optional callback.
 */
package com.jalriro.common.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewRemover {

    public static void removeViewDelayed(ViewGroup parent, View v, Runnable runnable) {
        // The view's context must be an Activity, or the cast fails.
        parent.post(() -> ActivityRunner.run((Activity) v.getContext(), () -> {
            parent.removeView(v);
            if (runnable != null) {
                runnable.run();
            }
        }));
    }
}
