package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import com.jalriro.juicer.view.JViewPager;
import com.jalriro.vidcat.browser.Browser;
import com.jalriro.vidcat.browser.BrowserTab;
import com.jalriro.vidcat.main.MainActivity;

import org.robolectric.Robolectric;

import app.res.IdRes;
import browser.AdBlockFilter;
import fragments.BrowserFragment;

/** MainActivity as the launcher starts it, and the pages and tabs a user reaches from it. */
public final class Home {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Waits for the start's script downloads, whose ad rules load on their own thread, so that
     * none of them outlives the test.
     */
    public Home() {
        File rules = activity.getFileStreamPath("adblock.txt");
        StandIn.await(() -> rules.exists() && activity.getFileStreamPath("vidcat.js").exists()
                && AdBlockFilter.isBlocked("https://doubleclick.net/"));
    }

    public JViewPager pager() {
        return activity.findViewById(IdRes.viewPager);
    }

    public BrowserFragment browserPage() {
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
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    /** Answers the script the tab's page ran last with this result, as the page would. */
    public static void pageAnswers(BrowserTab tab, String result) {
        shadowOf(tab.getWebview()).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
