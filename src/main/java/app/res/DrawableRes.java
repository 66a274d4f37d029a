/*
 * Drawable resource ids as public, non-final static ints: seven fixed literals, then eight copied
 * from the app's R.drawable.
 */
package app.res;

import com.jalriro.download.R;

public final class DrawableRes {
    public static int bg_rounded = 2131230870;
    public static int bg_scan = 2131230871;
    public static int branch_badge = 2131230874;
    public static int btn_start = 2131230879;
    public static int shadow = 2131231321;
    public static int swipeout_symbol_account = 2131231328;
    public static int swipeout_symbol_logout = 2131231332;
    /**
     * These copy R.drawable when the class initialises; the field names are camelCase, except
     * default_icon, while the resource names they read use snake_case.
     */
    public static int adBlockOn = R.drawable.ad_block_on;
    public static int desktopModeOn = R.drawable.desktop_mode_on;
    public static int google = R.drawable.google;
    public static int bing = R.drawable.bing;
    public static int defaultAvatar = R.drawable.default_avatar;
    public static int defaultBookmarkIcon = R.drawable.default_bookmark_icon;
    public static int default_icon = R.drawable.default_icon;
    public static int currentTabBackground = R.drawable.current_tab_background;
}
