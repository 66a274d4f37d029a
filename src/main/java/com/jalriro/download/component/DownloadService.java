/*
 * Starts, stops and finishes download plans as a foreground service. onStartCommand reads the
 * action and plan id from the intent and looks the id up in a process-wide map of running
 * PlanTasks. It then either signals the running task or builds a new one through create, which
 * picks a PlanTask subclass from the plan's numeric type. Each new task gets an onEnd callback
 * that removes it from the map and stops the service once the map is empty, and then runs on a
 * shared cached thread pool. The nested tasks fetch data into the task folder and check a stopped
 * flag before writing anything out. Most then hand their finished pieces to writeTarget and call
 * finishPlan; the torrent task copies a folder tree instead.
 */
package com.jalriro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.jalriro.common.util.FileUtil;
import com.jalriro.download.core.M3U8LiveTask;
import com.jalriro.download.core.MPDTask;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.PlanTask;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.libtorrent4j.Priority;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;

import mpd.MPDMerger;

/**
 * Runs plans on worker threads for the Start, Stop and Finish actions Downloader sends (extras
 * "action" and "taskId"), with a notification while any runs.
 */
public final class DownloadService extends Service {
    private static final String CHANNEL = "download";
    /**
     * A cached pool makes a thread per waiting plan, so plans run side by side rather than
     * queueing. Being static, it is shared by every instance of this service in the process.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    /**
     * Keyed by plan id. It is a concurrent map because tasks run on WORKERS threads while
     * onStartCommand runs on the main thread.
     */
    private static final Map<Long, PlanTask> RUNNING = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Only used as a started service; returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to act on. START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getStringExtra("action");
        // A missing id becomes 0; run then returns early if Plan.getPlan finds no plan for it.
        long id = intent.getLongExtra("taskId", 0);
        PlanTask task = RUNNING.get(id);
        // A Stop for a plan that is not running is ignored.
        if ("Stop".equals(action)) {
            if (task != null) task.stop();
        } else if ("Finish".equals(action)) {
            if (task != null) {
                // A running task is told to finish in place, on its own worker thread.
                task.finish();
            } else {
                // An idle plan is started as a new task that has finish() applied before it
                // reaches a worker thread.
                run(id, true);
            }
        } else if ("Start".equals(action) && task == null) {
            run(id, false);
        }
        // Covers the calls that started nothing: a Stop, an unknown plan, or a repeated Start.
        // While any task runs, the service stays up until the last onEnd.
        if (RUNNING.isEmpty()) stopSelf();
        return START_NOT_STICKY;
    }

    private void run(long id, boolean finishNow) {
        Plan plan = Plan.getPlan(id);
        if (plan == null) return;
        PlanTask task = create(this, plan);
        // finish() is applied before onEnd is set and before the task is submitted.
        if (finishNow) task.finish();
        // When the last running task ends, the notification is removed and the service stops.
        task.onEnd = () -> {
            RUNNING.remove(id);
            if (RUNNING.isEmpty()) {
                stopForeground(true);
                stopSelf();
            }
        };
        // The entry goes in before execute, so onEnd's removal can never run before the entry
        // exists.
        RUNNING.put(id, task);
        // Every new task replaces the same notification (id 1), so it shows the file name of the
        // most recently started plan.
        showNotification(plan.fileName);
        WORKERS.execute(task);
    }

    /**
     * Maps plan.type to a task class: 2–3 M3U8, 4 parallel ranges, 5–6 MPD, 7–8 stream, 9 Yt, 10
     * torrent. Any other value, 1 included, becomes a FileTask. For example, type 6 yields an
     * MPDTask. It is static and takes a Context, so it needs no service instance.
     */
    static PlanTask create(Context context, Plan plan) {
        switch (plan.type) {
            case 2:
            case 3:
                return new M3U8LiveTask(context, plan.getId());
            case 4:
                return new ParallelTask(context, plan.getId());
            case 5:
            case 6:
                return new MPDTask(context, plan.getId());
            case 7:
            case 8:
                return new StreamTask(context, plan.getId());
            case 9:
                return new YtTask(context, plan.getId());
            case 10:
                return new TorrentTask(context, plan.getId());
            default:
                return new FileTask(context, plan.getId());
        }
    }

    private void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating the channel again with the same
        // id does not add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading")
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Uses a fixed id of 1, so each call updates the one foreground notification.
        startForeground(1, notification);
    }

    /** Type 1: one connection; a restart asks only for the bytes the part file lacks. */
    static final class FileTask extends PlanTask {
        FileTask(Context context, long planId) {
            super(context, planId);
        }

        @Override
        protected void execute() throws Exception {
            File part = new File(taskDir, "file");
            // The -1/-1 pair asks for the whole resource rather than a byte range.
            download(plan.url, part, -1, -1, true);
            // Returning here leaves the part file in place for a later restart.
            if (stopped) return;
            writeTarget(Arrays.asList(part));
            // The part file is deleted only after writeTarget has copied it out.
            part.delete();
            finishPlan();
        }
    }

    /**
     * Type 4: the length is split into one byte range per connection (M3U8_Thread_Number); each
     * range resumes from its part file, and the parts are joined in order.
     */
    static final class ParallelTask extends PlanTask {
        ParallelTask(Context context, long planId) {
            super(context, planId);
        }

        @Override
        protected void execute() throws Exception {
            // Asks for just byte 0 to probe range support. A 206 reply carries a Content-Range
            // such as "bytes 0-0/1000", whose text after the slash is the total length.
            HttpURLConnection conn = open(plan.url, 0, 0, 30000);
            String range = conn.getHeaderField("Content-Range");
            conn.disconnect();
            if (conn.getResponseCode() != 206 || range == null || !range.contains("/")) {
                throw new IOException("server does not support ranges");
            }
            // For "bytes 0-0/1000" this parses to 1000.
            long length = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            setTotal(length);
            // n is clamped to between 1 and length, so a tiny file never gets empty ranges. With
            // concurrency 4 and length 10, size is 2 and the ranges are 0-1, 2-3, 4-5 and 6-9; the
            // last range takes the remainder.
            int n = (int) Math.max(1, Math.min(settings().concurrency, length));
            long size = length / n;
            ExecutorService pool = Executors.newFixedThreadPool(n);
            List<File> parts = new ArrayList<>();
            List<Future<?>> pending = new ArrayList<>();
            try {
                for (int i = 0; i < n; i++) {
                    File part = new File(taskDir, "part" + i);
                    long from = i * size;
                    long to = i == n - 1 ? length - 1 : from + size - 1;
                    parts.add(part);
                    // Bytes already in a part file count toward progress before that range
                    // resumes.
                    if (part.exists()) count(part.length());
                    pending.add(pool.submit(() -> {
                        download(plan.url, part, from, to, true);
                        return null;
                    }));
                }
                // get() is called in submit order and rethrows the first failure it meets, which
                // fails the task. The finally block then shuts the pool down, interrupting the
                // other ranges.
                for (Future<?> f : pending) f.get();
            } finally {
                pool.shutdownNow();
            }
            if (stopped) return;
            writeTarget(parts);
            // Part files are removed only after the joined file has been written.
            for (File part : parts) part.delete();
            finishPlan();
        }
    }

    /**
     * Types 7 (FLV live) and 8 (TS live): the stream is read into the part file until stopped or
     * finished, or, with live auto end on, until it ends or sends nothing for Live_Timeout_Millis.
     */
    static final class StreamTask extends PlanTask {
        StreamTask(Context context, long planId) {
            super(context, planId);
        }

        @Override
        protected boolean isStream() {
            return true;
        }

        @Override
        protected void execute() throws Exception {
            File part = new File(taskDir, "file");
            // Kept at least 1, so a zero setting still gives open a positive timeout.
            int timeout = (int) Math.max(1, settings().timeoutMillis);
            while (!ended()) {
                try {
                    HttpURLConnection conn = open(plan.url, -1, -1, timeout);
                    // Opened in append mode, so each reconnect adds to what earlier connections
                    // wrote.
                    try (InputStream in = conn.getInputStream(); OutputStream out = new java.io.FileOutputStream(part, true)) {
                        copy(in, out);
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    // A read timeout while the task is still running is swallowed, and the loop
                    // reconnects. Any other IO error, or any error once ended() is true, fails the
                    // task.
                    if (!(e instanceof java.net.SocketTimeoutException) || ended()) throw e;
                }
                // The plan is re-read on each pass. With liveAutoEnd 1, the loop stops after the
                // first connection closes or times out; otherwise it reconnects until ended().
                if (Plan.getPlan(planId).liveAutoEnd == 1) break;
            }
            if (stopped) return;
            Plan.updateStatus(planId, "Merging");
            writeTarget(Arrays.asList(part));
            finishPlan();
        }
    }

    /**
     * Type 9: the watch page is kept as "file" for the format choice ("Resolution"); then the
     * chosen video and audio streams are read and put into one MP4.
     */
    static final class YtTask extends PlanTask {
        YtTask(Context context, long planId) {
            super(context, planId);
        }

        @Override
        protected void execute() throws Exception {
            // No stored ytResolution means no format has been chosen yet.
            YtResolutionInfo info = plan.getExtral("ytResolution", YtResolutionInfo.class);
            if (info == null) {
                // First phase: the page is saved and the status set to "Resolution", without
                // calling finishPlan. A later run with ytResolution set carries on from here.
                download(plan.url, new File(taskDir, "file"), -1, -1, false);
                Plan.updateStatus(planId, "Resolution");
                return;
            }
            File video = new File(taskDir, "video");
            File audio = new File(taskDir, "audio");
            List<File> parts = new ArrayList<>();
            if (info.videoUrl != null && !info.videoUrl.isEmpty()) {
                download(info.videoUrl, video, -1, -1, true);
                parts.add(video);
            }
            // The audio is skipped if the task was stopped during the video.
            if (info.audioUrl != null && !info.audioUrl.isEmpty() && !stopped) {
                download(info.audioUrl, audio, -1, -1, true);
                parts.add(audio);
            }
            if (stopped) return;
            // The streams are muxed only when both were read; a single stream is written as it is.
            if (parts.size() == 2) {
                File merged = new File(taskDir, "merged.mp4");
                MPDMerger.mux(video, audio, merged);
                parts = Arrays.asList(merged);
            }
            writeTarget(parts);
            finishPlan();
        }
    }

    /**
     * Type 10 (libtorrent4j): the chosen files are fetched into the task folder, then copied into
     * a folder of the torrent's name in the chosen location. The rate limits are
     * Torrent_DownloadKb_Limit / Torrent_UploadKb_Limit (KB/s, 0 for none).
     */
    static final class TorrentTask extends PlanTask {
        TorrentTask(Context context, long planId) {
            super(context, planId);
        }

        @Override
        protected void execute() throws Exception {
            // The extral "data" field holds the TorrentMeta as JSON.
            TorrentMeta meta = JSON.parseObject(plan.getExtral().getString("data"), TorrentMeta.class);
            byte[] data;
            // A content: URI is read through the ContentResolver; anything else is treated as a
            // file path.
            if (meta.torrentUri.startsWith("content:")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(meta.torrentUri))) {
                    data = org.apache.commons.io.IOUtils.toByteArray(in);
                }
            } else {
                data = org.apache.commons.io.FileUtils.readFileToByteArray(new File(meta.torrentUri));
            }
            TorrentInfo info = TorrentInfo.bdecode(data);
            // With no file priorities chosen yet, the torrent bytes are kept in the task folder,
            // under the plan's file name or "task.torrent". The status becomes "Resolution" so
            // files can be picked.
            if (meta.priorities == null) {
                org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(taskDir, plan.fileName == null ? "task.torrent" : plan.fileName), data);
                Plan.updateStatus(planId, "Resolution");
                return;
            }
            Priority[] priorities = new Priority[meta.priorities.length];
            for (int i = 0; i < priorities.length; i++) priorities[i] = Priority.fromSwig(meta.priorities[i]);
            File saveDir = new File(taskDir, "files");
            saveDir.mkdirs();
            SessionManager session = new SessionManager();
            try {
                session.start();
                // The settings are in KB/s and are multiplied by 1024 to get bytes per second, so
                // 500 becomes 512000.
                session.downloadRateLimit(settings().torrentDownloadLimitKb * 1024);
                session.uploadRateLimit(settings().torrentUploadLimitKb * 1024);
                session.download(info, saveDir, null, priorities, null, new org.libtorrent4j.swig.torrent_flags_t());
                TorrentHandle handle = session.find(info.infoHash());
                // Polls once a second, reporting bytes done, the rate and a percent such as "42%",
                // until the torrent finishes or the task ends.
                while (!ended() && !handle.status().isFinished()) {
                    Plan.updateProgress(planId, handle.status().totalDone(), handle.status().downloadRate(),
                            (int) (handle.status().progress() * 100) + "%");
                    sleep(1000);
                }
            } finally {
                // The session is stopped on every exit from the loop, including a stop or an
                // error.
                session.stop();
            }
            if (stopped) return;
            DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(plan.locationUri));
            // The new folder's URI is recorded as the plan's target before the files are copied
            // into it.
            DocumentFile target = dir.createDirectory(info.name());
            Plan.updateTargetUri(planId, target.getUri().toString());
            copyTree(saveDir, target);
            finishPlan();
        }

        private void copyTree(File from, DocumentFile to) throws IOException {
            File[] files = from.listFiles();
            // listFiles returns null when the path is not a readable directory.
            if (files == null) return;
            for (File file : files) {
                if (file.isDirectory()) {
                    // Copies recursively. A subfolder with the same name as the target folder is
                    // merged into the target rather than nested inside it, so a torrent whose
                    // files sit under a folder of its own name is not doubled.
                    copyTree(file, file.getName().equals(to.getName()) ? to : to.createDirectory(file.getName()));
                } else {
                    DocumentFile out = to.createFile(FileUtil.getMimeType(file.getName()), file.getName());
                    FileUtil.copyToUri(context, file, out.getUri(), null);
                }
            }
        }
    }
}
