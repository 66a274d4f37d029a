/*
 * Builds a CommonWebView on a plain Activity with a listener that blocks any URL containing
 * "ads.example", then sends requests straight to its WebViewClient. Requests that are not blocked
 * get a null response, which leaves loading to the web view, and the request monitor records them.
 * evaluateScript merges the recorded media into the JSON the page script returns, with the
 * script's own entries first and no entry repeated.
 */
package com.jalriro.common.webview;

import com.jalriro.vidcat.VidcatApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;
import testing.Home;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The request monitor records the page's requests and evaluateScript adds the media among them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class CommonWebViewTest {

    /**
     * Collects the "url" field of each object in the array, in order, so lists can be compared
     * whole.
     */
    private static List<String> urls(JSONArray items) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            urls.add(items.getJSONObject(i).getString("url"));
        }
        return urls;
    }

    @Test
    public void recordsRequestsAndAddsTheirMediaToTheScriptResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonWebView webView = new CommonWebView(activity);
        webView.setup(new WebLayoutProvider(), new WebViewListener(webView) {
            @Override
            public boolean shouldBlock(String url) {
                return url.contains("ads.example");
            }
        });
        webView.loadUrl("https://site.example/watch/1");
        webView.getRequestMonitor().addMatcher(MatcherType.Video, "https://site.example/*", "*/stream/*");

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertNull(client.shouldInterceptRequest(webView, Home.request("https://cdn.example/v/a.m3u8?token=1", "https://site.example/")));
        client.shouldInterceptRequest(webView, Home.request("https://cdn.example/stream/42", "https://site.example/"));
        client.shouldInterceptRequest(webView, Home.request("https://cdn.example/stream/7", "https://site.example/"));
        client.shouldInterceptRequest(webView, Home.request("https://cdn.example/play?file=b.mp4", "https://site.example/"));
        client.shouldInterceptRequest(webView, Home.request("https://cdn.example/logo.png", "https://site.example/"));
        // The blocked ad request gets a response of its own instead of null and is not recorded.
        assertNotNull(client.shouldInterceptRequest(webView, Home.request("https://ads.example/ad.mp4", "https://site.example/")));
        // All five cdn.example requests are recorded, logo.png included, though only four of them
        // turn up in the script result.
        assertEquals(5, webView.getRequestMonitor().findRequests("cdn.example").size());
        assertEquals(0, webView.getRequestMonitor().findRequests("ads.example").size());

        List<JSONObject> results = new ArrayList<>();
        // The callback gets that JSON text encoded once more as a string literal, the form
        // evaluateJavascript uses for a string result, so evaluateScript unwraps both layers to
        // reach the object.
        webView.evaluateScript("collect()", results::add);
        // the script answers with JSON text that already lists one of the streams
        shadowOf(webView).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSON.toJSONString(JSONObject.of("video", JSONArray.of(JSONObject.of("url", "https://cdn.example/stream/7"))).toJSONString()));
        // Expected merge: stream/7 from the script comes first and is not added again, then the
        // recorded a.m3u8 and stream/42 in request order. play?file=b.mp4 only names an mp4 in its
        // query and lands in fuzzyVideo instead.
        JSONObject result = results.get(0);
        assertEquals(List.of("https://cdn.example/stream/7", "https://cdn.example/v/a.m3u8?token=1", "https://cdn.example/stream/42"),
                urls(result.getJSONArray("video")));
        assertEquals(List.of("https://cdn.example/play?file=b.mp4"), urls(result.getJSONArray("fuzzyVideo")));
        // The added a.m3u8 entry carries the referer of its request as a Referer header.
        assertEquals("https://site.example/", result.getJSONArray("video").getJSONObject(1).getJSONObject("headers").getString("Referer"));

        webView.getRequestMonitor().reset();
        assertEquals(0, webView.getRequestMonitor().findRequests("cdn.example").size());
    }
}
