package com.jalriro.download.yt;

/**
 * The streams chosen for a YT video task: a video stream, an audio stream, or both.
 */
public final class YtResolutionInfo {
    public String title;
    /**
     * Either URL is null when only the other stream was chosen.
     */
    public String videoUrl;
    public String audioUrl;
}
