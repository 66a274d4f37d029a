package com.jalriro.download.mpd;

import com.jalriro.download.core.Plan;

import java.io.File;

/**
 * The joined video and audio streams of an MPD task (either may be null) and its folder.
 */
public final class MPDMergeData {
    public Plan plan;
    public File videoFile;
    public File audioFile;
    public String taskDir;
}
