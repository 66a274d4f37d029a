/*
 * Exercises the browser as a user drives it from the home page, through the Home and StandIn
 * helpers. It covers typed searches with suggestions and a change of engine, a link shared from
 * another app, tabs opened from long-pressed links and managed in the tab list, the options menu,
 * blocking new windows for one site, and remote config that brings a notice, an update prompt, an
 * injected script and ad blocking. Screens the home activity starts for a result are built from
 * the queued intent and answered through done. Web content is simulated by setting hit-test
 * results and calling the WebView shadow's listeners and clients directly.
 */
package com.jalriro.vidcat.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Home.request;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JRecyclerView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.entity.History;
import com.jalriro.vidcat.main.MainActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.res.DrawableRes;
import app.res.IdRes;
import browser.AppSettings;
import res.Ids;
import testing.Home;
import testing.StandIn;

/** JOBS 3, 4, 5, 7, 8, 11 and 12: the browser as a user drives it from the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BrowserJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Clicks the view labelled "Search or type a URL", builds the search screen from the intent it
     * queued without removing that intent from the queue, and types the text into the screen's
     * input.
     */
    private static ProxyActivity search(Home home, String typed) {
        StandIn.click(home.activity, "Search or type a URL");
        Intent request = shadowOf(home.activity).peekNextStartedActivityForResult().intent;
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
        ((EditText) screen.findViewById(IdRes.input)).setText(typed);
        return screen;
    }

    /**
     * Removes the queued request and delivers the screen's result code and intent back to home, so
     * it must be called once after search for the same screen.
     */
    private static void done(Home home, Activity screen) {
        Intent request = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        shadowOf(home.activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Reopens the options menu on every call and looks the item up in the newest dialog, so each
     * menu action starts from a freshly opened menu.
     */
    private static View menuItem(BrowserTab tab, int id) {
        tab.findViewById(IdRes.options).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id);
    }

    /**
     * Sets the link that a later long press or new-window request sees under the finger.
     */
    private static void link(WebView web, String url) {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
    }

    @Test
    public void typedWordsGetSuggestionsAndOpenASearch() {
        Home home = new Home();
        ProxyActivity screen = search(home, "funny c");
        JListView list = screen.findViewById(IdRes.list);
        // Suggestions fill in asynchronously; for "funny c" two come back, and the one at position
        // 1 is "funny cats", as the resulting URL shows.
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 2));
        list.performItemClick(null, 1, 0);
        done(home, screen);
        // Spaces in the query become '+' in the Google URL.
        assertEquals("https://www.google.com/search?q=funny+cats", home.browser().getCurrTab().getUrl());

        // The open tab is deactivated, and the second search engine is picked; the next search
        // therefore builds a Bing URL.
        home.browser().deactivateAll();
        home.activity.findViewById(IdRes.searchEngineIcon).performClick();
        Home.pick(1);
        screen = search(home, "cat videos");
        JListView recent = screen.findViewById(IdRes.list);
        // The earlier query heads the recent list that the new search screen shows.
        assertEquals("funny cats", ((JListView.ListItem) recent.getAdapter().getItem(0)).data.getString("text"));
        StandIn.click(screen, "Go");
        done(home, screen);
        assertEquals("https://www.bing.com/search?q=cat+videos", home.browser().getCurrTab().getUrl());
    }

    @Test
    public void aLinkSharedFromAnotherAppOpensInTheBrowser() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://video.example/shared");
        // MainActivity must be registered for text/plain ACTION_SEND, and starting Home with that
        // intent loads the shared URL.
        List<ResolveInfo> takers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        assertTrue(takers.stream().anyMatch(taker -> taker.activityInfo.name.equals(MainActivity.class.getName())));
        assertEquals("https://video.example/shared", new Home(send).browser().getCurrTab().getUrl());
    }

    @Test
    public void tabsOpenFromLinksAndAreSwitchedAndClosedInTheTabList() {
        Home home = new Home();
        BrowserTab first = home.load("https://video.example/");
        WebView web = first.getWebview();
        link(web, "https://video.example/2");
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        // Item 1 of the long-press menu opens the link in a background tab, so the current tab
        // stays the same and the counter reads 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(first, home.browser().getCurrTab());
        assertEquals("2", ((TextView) first.findViewById(IdRes.tabCount)).getText().toString());

        ((View) first.findViewById(IdRes.tabCount).getParent()).performClick();
        // Clicking the counter's parent starts TabIndicatorActivity, which the test builds
        // directly.
        TabIndicatorActivity list = Robolectric.buildActivity(TabIndicatorActivity.class).setup().get();
        JRecyclerView tabs = list.findViewById(IdRes.recyclerView);
        // The row at position 0 belongs to the current tab and carries the current-tab background.
        assertEquals(DrawableRes.currentTabBackground, tabs.getAdapter().getItems().get(0).data.getIntValue("background"));
        tabs.findViewHolderForAdapterPosition(0).itemView.findViewById(IdRes.closeButton).performClick();
        // Closing the current tab makes the remaining tab current.
        assertEquals("https://video.example/2", home.browser().getCurrTab().getUrl());
        assertEquals(1, tabs.getAdapter().getItemCount());
        StandIn.click(list, "New tab");
        // "New tab" leaves no current tab instead of loading a page.
        assertNull(home.browser().getCurrTab());

        BrowserTab third = home.load("https://news.example/");
        third.findViewById(IdRes.reload).performClick();
        assertEquals(1, shadowOf(third.getWebview()).getReloadInvocations());
        // When the WebView can go back, back navigates it instead of closing the tab.
        shadowOf(third.getWebview()).setCanGoBack(true);
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(third.getWebview()).getGoBackInvocations());
        third.findViewById(IdRes.close).performClick();
        assertNull(home.browser().getCurrTab());
        // The close button leaves no current tab, while the tab list still holds two entries.
        assertEquals(2, home.browser().getTabList().size());
    }

    @Test
    public void theMenuSetsModesCopiesSharesAndBlocksASiteFromOpeningTabs() {
        Home home = new Home();
        BrowserTab tab = home.load("https://video.example/watch");
        // Loading a page records it first in history.
        assertEquals("https://video.example/watch", History.getHistory(10, null).get(0).url);

        menuItem(tab, IdRes.desktopModeButton).performClick();
        assertTrue(AppSettings.isDesktopMode());
        assertTrue(tab.getWebview().getSettings().getUseWideViewPort());
        // A second click turns desktop mode off again, which also clears overview mode.
        menuItem(tab, IdRes.desktopModeButton).performClick();
        assertFalse(tab.getWebview().getSettings().getLoadWithOverviewMode());
        menuItem(tab, IdRes.userAgentButton).performClick();
        // Item 2 of the user-agent dialog selects iPhone and changes the WebView's agent string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("iPhone", AppSettings.getUserAgent());
        assertTrue(tab.getWebview().getSettings().getUserAgentString().contains("iPhone OS"));
        menuItem(tab, IdRes.copyUrlButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://video.example/watch", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menuItem(tab, IdRes.shareButton).performClick();
        // Sharing starts a chooser; the real share intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(home.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://video.example/watch", share.getStringExtra(Intent.EXTRA_TEXT));
        menuItem(tab, IdRes.settingsButton).performClick();
        assertNotNull(StandIn.startNext());

        menuItem(tab, IdRes.siteSettingButton).performClick();
        ProxyActivity site = StandIn.startNext();
        // The site settings screen names the host of the current page.
        assertEquals("video.example", ((TextView) site.findViewById(Ids.siteName)).getText().toString());
        ((SwitchCompat) site.findViewById(Ids.blockOpenTabSwitch)).setChecked(true);
        WebView web = tab.getWebview();
        link(web, "https://video.example/popup");
        // With blocking on for this host, onCreateWindow returns false and no tab is added.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain()));
        assertEquals(1, home.browser().getTabList().size());
    }

    @Test
    public void remoteConfigBringsScriptsAdRulesNoticeAndTheUpdatePrompt() {
        standIn.server.config.getJSONObject("constant").put("notice", "Welcome to the stand-in");
        standIn.server.config.getJSONObject("version").put("canUpdate", true);
        Home home = new Home();
        TextView prompt = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("A new version is available. Update now?", prompt.getText().toString());

        BrowserTab tab = home.load("https://news.example/");
        WebView web = tab.getWebview();
        // Each page load evaluates a script that defines window.vidcat.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.vidcat"));
        menuItem(tab, IdRes.adBlockButton).performClick();
        // With ad blocking toggled on, a request to a known ad host gets a non-null response,
        // while the page's own script passes through as null.
        assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://ad.doubleclick.net/ad.js")));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("https://news.example/app.js")));

        // A second Home shows the notice taken from the config.
        TextView notice = new Home().activity.findViewById(IdRes.notice);
        assertEquals("Welcome to the stand-in", notice.getText().toString());
    }
}
