package com.jalriro.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * URL and content-uri helpers.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * Splits a URL into its parts; getPath() is null for a URL without a path.
     */
    public static Uri parseUrl(String url) {
        // Uri.parse does not validate, so malformed text still gives a Uri whose parts may be
        // null.
        return Uri.parse(url);
    }

    /**
     * The values of the given columns in the first row the content resolver returns for uri, in
     * column order; null if there is no row or the query fails.
     */
    public static String[] query(Context context, Uri uri, String[] columns) {
        // try-with-resources accepts a null cursor and closes a real one on every path.
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = cursor.getColumnIndex(columns[i]);
                // A column the provider lacks (index -1) and a NULL value both give null.
                values[i] = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
            }
            return values;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
