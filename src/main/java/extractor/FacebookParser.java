/*
 * Finds a video stream URL for a page by loading it in an off-screen CommonWebView, running the
 * facebook.js asset after each page finish, and receiving page source through the FacebookNative
 * JavaScript bridge. The first source that reads as XML is sent to the extraction service, and the
 * URL in the reply is stored under the instance lock while a background thread polls for it.
 * Closing the progress dialog, whether by the reply, the poll timeout or a cancel, destroys the
 * web view. Unless the dialog was cancelled, closing it also adds the stored URL as the precise HD
 * entry and passes details to the consumer. All of this state lives in instance fields, and
 * selectParser creates a new instance for each URL.
 */
package extractor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ActivityRunner;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebLayoutProvider;
import com.jalriro.common.webview.WebViewListener;

import app.core.RequestSender;
import http.RequestOptions;
import http.ResponseCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class FacebookParser extends WebPlugin {
    private static final String TAG = "c";
    /**
     * Set once the first well-formed source is accepted; every bridge callback after that returns
     * early.
     */
    private boolean parsed = false;
    private Dialog loadingDialog;
    private CommonWebView webView;
    private Activity activity;
    private String pageUrl, mpdUrl;
    /**
     * These flags are touched by the UI thread, the bridge thread and the polling thread, hence
     * volatile. cancelled blocks the result when the dialog closes, and extracting keeps at most
     * one polling thread alive and stops it on dismiss.
     */
    private volatile boolean cancelled = false, extracting = false;

    /**
     * A URL for a reel also contains ".facebook.com", so selectParser tests the reel form first
     * and reel URLs never get this parser from it.
     */
    public static boolean isFacebookUrl(String url) {
        return url.contains(".facebook.com");
    }

    @Override
    public void parse(CommonWebView pageWebView, String url, final JSONObject details, String script, final Consumer<JSONObject> consumer) {
        activity = (Activity) pageWebView.getContext();
        pageUrl = url.replace("m.facebook.com", "www.facebook.com");
        // The dialog can be cancelled. Cancelling only sets the flag; the dismiss that follows
        // does the cleanup.
        loadingDialog = DialogUtil.createProgress(activity, "loading", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "解析取消");
                cancelled = true;
            }
        });
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This runs however the dialog closes, so the web view is torn down in every case.
                // If no URL arrived, getMpdUrl returns null, addVideo leaves details as they were,
                // and the consumer still receives them unless the dialog was cancelled.
                webView.stopLoading();
                webView.destroy();
                extracting = false;
                Log.d(TAG, "解析结束");
                if (!cancelled) {
                    addVideo(details, getMpdUrl(), "HD", true);
                    consumer.accept(details);
                }
            }
        });
        DialogUtil.show(loadingDialog);

        // The web view is created after the dialog is shown; the dismiss listener only reads this
        // field later, when it fires.
        webView = new CommonWebView(activity);
        WebLayoutProvider layoutProvider = new WebLayoutProvider() {
            @Override
            public boolean isJavaScriptEnabled() {
                return true;
            }

            @Override
            public boolean isDomStorageEnabled() {
                return true;
            }
        };

        WebViewListener listener = new WebViewListener(webView) {
            // Polls until the mpd url arrives or about ten seconds pass, then closes the dialog
            private void waitForMpd() {
                // Each pass sleeps one second. On the 11th pass (count 11 > 10), or earlier once a
                // URL is stored, the loop posts the dismiss to the UI thread and stops. The loop
                // also ends if a dismiss has already set extracting to false.
                int count = 0;
                while (extracting) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count++;
                    if (count > 10 || StringUtils.isNotEmpty(getMpdUrl())) {
                        ActivityRunner.run(activity, () -> {
                            dismissLoading();
                        });
                        break;
                    }
                }
                Log.d(TAG, "解析等待线程结束");
            }

            private void dismissLoading() {
                DialogUtil.dismiss(loadingDialog);
            }

            @Override
            public void onPageStarted(String url) {

            }

            @Override
            public void onPageFinished(String url) {
                // onPageFinished can fire for each page and redirect. The flag starts the poller
                // only once, while the script is injected every time.
                if (!extracting) {
                    extracting = true;
                    new Thread(() -> {
                        waitForMpd();
                    }).start();
                    Log.d(TAG, "解析启动等待线程");
                }
                Log.d(TAG, "解析facebook: 页面加载完成, 开始执行js, 当前页面: " + url);
                // The asset is read again on each finish and run with no result callback; results
                // come back only through the bridge.
                String js = FileUtil.readAsset(activity, "facebook.js");
                webView.evaluateJavascript(js, null);
            }

            @Override
            public void onPageError() {

            }
        };

        webView.setup(layoutProvider, listener);
        // The bridge is registered before loadUrl, so scripts on the first loaded page can already
        // call onExtract.
        webView.addJavascriptInterface(new FacebookJsBridge(this), "FacebookNative");

        Log.d(TAG, "开始访问页面: " + url);
        webView.loadUrl(url);
    }

    /**
     * synchronized because bridge calls arrive off the UI thread and may overlap; together with
     * parsed, this lets only one source through. A source that SAXReader cannot read returns
     * before parsed is set, so a later source can still try.
     */
    private synchronized void processPageSource(String pageSource) {
        Log.d(TAG, "解析facebook: " +  "解析完成: " + pageSource);
        if (StringUtils.isEmpty(pageSource)) {
            return;
        }
        if (parsed) {
            return;
        }
        try {
            InputStream inputStream = new ByteArrayInputStream(pageSource.getBytes("utf-8"));
            SAXReader reader = new SAXReader();
            // External entities resolve to nothing
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = reader.read(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // parsed is set only after a successful read. The request is then posted to the UI thread
        // because it reads the web view.
        parsed = true;

        ActivityRunner.run(activity, () -> {
            requestExtraction(pageSource);
        });
    }

    /**
     * Sends the accepted source under the "mpd" key to the extraction service without auth; the
     * reply is handled by FacebookMpdCallback. It must run on the UI thread, since WebView getters
     * are called here.
     */
    private void requestExtraction(String html) {
        String title = webView.getTitle();
        String pageUrl = webView.getUrl();
        JSONObject data = new JSONObject();
        data.put("mpd", html);
        RequestOptions options = new RequestOptions();
        options.requireAuth = false;
        RequestSender.sendPut(activity, "https://service.example/v1/app/extractFacebook", data, options, new FacebookMpdCallback(this));
    }

    /**
     * Both accessors share the instance lock, so the polling thread sees the URL stored from the
     * response callback.
     */
    private synchronized void storeMpdUrl(String mpdUrl) {
        this.mpdUrl = mpdUrl;
    }

    private synchronized String getMpdUrl() {
        return mpdUrl;
    }

    class FacebookMpdCallback extends ResponseCallback {
        final FacebookParser parser;

        FacebookMpdCallback(FacebookParser parser) {
            this.parser = parser;
        }

        @Override
        public void onResponse(JSONObject json, int statusCode) {
            // Whatever "url" holds, possibly null, is stored. Dismissing the dialog then triggers
            // the dismiss listener, which adds the URL and calls the consumer.
            String mpdUrl = json.getString("url");
            Log.d(TAG, "成功解析mpdUrl: " + mpdUrl);
            parser.storeMpdUrl(mpdUrl);
            DialogUtil.dismiss(parser.loadingDialog);
        }
    }

    private static class FacebookJsBridge {
        private FacebookParser parser;

        public FacebookJsBridge(FacebookParser parser) {
            this.parser = parser;
        }

        @JavascriptInterface
        public void onExtract(String pageSource) {
            parser.processPageSource(pageSource);
        }
    }
}
