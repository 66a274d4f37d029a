/*
 * Tests that PremiumManager.checkAppUpdate hands the fetched remote config to its callback. An
 * update dialog appears only when the config's version.canUpdate is true. The config comes from
 * standIn.server, and the test changes it in place between two fetches; accepting the dialog opens
 * the download page through the application.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 12 (PremiumManager's part): the remote config reaches its caller; an update is offered when it says so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class RemoteConfigJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    private JSONObject fetch(Activity activity) {
        // The holder lets the lambda store the config; await polls until the callback has run.
        AtomicReference<JSONObject> config = new AtomicReference<>();
        PremiumManager.checkAppUpdate(activity, config::set);
        assertTrue(StandIn.await(() -> config.get() != null));
        return config.get();
    }

    @Test
    public void configReachesCallerAndOffersUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("https://www.vendor.example/scripts/vidcat.js", fetch(activity).getJSONObject("script").getString("vidcat"));
        // The default config offers no update, so no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The server's config is changed in place, so the next fetch sees canUpdate.
        standIn.server.config.getJSONObject("version").put("canUpdate", true);
        fetch(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available. Update now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's action start the page with the update URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.vendor.example/app/vidcat/index.html",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
    }
}
