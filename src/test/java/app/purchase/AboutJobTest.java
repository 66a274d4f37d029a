/*
 * Tests the about screen: its labels, the Feedback, Privacy policy and Share actions, a hidden
 * developer screen and the social links with QR codes. next reads intents started through the
 * application. Five taps on the version text start DebugActivity, named in the "proxyClass" extra.
 * The social screen loads its two links before the first link's open button starts a screen
 * showing a QR image.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.download.R;
import com.jalriro.juicer.view.JListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import base.BaseActivity;
import debug.DebugActivity;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 26: about screen, its actions, the social links with QR codes and the developer screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class AboutJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The about screen's actions are read from the intents started through the application.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(ProxyActivity screen, int id) {
        return screen.<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void aboutActionsSocialLinksAndDeveloperScreen() {
        AboutDialog.launch(Robolectric.buildActivity(BaseActivity.class).setup().get());
        ProxyActivity about = StandIn.startNext();
        assertEquals("Video Download", text(about, R.id.appNameText));
        assertEquals("Version 1.0", text(about, R.id.versionText));
        // The CPU and device rows are filled from the running device, so only their presence and
        // the word "Android" are checked.
        assertTrue(text(about, R.id.cpuText).length() > 0);
        assertTrue(text(about, R.id.deviceText).contains("Android"));

        StandIn.click(about, "Feedback");
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        StandIn.click(about, "Privacy policy");
        assertEquals("https://www.vendor.example/app/vidcat/policy.html", next().getStringExtra("url"));
        StandIn.click(about, "Share");
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());

        // Five taps on the version text start the developer screen.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.versionText).performClick();
        }
        Intent debug = next();
        assertEquals(DebugActivity.class.getName(), debug.getStringExtra("proxyClass"));
        ProxyActivity debugScreen = Robolectric.buildActivity(ProxyActivity.class, debug).setup().get();
        // The developer screen lists the package name among its details.
        assertTrue(text(debugScreen, R.id.debugText).contains("Package: com.jalriro.download"));

        StandIn.click(about, "Join us");
        ProxyActivity social = StandIn.startNext();
        JListView list = social.findViewById(R.id.listView);
        // The social list fills asynchronously, so the test waits for its two entries before
        // tapping.
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 2));
        list.getAdapter().getView(0, null, list).findViewById(R.id.openButton).performClick();
        ProxyActivity qr = StandIn.startNext();
        // The QR screen must have a drawable set on its image.
        assertNotNull(qr.<ImageView>findViewById(R.id.qrImage).getDrawable());
    }
}
