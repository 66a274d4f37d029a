/*
 * Builds one browser tab: it inflates the tab layout, connects a CommonWebView to a
 * WebLayoutProvider and a WebViewListener, and sends toolbar clicks to the owning Browser. Page
 * events come back through the listener. Progress switches the progress bar and the reload/stop
 * pair. Page start and page finish both inject the page script. A finished page that reports video
 * sends its URL to a remote extract endpoint, and the video button shakes when the returned script
 * finds videos. Browser controls visibility and lifetime through show, hide and destroy, and
 * destroy clears the webView field first so that async callbacks which check it for null stop
 * early.
 */
package com.jalriro.vidcat.browser;

import http.RequestOptions;

import http.ResponseCallback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.core.PremiumManager;
import app.core.RequestSender;
import app.browser.SearchActivity;
import app.res.IdRes;
import res.LayoutRes;
import app.res.StringRes;

import browser.AdBlockFilter;
import browser.AppSettings;
import browser.BrowserMenu;
import browser.ScriptManager;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ViewRemover;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.ImageDecoder;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.DomInfo;
import com.jalriro.common.webview.MatcherType;
import com.jalriro.common.webview.RequestMonitor;
import com.jalriro.common.webview.WebLayoutProvider;
import com.jalriro.common.webview.WebViewListener;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.vidcat.entity.Bookmark;
import com.jalriro.vidcat.entity.History;
import com.jalriro.vidcat.entity.SiteSetting;

import fragments.DownloadFragment;

import app.download.Downloader;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import binding.ViewBinder;

import org.apache.commons.lang3.StringUtils;

import base.BaseActivity;

/**
 * the container of webView, input and controller
 */
public final class BrowserTab extends FrameLayout {

    /**
     * A random UUID made for each tab; it is passed to browser.closeTab to say which tab to close.
     */
    private String tabId;
    private Browser browser;
    /**
     * Set once in the constructor and set to null by destroy; callbacks use that null to tell that
     * the tab is gone.
     */
    private CommonWebView webView;
    private TextView titleView;
    private ProgressBar progressBar;
    private View reloadButton;
    private View stopButton;
    private ImageView videoButton;
    private TextView tabCountView;

    // user options
    protected boolean filterEnabled = true;

    public BrowserTab(Browser browser) {
        super(browser.getContext());


        // In the layout editor everything after the super call is skipped, so no fields are set
        // and no listeners are attached.
        if (!isInEditMode()) {
            this.browser = browser;
            this.tabId = UUID.randomUUID().toString();
            // The ad-block setting is read here and again in reload(), so a changed setting
            // reaches this tab only after a reload.
            this.filterEnabled = AppSettings.isAdBlockEnabled();

            ViewBinder binder = new ViewBinder(getContext(), LayoutRes.browserTab);
            // The inflated layout fills this FrameLayout in both directions.
            addView(binder.getRoot(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            this.progressBar = binder.findTypedView(IdRes.progressBar, ProgressBar.class);
            this.webView = binder.findTypedView(IdRes.webView, CommonWebView.class);
            this.titleView = binder.findTypedView(IdRes.title, TextView.class);
            this.tabCountView = binder.findTypedView(IdRes.tabCount, TextView.class);

            this.reloadButton = binder.findView(IdRes.reload);
            this.stopButton = binder.findView(IdRes.stop);
            this.videoButton = binder.findTypedView(IdRes.video, ImageView.class);

            // impl of WebLayoutProvider
            WebLayoutProvider webLayoutProvider = new WebLayoutProvider() {
                // Reports multiple-window support; onCreateWindow below supplies the WebView for a
                // new window from a new tab.
                @Override
                public boolean supportMultipleWindows() {
                    return true;
                }

                @Override
                public boolean isJavaScriptEnabled() {
                    return true;
                }

                @Override
                public ViewGroup getFullscreenContainer() {
                    return browser.getFullscreenContainer();
                }

                @Override
                public boolean isDesktopMode() {
                    return AppSettings.isDesktopMode();
                }

                @Override
                public String getUserAgent(Context context) {
                    // Maps the stored user-agent label to a string. "Default" uses the system
                    // WebView agent, "Android" removes the "; wv" token from it, the three named
                    // devices return fixed strings, and any other label falls back to the
                    // provider's default.
                    String userAgent = AppSettings.getUserAgent();
                    switch (userAgent) {
                        case "Default":
                            return WebSettings.getDefaultUserAgent(context);
                        case "Android":
                            return WebSettings.getDefaultUserAgent(context).replace("; wv", "");
                        case "Chrome PC":
                            return "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.100 Safari/537.36";
                        case "iPhone":
                            return "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";
                        case "iPad":
                            return "Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/604.1.34 (KHTML, like Gecko) Version/11.0 Mobile/15A5341f Safari/604.1";
                        default:
                            return super.getUserAgent(context);
                    }
                }
            };

            // impl of WebViewListener
            WebViewListener webViewListener = new WebViewListener(webView) {
                @Override
                public WebView onCreateWindow() {
                    // A new window becomes a new tab that is not in the background
                    // (addTab(false)), and that tab's WebView is returned.
                    return browser.addTab(false).getWebview();
                }

                @Override
                public boolean canOpenWindow(String url) {
                    // An empty URL is always allowed. Only a URL whose host SiteSetting marks for
                    // blocking is refused, and the user sees a toast.
                    if (StringUtils.isEmpty(url)) {
                        return true;
                    }
                    String host = Uri.parse(url).getHost();
                    if (SiteSetting.canBlockOpenTab(host)) {
                        Toast.makeText(BrowserTab.this.getContext(), "block open tab", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    return true;
                }

                @Override
                public boolean shouldBlock(String url) {
                    // A request is blocked only while this tab's filterEnabled flag is on and the
                    // ad-block filter matches the URL.
                    return filterEnabled && AdBlockFilter.isBlocked(url);
                }

                @Override
                public void onReceivedTitle(String title) {
                    // The title bar shows the page title as soon as the page reports it.
                    getTitleView().setText(title);
                }

                @Override
                public void onProgressChanged(int progress) {
                    // Below 100 the page is still loading, so the bar and the stop button show; at
                    // 100 the bar hides and reload replaces stop. For example, 40 shows the bar at
                    // 40 with stop visible.
                    if (progress < 100) {
                        getProgressBar().setProgress(progress);
                        getProgressBar().setVisibility(View.VISIBLE);
                        getReloadButton().setVisibility(View.GONE);
                        getStopButton().setVisibility(View.VISIBLE);
                    } else {
                        getProgressBar().setVisibility(View.GONE);
                        getReloadButton().setVisibility(View.VISIBLE);
                        getStopButton().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageStarted(String url) {
                    // Same injection as in onPageFinished; injectScript reads filterEnabled again
                    // each time.
                    injectScript();
                }

                @Override
                public void onPageFinished(String url) {
                    // add to history
                    History.addHistory(webView.getTitle(), webView.getUrl());

                    // inject the page script
                    injectScript();

                    // evaluateJavascript returns the result JSON-encoded as a string, so only the
                    // literal "true" starts the extract request; "false", "null" or any other
                    // value does nothing.
                    webView.evaluateJavascript("window.vidcat.hasVideo()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if ("true".equals(value)) {
                                // The tab may have been destroyed while the script ran, and
                                // destroy sets webView to null, so the request is skipped.
                                if (webView == null) {
                                    return;
                                }

                                JSONObject params = new JSONObject();
                                params.put("url", webView.getUrl());

                                RequestOptions options = new RequestOptions();
                                // This automatic check shows no progress UI.
                                options.showProgress = false;
                                RequestSender.sendPut((Activity) BrowserTab.this.getContext(), "https://api.example/tincat/v1/app/extract", params, options, new ResponseCallback() {
                                    @Override
                                    public void onResponse(JSONObject json, int code) {
                                        if (webView == null) {
                                            return;
                                        }

                                        // The server replies with a script to run in the page;
                                        // evaluateScript hands that script's JSON result to
                                        // shakeVideoButton.
                                        String script = json.getString("script");
                                        webView.evaluateScript(script, response -> shakeVideoButton(response));
                                    }

                                    private void shakeVideoButton(JSONObject response) {
                                        JSONArray video = response.getJSONArray("video");
                                        // An empty "video" array means no video was found, so the
                                        // button stays still.
                                        if (video.isEmpty()) {
                                            return;
                                        }

                                        if (getVideoButton() == null) {
                                            return;
                                        }

                                        // Moves the button 16 px right and down;
                                        // CycleInterpolator(6) gives six back-and-forth cycles in
                                        // 800 ms, about 133 ms each.
                                        Animation shakeAnimation = new TranslateAnimation(0, 16, 0, 16);
                                        shakeAnimation.setInterpolator(new CycleInterpolator(6));
                                        shakeAnimation.setDuration(800);
                                        getVideoButton().startAnimation(shakeAnimation);
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onUnsupportedUrl(WebResourceRequest request) {
                    // Ignored while the tab has no current URL, for example before any page has
                    // loaded.
                    if (StringUtils.isEmpty(webView.getUrl())) {
                        return;
                    }

                    // Only magnet: links are handled, and other unsupported schemes are dropped.
                    // After the user confirms, the magnet metadata is fetched first, and the
                    // download plan is made from the task it returns.
                    if (request.getUrl().toString().startsWith("magnet:")) {
                        BaseActivity context = (BaseActivity) BrowserTab.this.getContext();
                        DialogUtil.showConfirm(context, "download magnet link?", result -> {
                            if (result) {
                                Downloader.fetchMagnetInfo(context, request.getUrl().toString(), task -> {
                                    Downloader.createPlan(context, task);
                                    Toast.makeText(context, "add download task success", Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                    }
                }

                @Override
                public void onLongClick(DomInfo domInfo) {
                    // The long-press menu appears only on links with a non-empty aHref. The order
                    // of the items fixes the indexes that handleLinkAction reads.
                    if (StringUtils.isEmpty(domInfo.aHref)) {
                        return;
                    }

                    List<String> items = new LinkedList<>();
                    items.add(BrowserTab.this.getContext().getString(StringRes.openInNewTab));
                    items.add(BrowserTab.this.getContext().getString(StringRes.openInBackground));
                    items.add(BrowserTab.this.getContext().getString(StringRes.copyLink));

                    DialogUtil.showSingleChoice((Activity) BrowserTab.this.getContext(), null, items.toArray(new String[items.size()]),
                            which -> handleLinkAction(browser, domInfo, which));
                }

                // Index 0 opens the link in a foreground tab, 1 opens it in a background tab with
                // a toast, and 2 copies it; any other index does nothing.
                private void handleLinkAction(Browser browser, DomInfo domInfo, Integer which) {
                    switch (which) {
                        case 0:
                            browser.addTab(false).loadUrl(domInfo.aHref);
                            break;
                        case 1:
                            browser.addTab(true).loadUrl(domInfo.aHref);

                            Toast.makeText(BrowserTab.this.getContext(), "open tab in background", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            SystemUtils.copyToClipboard(BrowserTab.this.getContext(), domInfo.aHref);
                            Toast.makeText(BrowserTab.this.getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }

                @Override
                public void onCloseWindow() {
                    // Closes this tab by its id when the page closes its own window.
                    browser.closeTab(tabId);
                }

                @Override
                public void onBackPressed() {
                    // Goes through goBack, which closes the tab once there is no history left.
                    goBack();
                }

                @Override
                public void onDownloadStart(String fileUrl, String userAgent, String mimeType, long contentLength) {
                    try {
                        // getPath may be null for some URLs; the MIME type then decides.
                        String path = StringUtils.defaultString(Uri.parse(fileUrl).getPath());
                        // Counts as video when the path ends in .m3u8, .mpd or .mp4, or the MIME
                        // type is video/mp4 or application/x-mpegurl. For example, "/v/a.mp4?x=1"
                        // gives the path "/v/a.mp4" because Uri.getPath leaves out the query, so
                        // it matches. Everything else only shows a message.
                        if (path.endsWith(".m3u8") || path.endsWith(".mpd") || path.endsWith(".mp4") || "video/mp4".equals(mimeType) || "application/x-mpegurl".equals(mimeType)) {
                            // The page URL is stored as the source next to the file URL.
                            String sourceUrl = webView.getUrl();
                            DownloadInfo info = new DownloadInfo(sourceUrl, fileUrl);
                            DownloadFragment.addDownloadTask((BaseActivity) BrowserTab.this.getContext(), info);

                        } else {
                            DialogUtil.showMessage((Activity) BrowserTab.this.getContext(), "doesn't allow to download files. Please use Tincat Browser instead.");
                        }

                    } catch (Exception e) {
                        // Any failure here, such as a null fileUrl or a context that is not a
                        // BaseActivity, is only logged.
                        e.printStackTrace();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
                    // Resets the request monitor on every navigation, before the default handling
                    // decides whether to override it.
                    webView.getRequestMonitor().reset();
                    return super.shouldOverrideUrlLoading(request);
                }
            };

            // connect
            webView.setup(webLayoutProvider, webViewListener);

            // install request monitor
            RequestMonitor requestMonitor = webView.getRequestMonitor();

            // Only entries whose type is "Video" become matchers, each built from its siteMatcher
            // and ruleMatcher strings. Other types are skipped, and a null list adds nothing.
            JSONArray filterValues = ScriptManager.getExtendMatchers(getContext());
            if (filterValues != null) {

                for (int i = 0; i < filterValues.size(); i++) {

                    JSONObject filterValue = filterValues.getJSONObject(i);
                    if ("Video".equals(filterValue.getString("type"))) {
                        requestMonitor.addMatcher(MatcherType.Video, filterValue.getString("siteMatcher"), filterValue.getString("ruleMatcher"));
                    }
                }
            }


            // add click event
            titleView.setOnClickListener(v -> onLinkClick(v));
            reloadButton.setOnClickListener(v -> onReloadClick(v));
            stopButton.setOnClickListener(v -> onStopClick(v));

            // The tab counter's parent is the tap target, so a tap near the number also opens the
            // tab indicator.
            View tabCountContainer = (View) tabCountView.getParent();
            tabCountContainer.setOnClickListener(v -> browser.showTabIndicator());

            View bookmarkButton = binder.findView(IdRes.bookmark);
            bookmarkButton.setOnClickListener(v -> onBookmarkClick(v));

            View closeButton = binder.findView(IdRes.close);
            // The close button asks Browser to deactivate all tabs; it does not close this tab.
            closeButton.setOnClickListener(v -> browser.deactivateAll());

            videoButton.setOnClickListener(v -> onExtractClick(v));

            View optionsButton = binder.findView(IdRes.options);
            optionsButton.setOnClickListener(v -> onOptionsClick(v));
        }
    }

    private void onStopClick(View v) {
        webView.stopLoading();
    }

    private void onBookmarkClick(View v) {
        String title = webView.getTitle();
        String url = webView.getUrl();
        Bitmap icon = webView.getFavicon();

        // Nothing is saved when the title or the URL is empty; the favicon is encoded as it is,
        // even when the page has none.
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
            return;
        }

        Bookmark.addBookmark(title, url, ImageDecoder.encode(icon));
        Toast.makeText(getContext(), "save to bookmark", Toast.LENGTH_SHORT).show();
    }

    /**
     * Manual extraction needs a current URL and must pass the premium check before
     * requestExtraction runs.
     */
    private void onExtractClick(View v) {
        if (webView == null || StringUtils.isEmpty(webView.getUrl())) {
            return;
        }

        PremiumManager.checkPremiumThen((Activity) getContext(), () -> {
            requestExtraction();
        });
    }

    private void requestExtraction() {
        // Checked again because the premium check can finish after the tab is destroyed.
        if (webView == null) {
            return;
        }

        String url = webView.getUrl();
        JSONObject params = new JSONObject();
        params.put("url", url);
        // The URL is captured now and given to ExtractCallback, so the result stays tied to the
        // page that was showing when the request was made.
        RequestSender.sendPutAuto((Activity) getContext(), "https://api.example/tincat/v1/app/extract", params, new ExtractCallback(this, url));
    }

    private void onOptionsClick(View v) {
        BrowserMenu.show(this);
    }

    private ImageView getVideoButton() {
        return videoButton;
    }

    private TextView getTitleView() {
        return titleView;
    }

    private ProgressBar getProgressBar() {
        return progressBar;
    }

    private View getReloadButton() {
        return reloadButton;
    }

    private View getStopButton() {
        return stopButton;
    }

    private void injectScript() {
        // The script is built with the current filterEnabled flag; its return value is ignored.
        String script = ScriptManager.getVidcatScript(getContext(), webView, filterEnabled);

        webView.evaluateJavascript(script, null);
    }

    private void onLinkClick(View v) {
        // Opens the URL picker filled with the current URL; the chosen text comes back through
        // loadUserUrl.
        SearchActivity.pickUrl((BaseActivity) getContext(), webView.getUrl(), userInput -> loadUserUrl(userInput));
    }

    private void loadUserUrl(String userInput) {
        if (!FileSizeUtils.isUrl(userInput)) {
            userInput = "http://" + userInput;
        }
        webView.loadUrl(userInput);
    }

    private void onReloadClick(View v) {
        reload();
    }

    public void loadUrl(String url) {
        // Does nothing for an empty URL or a destroyed tab.
        if (webView == null || StringUtils.isEmpty(url)) {
            return;
        }
        webView.loadUrl(url);
    }

    public void pause() {
        this.webView.onPause();
    }

    public void resume() {
        this.webView.onResume();
    }

    /**
     * Reads the ad-block setting again so later requests and injected scripts use it, stops any
     * load in progress, then reloads.
     */
    public void reload() {
        if (webView != null) {
            this.filterEnabled = AppSettings.isAdBlockEnabled();
            webView.stopLoading();
            webView.reload();
        }
    }

    /**
     * Makes the tab visible and resumes its WebView; hide does the reverse.
     */
    protected void show() {
        setVisibility(View.VISIBLE);
        resume();
    }

    public Object getFavicon() {
        if (webView != null) {
            return webView.getFavicon();
        }

        return null;
    }

    public String getTabId() {
        return tabId;
    }

    public String getTitle() {
        if (webView != null) {
            String title = webView.getTitle();
            if (StringUtils.isNotEmpty(title)) {
                return title;
            }
        }

        // Used when the tab is destroyed or the page has no title.
        return "blank";
    }

    public String getUrl() {
        if (webView != null) {
            return webView.getUrl();
        }

        return null;
    }

    public CommonWebView getWebview() {
        return webView;
    }

    protected void destroy() {
        this.setVisibility(View.GONE);
        // The field is cleared before destroy() is called so that async callbacks, which check
        // webView for null, stop touching a destroyed WebView.
        if (webView != null) {
            CommonWebView temp = webView;
            webView = null;
            temp.destroy();
        }

        // The tab view itself leaves the browser later, with a delay, after its WebView has been
        // destroyed.
        ViewRemover.removeViewDelayed(this.browser, this, null);
    }

    protected void setTabCount(int tabCount) {
        // Shows the count as plain text, so 3 shows "3".
        this.tabCountView.setText(tabCount + "");
    }

    public void goBack() {
        if (this.webView == null) {
            return;
        }

        // With history the tab goes back a page; with none it closes itself through Browser.
        if (this.webView.canGoBack()) {
            this.webView.stopLoading();
            this.webView.goBack();
        } else {
            browser.closeTab(tabId);
        }
    }

    public void goForward() {
        if (this.webView == null) {
            return;
        }

        // Does nothing when there is no forward history.
        if (this.webView.canGoForward()) {
            this.webView.stopLoading();
            this.webView.goForward();
        }
    }

    protected void hide() {
        this.setVisibility(View.GONE);
        pause();
    }
}
