package browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.jalriro.vidcat.VidcatApplication;

/** The rules ad blocking and the live downloads rest on: the downloaded ad rules and the config's URL matchers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BrowserRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        assertTrue("hello".equals(ScriptManager.getNotice(context)));
    }
}
