package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.browser.BrowserTab;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import app.res.IdRes;
import testing.Home;
import testing.StandIn;

/** JOBS 13 and 14: the videos of a page, behind the premium check, probed from a local server and handled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SniffJobTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private HttpServer media;

    @After
    public void tearDown() {
        media.stop(0);
    }

    private String serve(String path, String type, byte[] body) {
        media.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://localhost:" + media.getAddress().getPort() + path;
    }

    private static JSONObject row(JListView list, int position) {
        return ((JListView.ListItem) list.getAdapter().getItem(position)).data;
    }

    private static void more(JListView list, int position, int item) {
        list.getAdapter().getView(position, null, list).findViewById(IdRes.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
    }

    @Test
    public void listsProbesAndHandlesThePageVideos() throws Exception {
        media = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        media.start();
        String mp4 = serve("/clip.mp4", "video/mp4", new byte[4096]);
        String m3u8 = serve("/hls/list.m3u8", "application/x-mpegURL",
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
        serve("/hls/seg1.ts", "video/mp2t", new byte[1000]);
        Home home = new Home();
        StandIn.signIn("1001", "ann@example.org");
        // a Google video result page: its extractor adds the video the page links
        BrowserTab tab = home.load("https://www.google.com/search?q=cats&tbm=vid#vid:abc123,st:0");
        WebView web = tab.getWebview();
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(m3u8));
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(m3u8.replace("list.m3u8", "seg0.ts")));

        tab.findViewById(IdRes.video).performClick();
        assertTrue(StandIn.await(() -> {
            Intent next = shadowOf(home.activity).getNextStartedActivity();
            return next != null && String.valueOf(next.getStringExtra("proxyClass")).endsWith("PremiumActivity");
        }));
        standIn.server.setPremium("ann@example.org", "Vidcat", "2099-01-01");
        tab.findViewById(IdRes.video).performClick();
        assertTrue(StandIn.await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("querySelectorAll")));
        Home.pageAnswers(tab, "\"{\\\"video\\\":[{\\\"url\\\":\\\"" + mp4 + "\\\"}],\\\"fuzzyVideo\\\":[{\\\"url\\\":\\\"https://cdn.example/maybe-video\\\"}]}\"");

        ProxyActivity sniff = StandIn.startNext();
        JListView list = sniff.findViewById(IdRes.listView);
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 5 && row(list, 1).getBooleanValue("hasSize")
                && row(list, 2).getBooleanValue("hasSize")));
        // the extractor's video first, then the page's with their type and size; segments are left out
        assertEquals("https://www.youtube.com/watch?v=abc123", row(list, 0).getString("url"));
        assertEquals(mp4, row(list, 1).getString("url"));
        assertEquals("4.1 KB", row(list, 1).getString("size"));
        assertEquals("M3U8", row(list, 2).getString("tagType"));
        assertEquals("≈2.0 KB", row(list, 2).getString("size"));
        assertEquals("the following may be videos", row(list, 3).getString("label"));

        list.performItemClick(null, 1, 0);
        assertTrue(shadowOf(sniff).getNextStartedActivity().getStringExtra("playList").contains(mp4));
        list.getAdapter().getView(1, null, list).findViewById(IdRes.downloadButton).performClick();
        assertTrue(shadowOf(sniff).getNextStartedActivityForResult().intent.getComponent().getClassName().contains("Proxy"));
        more(list, 1, 0);
        assertEquals(Uri.parse(mp4), shadowOf(sniff).getNextStartedActivity().getData());
        more(list, 1, 1);
        assertEquals(mp4, shadowOf(sniff).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        more(list, 1, 2);
        ClipboardManager clipboard = (ClipboardManager) sniff.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(mp4, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        sniff.findViewById(IdRes.feedbackButton).performClick();
        assertTrue(shadowOf(sniff).getNextStartedActivity().toString().length() > 0);
        StandIn.click(sniff, "Clear");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(web instanceof com.jalriro.common.webview.CommonWebView
                && ((com.jalriro.common.webview.CommonWebView) web).getRequestMonitor().findRequests("list.m3u8").isEmpty());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Referer", "https://www.google.com/"); }
        };
    }
}
