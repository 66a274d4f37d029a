/*
 * Feeds literal playlist and manifest text, each with the address it came from, to the M3U8 and
 * Mpd parsers. It then checks the absolute segment, key and init URLs they resolve, and the
 * numbers they derive. Only parse and the getters are called, so each case needs nothing but its
 * text and base URL.
 */
package com.jalriro.download;

import static org.junit.Assert.*;

import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;

import org.junit.Test;

import java.util.List;

/** M3U8 and MPD parsing: relative links against the final url, keys, ranges, templates, live. */
public class ParsingRulesTest {
    @Test
    public void m3u8MasterAndMediaPlaylists() {
        // When resolving, the query on the base is dropped. hd/index.m3u8 replaces master.m3u8 in
        // the path, while an absolute variant URL is kept as it is.
        M3U8 master = M3U8.parse("https://cdn.example/v/master.m3u8?t=1",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720,CODECS=\"avc1,mp4a\"\nhd/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=64000\nhttps://other.example/low.m3u8\n");
        assertTrue(master.isMaster());
        assertEquals("https://cdn.example/v/hd/index.m3u8", master.VARIANT_LIST.get(0).videoUrl);
        assertEquals("https://other.example/low.m3u8", master.VARIANT_LIST.get(1).videoUrl);

        // A root-relative key URI resolves against the host, and ../ climbs out of hd/. The key
        // stays in force for each following segment until METHOD=NONE.
        M3U8 media = M3U8.parse("https://cdn.example/v/hd/index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1\"\n#EXTINF:4.5,\n#EXT-X-BYTERANGE:1000@0\nall.ts\n"
                + "#EXTINF:4.5,\n#EXT-X-BYTERANGE:500\nall.ts\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:3,\n../s/3.ts\n#EXT-X-ENDLIST\n");
        assertFalse(media.isLive());
        List<ExtInf> segments = media.EXT_INF_LIST;
        assertEquals(3, segments.size());
        assertEquals("https://cdn.example/v/hd/all.ts", segments.get(0).url);
        assertEquals("https://cdn.example/v/s/3.ts", segments.get(2).url);
        // The second range has no @offset, so it starts where the first ended: 0 + 1000 gives
        // 1000.
        assertEquals(1000, segments.get(1).getByteRangeOffset());
        assertEquals(500, segments.get(1).getByteRangeLength());
        assertEquals("https://cdn.example/keys/k1", segments.get(0).key.URI);
        // With no IV attribute the IV is the segment's sequence number: media sequence 7 plus
        // index 1 gives 8, padded to 16 bytes of hex.
        assertEquals("0x00000000000000000000000000000008", segments.get(1).key.IV);
        assertNull(segments.get(2).key);
        assertEquals("AES-128", media.getEncryptMethod());
        // A media playlist without EXT-X-ENDLIST counts as live.
        assertTrue(M3U8.parse("https://a.example/l.m3u8", "#EXTM3U\n#EXTINF:2,\n1.ts\n").isLive());
    }

    @Test
    public void mpdTemplatesTimelinesAndLists() throws Exception {
        // The template's duration 4000 over timescale 2000 is 2 s per segment. The 5 s
        // presentation therefore needs ceil(5 / 2) = 3 segments, numbered from startNumber 0.
        Mpd mpd = Mpd.parse("https://cdn.example/dash/manifest.mpd?x=1", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\""
                + " type=\"static\" mediaPresentationDuration=\"PT0H0M5.0S\"><BaseURL>media/</BaseURL><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate initialization=\"$RepresentationID$/i.mp4\""
                + " media=\"$RepresentationID$/$Number%03d$.m4s\" startNumber=\"0\" duration=\"4000\" timescale=\"2000\"/>"
                + "<Representation id=\"v\" bandwidth=\"900\" width=\"640\" height=\"360\"/></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\"><Representation id=\"a\" bandwidth=\"64\"><BaseURL>/abs/</BaseURL>"
                + "<SegmentTemplate media=\"t$Time$.m4s\"><SegmentTimeline><S t=\"10\" d=\"5\" r=\"1\"/><S d=\"7\"/>"
                + "</SegmentTimeline></SegmentTemplate></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"b\"><SegmentList>"
                + "<Initialization sourceURL=\"b/init\"/><SegmentURL media=\"b/1\"/><SegmentURL media=\"b/2\"/>"
                + "</SegmentList></Representation></AdaptationSet></Period></MPD>");
        assertFalse(mpd.isLive());
        // Representation v has no template of its own and takes the one on its AdaptationSet.
        // $RepresentationID$ becomes v and $Number%03d$ is padded to three digits.
        Mpd.Representation v = mpd.getRepresentation("v");
        assertEquals("video", v.type);
        assertEquals("https://cdn.example/dash/media/v/i.mp4", v.initUrl);
        assertEquals(List.of("https://cdn.example/dash/media/v/000.m4s", "https://cdn.example/dash/media/v/001.m4s",
                "https://cdn.example/dash/media/v/002.m4s"), v.segments);
        // The BaseURL /abs/ restarts from the host. The timeline gives t=10 and, by r=1, one
        // repeat at 15; the next S then starts at 10 + 5 + 5 = 20.
        Mpd.Representation a = mpd.getRepresentation("a");
        assertEquals(List.of("https://cdn.example/abs/t10.m4s", "https://cdn.example/abs/t15.m4s",
                "https://cdn.example/abs/t20.m4s"), a.segments);
        // SegmentList entries resolve against the top-level media/ base, like the templates.
        Mpd.Representation b = mpd.getRepresentation("b");
        assertEquals("https://cdn.example/dash/media/b/init", b.initUrl);
        assertEquals(List.of("https://cdn.example/dash/media/b/1", "https://cdn.example/dash/media/b/2"), b.segments);
        // type dynamic alone marks the manifest live, even with no periods.
        assertTrue(Mpd.parse("https://x.example/l.mpd", "<MPD type=\"dynamic\"/>").isLive());
    }
}
