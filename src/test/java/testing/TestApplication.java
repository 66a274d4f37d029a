package testing;

import android.app.Activity;

import base.ActivityHelper;

/**
 * Application for tests: an ActivityHelper without the app's start-up work.
 */
public class TestApplication extends ActivityHelper {
    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return null;
    }
}
