/*
 * Drives CommonWebActivity under Robolectric and checks it through the shadows of its web view,
 * popup menu, clipboard and started activities. Each test builds a fresh activity with start(),
 * which passes URL as the "url" extra that the page must load at once. The first test feeds title
 * and progress callbacks straight into the web view's WebChromeClient and then walks back presses
 * against a faked history flag. The second opens the more() menu and fires its items through the
 * captured click listener.
 */
package com.jalriro.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalriro.common.webview.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import commonresources.CommonWebIds;
import com.jalriro.vidcat.VidcatApplication;

/** Job 27: the in-app web page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class CommonWebActivityTest {

    private static final String URL = "https://www.service.example/privacy";

    /**
     * Runs the activity through setup(), so onCreate, onStart and onResume have all happened, and
     * the web view has been told to load URL, before any assertion.
     */
    private CommonWebActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class);
        intent.putExtra("url", URL);
        return Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsUrlShowsTitleAndProgressAndBackWalksHistoryBeforeClosing() {
        CommonWebActivity activity = start();
        CommonWebView webView = activity.findView(CommonWebIds.WEB_VIEW);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(URL, shadow.getLastLoadedUrl());

        WebChromeClient chrome = shadow.getWebChromeClient();
        chrome.onReceivedTitle(webView, "Privacy");
        assertEquals("Privacy", activity.<TextView>findView(CommonWebIds.TITLE_VIEW).getText().toString());
        ProgressBar progressBar = activity.findView(CommonWebIds.PROGRESS_BAR);
        // Progress 40 leaves the bar visible with that value; 100 counts as done and hides it with
        // GONE.
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // system back and the web view's own back key both step back while there is history
        shadow.setCanGoBack(true);
        // With setCanGoBack(true) both back paths call goBack: one call from the dispatcher and
        // one for the key down/up pair. So the pair counts once, the total is two, and the
        // activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once history is empty, the same dispatcher back press finishes the activity instead.
        shadow.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreMenuCopiesAndSharesTheLink() {
        CommonWebActivity activity = start();
        activity.more(activity.findView(CommonWebIds.TITLE_VIEW));
        // more() shows a PopupMenu, which the test reaches as the latest one recorded by
        // ShadowPopupMenu.
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        assertTrue(menu.isShowing());
        android.view.Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();

        // Item 0 is the copy action: the clipboard's primary clip must hold URL.
        menu.getOnMenuItemClickListener().onMenuItemClick(items.getItem(0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu.getOnMenuItemClickListener().onMenuItemClick(items.getItem(1));
        // Item 1 starts a chooser, so the ACTION_SEND intent carrying URL is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(URL, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
