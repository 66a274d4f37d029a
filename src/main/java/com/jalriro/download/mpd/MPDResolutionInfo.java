package com.jalriro.download.mpd;

/**
 * The representations chosen for an MPD task: a video id, an audio id, or both.
 */
public final class MPDResolutionInfo {
    /**
     * Stored in a plan's extral under "mpdResolution" as a JSON string.
     */
    public String videoId;
    public String audioId;
}
