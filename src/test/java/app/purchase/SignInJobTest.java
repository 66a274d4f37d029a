package app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.jalriro.common.util.KeyValueUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.UserStore;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 23: Google sign-in, then the account on the backend and its premium state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SignInJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void signInStoresTheAccountAndChecksPremium() throws Exception {
        // Set before signing in, so the check below passes only if sign-in rewrote the flag.
        // Reading it with a default of true keeps a missing value from passing.
        KeyValueUtil.put("isPremium", true);
        StandIn.signIn("1001", "ann@example.org");
        assertEquals("ann@example.org", UserStore.getCurrentUser().account);
        assertNotNull(UserStore.getCurrentUser().sid);
        // the stand-in answered "not premium", which replaced the stale flag
        assertFalse(KeyValueUtil.getBoolean("isPremium", true));
    }
}
