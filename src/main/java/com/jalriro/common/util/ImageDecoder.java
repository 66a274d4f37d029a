package com.jalriro.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns icons into "data:image/png;base64,..." text (the ICON form of Chrome bookmark files)
 * and back.
 */
public final class ImageDecoder {
    private static final String PNG_PREFIX = "data:image/png;base64,";

    private ImageDecoder() {
    }

    /**
     * A PNG data URI of the bitmap, or null for no bitmap.
     */
    public static String encode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line, so the data URI holds no line breaks.
        return PNG_PREFIX + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes a base64 data URI (any image type) or bare base64 text; null if it is no image.
     */
    public static Bitmap decode(String text) {
        int comma = text.indexOf(',');
        // For a data URI only the text after the first comma is decoded. Bare text is decoded
        // whole. text must not be null.
        byte[] bytes = Base64.decode(text.startsWith("data:") ? text.substring(comma + 1) : text, Base64.DEFAULT);
        // decodeByteArray gives null when the bytes are no image format it can read.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
