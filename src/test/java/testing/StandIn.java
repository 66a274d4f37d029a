package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.proxy.ProxyComponent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.core.RequestSender;
import app.core.UserStore;
import app.purchase.GoogleSignInActivity;
import com.jalriro.base.core.dto.UserInfo;
import standin.BackendStandIn;

/**
 * Starts the backend stand-in (stubs/standin) for one test: {@code @Rule public final StandIn standIn
 * = new StandIn();} then {@code standIn.server} to set billing state and {@link #await} to let the
 * app's requests come back. Fresh state each test; the build's hosts file and trust store (surefire
 * argLine) point the app's https hosts at it. It also sets the "Sid" headers provider the way
 * BookmarkHelper.initialize does.
 */
public class StandIn extends ExternalResource {
    /**
     * Replaced in before() for every test, so no account or billing state carries over.
     */
    public BackendStandIn server;

    @Override
    protected void before() throws Throwable {
        server = BackendStandIn.start();
        // The current user is read at each request, so a sign-in during the test is sent without
        // setting the provider again.
        RequestSender.setHeadersProvider(headers -> {
            UserInfo userInfo = UserStore.getCurrentUser();
            if (userInfo != null) {
                headers.put("Sid", userInfo.sid);
            }
        });
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Signs in through GoogleSignInActivity, handing back the account as Play services would. */
    public static void signIn(String id, String email) throws Exception {
        Intent intent = ProxyComponent.createIntent(RuntimeEnvironment.getApplication(), GoogleSignInActivity.class);
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        click(screen, "Sign in with Google");
        // The sign-in button starts an activity for a result; its request is kept so the result
        // can be handed back to it.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Drops the next started-activity entry, so startNext later returns what the app starts
        // after this point.
        shadowOf(screen).getNextStartedActivity();
        // id and email go into the JSON unescaped, so they must hold no quotes or backslashes; the
        // expiry is an hour past now, in seconds.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + id + "\",\"email\":\"" + email
                + "\",\"displayName\":\"Test User\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[]}");
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        await(screen::isFinishing);
    }

    /** Builds the ProxyActivity screen that the app started last. */
    public static ProxyActivity startNext() {
        // Each call takes the oldest started intent not taken yet.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
    }

    /** Clicks the view of the screen that shows this text. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains this, ignoring case; with no match get(0) throws, with
        // several the first in tree order is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Runs the main looper until the condition holds (at most ten seconds); returns whether it did. */
    public static boolean await(BooleanSupplier condition) {
        // A wall-clock deadline: 10000 ms of real time, not of the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks posted to the main thread, callbacks of background work included; the 10
            // ms sleep lets that work go on between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
