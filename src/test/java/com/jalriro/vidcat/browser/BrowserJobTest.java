package com.jalriro.vidcat.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.entity.History;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import app.res.DrawableRes;
import app.res.IdRes;
import browser.AppSettings;
import testing.Home;
import testing.StandIn;

/** JOBS 3, 4, 5, 7, 8, 11 and 12: the browser as a user drives it from the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BrowserJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    private static ProxyActivity answerFor(Activity caller) {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
    }

    private static void returnResult(Activity caller, Activity screen) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void typedWordsGetSuggestionsAndOpenASearch() {
        Home home = new Home();
        StandIn.click(home.activity, "Search or type a URL");
        ProxyActivity search = answerFor(home.activity);
        ((EditText) search.findViewById(IdRes.input)).setText("funny c");
        JListView list = search.findViewById(IdRes.list);
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 2));
        list.performItemClick(null, 1, 0);
        returnResult(home.activity, search);
        assertEquals("https://www.google.com/search?q=funny+cats", home.browser().getCurrTab().getUrl());

        // the search engine picked on the home page answers the next search
        home.browser().deactivateAll();
        home.activity.findViewById(IdRes.searchEngineIcon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        StandIn.click(home.activity, "Search or type a URL");
        search = answerFor(home.activity);
        JListView recent = search.findViewById(IdRes.list);
        assertEquals("funny cats", ((JListView.ListItem) recent.getAdapter().getItem(0)).data.getString("text"));
        ((EditText) search.findViewById(IdRes.input)).setText("cat videos");
        StandIn.click(search, "Go");
        returnResult(home.activity, search);
        assertEquals("https://www.bing.com/search?q=cat+videos", home.browser().getCurrTab().getUrl());
    }

    @Test
    public void tabsOpenFromLinksAndAreSwitchedAndClosedInTheTabList() {
        Home home = new Home();
        BrowserTab first = home.load("https://video.example/");
        WebView web = first.getWebview();
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://video.example/2"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, home.browser().getTabList().size());
        assertEquals(first, home.browser().getCurrTab());
        assertEquals("2", ((TextView) first.findViewById(IdRes.tabCount)).getText().toString());

        ((View) first.findViewById(IdRes.tabCount).getParent()).performClick();
        TabIndicatorActivity list = Robolectric.buildActivity(TabIndicatorActivity.class).setup().get();
        JRecyclerView tabs = list.findViewById(IdRes.recyclerView);
        assertEquals(2, tabs.getAdapter().getItemCount());
        assertEquals(DrawableRes.currentTabBackground, tabs.getAdapter().getItems().get(0).data.getIntValue("background"));
        tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(IdRes.closeButton).performClick();
        BrowserTab second = home.browser().getCurrTab();
        assertEquals("https://video.example/2", second.getUrl());
        assertEquals(1, tabs.getAdapter().getItemCount());
        StandIn.click(list, "New tab");
        assertNull(home.browser().getCurrTab());

        home.browserPage().loadUrl("https://news.example/");
        BrowserTab third = home.browser().getCurrTab();
        third.findViewById(IdRes.reload).performClick();
        assertEquals(1, shadowOf(third.getWebview()).getReloadInvocations());
        shadowOf(third.getWebview()).setCanGoBack(true);
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(third.getWebview()).getGoBackInvocations());
        third.findViewById(IdRes.close).performClick();
        assertNull(home.browser().getCurrTab());
        assertEquals(2, home.browser().getTabList().size());
    }

    private static View menuItem(BrowserTab tab, int id) {
        tab.findViewById(IdRes.options).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void theMenuSetsModesCopiesSharesAndBlocksASiteFromOpeningTabs() {
        Home home = new Home();
        BrowserTab tab = home.load("https://video.example/watch");
        assertEquals("https://video.example/watch", History.getHistory(10, null).get(0).url);

        menuItem(tab, IdRes.desktopModeButton).performClick();
        assertTrue(AppSettings.isDesktopMode());
        menuItem(tab, IdRes.userAgentButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("iPhone", AppSettings.getUserAgent());
        menuItem(tab, IdRes.copyUrlButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://video.example/watch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menuItem(tab, IdRes.shareButton).performClick();
        Intent share = shadowOf(home.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://video.example/watch", share.getStringExtra(Intent.EXTRA_TEXT));

        menuItem(tab, IdRes.siteSettingButton).performClick();
        ProxyActivity site = StandIn.startNext();
        assertEquals("video.example", ((TextView) site.findViewById(res.Ids.siteName)).getText().toString());
        ((SwitchCompat) site.findViewById(res.Ids.blockOpenTabSwitch)).setChecked(true);
        WebView web = tab.getWebview();
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://video.example/popup"));
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain()));
        assertEquals(1, home.browser().getTabList().size());

        menuItem(tab, IdRes.settingsButton).performClick();
        assertNotNull(StandIn.startNext());
        menuItem(tab, IdRes.historyButton).performClick();
        assertNotNull(shadowOf(home.activity).getNextStartedActivityForResult());
    }

    @Test
    public void remoteConfigBringsScriptsAdRulesNoticeAndTheUpdatePrompt() {
        standIn.server.config.getJSONObject("constant").put("notice", "Welcome to the stand-in");
        standIn.server.config.getJSONObject("version").put("canUpdate", true);
        Home home = new Home();
        Context context = RuntimeEnvironment.getApplication();
        File rules = context.getFileStreamPath("adblock.txt");
        assertTrue(StandIn.await(() -> rules.length() > 0 && context.getFileStreamPath("vidcat.js").exists()));
        assertEquals("A new version is available. Update now?", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        BrowserTab tab = home.load("https://news.example/");
        WebView web = tab.getWebview();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.vidcat"));
        menuItem(tab, IdRes.adBlockButton).performClick();
        assertTrue(AppSettings.isAdBlockEnabled());
        assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://ad.doubleclick.net/ad.js")));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://news.example/app.js")));

        TextView notice = new Home().activity.findViewById(IdRes.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Welcome to the stand-in", notice.getText().toString());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
