package com.jalriro.download.core;

import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8MergeData;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps an M3U8 task's playlist (the master until a variant is chosen, then the variant) in the
 * task folder, and lists its downloaded segments "<sequence>.ts" in order.
 */
public final class M3U8Store {
    private M3U8Store() {
    }

    public static void save(String taskDir, String url, M3U8 m3u8) throws IOException {
        // The url is kept in a side file so relative segment urls resolve against the same base
        // after a reload.
        FileUtils.writeStringToFile(new File(taskDir, "index.m3u8"), m3u8.raw, "utf-8");
        // A null url is stored as empty, and load then falls back to the url it is given.
        FileUtils.writeStringToFile(new File(taskDir, "index.m3u8.url"), url == null ? "" : url, "utf-8");
    }

    /** The stored playlist, or null if none is stored; url is the base when none was stored. */
    public static M3U8 load(String taskDir, String url) throws IOException {
        File file = new File(taskDir, "index.m3u8");
        if (!file.exists()) return null;
        File base = new File(taskDir, "index.m3u8.url");
        String stored = base.exists() ? FileUtils.readFileToString(base, "utf-8") : "";
        return M3U8.parse(stored.isEmpty() ? url : stored, FileUtils.readFileToString(file, "utf-8"));
    }

    public static M3U8MergeData loadMergeData(long taskId, String taskDir) throws IOException {
        // Only names made of digits plus .ts count, so .tmp and index files are left out.
        File[] files = new File(taskDir).listFiles((dir, name) -> name.matches("\\d+\\.ts"));
        // Having no segments is an error rather than an empty merge.
        if (files == null || files.length == 0) throw new IOException("no segments in " + taskDir);
        // Numeric order puts 10.ts after 9.ts, where name order would put it first.
        Arrays.sort(files, Comparator.comparingLong(f -> Long.parseLong(f.getName().replace(".ts", ""))));
        M3U8MergeData data = new M3U8MergeData();
        data.plan = Plan.getPlan(taskId);
        data.segments = new ArrayList<>(Arrays.asList(files));
        data.taskDir = taskDir;
        return data;
    }

    static List<File> segments(long taskId, String taskDir) throws IOException {
        return loadMergeData(taskId, taskDir).segments;
    }
}
