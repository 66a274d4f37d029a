package browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.entity.Bookmark;

/** Rules the browser rests on: the downloaded ad rules, the config's live URL matchers, Chrome bookmark files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BrowserRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final String CHROME_FILE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
            + "<!-- This is an automatically generated file.\n     It will be read and overwritten.\n     DO NOT EDIT! -->\n"
            + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n"
            + "<DL><p>\n    <DT><H3 ADD_DATE=\"1700000000\" LAST_MODIFIED=\"1700000001\" PERSONAL_TOOLBAR_FOLDER=\"true\">Bookmarks bar</H3>\n"
            + "    <DL><p>\n        <DT><A HREF=\"https://video.example/watch?v=1&t=20\" ADD_DATE=\"1700000002\" ICON=\"data:image/png;base64,iVBORw0K\">Cat videos</A>\n"
            + "        <DT><H3 ADD_DATE=\"1700000003\">Music</H3>\n        <DL><p>\n"
            + "            <DT><A HREF=\"https://music.example/?a=1&amp;b=2\" ADD_DATE=\"1700000004\">Music &amp; home</A>\n"
            + "        </DL><p>\n    </DL><p>\n</DL><p>\n";

    @Test
    public void adBlockMatchesTheDownloadedRulesWithTheirPunctuation() throws Exception {
        // The rule file is the one the config's adblockRule URL names, as downloadScript saves it.
        FileUtils.writeStringToFile(context.getFileStreamPath("adblock.txt"),
                "# comment line\ndoubleclick.net\n/ads/banner\n\n", StandardCharsets.UTF_8);
        AdBlockFilter.loadRules(context);

        assertTrue(AdBlockFilter.isBlocked("https://ad.doubleclick.net/pixel?x=1"));
        assertTrue(AdBlockFilter.isBlocked("https://news.example/ads/banner.js"));
        assertFalse(AdBlockFilter.isBlocked("https://doubleclick-net.example/"));
        assertFalse(AdBlockFilter.isBlocked("https://news.example/ads-banner.js"));
        assertFalse(AdBlockFilter.isBlocked("https://news.example/p# comment line"));

        // Without the downloaded file nothing is blocked.
        assertTrue(new File(context.getFilesDir(), "adblock.txt").delete());
        AdBlockFilter.loadRules(context);
        assertFalse(AdBlockFilter.isBlocked("https://ad.doubleclick.net/pixel"));
    }

    @Test
    public void liveMatchersComeFromTheAssetUntilARemoteConfigIsStored() {
        assertTrue(ScriptManager.isFlvLiveUrl(context, "https://cdn.example/live/room1.flv?token=1"));
        assertFalse(ScriptManager.isFlvLiveUrl(context, "https://cdn.example/vod/room1.flv"));
        // FLV matchers only apply to .flv URLs.
        assertFalse(ScriptManager.isFlvLiveUrl(context, "https://cdn.example/live/room1.m3u8"));
        assertTrue(ScriptManager.isTsLiveUrl(context, "https://cdn.example/live/seg1.ts"));
        assertFalse(ScriptManager.isTsLiveUrl(context, "https://cdn.example/vod/seg1.ts"));

        ScriptManager.setGlobalConfig("{\"script\":{},\"constant\":{\"flvLiveMatchers\":[\"*.example/stream/*\"],"
                + "\"tsLiveMatchers\":[],\"notice\":\"hello\"}}");
        assertTrue(ScriptManager.isFlvLiveUrl(context, "https://cdn.example/stream/a.flv"));
        assertFalse(ScriptManager.isFlvLiveUrl(context, "https://cdn.example/live/room1.flv"));
        assertFalse(ScriptManager.isTsLiveUrl(context, "https://cdn.example/live/seg1.ts"));
        assertEquals("hello", ScriptManager.getNotice(context));
    }

    @Test
    public void readsEveryLinkOfAChromeFile() throws Exception {
        List<Bookmark> list = BookmarkHelper.parseBookmarks(CHROME_FILE);
        assertEquals(2, list.size());
        assertEquals("https://video.example/watch?v=1&t=20", list.get(0).url);
        assertEquals("Cat videos", list.get(0).title);
        assertEquals("data:image/png;base64,iVBORw0K", list.get(0).icon);
        assertEquals("https://music.example/?a=1&b=2", list.get(1).url);
        assertEquals("Music & home", list.get(1).title);
        assertNull(list.get(1).icon);
    }
}
