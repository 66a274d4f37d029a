/*
 * Converts between dp and pixels with the display density, rounding to the nearest whole number:
 * 10 dp at density 1.5 gives 15 px.
 */
package com.jalriro.common.util;

import android.content.Context;

/**
 * Converts between dp and pixels.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
