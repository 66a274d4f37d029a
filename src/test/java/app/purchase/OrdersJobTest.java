/*
 * Drives the account and orders screens end to end under Robolectric. One order is created through
 * RequestSender, opened from the list, cancelled and deleted, and then the empty list is used to
 * sign out. Each screen is a ProxyActivity built from the intent the previous step started, and
 * every asynchronous answer is polled with StandIn.await rather than assumed. The sign-out result
 * is handed back to the calling activity by hand, and this fires the callback given to
 * launchForResult.
 */
package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.download.R;
import com.jalriro.juicer.view.JListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import app.core.RequestSender;
import app.core.UserStore;
import base.BaseActivity;
import http.ResponseCallback;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 25: account info and orders, cancel and delete an order, sign out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class OrdersJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Presses the positive button of the latest AlertDialog. Callers run it right after a tap that
     * opens a confirmation, so the latest dialog is that confirmation.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ordersCancelDeleteAndSignOut() throws Exception {
        // Signs in first, so the order request and both orders screens run for this account.
        StandIn.signIn("1004", "dee@example.org");
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AtomicBoolean created = new AtomicBoolean();
        // Creates one order straight through the request layer, so the list below should hold
        // exactly one row. The callback only flags that an answer arrived, whatever its code.
        RequestSender.sendPutAuto(activity, "https://www.service.example/tincat/v1/order/create-online",
                JSONObject.of("priceCode", "month", "app", "Vidcat"), new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject data, int code) {
                        created.set(true);
                    }
                });
        // Opening the list before the order exists could show zero rows.
        assertTrue(StandIn.await(created::get));

        // launchForResult only starts the screen. Its intent is read from the caller's shadow and
        // built into a ProxyActivity, and setup() creates, starts and resumes it.
        OrdersActivity.launchForResult(activity, () -> { });
        ProxyActivity orders = Robolectric.buildActivity(ProxyActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        JListView list = orders.findViewById(R.id.listView);
        // The list fills asynchronously, so its count is polled until the single order shows.
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1));
        assertEquals("dee@example.org", orders.<TextView>findViewById(R.id.emailText).getText().toString());
        assertEquals("Not Premium User", orders.<TextView>findViewById(R.id.premiumText).getText().toString());

        // getView(0, null, list) builds a fresh row for the click, which is passed to the list as
        // position 0 with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ProxyActivity detail = StandIn.startNext();
        // The cancel button only becomes visible once the detail has loaded.
        assertTrue(StandIn.await(() -> detail.findViewById(R.id.cancelButton).getVisibility() == View.VISIBLE));
        detail.findViewById(R.id.cancelButton).performClick();
        confirm();
        // After cancelling, the canceled hint appears and the pay button is gone.
        assertTrue(StandIn.await(() -> detail.findViewById(R.id.canceledHint).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, detail.findViewById(R.id.payButton).getVisibility());
        StandIn.click(detail, "Delete order");
        confirm();
        // Deleting the order finishes the detail screen.
        assertTrue(StandIn.await(detail::isFinishing));

        // the order is gone; signing out ends the screen with a result for its caller
        AtomicBoolean signedOut = new AtomicBoolean();
        // This launch carries the callback that flips signedOut when the screen's result comes
        // back.
        OrdersActivity.launchForResult(activity, () -> signedOut.set(true));
        // The intent is built here rather than read from the shadow. The same intent is reused for
        // receiveResult and for the late screen below.
        Intent launched = ProxyComponent.createIntent(activity, OrdersActivity.class);
        orders = Robolectric.buildActivity(ProxyActivity.class, launched).setup().get();
        JListView emptyList = orders.findViewById(R.id.listView);
        // The empty view must also be on screen, not just the count at zero.
        assertTrue(StandIn.await(() -> emptyList.getAdapter().getCount() == 0 && emptyList.getEmptyView().isShown()));
        StandIn.click(orders, "Sign out");
        confirm();
        assertTrue(StandIn.await(orders::isFinishing));
        assertNull(UserStore.getCurrentUser());
        // Robolectric does not pass a finished activity's result to its caller by itself, so the
        // code and data are delivered here.
        shadowOf(activity).receiveResult(launched, shadowOf(orders).getResultCode(), shadowOf(orders).getResultIntent());
        assertTrue(StandIn.await(signedOut::get));

        // the account answer may come after the user signed out elsewhere
        StandIn.signIn("1004", "dee@example.org");
        // Only created, started and resumed. The user is cleared right after, and the wait then
        // requires the email field to be filled anyway.
        ProxyActivity late = Robolectric.buildActivity(ProxyActivity.class, launched).create().start().resume().get();
        UserStore.saveUser(null);
        assertTrue(StandIn.await(() -> late.<TextView>findViewById(R.id.emailText).length() > 0));
    }
}
