/*
 * Reads and writes three browser preferences through the key-value store: user-agent label,
 * ad-block flag and desktop-mode flag. Unset keys give "Android", false and false. Each getter and
 * setter pair must use the same key string.
 */
package browser;

import com.jalriro.common.util.KeyValueUtil;

public final class AppSettings {
    public static String getUserAgent() {
        return KeyValueUtil.getString("Setting_UserAgent", "Android");
    }

    public static boolean isAdBlockEnabled() {
        return KeyValueUtil.getBoolean("AdBlockEnable", false);
    }

    public static boolean isDesktopMode() {
        return KeyValueUtil.getBoolean("DesktopMode", false);
    }

    public static void setAdBlockEnabled(boolean adBlockEnabled) {
        KeyValueUtil.put("AdBlockEnable", adBlockEnabled);
    }

    public static void setDesktopMode(boolean desktopMode) {
        KeyValueUtil.put("DesktopMode", desktopMode);
    }

    public static void setUserAgent(String userAgent) {
        KeyValueUtil.put("Setting_UserAgent", userAgent);
    }
}
