package com.jalriro.common.webview;

import android.content.Context;
import android.view.ViewGroup;

/**
 * The settings and containers a {@link CommonWebView} is set up with; override what differs.
 */
public class WebLayoutProvider {

    public boolean isJavaScriptEnabled() {
        return true;
    }

    public boolean isDomStorageEnabled() {
        return true;
    }

    /** Whether pages may open new windows (they go to {@link WebViewListener#onCreateWindow()}). */
    public boolean supportMultipleWindows() {
        return false;
    }

    /** Lays pages out as on a desktop screen (wide viewport, zoomed out to fit). */
    public boolean isDesktopMode() {
        return false;
    }

    /** The user agent to send, or null to keep the WebView's own. */
    public String getUserAgent(Context context) {
        return null;
    }

    /** The view group holding the web view. */
    public ViewGroup getContentContainer() {
        // Null by default, so a subclass has to supply the container.
        return null;
    }

    /** Where a page's full-screen view (a playing video) is shown; the content container by default. */
    public ViewGroup getFullscreenContainer() {
        // Falls back to the content container, so overriding getContentContainer alone covers
        // both.
        return getContentContainer();
    }
}
