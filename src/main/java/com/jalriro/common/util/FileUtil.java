package com.jalriro.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * File, asset and content-uri helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes a file, or a folder with everything in it (a link is removed, not followed). True
     * if nothing is left at the path.
     */
    public static boolean delete(File file) {
        // Links are not listed, so deleting a link never reaches what it points to.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child that fails to delete makes this folder's delete fail too, and the exists
                // check then reports false.
                delete(child);
            }
        }
        // A path that never existed also returns true.
        return file.delete() || !file.exists();
    }

    /**
     * The UTF-8 text of an asset; an asset that cannot be read is a packaging fault and throws
     * UncheckedIOException.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The MIME type for a file name's extension, "application/octet-stream" when unknown.
     */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last extension counts, so "a.tar.gz" looks up "gz". A name without a dot looks
        // up "".
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The extension with its dot, e.g. ".mp4", for a MIME type ("video/mp4", parameters allowed)
     * or for a file name ("a.mp4"); null when there is none.
     */
    public static String getExtension(String mimeTypeOrName) {
        if (mimeTypeOrName == null) {
            return null;
        }
        String text = mimeTypeOrName.trim();
        if (text.contains("/")) {
            // Parameters such as "; charset=..." are cut off before the lookup.
            String type = text.split(";")[0].trim().toLowerCase(Locale.ROOT);
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            return ext == null ? null : "." + ext;
        }
        int dot = text.lastIndexOf('.');
        // A trailing dot counts as no extension; a name like ".mp4" returns itself.
        return dot < 0 || dot == text.length() - 1 ? null : text.substring(dot).toLowerCase(Locale.ROOT);
    }

    /**
     * Copies a file to a content uri, reporting the bytes copied so far to progress if given.
     */
    public static void copyToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        try (InputStream in = new FileInputStream(file); OutputStream out = openOutput(context, uri)) {
            copy(in, out, progress);
        }
    }

    /**
     * Copies the stream to the end, reporting the bytes copied so far to progress if given.
     */
    static void copy(InputStream in, OutputStream out, Consumer<Long> progress) throws IOException {
        // Reads in 64 KiB chunks, so progress is reported at most once per chunk.
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
            if (progress != null) {
                progress.accept(total);
            }
        }
    }

    /**
     * Writes the text as UTF-8 to a content uri, replacing what was there.
     */
    public static void writeToUri(Context context, String text, Uri uri) throws IOException {
        try (OutputStream out = openOutput(context, uri)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the UTF-8 text behind a uri (content: or file:).
     */
    public static String readText(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream is reported as an IOException, like any other failure to read.
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static OutputStream openOutput(Context context, Uri uri) throws IOException {
        // Mode "wt" truncates, so shorter new content leaves nothing of the old behind.
        OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
        if (out == null) {
            throw new IOException("cannot open " + uri);
        }
        return out;
    }
}
