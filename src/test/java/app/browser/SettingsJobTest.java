/*
 * Tests walk the settings screen, opened from item 6 of the home page's menu, and the
 * clear-browsing-data screen. tap finds a row by its visible text and climbs to the ancestor that
 * handles clicks; type does the same, then answers the input prompt through Home.answer.
 * Assertions check both the displayed value and where each setting lands: the downloader host's
 * settings, AppSettings, toasts, or the intents the screen starts. The language change is followed
 * through to a restarted MainActivity and its locale.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.base.activity.LanguageActivity;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.entity.History;
import com.jalriro.vidcat.main.MainActivity;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.download.Downloader;
import app.res.IdRes;
import browser.AppSettings;
import res.Ids;
import testing.Home;
import testing.StandIn;

/** JOBS 9 and 10: every settings item, opened from the home page's menu, and clearing browsing data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SettingsJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    private ProxyActivity settings;

    /**
     * Reads the text shown in the TextView with this id.
     */
    private String value(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Taps the settings row that shows this text. */
    private void tap(String label) {
        // The matched view may be a label inside the row, so the loop climbs parents until it
        // reaches the view that has a click listener.
        ArrayList<View> found = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void openSettings() {
        Home home = new Home();
        // Item 6 of the home menu starts the settings screen, which startNext then builds.
        StandIn.click(home.activity, "Menu");
        Home.pick(6);
        settings = StandIn.startNext();
    }

    private void type(String label, String text) {
        tap(label);
        Home.answer(text);
    }

    private Intent next() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void everySettingIsShownChangedAndKept() {
        openSettings();
        assertEquals("Sign in", value(Ids.name));
        assertEquals("English", value(Ids.language));

        // 45 seconds is stored as 45000 ms. A value of 0 is rejected with an "error value" toast,
        // and the row keeps showing 45.
        type("Live timeout (seconds)", "45");
        assertEquals(45000L, Downloader.getHost().getSettings().timeoutMillis);
        type("Live timeout (seconds)", "0");
        assertEquals("error value", ShadowToast.getTextOfLatestToast());
        assertEquals("45", value(Ids.liveTimeout));
        // Both torrent limits are stored in KB/s exactly as typed.
        type("Torrent download limit (KB/s)", "300");
        type("Torrent upload limit (KB/s)", "50");
        assertEquals(300, Downloader.getHost().getSettings().torrentDownloadLimitKb);
        assertEquals(50, Downloader.getHost().getSettings().torrentUploadLimitKb);
        ((SwitchCompat) settings.findViewById(Ids.m3u8Switch)).setChecked(true);
        assertTrue(Downloader.getHost().getSettings().liveAutoEnd);
        ((SwitchCompat) settings.findViewById(Ids.blockPopupSwitch)).setChecked(true);
        assertTrue(AppSettings.isAdBlockEnabled());
        tap("User agent");
        // Dialog item 4 is "Chrome PC", and the row shows the chosen name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("Chrome PC", value(Ids.userAgent));
        // Download threads does not open a picker here; it only shows the pro-version toast.
        tap("Download threads");
        assertEquals("only pro version available", ShadowToast.getTextOfLatestToast());

        tap("Download location");
        // Download location asks the system folder picker for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        tap("Export / import bookmarks");
        // The export/import popup offers two entries; it is dismissed before the next tap.
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        tap("Sign in");
        // Screens hosted by ProxyActivity are recognised by the class name in the "proxyClass"
        // extra.
        assertTrue(shadowOf(settings).getNextStartedActivityForResult().intent.getStringExtra("proxyClass").endsWith("GoogleSignInActivity"));
        tap("About");
        assertTrue(next().getStringExtra("proxyClass").endsWith("AboutDialog"));
        tap("Site settings");
        assertTrue(next().getStringExtra("proxyClass").endsWith("SiteSettingsActivity"));

        tap("Language");
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, next()).setup().get();
        JListView languages = language.findViewById(Ids.listView);
        // Position 6 of the language list is French; choosing it restarts MainActivity, and a home
        // built from that restart intent runs in the fr locale.
        languages.performItemClick(null, 6, 0);
        assertEquals("French", LanguageActivity.getCurrentLanguage().name);
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("fr", new Home(restart).activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void clearBrowsingDataClearsTheCheckedKinds() {
        openSettings();
        // One history entry exists before clearing. With the history box unchecked the entry
        // survives; checked, it is removed and the "clean finish" toast appears.
        History.addHistory("Cats", "https://video.example/cats");
        tap("Clear browsing data");
        ProxyActivity screen = StandIn.startNext();
        ((CheckBox) screen.findViewById(IdRes.historyCheckBox)).setChecked(false);
        StandIn.click(screen, "Clear data");
        assertEquals(1, History.getHistory(10, null).size());
        ((CheckBox) screen.findViewById(IdRes.historyCheckBox)).setChecked(true);
        StandIn.click(screen, "Clear data");
        assertEquals(0, History.getHistory(10, null).size());
        assertEquals("clean finish", ShadowToast.getTextOfLatestToast());
    }
}
