/*
 * Parses HLS playlist text in one pass over its lines. Tags set state (sequence, duration, byte
 * range, key, a pending variant) that is used by the next line that is not a tag. Such a line
 * becomes a variant when an EXT-X-STREAM-INF came before it, and a segment otherwise. A playlist
 * with any variant counts as master; a media playlist without EXT-X-ENDLIST counts as live.
 */
package com.jalriro.download.m3u8;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed HLS playlist: a master one lists its variants, a media one its segments. Relative
 * links are resolved against the url the playlist was read from (after redirects).
 */
public final class M3U8 {
    public final String url;
    public final String raw;
    public final List<ExtInf> EXT_INF_LIST = new ArrayList<>();
    public final List<M3U8ResolutionInfo> VARIANT_LIST = new ArrayList<>();
    private boolean endList;

    private M3U8(String url, String raw) {
        this.url = url;
        this.raw = raw;
    }

    /** Resolves link against base; a link that is already absolute is kept. */
    public static String resolve(String base, String link) {
        try {
            return base == null ? link : URI.create(base).resolve(link.trim()).toString();
        } catch (IllegalArgumentException e) {
            return link;
        }
    }

    /** Parses the text of a playlist read from url. Text without #EXTM3U throws. */
    public static M3U8 parse(String url, String text) {
        // Leading blank lines or spaces before #EXTM3U are accepted because of the trim.
        if (text == null || !text.trim().startsWith("#EXTM3U")) {
            throw new IllegalArgumentException("not an m3u8 playlist");
        }
        M3U8 m3u8 = new M3U8(url, text);
        // Segments are numbered from 0 unless EXT-X-MEDIA-SEQUENCE sets a start; each segment
        // takes the current number and increments it.
        long sequence = 0;
        // The last EXTINF duration carries over to later segments that have none of their own.
        double duration = 0;
        // nextOffset lets a range without "@offset" continue where the previous one ended:
        // "1000@0" and then "500" give offset 1000.
        long rangeLength = -1, rangeOffset = -1, nextOffset = 0;
        ExtXKey key = null;
        M3U8ResolutionInfo variant = null;
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                m3u8.endList = true;
            } else if (line.startsWith("#EXTINF:")) {
                // "#EXTINF:9.009,title" gives 9.009.
                duration = Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = line.substring(17).split("@");
                rangeLength = Long.parseLong(range[0].trim());
                rangeOffset = range.length > 1 ? Long.parseLong(range[1].trim()) : nextOffset;
                nextOffset = rangeOffset + rangeLength;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                key = new ExtXKey();
                key.METHOD = attribute(line, "METHOD");
                String uri = attribute(line, "URI");
                key.URI = uri == null ? null : resolve(url, uri);
                key.IV = attribute(line, "IV");
                // METHOD=NONE clears the key, so the following segments are plain.
                if ("NONE".equals(key.METHOD)) key = null;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                variant = new M3U8ResolutionInfo();
                String bandwidth = attribute(line, "BANDWIDTH");
                // A variant without BANDWIDTH gets 0.
                variant.bandwidth = bandwidth == null ? 0 : Long.parseLong(bandwidth);
                variant.resolution = attribute(line, "RESOLUTION");
            } else if (!line.startsWith("#")) {
                // A pending variant takes this address and is then cleared, so the next address
                // becomes a segment.
                if (variant != null) {
                    variant.videoUrl = resolve(url, line);
                    m3u8.VARIANT_LIST.add(variant);
                    variant = null;
                } else {
                    ExtInf extInf = new ExtInf();
                    extInf.url = resolve(url, line);
                    extInf.duration = duration;
                    extInf.sequence = sequence++;
                    extInf.byteRangeLength = rangeLength;
                    extInf.byteRangeOffset = rangeOffset;
                    // The current key applies to every later segment until another EXT-X-KEY line.
                    extInf.key = keyFor(key, extInf.sequence);
                    m3u8.EXT_INF_LIST.add(extInf);
                    // The range is reset so that a segment without its own BYTERANGE gets -1,
                    // while nextOffset is kept for a following offsetless range.
                    rangeLength = -1;
                    rangeOffset = -1;
                }
            }
        }
        return m3u8;
    }

    /** A key without IV uses the segment's media sequence number as IV (RFC 8216 5.2). */
    private static ExtXKey keyFor(ExtXKey key, long sequence) {
        // A copy is made so the shared key keeps no IV. The IV becomes "0x" and 32 hex digits of
        // the sequence number.
        if (key == null || key.IV != null) return key;
        ExtXKey copy = new ExtXKey();
        copy.METHOD = key.METHOD;
        copy.URI = key.URI;
        copy.IV = String.format("0x%032x", sequence);
        return copy;
    }

    private static String attribute(String line, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[:,]" + name + "=(\"([^\"]*)\"|([^,]*))").matcher(line);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3).trim();
    }

    public boolean isMaster() {
        return !VARIANT_LIST.isEmpty();
    }

    /** A media playlist without EXT-X-ENDLIST is still growing. */
    public boolean isLive() {
        return !isMaster() && !endList;
    }

    /** The encryption method of the segments, or null if they are plain. */
    public String getEncryptMethod() {
        // The method of the first keyed segment stands for the whole playlist.
        for (ExtInf extInf : EXT_INF_LIST) {
            if (extInf.key != null) return extInf.key.METHOD;
        }
        return null;
    }
}
