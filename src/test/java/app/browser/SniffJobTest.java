/*
 * An end-to-end test of sniffing the videos on a page. A local MediaServer serves an MP4 and an
 * HLS playlist; the handler for the playlist's second segment blocks on a latch, so the test
 * decides when that probe can finish. The playlist and first-segment requests pass through the
 * tab's WebViewClient, and the video button then demands premium: first the signed-in user is sent
 * to PremiumActivity, then, once the server marks the account premium, a page script runs and its
 * answer is fed in. The sniff screen's rows and actions are checked next, and a final part closes
 * a tab while its script runs.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.browser.BrowserTab;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.IdRes;
import testing.Home;
import testing.MediaServer;
import testing.StandIn;

/** JOBS 13 and 14: the videos of a page, behind the premium check, probed from a local server and handled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SniffJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The cast assumes each adapter item is a JListView.ListItem.
     */
    private static JSONObject row(JListView list, int position) {
        return ((JListView.ListItem) list.getAdapter().getItem(position)).data;
    }

    /**
     * Always opens the more menu of row 1, the MP4 entry, then picks the given popup item.
     */
    private static void more(JListView list, int item) {
        list.getAdapter().getView(1, null, list).findViewById(IdRes.moreButton).performClick();
        Home.pick(item);
    }

    @Test
    public void listsProbesAndHandlesThePageVideos() throws Exception {
        MediaServer media = new MediaServer();
        // 4096 bytes is later shown as "4.1 KB".
        media.files.put("/clip.mp4", () -> new byte[4096]);
        media.files.put("/hls/list.m3u8", () -> ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n"
                + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        // Holds the seg1 response until countDown, so the list can be checked both before and
        // after that probe completes.
        CountDownLatch probed = new CountDownLatch(1);
        media.handlers.put("/hls/seg1.ts", exchange -> {
            try {
                probed.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Declares and sends a 1000-byte body.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        String mp4 = media.url("/clip.mp4");
        String m3u8 = media.url("/hls/list.m3u8");
        Home home = new Home();
        // A signed-in account without premium, so the first tap of the video button leads to
        // PremiumActivity.
        StandIn.signIn("1001", "ann@example.org");
        // a Google video result page: its extractor adds the video the page links
        BrowserTab tab = home.load("https://www.google.com/search?q=cats&tbm=vid#vid:abc123,st:0");
        WebView web = tab.getWebview();
        // Passing the requests through shouldInterceptRequest lets the tab record the playlist and
        // its first segment as the page's media.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Home.request(m3u8));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Home.request(m3u8.replace("list.m3u8", "seg0.ts")));

        tab.findViewById(IdRes.video).performClick();
        assertTrue(StandIn.await(() -> {
            Intent next = shadowOf(home.activity).getNextStartedActivity();
            return next != null && String.valueOf(next.getStringExtra("proxyClass")).endsWith("PremiumActivity");
        }));
        standIn.server.setPremium("ann@example.org", "Vidcat", "2099-01-01");
        tab.findViewById(IdRes.video).performClick();
        assertTrue(StandIn.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("querySelectorAll")));
        // The answer is a JSON string quoted again, the form an evaluateJavascript callback
        // receives: one sure video (the MP4) and one fuzzy URL.
        Home.pageAnswers(tab, "\"{\\\"video\\\":[{\\\"url\\\":\\\"" + mp4 + "\\\"}],\\\"fuzzyVideo\\\":[{\\\"url\\\":\\\"https://cdn.example/maybe-video\\\"}]}\"");

        ProxyActivity sniff = StandIn.startNext();
        JListView list = sniff.findViewById(IdRes.listView);
        // a probe's result reaches the list on the main thread only
        probed.countDown();
        // Only the sleep passes here, with no await, so row 2 must still lack a size; the await
        // that follows is what sees both sizes arrive.
        Thread.sleep(500);
        assertFalse(row(list, 2).getBooleanValue("hasSize"));
        // Five rows: the extractor's video, the MP4, the playlist, the fuzzy label and the fuzzy
        // URL.
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 5 && row(list, 1).getBooleanValue("hasSize")
                && row(list, 2).getBooleanValue("hasSize")));
        // the extractor's video first, then the page's with their type and size; segments are left out
        assertEquals("https://www.youtube.com/watch?v=abc123", row(list, 0).getString("url"));
        assertEquals(mp4, row(list, 1).getString("url"));
        assertEquals("4.1 KB", row(list, 1).getString("size"));
        assertEquals("M3U8", row(list, 2).getString("tagType"));
        // The ≈ marks the playlist's size as an estimate.
        assertEquals("≈2.0 KB", row(list, 2).getString("size"));
        assertEquals("the following may be videos", row(list, 3).getString("label"));

        // Tapping a row starts playback with the URL in "playList"; the download button starts a
        // proxied screen for a result.
        list.performItemClick(null, 1, 0);
        assertTrue(shadowOf(sniff).getNextStartedActivity().getStringExtra("playList").contains(mp4));
        list.getAdapter().getView(1, null, list).findViewById(IdRes.downloadButton).performClick();
        assertTrue(shadowOf(sniff).getNextStartedActivityForResult().intent.getComponent().getClassName().contains("Proxy"));
        // More-menu items 0, 1 and 2 open the URL in a view intent, share it through a chooser
        // that wraps EXTRA_TEXT, and copy it to the clipboard.
        more(list, 0);
        assertEquals(Uri.parse(mp4), shadowOf(sniff).getNextStartedActivity().getData());
        more(list, 1);
        assertEquals(mp4, shadowOf(sniff).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        more(list, 2);
        ClipboardManager clipboard = (ClipboardManager) sniff.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mp4, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        sniff.findViewById(IdRes.feedbackButton).performClick();
        Intent mail = shadowOf(sniff).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I can't extract medias on the page: https://www.google.com/search"));
        // Clear empties the list and also drops the tab's recorded requests.
        StandIn.click(sniff, "Clear");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(tab.getWebview().getRequestMonitor().findRequests("list.m3u8").isEmpty());

        // a tab closed while its page script runs drops the result
        home.browser().addTab(false);
        BrowserTab reel = home.load("https://www.instagram.com/reel/x3/");
        reel.findViewById(IdRes.video).performClick();
        assertTrue(StandIn.await(() -> String.valueOf(shadowOf(reel.getWebview()).getLastEvaluatedJavascript()).contains("querySelectorAll")));
        WebView closed = reel.getWebview();
        home.browser().closeTab(reel.getTabId());
        shadowOf(closed).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"video\\\":[],\\\"fuzzyVideo\\\":[]}\"");
        Home.idle();
        // With the tab closed before the callback, no intent_data.json file appears in the cache
        // directory.
        assertFalse(new File(home.activity.getCacheDir(), "intent_data.json").exists());
        media.stop();
    }
}
