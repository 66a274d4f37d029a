package com.jalriro.common.webview;

import com.jalriro.vidcat.VidcatApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The request monitor records the page's requests and evaluateScript adds the media among them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class CommonWebViewTest {

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", "https://site.example/"); }
        };
    }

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
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.example/v/a.m3u8?token=1")));
        client.shouldInterceptRequest(webView, request("https://cdn.example/stream/42"));
        client.shouldInterceptRequest(webView, request("https://cdn.example/stream/7"));
        client.shouldInterceptRequest(webView, request("https://cdn.example/play?file=b.mp4"));
        client.shouldInterceptRequest(webView, request("https://cdn.example/logo.png"));
        assertNotNull(client.shouldInterceptRequest(webView, request("https://ads.example/ad.mp4")));
        assertEquals(5, webView.getRequestMonitor().findRequests("cdn.example").size());
        assertEquals(0, webView.getRequestMonitor().findRequests("ads.example").size());

        List<JSONObject> results = new ArrayList<>();
        webView.evaluateScript("collect()", results::add);
        // the script answers with JSON text that already lists one of the streams
        shadowOf(webView).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSON.toJSONString(JSONObject.of("video", JSONArray.of(JSONObject.of("url", "https://cdn.example/stream/7"))).toJSONString()));
        JSONObject result = results.get(0);
        assertEquals(List.of("https://cdn.example/stream/7", "https://cdn.example/v/a.m3u8?token=1", "https://cdn.example/stream/42"),
                urls(result.getJSONArray("video")));
        assertEquals(List.of("https://cdn.example/play?file=b.mp4"), urls(result.getJSONArray("fuzzyVideo")));
        assertEquals("https://site.example/", result.getJSONArray("video").getJSONObject(1).getJSONObject("headers").getString("Referer"));

        webView.getRequestMonitor().reset();
        assertEquals(0, webView.getRequestMonitor().findRequests("cdn.example").size());
    }
}
