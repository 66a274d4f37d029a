package com.jalriro.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers for sizes, durations and URLs.
 */
public final class FileSizeUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final Pattern URL = Pattern.compile("^https?://\\S+", Pattern.CASE_INSENSITIVE);

    private FileSizeUtils() {
    }

    /**
     * Decimal units with one decimal place: 999 is "999 B", 1000 is "1.0 KB", 4096000000 is
     * "4.1 GB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1000) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        // Using 999.95 rather than 1000 moves up a unit before rounding can print "1000.0", e.g.
        // 999960 gives "1.0 MB", not "1000.0 KB". TB is the largest unit.
        while (value >= 999.95 && unit < UNITS.length - 1) {
            value /= 1000;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        // Minutes wrap at 60 only because hours are shown then; 3725000 ms gives "1:02:05".
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * A file-name-safe name for the text: the MD5 of its UTF-8 bytes as hex.
     */
    public static String hashName(String text) {
        return SignatureUtil.digest("MD5", text);
    }

    /**
     * True for text that starts with http:// or https://.
     */
    public static boolean isUrl(String text) {
        // At least one non-space character must follow "://"; the scheme's case is ignored.
        return text != null && URL.matcher(text).find();
    }

    /**
     * Drops every query parameter with the given name; the rest of the URL is kept as written.
     */
    public static String removeQueryParam(String url, String name) {
        // The fragment is cut off first so that a '?' or '&' inside it is not read as query.
        int hash = url.indexOf('#');
        String fragment = hash < 0 ? "" : url.substring(hash);
        String rest = hash < 0 ? url : url.substring(0, hash);
        int question = rest.indexOf('?');
        if (question < 0) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (String part : rest.substring(question + 1).split("&")) {
            // Names are compared as written, still encoded. A part without '=' is a name on its
            // own, and empty parts from "&&" are dropped.
            String key = part.split("=", 2)[0];
            if (!part.isEmpty() && !key.equals(name)) {
                query.append(query.length() == 0 ? "" : "&").append(part);
            }
        }
        String base = rest.substring(0, question);
        // When no parameter is left, the '?' is dropped too.
        return (query.length() == 0 ? base : base + "?" + query) + fragment;
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding: a space becomes '+', not "%20".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
