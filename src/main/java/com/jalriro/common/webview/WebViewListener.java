package com.jalriro.common.webview;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Receives the page events of one {@link CommonWebView}; override what you need.
 */
public class WebViewListener {

    private final CommonWebView webView;

    public WebViewListener(CommonWebView webView) {
        this.webView = webView;
    }

    public void onReceivedTitle(String title) {
    }

    public void onProgressChanged(int progress) {
    }

    public void onPageStarted(String url) {
    }

    public void onPageFinished(String url) {
    }

    /** The main page failed to load. */
    public void onPageError() {
    }

    /** The page asked to close its window. */
    public void onCloseWindow() {
    }

    /**
     * Back was pressed in the web view: steps back in page history, or, with none left, hands the
     * back press to the activity.
     */
    public void onBackPressed() {
        // Page history comes first; the press leaves the web view only when there is nothing to go
        // back to, and is dropped if the context is not an activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (webView.getContext() instanceof Activity) {
            ((Activity) webView.getContext()).onBackPressed();
        }
    }

    /** Whether the page may open a window for {@code url} (may be empty). */
    public boolean canOpenWindow(String url) {
        // Every window is allowed unless a subclass narrows it.
        return true;
    }

    /** The web view a new window opens in, or null to refuse it. */
    public WebView onCreateWindow() {
        // Null by default, so every new window is refused until a subclass returns a view.
        return null;
    }

    /** Whether the request for {@code url} is blocked (answered with an empty body). */
    public boolean shouldBlock(String url) {
        return false;
    }

    /** Web and local urls load in the view; any other scheme goes to {@link #onUnsupportedUrl}. */
    public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        // A url with no scheme stays in the view. matches() needs the whole scheme to fit, so
        // "http" and "https" pass but "httpx" does not.
        if (scheme == null || scheme.matches("https?|file|about|data|javascript|blob")) {
            return false;
        }
        // Returning true keeps the web view from loading it, so only the listener acts on it.
        onUnsupportedUrl(request);
        return true;
    }

    /** A navigation to a scheme the web view does not load (magnet:, intent:, ...). */
    public void onUnsupportedUrl(WebResourceRequest request) {
    }

    /** A long press on the page. */
    public void onLongClick(DomInfo domInfo) {
    }

    public void onDownloadStart(String url, String userAgent, String mimeType, long contentLength) {
    }
}
