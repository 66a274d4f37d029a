/*
 * Shows the page named by the intent extra "url" in a CommonWebView, with a title bar, progress
 * bar and a menu to copy or share the link. onCreate binds the views, then init passes a layout
 * provider and event listener to webView.setup before the URL is loaded. Listener callbacks update
 * the progress bar and title text, and close the activity when the page closes its window. Back
 * navigation steps through web history before leaving, through both the listener and handleBack.
 * onDestroy destroys and nulls the web view, and both back paths check for null.
 */
package com.jalriro.common.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.WebLayoutProvider;
import com.jalriro.common.webview.WebViewListener;

import commonresources.CommonWebIds;
import commonresources.CommonWebLayouts;

import base.BaseActivity;

public class CommonWebActivity extends BaseActivity {

    private FrameLayout contentLayout;
    private TextView titleView;
    private CommonWebView webView;
    private ProgressBar progressBar;

    private void copyLink() {
        SystemUtils.copyToClipboard(this, webView.getUrl());
        Toast.makeText(this, "copy to clickboard", Toast.LENGTH_SHORT).show();
    }

    private void shareLink() {
        SystemUtils.shareText(this, webView.getTitle(), webView.getUrl());
    }

    private void init() {
        // The extra defaults to true, so the title bar is hidden only when a caller passes false.
        boolean showTitle = getIntent().getBooleanExtra("showTitle", true);
        if (!showTitle) {
            findView(CommonWebIds.TITLE_BAR).setVisibility(View.GONE);
        }

        // Returns the contentLayout field at call time, so it must already be bound, as onCreate
        // does before init.
        WebLayoutProvider layoutProvider = new WebLayoutProvider() {
            @Override
            public ViewGroup getContentContainer() {
                return contentLayout;
            }
        };

        // The callbacks use progressBar and titleView, so init must run after the findTypedView
        // calls in onCreate.
        WebViewListener viewListener = new WebViewListener(webView) {

            @Override
            public void onBackPressed() {
                // Once onDestroy has nulled webView, back closes the activity instead of
                // navigating.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                finish();
            }

            @Override
            public void onPageFinished(String url) {
                // Hides the bar when loading ends even if progress never reported 100.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(int progress) {
                progressBar.setProgress(progress);
                // For example, progress 40 sets the bar to 40 and shows it; progress 100 hides it.
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(String title) {
                titleView.setText(title);
            }

            @Override
            public void onCloseWindow() {
                finish();
            }
        };

        webView.setup(layoutProvider, viewListener);
    }

    /**
     * Anchors the popup menu on the given view; each item runs copyLink or shareLink against the
     * web view's current URL and title.
     */
    public void more(View view) {
        DialogUtil.PopupMenu popupMenu = DialogUtil.showPopupMenu(this, view);
        popupMenu.addItem("Copy Link", this::copyLink);
        popupMenu.addItem("Share", this::shareLink);
        popupMenu.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonWebLayouts.ACTIVITY_COMMON_WEB);

        contentLayout = findTypedView(CommonWebIds.CONTENT_LAYOUT, FrameLayout.class);
        titleView = findTypedView(CommonWebIds.TITLE_VIEW, TextView.class);
        webView = findTypedView(CommonWebIds.WEB_VIEW, CommonWebView.class);
        progressBar = findTypedView(CommonWebIds.PROGRESS_BAR, ProgressBar.class);

        init();
        // The URL is read only after setup, so the listener is in place for the first load's
        // progress and title events.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after destroy lets the back handlers and listener checks fall through
        // to closing the activity.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void handleBack() {
        // Mirrors the listener's onBackPressed so the system back key also walks page history before
        // leaving.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.handleBack();
    }
}
