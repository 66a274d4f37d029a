/*
 * Checks that WebPlugin.selectParser maps URLs to parser classes, returning null when none
 * matches, and how addVideo keeps the "video" array of a details object in order. It runs on the
 * plain JVM without Robolectric.
 */
package extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

/** The first matching parser wins; addVideo puts one precise video first. */
public class ExtractorRulesTest {

    @Test
    public void parserSelectionOrder() {
        assertEquals(FacebookReelParser.class, WebPlugin.selectParser("https://www.facebook.com/reel/12").getClass());
        assertEquals(FacebookParser.class, WebPlugin.selectParser("https://m.facebook.com/watch/?v=12").getClass());
        assertEquals(GoogleSearchParser.class, WebPlugin.selectParser("https://www.google.com/search?q=a&vid:x1,y").getClass());
        assertEquals(YoutubeExtractor.class, WebPlugin.selectParser("https://m.youtube.com/shorts/x1").getClass());
        assertEquals(InstagramReelParser.class, WebPlugin.selectParser("https://www.instagram.com/reel/x1/").getClass());
        assertEquals(TiktokLiveExtractor.class, WebPlugin.selectParser("https://www.tiktok.com/@someone/live").getClass());
        // A plain YouTube watch URL and a Google search without a vid part match no parser.
        assertNull(WebPlugin.selectParser("https://youtube.com/watch?v=x1"));
        assertNull(WebPlugin.selectParser("https://www.google.com/search?q=video"));
    }

    @Test
    public void addVideoKeepsOnePreciseEntryFirst() {
        // Starts with one precise SD entry whose URL is "a".
        JSONObject details = JSONObject.of("video", JSONArray.of(JSONObject.of("url", "a", "preciseVideo", true, "quality", "SD")));
        WebPlugin plugin = new YoutubeExtractor();
        // After an empty-URL precise call with 720P and a non-precise call for "b", two entries
        // remain: the first is labelled HD and the second carries the precise flag.
        plugin.addVideo(details, "", "720P", true);
        plugin.addVideo(details, "b", "", false);
        JSONArray videos = details.getJSONArray("video");
        assertEquals(2, videos.size());
        assertEquals("HD", videos.getJSONObject(0).getString("quality"));
        assertTrue(videos.getJSONObject(1).getBooleanValue("preciseVideo"));

        // A new precise entry goes first, the entry after it loses its precise flag, and "a" ends
        // third with no quality key.
        plugin.addVideo(details, "c", "1080P", true);
        assertEquals("c", videos.getJSONObject(0).getString("url"));
        assertFalse(videos.getJSONObject(1).containsKey("preciseVideo"));
        assertFalse(videos.getJSONObject(2).containsKey("quality"));
        assertEquals("a", videos.getJSONObject(2).getString("url"));
    }
}
