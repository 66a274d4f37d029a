package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.download.DownloadSettings;
import app.download.Downloader;

/**
 * The work of one plan on a worker thread: its HTTP reads, its progress and the final write into
 * the chosen folder. stop() ends it leaving the status to the caller ("Failed" on pause);
 * finish() ends a live task early and keeps what it has.
 */
public abstract class PlanTask implements Runnable {
    protected final Context context;
    protected final long planId;
    protected final String taskDir;
    protected Plan plan;
    /**
     * Both flags are volatile because stop and finish set them from another thread while run reads
     * them in its loops.
     */
    protected volatile boolean stopped;
    protected volatile boolean finishing;
    /**
     * This is the connection in flight, so stop and finish can disconnect it and unblock a read.
     */
    private volatile HttpURLConnection current;
    private final AtomicLong done = new AtomicLong();
    private long total = -1;
    private long lastReport;
    private long lastDone;
    public Runnable onEnd;

    protected PlanTask(Context context, long planId) {
        // The application context, so a running task keeps no activity alive.
        this.context = context.getApplicationContext();
        this.planId = planId;
        // The task folder already exists before run starts.
        this.taskDir = PathUtil.getTaskDir(context, planId);
    }

    public void stop() {
        stopped = true;
        HttpURLConnection conn = current;
        // Disconnecting makes a blocked read fail; copy sees cut() and treats that failure as the
        // end of the data.
        if (conn != null) conn.disconnect();
    }

    public void finish() {
        finishing = true;
        HttpURLConnection conn = current;
        // A non-stream task keeps its connection, so the read in hand completes.
        if (conn != null && isStream()) conn.disconnect();
    }

    /** A stream task's finish cuts its read; other tasks finish the read in hand first. */
    protected boolean isStream() {
        return false;
    }

    private boolean cut() {
        return stopped || (finishing && isStream());
    }

    protected boolean ended() {
        return stopped || finishing;
    }

    @Override
    public final void run() {
        try {
            plan = Plan.getPlan(planId);
            if (plan != null) execute();
        } catch (Exception e) {
            // A stopped task, or one whose row was deleted meanwhile, ends without being marked
            // Failed.
            if (!stopped && Plan.getPlan(planId) != null) {
                e.printStackTrace();
                Plan.updateRemark(planId, e.getMessage());
                Plan.updateStatus(planId, "Failed");
            }
        } finally {
            // onEnd runs on every exit, including errors and a missing plan.
            if (onEnd != null) onEnd.run();
        }
    }

    protected abstract void execute() throws Exception;

    protected static DownloadSettings settings() {
        return Downloader.getHost().getSettings();
    }

    /** A GET with the plan's headers; from/to >= 0 ask for that byte range (to -1: to the end). */
    protected HttpURLConnection open(String url, long from, long to, int readTimeout) throws IOException {
        URL address = new URL(url);
        // Redirects are followed by hand, at most 10, so every hop sends the plan's headers and
        // Range again. A relative Location resolves against the current address.
        for (int i = 0; i < 10; i++) {
            HttpURLConnection conn = (HttpURLConnection) address.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> h : plan.getHeader().entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // from 100, to -1 gives "bytes=100-"; from 0, to 99 asks for the first 100 bytes.
            if (from >= 0) conn.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? to : ""));
            // current is set before getResponseCode connects, so stop() can also cut a slow
            // connect.
            current = conn;
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A 3xx without a Location header is returned as a normal response.
            if (code >= 300 && code < 400 && location != null) {
                conn.disconnect();
                address = new URL(address, location);
            } else if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                return conn;
            }
        }
        throw new IOException("too many redirects for " + url);
    }

    /**
     * Downloads url (or its range from..to) into file. With resume the file keeps what it has and
     * only the rest is asked for. Returns the final url after redirects.
     */
    protected String download(String url, File file, long from, long to, boolean resume) throws IOException {
        long have = resume && file.exists() ? file.length() : 0;
        // from 1000 with 200 bytes on disk asks from 1200. With no range, 200 bytes on disk asks
        // from 200, and an empty file sends no Range at all.
        long start = from >= 0 ? from + have : (have > 0 ? have : -1);
        // The range is already complete on disk, so nothing is requested.
        if (to >= 0 && start > to) return url;
        HttpURLConnection conn = open(url, start, to, 30000);
        // Appends only when the server answered 206. A 200 carries the whole body, so the file is
        // rewritten from the start.
        boolean append = have > 0 && conn.getResponseCode() == 206;
        // total and done are set once, by the first whole-file read; ranged reads leave them to
        // setTotal. For example, 800 bytes left plus 200 kept gives total 1000 and done 200.
        if (total < 0 && from < 0 && to < 0) {
            long length = conn.getContentLengthLong();
            total = length < 0 ? -1 : length + (append ? have : 0);
            done.set(append ? have : 0);
        }
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            copy(in, out);
        } finally {
            conn.disconnect();
        }
        // A finish returns normally with what was written; only stop makes the call fail.
        if (stopped) throw new IOException("stopped");
        // The url after the last redirect, which relative links in the body resolve against.
        return conn.getURL().toString();
    }

    /** Copies until the end of the stream or until the task is stopped or finished. */
    protected void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int n;
        try {
            // cut() is checked before every read, so a stop takes effect within one 32 KB buffer.
            while (!cut() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count(n);
            }
        } catch (IOException e) {
            // A read error caused by stop, or by a stream task's finish, counts as the end of the
            // data.
            if (!cut()) throw e;
        }
    }

    /** The text at url (http or content) and the url it came from after redirects. */
    protected String[] readText(String url) throws IOException {
        if (url.startsWith("content:")) {
            // A content uri has no redirects, so the url slot is null; M3U8.resolve keeps links
            // unchanged with a null base.
            return new String[]{null, FileUtil.readText(context, Uri.parse(url))};
        }
        File file = new File(taskDir, "manifest.tmp");
        // The body goes through a temporary file in the task folder and is counted as progress
        // like any download.
        String finalUrl = download(url, file, -1, -1, false);
        String text = org.apache.commons.io.FileUtils.readFileToString(file, "utf-8");
        file.delete();
        return new String[]{finalUrl, text};
    }

    protected void setTotal(long total) {
        this.total = total;
    }

    protected void count(long bytes) {
        done.addAndGet(bytes);
        report(false, null);
    }

    /** Stores size, speed and progress at most twice a second (always when forced). */
    protected synchronized void report(boolean force, String text) {
        long now = System.currentTimeMillis();
        if (!force && now - lastReport < 500) return;
        long bytes = done.get();
        // Bytes per second since the last report, or 0 on the first report. For example, 600000
        // more bytes in 500 ms gives 1200000.
        long speed = lastReport == 0 ? 0 : (bytes - lastDone) * 1000 / Math.max(1, now - lastReport);
        lastReport = now;
        lastDone = bytes;
        if (text == null) {
            // 250 of 1000 bytes gives "25%"; without a known total the size so far is shown.
            text = total > 0 ? bytes * 100 / total + "%" : FileSizeUtils.formatSize(bytes);
        }
        Plan.updateProgress(planId, bytes, speed, text);
    }

    /**
     * Writes the parts, joined in order, into the task's file in its folder; the file is created
     * there when the task has none yet or its folder was changed.
     */
    protected void writeTarget(List<File> parts) throws IOException {
        Uri target = targetUri(context, Plan.getPlan(planId));
        // "wt" truncates the file, so a second write replaces the content instead of appending to
        // it.
        try (OutputStream out = context.getContentResolver().openOutputStream(target, "wt")) {
            for (File part : parts) {
                try (InputStream in = new FileInputStream(part)) {
                    org.apache.commons.io.IOUtils.copy(in, out);
                }
            }
        }
    }

    static Uri targetUri(Context context, Plan plan) throws IOException {
        // The stored target is reused only while it is in the same tree as the current folder and
        // still exists. Otherwise a new file is created and its uri stored.
        if (plan.targetUri != null && treeOf(plan.targetUri).equals(treeOf(plan.locationUri))
                && DocumentFile.fromSingleUri(context, Uri.parse(plan.targetUri)).exists()) {
            return Uri.parse(plan.targetUri);
        }
        DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(plan.locationUri));
        DocumentFile file = dir == null ? null : dir.createFile(FileUtil.getMimeType(plan.fileName), plan.fileName);
        if (file == null) throw new IOException("cannot create " + plan.fileName);
        Plan.updateTargetUri(plan.getId(), file.getUri().toString());
        return file.getUri();
    }

    private static String treeOf(String uri) {
        return android.provider.DocumentsContract.getTreeDocumentId(Uri.parse(uri));
    }

    protected void finishPlan() {
        report(true, "100%");
        Plan.updateStatus(planId, "Finish");
    }

    protected void sleep(long millis) {
        long until = System.currentTimeMillis() + millis;
        // Waits in 50 ms steps so a stop or finish ends the wait within about 50 ms.
        while (!ended() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }
}
