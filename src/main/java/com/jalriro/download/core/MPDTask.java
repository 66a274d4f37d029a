/*
 * Drives one DASH plan. execute fetches and writes the manifest on every run, switches the plan to
 * live type 6 when needed, and waits for a representation choice or takes the only ones there are.
 * It then loops, calling stream for video and audio. stream keeps a per-prefix list file of the
 * urls it has read; the list's line count is the next segment index, so the list and the numbered
 * .m4s files must stay in step. loadMergeData later rebuilds each stream from that count, and the
 * result is muxed when both streams exist.
 */
package com.jalriro.download.core;

import android.content.Context;

import com.jalriro.download.mpd.MPDMergeData;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mpd.MPDMerger;

/**
 * An MPD task (type 5) or MPD live task (type 6). With several video or audio representations it
 * waits in "Resolution" for a choice; then the chosen ones' init and media segments are read in
 * order ("v"/"a" + index, the urls done listed in "v.list"/"a.list"). A live manifest is
 * reloaded for new segments like an M3U8 live task. At the end video and audio go into one MP4.
 */
public final class MPDTask extends PlanTask {

    public MPDTask(Context context, long planId) {
        super(context, planId);
    }

    /** Joins each chosen stream's init and segments into video.mp4 / audio.mp4 in the folder. */
    public static MPDMergeData loadMergeData(long taskId, String taskDir) throws IOException {
        MPDMergeData data = new MPDMergeData();
        data.plan = Plan.getPlan(taskId);
        data.taskDir = taskDir;
        // join returns null when a stream has no list file, meaning no segment of it was ever
        // read.
        data.videoFile = join(taskDir, "v", "video.mp4");
        data.audioFile = join(taskDir, "a", "audio.mp4");
        if (data.videoFile == null && data.audioFile == null) throw new IOException("no segments in " + taskDir);
        return data;
    }

    private static File join(String taskDir, String prefix, String name) throws IOException {
        File list = new File(taskDir, prefix + ".list");
        if (!list.exists()) return null;
        List<File> parts = new ArrayList<>();
        File init = new File(taskDir, prefix + "init.mp4");
        if (init.exists()) parts.add(init);
        // The line count gives the segment files to read, numbered from 0 up to count-1 after the
        // optional init.
        int count = FileUtils.readLines(list, "utf-8").size();
        for (int i = 0; i < count; i++) parts.add(new File(taskDir, prefix + i + ".m4s"));
        File out = new File(taskDir, name);
        // Each call rewrites the joined file from scratch.
        try (OutputStream os = new FileOutputStream(out)) {
            for (File part : parts) {
                try (InputStream in = new FileInputStream(part)) {
                    org.apache.commons.io.IOUtils.copy(in, os);
                }
            }
        }
        return out;
    }

    private Mpd fetch(String url) throws IOException {
        String[] text = readText(url);
        return Mpd.parse(text[0], text[1]);
    }

    @Override
    protected void execute() throws Exception {
        Mpd mpd = fetch(plan.url);
        Mpd.writeToDir(taskDir, mpd);
        if (mpd.isLive() && plan.type == 5) Plan.changeType(planId, plan.url, 6);
        MPDResolutionInfo chosen = plan.getExtral("mpdResolution", MPDResolutionInfo.class);
        if (chosen == null) {
            List<Mpd.Representation> videos = mpd.getRepresentations("video");
            List<Mpd.Representation> audios = mpd.getRepresentations("audio");
            // A choice is needed only when either kind has more than one representation. For
            // example, one video and two audios waits in "Resolution".
            if (videos.size() > 1 || audios.size() > 1) {
                Plan.updateStatus(planId, "Resolution");
                return;
            }
            chosen = new MPDResolutionInfo();
            chosen.videoId = videos.isEmpty() ? null : videos.get(0).id;
            chosen.audioId = audios.isEmpty() ? null : audios.get(0).id;
        }
        long timeout = settings().timeoutMillis;
        long lastNew = System.currentTimeMillis();
        while (true) {
            // The non-short-circuit | makes sure audio is read even when video got new segments;
            // || would skip the audio call.
            boolean got = stream(mpd, chosen.videoId, "v") | stream(mpd, chosen.audioId, "a");
            if (got) lastNew = System.currentTimeMillis();
            if (!mpd.isLive() || ended()) break;
            if (Plan.getPlan(planId).liveAutoEnd == 1 && System.currentTimeMillis() - lastNew > timeout) break;
            // Waits for the manifest's minimum update period, but never more than 2 seconds.
            sleep(Math.min(mpd.minimumUpdateMillis, 2000));
            if (ended()) break;
            mpd = fetch(plan.url);
        }
        if (stopped) return;
        Plan.updateStatus(planId, "Merging");
        MPDMergeData data = loadMergeData(planId, taskDir);
        // When both streams exist they are muxed into merged.mp4; otherwise the single joined file
        // is written.
        File out = data.videoFile != null && data.audioFile != null ? new File(taskDir, "merged.mp4") : null;
        if (out != null) MPDMerger.mux(data.videoFile, data.audioFile, out);
        writeTarget(Arrays.asList(out != null ? out : data.videoFile != null ? data.videoFile : data.audioFile));
        finishPlan();
    }

    /** Reads the representation's segments not read yet; true if there were new ones. */
    private boolean stream(Mpd mpd, String id, String prefix) throws IOException {
        Mpd.Representation r = id == null ? null : mpd.getRepresentation(id);
        if (r == null) return false;
        File init = new File(taskDir, prefix + "init.mp4");
        if (r.initUrl != null && !init.exists()) {
            // The init segment is fetched to a .tmp file and renamed, so a partly read init is
            // never taken as done.
            download(r.initUrl, new File(taskDir, prefix + "init.tmp"), -1, -1, false);
            new File(taskDir, prefix + "init.tmp").renameTo(init);
        }
        File list = new File(taskDir, prefix + ".list");
        List<String> done = list.exists() ? FileUtils.readLines(list, "utf-8") : new ArrayList<>();
        boolean got = false;
        for (String url : r.segments) {
            // Once stopped, the remaining urls are skipped.
            if (done.contains(url) || stopped) continue;
            // The index is the count already done, so with 3 urls listed the next file is
            // "v3.m4s".
            download(url, new File(taskDir, prefix + done.size() + ".m4s"), -1, -1, false);
            if (stopped) break;
            done.add(url);
            // The list is rewritten after each segment, so a restart skips the segments already
            // read.
            FileUtils.writeLines(list, "utf-8", done);
            got = true;
            // For example, 5 of 20 segments gives "25%".
            report(true, mpd.isLive() ? done.size() + " segments" : done.size() * 100 / r.segments.size() + "%");
        }
        return got;
    }
}
