package com.jalriro.common.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plain HTTP downloads and header probes with HttpURLConnection. Redirects are followed by hand
 * (also between http and https), up to MAX_REDIRECTS.
 */
public final class FileDownloader {
    private static final int MAX_REDIRECTS = 10;
    /**
     * In milliseconds: 15 s to connect and 30 s of silence while reading.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private FileDownloader() {
    }

    /**
     * Downloads url with the request headers (may be null) into the file at path and returns the
     * final URL after redirects, the base for relative links in the content. progress, if given,
     * gets the bytes written so far. A status of 400 or more throws.
     */
    public static String download(String url, Map<String, String> headers, String path, Consumer<Long> progress) throws IOException {
        HttpURLConnection conn = open(url, headers);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
            FileUtil.copy(in, out, progress);
            // getURL gives the last URL opened, after all redirects.
            return conn.getURL().toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * On a new thread, passes the Content-Length of url to callback, or -1 if it is unknown or
     * the request fails.
     */
    public static void fetchSize(String url, Map<String, String> headers, Consumer<Long> callback) {
        new Thread(() -> {
            long size = -1;
            try {
                HttpURLConnection conn = open(url, headers);
                // The GET is sent but the body is not read; -1 also comes when the server sends no
                // length.
                size = conn.getContentLengthLong();
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            callback.accept(size);
        }).start();
    }

    /**
     * On a new thread, passes the response headers of url to callback (a header sent several
     * times keeps its last value); the map is empty if the request fails.
     */
    public static void fetchHeaders(String url, Map<String, String> headers, Consumer<Map<String, String>> callback) {
        new Thread(() -> {
            Map<String, String> result = new HashMap<>();
            try {
                HttpURLConnection conn = open(url, headers);
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    List<String> values = entry.getValue();
                    if (entry.getKey() != null && !values.isEmpty()) {
                        // The status line has a null key and is skipped.
                        result.put(entry.getKey(), values.get(values.size() - 1));
                    }
                }
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            callback.accept(result);
        }).start();
    }

    /**
     * A GET whose response headers have arrived, after redirects; throws on a status of 400 or
     * more.
     */
    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        URL current = new URL(url);
        // With <= this makes the first request plus up to MAX_REDIRECTS follow-ups, 11 requests in
        // all.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) current.openConnection();
            // HttpURLConnection does not follow a redirect between http and https on its own, so
            // the loop follows redirects instead.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // The headers are set again on every hop, so they also reach a redirect target
                    // on another host.
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // This sends the request and reads the status line and the headers.
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A 3xx without Location, such as 304, is returned as it is.
            if (code >= 300 && code < 400 && location != null) {
                conn.disconnect();
                // A relative Location is resolved against the current URL and keeps its scheme and
                // host.
                current = new URL(current, location);
            } else if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + current);
            } else {
                return conn;
            }
        }
        throw new IOException("too many redirects for " + url);
    }
}
