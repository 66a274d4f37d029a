package com.jalriro.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window and system bar set-up.
 */
public final class WindowUtils {
    private WindowUtils() {
    }

    /**
     * Colours the status bar with the colour resource and picks dark icons on a light colour.
     */
    public static void applyTheme(Activity activity, int colorRes) {
        int color = activity.getColor(colorRes);
        Window window = activity.getWindow();
        // setStatusBarColor has no effect unless the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        // Starting from the current flags keeps the other visibility bits.
        int flags = decor.getSystemUiVisibility();
        // For example, white (luminance 1.0) gets dark icons, because light icons would be hard to
        // see on it.
        if (Color.luminance(color) > 0.5f) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Player window: keeps the screen on and draws black system bars; fullscreen hides them.
     */
    public static void setupWindow(Activity activity, boolean fullscreen) {
        Window window = activity.getWindow();
        // The screen stays on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        if (fullscreen) {
            // This replaces all flags, including the light status bar bit. IMMERSIVE_STICKY hides
            // the bars again after a swipe shows them. With fullscreen false, flags set earlier
            // stay as they were.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
