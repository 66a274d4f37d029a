package com.jalriro.common.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness on the 1..255 scale of the system setting.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The brightness the activity's window overrides, else the system brightness setting.
     */
    public static int getBrightness(Context context) {
        if (context instanceof Activity) {
            float value = ((Activity) context).getWindow().getAttributes().screenBrightness;
            // screenBrightness is negative when the window does not override the system value;
            // otherwise it lies in 0..1.
            if (value >= 0) {
                // For example, 0.5 becomes 128.
                return Math.round(value * 255);
            }
        }
        // 128 is returned when the setting cannot be read.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    /**
     * Sets the brightness of this activity's window only; the system setting is left alone.
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // For example, 255 gives 1.0 and 128 about 0.5. A negative brightness hands the window
        // back to the system value.
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }
}
