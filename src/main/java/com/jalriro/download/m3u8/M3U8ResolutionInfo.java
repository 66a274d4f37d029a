package com.jalriro.download.m3u8;

/**
 * A variant of a master playlist: its absolute playlist url, bandwidth and resolution.
 */
public final class M3U8ResolutionInfo {
    /**
     * Stored in a plan's extral under "m3u8Resolution" as a JSON string. bandwidth is 0 when the
     * tag has no BANDWIDTH.
     */
    public String videoUrl;
    public long bandwidth;
    public String resolution;
}
