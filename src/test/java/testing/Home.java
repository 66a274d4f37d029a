package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.jalriro.juicer.view.JViewPager;
import com.jalriro.vidcat.browser.Browser;
import com.jalriro.vidcat.browser.BrowserTab;
import com.jalriro.vidcat.main.MainActivity;

import java.util.Arrays;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.res.IdRes;
import fragments.BrowserFragment;

/** MainActivity as the launcher starts it, and the pages, tabs and dialogs a user reaches from it. */
public final class Home {
    public final MainActivity activity;

    public Home() {
        this(null);
    }

    /**
     * Starts MainActivity with the intent (null: as the launcher does) and waits for the start's
     * script downloads (the ad rules load on their thread), so that none of them outlives the test.
     */
    public Home(Intent intent) {
        // setup runs create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The await result is not checked; the constructor goes on after the timeout.
        StandIn.await(() -> activity.getFileStreamPath("adblock.txt").exists() && activity.getFileStreamPath("vidcat.js").exists());
        // Joins each thread whose stack mentions ScriptManager, for up to 10 s each.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains("ScriptManager")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public JViewPager pager() {
        return activity.findViewById(IdRes.viewPager);
    }

    public BrowserFragment browserPage() {
        // The browser page is the pager's first item.
        return (BrowserFragment) pager().getAdapter().getItem(0);
    }

    public Browser browser() {
        return browserPage().getBrowser();
    }

    /** Opens the URL from the home page and lets the page load, as the web view would. */
    public BrowserTab load(String url) {
        browserPage().loadUrl(url);
        BrowserTab tab = browser().getCurrTab();
        WebView web = tab.getWebview();
        // Started, full progress, finished: the order a web view reports a load in, called by hand
        // here.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
        return tab;
    }

    /** Answers the script the tab's page ran last with this result, as the page would. */
    public static void pageAnswers(BrowserTab tab, String result) {
        // Answers only the callback of the last evaluateJavascript call.
        shadowOf(tab.getWebview()).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle();
    }

    /** A request the page makes. */
    public static WebResourceRequest request(String url) {
        // Defaults the referer to the search home page.
        return request(url, "https://www.google.com/");
    }

    /** A request the page makes, with the page as its referer (none when null). */
    public static WebResourceRequest request(String url, String referer) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // A GET subresource request without redirect or gesture.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            // No Referer header at all when referer is null.
            public Map<String, String> getRequestHeaders() { return referer == null ? Map.of() : Map.of("Referer", referer); }
        };
    }

    /** Picks the item of the popup menu shown last, which then closes as a tapped menu does. */
    public static void pick(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
        // Calling the listener directly does not close the menu, so it is dismissed here.
        menu.dismiss();
    }

    /** Confirms the dialog shown last, typing the text first when it asks for one. */
    public static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs everything queued on the main looper so far.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
