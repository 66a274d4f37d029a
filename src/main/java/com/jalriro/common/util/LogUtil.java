/*
 * Writes long debug messages as consecutive Log.d lines of at most 2048 characters; the two
 * methods behave identically.
 */
package com.jalriro.common.util;

import android.util.Log;

public class LogUtil {

    private static final int MAX_LOG_LEN = 2048;

    public static void logDebugLong(String tag, String msg) {
        // E.g. 5000 characters gives lines of 2048, 2048 and 904; an empty message still logs one
        // empty line.
        while (msg.length() > MAX_LOG_LEN) {
            String debugMsg = msg.substring(0, MAX_LOG_LEN);
            msg = msg.substring(MAX_LOG_LEN);
            Log.d(tag, debugMsg);
        }
        Log.d(tag, msg);
    }

    public static void logDebugChunked(String tag, String msg) {
        while (msg.length() > MAX_LOG_LEN) {
            String debugMsg = msg.substring(0, MAX_LOG_LEN);
            msg = msg.substring(MAX_LOG_LEN);
            Log.d(tag, debugMsg);
        }
        Log.d(tag, msg);
    }
}
