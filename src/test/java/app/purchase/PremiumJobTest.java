/*
 * Exercises the premium purchase screens under Robolectric for a signed-in account: the feature
 * list, the price dialog, an order's detail with its web payment page, and sharing the payment
 * address. The second test checks that the free trial is refused and that
 * PremiumManager.checkPremiumThen opens the premium screen until the backend marks the account
 * premium, after which it runs the action. Each new screen is built from the previous one's
 * started intent by StandIn.startNext. premiumAnswer asks PremiumManager.checkPremium whether the
 * account reads as premium.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.webkit.WebView;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.download.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.core.PremiumManager;
import base.BaseActivity;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 24: features and prices, an order with its detail and payment page; billing stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class PremiumJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void orderDetailAndPaymentPageStayUnpaid() throws Exception {
        StandIn.signIn("1002", "bob@example.org");
        // The premium screen is started from a throwaway BaseActivity, and startNext builds the
        // started screen.
        PremiumActivity.start(Robolectric.buildActivity(BaseActivity.class).setup().get());
        ProxyActivity premium = StandIn.startNext();
        assertEquals(5, premium.<LinearLayout>findViewById(R.id.contentLayout).getChildCount());

        // The request behind Buy now shows a progress dialog first, so the wait below checks for
        // the price dialog's own layout.
        StandIn.click(premium, "Buy now");
        // the price dialog, not the progress dialog of the request
        assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.contentLayout) != null));
        // The price dialog holds one row per price, and two rows are expected.
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.contentLayout);
        assertEquals(2, items.getChildCount());
        // Tapping the first row's buy area creates the order. The detail screen starts only after
        // that request answers, hence the wait on peekNextStartedActivity.
        items.getChildAt(0).findViewById(R.id.layoutBuy).performClick();
        assertTrue(StandIn.await(() -> shadowOf(premium).peekNextStartedActivity() != null));
        ProxyActivity detail = StandIn.startNext();
        View payButton = detail.findViewById(R.id.payButton);
        // The pay button shows only once the detail has loaded.
        assertTrue(StandIn.await(() -> payButton.getVisibility() == View.VISIBLE));

        payButton.performClick();
        ProxyActivity payment = StandIn.startNext();
        WebView webView = payment.findViewById(R.id.webView);
        // The page's address is loaded asynchronously, so it is read only after it exists.
        assertTrue(StandIn.await(() -> shadowOf(webView).getLastLoadedUrl() != null));
        String payUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(payUrl.startsWith("https://www.service.example/pay/"));
        // Opening the payment page does not make the account premium.
        assertFalse(premiumAnswer(payment));

        StandIn.click(detail, "Pay by shared link");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that starts the share.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. Its text must equal the exact
        // address the payment page loaded.
        assertEquals(payUrl, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trialIsRefusedAndPremiumActionsNeedPremium() throws Exception {
        StandIn.signIn("1003", "cy@example.org");
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        PremiumActivity.start(activity);
        ProxyActivity premium = StandIn.startNext();
        StandIn.click(premium, "Free trial");
        // Tapping Free trial leaves the account unpaid.
        assertFalse(premiumAnswer(premium));

        AtomicBoolean ran = new AtomicBoolean();
        // Without premium the action does not run. The premium screen is started instead, named in
        // the proxyClass extra of the ProxyActivity intent.
        PremiumManager.checkPremiumThen(activity, () -> ran.set(true));
        assertTrue(StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getStringExtra("proxyClass"));

        // Marks the account premium for this app with a far-off expiry, so the next check runs the
        // action.
        standIn.server.setPremium("cy@example.org", "Vidcat", "2999-01-01");
        PremiumManager.checkPremiumThen(activity, () -> ran.set(true));
        assertTrue(StandIn.await(ran::get));
    }

    /** What the stand-in answers to checkPremium for the signed-in account. */
    private static boolean premiumAnswer(Activity activity) {
        // checkPremium answers through a callback. The reference stays null until then, which is
        // what the await polls for.
        AtomicReference<Boolean> premium = new AtomicReference<>();
        PremiumManager.checkPremium(activity, premium::set);
        assertTrue(StandIn.await(() -> premium.get() != null));
        return premium.get();
    }
}
