/*
 * Shows the payment page for an order inside a web view. onCreate reads the order id, asks the
 * backend to check that order, and only when the reply arrives sets up the web view and loads the
 * returned "payUrl". Back navigation walks web history before leaving, the title and progress bar
 * follow the page, and onDestroy releases the web view.
 */
package app.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.webview.WebLayoutProvider;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebViewListener;

import res.R;

import http.ResponseCallback;
import app.core.ProxyActivity;
import app.core.RequestSender;
import commonresources.CommonWebIds;

public final class PaymentActivity extends ProxyActivity {
    private ProgressBar progressBar;
    private TextView titleView;
    private CommonWebView webView;
    private JSONObject orderInfo;
    private String orderId;

    /**
     * The id travels as the "orderId" extra, which onCreate reads back.
     */
    public static void start(Context context, String orderId) {
        Intent intent = ProxyComponent.createIntent(context, PaymentActivity.class);
        intent.putExtra("orderId", orderId);
        context.startActivity(intent);
    }

    /**
     * Unlike onBack, this finishes at once without stepping back through web history.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public boolean onBack() {
        // Returns false after going back one page and true only when there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        orderId = getIntent().getStringExtra("orderId");
        titleView = getView(CommonWebIds.TITLE_VIEW, TextView.class);
        webView = getView(CommonWebIds.WEB_VIEW, CommonWebView.class);
        progressBar = getView(CommonWebIds.PROGRESS_BAR, ProgressBar.class);

        // The id is appended to the path as is; a missing extra makes the path end in "null".
        String url = "https://www.service.example/tincat/v1/order/checkOrder/" + orderId;
        RequestSender.sendPutAuto(getActivity(), url, null, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                // setupWebView must run before loadUrl so the listener already tracks title and
                // progress for the first page.
                orderInfo = response;
                setupWebView();
                webView.loadUrl(orderInfo.getString("payUrl"));
            }
        });
    }

    private void setupWebView() {
        WebLayoutProvider layoutProvider = new WebLayoutProvider();
        WebViewListener webViewListener = new WebViewListener(webView) {
            @Override
            public void onBackPressed() {
                // The null check matters because onDestroy sets webView to null.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }

            @Override
            public void onReceivedTitle(String title) {
                titleView.setText(title);
            }

            @Override
            public void onCloseWindow() {
                finish();
            }

            @Override
            public void onPageFinished(String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar stays visible below 100 and is hidden once progress reaches 100.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        };
        webView.setup(layoutProvider, webViewListener);
        // Runs before loadUrl in onResponse, so the cache is cleared ahead of the pay page load.
        webView.clearCache(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Destroyed and then nulled so later listener calls see no web view.
            webView.destroy();
            webView = null;
        }
    }
}
