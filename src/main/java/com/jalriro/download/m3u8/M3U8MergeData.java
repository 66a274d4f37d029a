package com.jalriro.download.m3u8;

import com.jalriro.download.core.Plan;

import java.io.File;
import java.util.List;

/**
 * The segment files of an M3U8 task in playing order, and where the merger logs.
 */
public final class M3U8MergeData {
    public Plan plan;
    public List<File> segments;
    public String taskDir;
}
