/*
 * Tests the site-settings list and its detail screen. Looking up two hosts with getSiteSetting is
 * enough to store them, and the list shows them sorted with a.example first, although it was added
 * second. startNext takes the next intent the application started, fails if there is none, and
 * builds the ProxyActivity that hosts it. The test opens the detail, flips its block switch, then
 * deletes the row through a long press and confirmation.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.entity.SiteSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import base.ActivityHelper;
import base.BaseActivity;
import res.Ids;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 8: the stored site settings are listed, opened, switched and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SiteSettingsJobTest {
    /**
     * Kept so startNext can read the intents started through the application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ActivityHelper.of(app).initialize();
    }

    private ProxyActivity startNext() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Gives a clear failure when nothing was started, instead of an error deeper in
        // buildActivity.
        assertTrue(intent != null);
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    @Test
    public void listOpenSwitchAndDelete() {
        // The lookup alone creates stored entries, so the list counts two afterwards.
        SiteSetting.getSiteSetting("b.example");
        SiteSetting.getSiteSetting("a.example");
        SiteSettingsActivity.start(Robolectric.buildActivity(BaseActivity.class).setup().get());
        ProxyActivity list = startNext();
        JListView listView = list.findViewById(Ids.listView);
        assertEquals(2, listView.getAdapter().getCount());
        View first = listView.getAdapter().getView(0, null, listView);
        // Each row view is itself a TextView showing the host.
        assertEquals("a.example", ((TextView) first).getText().toString());

        listView.performItemClick(first, 0, 0);
        ProxyActivity detail = startNext();
        assertEquals("a.example", ((TextView) detail.findViewById(Ids.siteName)).getText().toString());
        SwitchCompat blockSwitch = detail.findViewById(Ids.blockOpenTabSwitch);
        // Off by default; one click turns it on, and canBlockOpenTab reads the stored value back.
        assertFalse(blockSwitch.isChecked());
        blockSwitch.performClick();
        assertTrue(SiteSetting.canBlockOpenTab("a.example"));

        // A long press on row 0 asks for confirmation. The positive button deletes a.example, and
        // idling the looper lets the list refresh before the count check.
        listView.getOnItemLongClickListener().onItemLongClick(listView, first, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(list.getMainLooper()).idle();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("b.example", SiteSetting.getList().get(0).site);
    }
}
