/*
 * Drives one M3U8 plan. execute picks the playlist to read, either the stored one for type 2 or a
 * fresh fetch, and may pause for a variant choice. It then loops: it submits the missing segments
 * to a fixed pool, waits for them, reports progress and, while the playlist is live, fetches it
 * again. segment writes each segment to a .tmp file and only then turns it into "<sequence>.ts",
 * so an existing .ts marks a finished segment and restarts resume. M3U8Store supplies the stored
 * playlist and the ordered segment list used both for progress and for the final write.
 */
package com.jalriro.download.core;

import android.content.Context;

import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.download.Downloader;

/**
 * An M3U8 task (type 2) or an M3U8 live task (type 3). A master playlist waits in "Resolution"
 * for a variant; the segments are read in order on M3U8_Thread_Number connections, AES-128 ones
 * decrypted with the playlist's key. A live playlist is reloaded for new segments until the task
 * is finished, stopped or, with live auto end on, gets nothing new for Live_Timeout_Millis. Then
 * the segments are joined into the task's file.
 */
public final class M3U8LiveTask extends PlanTask {

    public M3U8LiveTask(Context context, long planId) {
        super(context, planId);
    }

    public static M3U8MergeData loadMergeData(long taskId, String taskDir) throws IOException {
        return M3U8Store.loadMergeData(taskId, taskDir);
    }

    private M3U8 fetch(String url) throws IOException {
        String[] text = readText(url);
        return M3U8.parse(text[0], text[1]);
    }

    @Override
    protected void execute() throws Exception {
        // Only type 2 reuses a stored playlist; type 3 always fetches a fresh one.
        M3U8 m3u8 = plan.type == 2 ? M3U8Store.load(taskDir, plan.url) : null;
        if (m3u8 == null) m3u8 = fetch(plan.url);
        if (m3u8.isMaster()) {
            M3U8ResolutionInfo chosen = plan.getExtral("m3u8Resolution", M3U8ResolutionInfo.class);
            if (chosen == null) {
                M3U8Store.save(taskDir, m3u8.url, m3u8);
                Plan.updateStatus(planId, "Resolution");
                return;
            }
            m3u8 = fetch(chosen.videoUrl);
            // A live variant turns the plan into type 3 with the variant url, so later runs fetch
            // that url directly.
            if (m3u8.isLive()) Plan.changeType(planId, chosen.videoUrl, 3);
        } else if (m3u8.isLive() && plan.type == 2) {
            Plan.changeType(planId, plan.url, 3);
        }
        boolean live = m3u8.isLive();
        // Only a non-live playlist is stored.
        if (!live) M3U8Store.save(taskDir, m3u8.url, m3u8);
        Plan.updateEncryptMethod(planId, m3u8.getEncryptMethod());
        String liveUrl = m3u8.url;
        long timeout = settings().timeoutMillis;
        long lastNew = System.currentTimeMillis();
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, settings().concurrency));
        try {
            while (true) {
                List<Future<?>> pending = new ArrayList<>();
                for (ExtInf extInf : m3u8.EXT_INF_LIST) {
                    File ts = new File(taskDir, extInf.sequence + ".ts");
                    // An existing .ts means that segment is complete, whether from an earlier pass
                    // or an earlier run.
                    if (ts.exists()) continue;
                    // Every newly queued segment resets the idle clock used by live auto end.
                    lastNew = System.currentTimeMillis();
                    pending.add(pool.submit(() -> {
                        segment(extInf, ts);
                        return null;
                    }));
                }
                // Waits for the whole batch; the first failure is rethrown and fails the task.
                for (Future<?> f : pending) f.get();
                int count = M3U8Store.segments(planId, taskDir).size();
                // For example, 30 stored segments out of 120 listed gives "25%". A live task shows
                // the count instead, since its list keeps growing.
                report(true, live ? count + " segments" : count * 100 / Math.max(1, m3u8.EXT_INF_LIST.size()) + "%");
                if (!live || ended()) break;
                // With auto end on, stops once no new segment has appeared for longer than the
                // timeout.
                if (Plan.getPlan(planId).liveAutoEnd == 1 && System.currentTimeMillis() - lastNew > timeout) break;
                sleep(1000);
                if (ended()) break;
                // liveUrl is the variant's url when a master playlist was resolved above.
                m3u8 = fetch(liveUrl);
                live = m3u8.isLive();
            }
        } finally {
            pool.shutdownNow();
        }
        if (stopped) return;
        Plan.updateStatus(planId, "Merging");
        writeTarget(M3U8Store.segments(planId, taskDir));
        finishPlan();
    }

    /** Reads one segment (or its byte range) and decrypts it with the host when it has a key. */
    private void segment(ExtInf extInf, File ts) throws Exception {
        File tmp = new File(taskDir, extInf.sequence + ".tmp");
        long from = extInf.getByteRangeOffset();
        // An offset of 1000 and a length of 500 give bytes 1000..1499. With no length, to is -1
        // and the whole url is read.
        long to = extInf.getByteRangeLength() > 0 ? from + extInf.getByteRangeLength() - 1 : -1;
        download(extInf.url, tmp, from, to, false);
        if (extInf.key != null && "AES-128".equals(extInf.key.METHOD)) {
            File keyFile = new File(taskDir, FileSizeUtils.hashName(extInf.key.URI) + ".key");
            // Locks on the task so parallel segments that share a key fetch the key file only
            // once.
            synchronized (this) {
                if (!keyFile.exists()) download(extInf.key.URI, keyFile, -1, -1, false);
            }
            Downloader.getHost().decryptSegment(tmp, ts, extInf.key);
            tmp.delete();
        } else if (!tmp.renameTo(ts)) {
            throw new IOException("cannot keep segment " + ts);
        }
    }
}
