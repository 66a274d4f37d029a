/*
 * Static getters and setters over one private SharedPreferences file named "key_value", reached
 * through the running Application, so callers need no Context. Each call resolves the preferences
 * again through prefs(). Reads return the given default when the key is absent, and a key must be
 * read with the type it was put with. Each write or remove applies its own editor with apply(), so
 * the change is visible in memory at once and reaches disk in the background.
 */
package com.jalriro.common.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings stored in one SharedPreferences file.
 */
public final class KeyValueUtil {
    private KeyValueUtil() {
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * No caller passes a Context, so the preferences come from the running Application.
     */
    private static SharedPreferences prefs() {
        try {
            // Reflection on the framework's ActivityThread.currentApplication() yields the
            // process's Application without a Context being handed in.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("key_value", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so every getter, put and remove surfaces
            // them as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
