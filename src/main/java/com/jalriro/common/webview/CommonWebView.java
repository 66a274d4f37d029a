/*
 * A WebView whose page events go to one WebViewListener and whose settings come from a
 * WebLayoutProvider. setup must run before a page loads: it stores both, then installs the clients
 * and the long-press and download handlers that forward to the listener. Requests the page makes
 * pass shouldInterceptRequest, where blocked urls get an empty reply and the rest go into the
 * RequestMonitor. evaluateScript later merges the media the monitor picks from those records into
 * a script's JSON result. The chrome client hosts full-screen video in the provider's container.
 */
package com.jalriro.common.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A WebView that reports its page events to a {@link WebViewListener}, takes its settings from a
 * {@link WebLayoutProvider} and records the page's requests in a {@link RequestMonitor}.
 */
public class CommonWebView extends WebView {

    /**
     * One monitor lives as long as the view and is never cleared here, so records from earlier
     * pages stay until its reset is called. It is written from WebView threads and read in
     * evaluateScript's callback.
     */
    private final RequestMonitor requestMonitor = new RequestMonitor();
    /**
     * Both stay null until setup; onResume and dispatchKeyEvent check for that, but the client
     * callbacks expect them set.
     */
    private WebViewListener listener;
    private WebLayoutProvider provider;

    public CommonWebView(Context context) {
        super(context);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Applies the provider's settings and sends this view's events to the listener. */
    public void setup(WebLayoutProvider provider, WebViewListener listener) {
        this.listener = listener;
        this.provider = provider;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(provider.isJavaScriptEnabled());
        settings.setDomStorageEnabled(provider.isDomStorageEnabled());
        settings.setSupportMultipleWindows(provider.supportMultipleWindows());
        // Multiple-window support makes WebView call onCreateWindow, and letting scripts open
        // windows lets window.open reach it.
        settings.setJavaScriptCanOpenWindowsAutomatically(provider.supportMultipleWindows());
        // applyMode reads the provider field, so it is assigned above first.
        applyMode();
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient(provider));
        // The Content-Disposition argument is dropped; the listener gets url, user agent, MIME
        // type and length.
        setDownloadListener((url, agent, disposition, mimeType, length) -> listener.onDownloadStart(url, agent, mimeType, length));
        setOnLongClickListener(v -> onLongPress());
    }

    /** Takes the provider's desktop mode and user agent again, as they may have changed meanwhile. */
    @Override
    public void onResume() {
        super.onResume();
        // onResume can come before setup, when provider is still null.
        if (provider != null) {
            applyMode();
        }
    }

    private void applyMode() {
        WebSettings settings = getSettings();
        // A wide viewport with overview mode lays the page out at desktop width and zooms it out
        // to fit the screen.
        settings.setUseWideViewPort(provider.isDesktopMode());
        settings.setLoadWithOverviewMode(provider.isDesktopMode());
        String userAgent = provider.getUserAgent(getContext());
        // A null user agent leaves the string the settings already hold.
        if (userAgent != null) {
            settings.setUserAgentString(userAgent);
        }
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    /**
     * Runs the script and gives its JSON object result (also when the script returns it as JSON
     * text; an empty object otherwise) to the callback, with the media the monitor recorded for
     * this page added to its "video" and "fuzzyVideo" arrays.
     */
    public void evaluateScript(String script, Consumer<JSONObject> callback) {
        evaluateJavascript(script, value -> {
            JSONObject result = parseResult(value);
            // known gathers the urls already in the result, so the two passes with null requests
            // must come before the merging passes. Example: the script returns video [{url:a}] and
            // the monitor finds a and b, so only b is added.
            Set<String> known = new HashSet<>();
            addMedia(result, "video", null, known);
            addMedia(result, "fuzzyVideo", null, known);
            // getUrl() serves only the monitor's site patterns; the records themselves are not
            // filtered by page.
            addMedia(result, "video", requestMonitor.findMedia(getUrl(), false), known);
            addMedia(result, "fuzzyVideo", requestMonitor.findMedia(getUrl(), true), known);
            callback.accept(result);
        });
    }

    private static JSONObject parseResult(String value) {
        try {
            // The value arrives JSON-encoded: an object result parses to an object, JSON text
            // parses to a string that needs a second parse, and null or bad input falls through to
            // an empty object.
            Object parsed = value != null ? JSON.parse(value) : null;
            if (parsed instanceof String) {
                parsed = JSON.parse((String) parsed);
            }
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    /** Adds the requests whose url is not yet known; with null requests only notes the array's urls. */
    private static void addMedia(JSONObject result, String key, List<RequestInfo> requests, Set<String> known) {
        // A missing key gets a new array put into the result, so both keys are present for the
        // callback.
        JSONArray array = result.getJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            result.put(key, array);
        }
        if (requests == null) {
            for (int i = 0; i < array.size(); i++) {
                // The script's entries are expected to be objects with a "url" field.
                known.add(array.getJSONObject(i).getString("url"));
            }
            return;
        }
        for (RequestInfo info : requests) {
            // Set.add returns false for a known url, skipping duplicates and noting new ones in
            // one step.
            if (known.add(info.url)) {
                JSONObject item = new JSONObject();
                item.put("url", info.url);
                item.put("headers", new JSONObject(info.headers));
                array.add(item);
            }
        }
    }

    /** A long press on a link reports its target; on an image link the target arrives later. */
    private boolean onLongPress() {
        HitTestResult hit = getHitTestResult();
        DomInfo info = new DomInfo();
        // For an image inside a link the hit extra is the image source, so the link's href is
        // requested; the main-looper handler receives it under "url" and only then calls the
        // listener, while the press is consumed at once.
        if (hit != null && hit.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            requestFocusNodeHref(new Handler(Looper.getMainLooper(), msg -> {
                info.aHref = msg.getData().getString("url");
                listener.onLongClick(info);
                return true;
            }).obtainMessage());
            return true;
        }
        if (hit != null && hit.getType() == HitTestResult.SRC_ANCHOR_TYPE) {
            // For a plain link the extra is the href itself.
            info.aHref = hit.getExtra();
        }
        listener.onLongClick(info);
        // Any press is reported, with a null aHref off links, but only presses on links are
        // consumed.
        return info.aHref != null;
    }

    /** The back key, while this view has focus, goes to the listener when released. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up events of the back key are consumed so WebView never navigates back
        // itself, while only the up calls the listener, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && listener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A true answer keeps WebView from loading the url.
            return listener.shouldOverrideUrlLoading(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            listener.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            listener.onPageFinished(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images or scripts are ignored; only the main
            // document's failure is reported.
            if (request.isForMainFrame()) {
                listener.onPageError();
            }
        }

        /** Runs on a WebView thread: blocked requests get an empty answer, the others are recorded. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This runs off the main thread, so listener.shouldBlock must be callable from any
            // thread; the monitor's synchronized record keeps the list consistent.
            String url = request.getUrl().toString();
            if (listener.shouldBlock(url)) {
                // The blocked resource loads as empty rather than failing.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            requestMonitor.record(url, request.getRequestHeaders());
            // Null lets WebView fetch the request itself.
            return null;
        }
    }

    private class ChromeClient extends WebChromeClient {

        private final WebLayoutProvider provider;
        /**
         * customView marks a full-screen view as shown; containerVisibility keeps the container's
         * visibility from before, restored on hiding.
         */
        private View customView;
        private CustomViewCallback customViewCallback;
        private int containerVisibility;

        ChromeClient(WebLayoutProvider provider) {
            this.provider = provider;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            listener.onReceivedTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            listener.onProgressChanged(newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            HitTestResult hit = view.getHitTestResult();
            // The last hit test's extra, often the tapped link's url, lets the listener refuse the
            // popup.
            if (!listener.canOpenWindow(hit != null ? hit.getExtra() : null)) {
                return false;
            }
            WebView window = listener.onCreateWindow();
            if (window == null) {
                return false;
            }
            ((WebViewTransport) resultMsg.obj).setWebView(window);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            listener.onCloseWindow();
        }

        /** A page's full-screen view (a video) fills the provider's full-screen container. */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            ViewGroup container = provider.getFullscreenContainer();
            // With no container, or a view already shown, the new view is declined at once.
            if (container == null || customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // Saving before forcing VISIBLE lets hiding restore, for example, GONE.
            containerVisibility = container.getVisibility();
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) {
                return;
            }
            // The parent is taken from the view, so it leaves the container it was added to even
            // if the provider now returns another.
            ViewGroup container = (ViewGroup) customView.getParent();
            container.removeView(customView);
            container.setVisibility(containerVisibility);
            customView = null;
            // The page is told only after the view is removed and the field cleared.
            customViewCallback.onCustomViewHidden();
        }
    }
}
