package com.jalriro.download.m3u8;

/**
 * One media segment of a playlist, with its absolute url, media sequence number and key.
 */
public final class ExtInf {
    public String url;
    public double duration;
    public long sequence;
    public ExtXKey key;
    /**
     * Only M3U8.parse sets these. The offset is absolute within the resource and is -1 when there
     * is no range.
     */
    long byteRangeLength = -1;
    long byteRangeOffset = -1;

    /** -1 when the segment has no EXT-X-BYTERANGE. */
    public long getByteRangeLength() {
        return byteRangeLength;
    }

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }
}
