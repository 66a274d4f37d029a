/*
 * Handles the reply to a manual extract request. It runs the returned script in the tab's WebView,
 * passes that script and its result to PremiumManager.dispatchWebAction, and opens SniffActivity
 * with the final result. Each step first checks that the tab's WebView still exists.
 */
package com.jalriro.vidcat.browser;

import http.ResponseCallback;

import com.alibaba.fastjson2.JSONObject;

import app.core.PremiumManager;

import app.browser.SniffActivity;

class ExtractCallback extends ResponseCallback {

    /**
     * The page URL when the request was made, which may differ from the tab's current URL.
     */
    final String url;
    final BrowserTab tab;

    ExtractCallback(BrowserTab tab, String url) {
        this.url = url;
        this.tab = tab;
    }

    @Override
    public void onResponse(JSONObject json, int code) {
        if (tab.getWebview() == null) {
            return;
        }

        String script = json.getString("script");
        // The script text travels on together with its result.
        tab.getWebview().evaluateScript(script, result -> sendResult(url, script, result));
    }

    private void sendResult(String url, String callerScript, JSONObject callerResult) {
        if (tab.getWebview() == null) {
            return;
        }
        PremiumManager.dispatchWebAction(tab.getWebview(), url, callerResult, callerScript, result -> handleResult(result));
    }

    private void handleResult(JSONObject result) {
        // The tab can also be closed while the extractor works; its result is then dropped.
        if (tab.getWebview() == null) {
            return;
        }
        SniffActivity.start(tab.getContext(), tab.getWebview().getTitle(), tab.getWebview().getUrl(), result, tab.getWebview());
    }
}
