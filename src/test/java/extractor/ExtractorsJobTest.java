/*
 * Drives the web-action dispatch for several site page URLs and checks the video URL that each run
 * hands back. Some extractors work from the URL alone, some post to the extract service the
 * StandIn rule provides, one uses a media request the web view intercepted, and a live-room
 * extractor parses a page served by a local HttpServer. The second test reaches the chosen
 * parser's private web view by reflection, finishes its load and feeds a DASH manifest through its
 * JavaScript bridge. Near its end, the first test stops the rule's server to check what comes back
 * when the service is unreachable.
 */
package extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebLayoutProvider;
import com.jalriro.common.webview.WebViewListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import testing.Home;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import app.core.PremiumManager;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 14: each site extractor reads the page or asks the stand-in and adds the videos it found. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class ExtractorsJobTest {
    /**
     * The rule's server answers the extract service calls. pageAndServiceExtractors stops it, so
     * the unreachable-service case has to stay after every step that needs the service.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The web view needs a real Activity as its context. Each test passes the same view to every
     * dispatch, and the intercepted-request step relies on this because the request is fed to this
     * view's client before the reel is dispatched.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CommonWebView webView = new CommonWebView(activity);

    /** Dispatches the page's action with these videos found so far; returns the first video's url. */
    private String dispatch(String url, JSONArray videos) {
        // The result is passed to a callback, so it goes into an AtomicReference that
        // StandIn.await polls, instead of being read right after the call.
        AtomicReference<JSONObject> result = new AtomicReference<>();
        PremiumManager.dispatchWebAction(webView, url, JSONObject.of("video", videos), null, result::set);
        assertTrue(StandIn.await(() -> result.get() != null));
        return result.get().getJSONArray("video").getJSONObject(0).getString("url");
    }

    @Test
    public void pageAndServiceExtractors() throws Exception {
        // Given an empty input array, a search URL carrying the id x1 still yields the watch URL
        // for x1, while a mobile watch URL comes back as it was.
        assertEquals("https://www.youtube.com/watch?v=x1", dispatch("https://www.google.com/search?q=a&vid:x1,y", new JSONArray()));
        assertEquals("https://m.youtube.com/watch?v=x2", dispatch("https://m.youtube.com/watch?v=x2", new JSONArray()));
        // A precise video given for a reel returns with its byte range removed:
        // ...?bytestart=0&byteend=99&efg=1 becomes ...?efg=1.
        assertEquals("https://cdn.example/r.mp4?efg=1", dispatch("https://www.instagram.com/reel/x3/", JSONArray.of(
                JSONObject.of("url", "https://cdn.example/r.mp4?bytestart=0&byteend=99&efg=1", "preciseVideo", true))));

        // Installs the WebViewClient that the shadow returns on the next line, so it has to run
        // before the request is fed in.
        webView.setup(new WebLayoutProvider(), new WebViewListener(webView));
        // The reel dispatched next has an empty input array, so the URL it returns comes from this
        // intercepted request, with bytestart and byteend dropped and oh=2 kept.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, Home.request("https://cdn.example/v.mp4?bytestart=0&byteend=9&oh=2", null));
        assertEquals("https://cdn.example/v.mp4?oh=2", dispatch("https://www.facebook.com/reel/x4", new JSONArray()));

        // a live room page as the site serves it, from a local server
        JSONObject main = JSONObject.of("flv", "https://pull.example/live.flv", "hls", "https://pull.example/live.m3u8",
                "sdk_params", JSONObject.of("resolution", "1080x1920").toJSONString());
        // Both sdk_params and the pull_data stream_data value are serialized with toJSONString, so
        // they reach the page as JSON strings nested inside JSON, not as objects.
        JSONObject streams = JSONObject.of("data", JSONObject.of("origin", JSONObject.of("main", main),
                "ao", JSONObject.of("main", JSONObject.of("flv", "https://pull.example/audio.flv"))));
        JSONObject state = JSONObject.of("LiveRoom", JSONObject.of("liveRoomUserInfo", JSONObject.of("liveRoom",
                JSONObject.of("streamData", JSONObject.of("pull_data", JSONObject.of("stream_data", streams.toJSONString()))))));
        byte[] page = ("<html><head>\n<script id=\"SIGI_STATE\" type=\"application/json\">" + state + "</script></head></html>")
                .getBytes(StandardCharsets.UTF_8);
        byte[] noRoom = "<script id=\"SIGI_STATE\" type=\"application/json\">{}</script>".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() when the page URLs are built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path under /none/ gets a state that holds no live room, and every other path
            // gets the full page.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/none/") ? noRoom : page;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AtomicReference<JSONObject> result = new AtomicReference<>();
            // The path embeds the live-room URL shape after the local host and port, and the test
            // expects the live-room extractor to handle it while the page is fetched from this
            // server.
            PremiumManager.dispatchWebAction(webView, "http://127.0.0.1:" + server.getAddress().getPort() + "/www.tiktok.com/@u/live",
                    JSONObject.of("video", new JSONArray()), null, result::set);
            assertTrue(StandIn.await(() -> result.get() != null));
            JSONArray videos = result.get().getJSONArray("video");
            // Two videos are expected: the first carries the main stream's HLS URL, and the second
            // carries the 1080x1920 resolution from sdk_params as its quality.
            assertEquals(2, videos.size());
            assertEquals("https://pull.example/live.m3u8", videos.getJSONObject(0).getString("url"));
            assertEquals("1080x1920", videos.getJSONObject(1).getString("quality"));
            // a page whose state holds no live room hands the videos back unchanged
            result.set(null);
            // The reference was cleared just before this, so the wait below sees this dispatch's
            // answer and not the previous one.
            PremiumManager.dispatchWebAction(webView, "http://127.0.0.1:" + server.getAddress().getPort() + "/none/www.tiktok.com/@u/live",
                    JSONObject.of("video", new JSONArray()), null, result::set);
            assertTrue(StandIn.await(() -> result.get() != null));
            assertTrue(result.get().getJSONArray("video").isEmpty());
        } finally {
            // stop(0) ends the server without a grace period, and it sits in finally so that a
            // failed assertion still frees the port.
            server.stop(0);
        }
        // with the extract service out of reach, the reel's videos come back unchanged
        standIn.server.stop();
        // This URL has no byte range, so an unchanged result shows the input passed through as it
        // was.
        assertEquals("https://cdn.example/r.mp4?x=1", dispatch("https://www.instagram.com/reel/x3/", JSONArray.of(
                JSONObject.of("url", "https://cdn.example/r.mp4?x=1", "preciseVideo", true))));
    }

    @Test
    public void facebookPageSourceGoesToTheExtractService() throws Exception {
        // selectParser picks the parser by URL, and the cast fails the test if this mobile watch
        // URL maps to another parser.
        FacebookParser parser = (FacebookParser) WebPlugin.selectParser("https://m.facebook.com/watch/?v=5");
        AtomicReference<JSONObject> result = new AtomicReference<>();
        parser.parse(webView, "https://m.facebook.com/watch/?v=5", JSONObject.of("video", new JSONArray()), null, result::set);
        // Robolectric runs no page script: finish the load, then report the manifest as facebook.js does
        Field field = FacebookParser.class.getDeclaredField("webView");
        // The parser keeps its own CommonWebView in a private field named webView, which
        // reflection reads here.
        field.setAccessible(true);
        CommonWebView page = (CommonWebView) field.get(parser);
        // The finish is reported for the desktop host, not for the m. URL that was passed to
        // parse.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.facebook.com/watch/?v=5");
        // The bridge is registered under the name FacebookNative. Its class is only known at run
        // time here, so onExtract is looked up by name and invoked reflectively.
        Object bridge = shadowOf(page).getJavascriptInterface("FacebookNative");
        Method onExtract = bridge.getClass().getMethod("onExtract", String.class);
        onExtract.setAccessible(true);
        // A minimal MPD with one empty Period is enough to drive the service path.
        onExtract.invoke(bridge, "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"><Period/></MPD>");
        assertTrue(StandIn.await(() -> result.get() != null));
        JSONObject video = result.get().getJSONArray("video").getJSONObject(0);
        // The result's URL points at the service's manifest endpoint, showing that the manifest
        // went to the service instead of being returned inline.
        assertTrue(video.getString("url").startsWith("https://service.example/v1/app/manifest/"));
    }
}
