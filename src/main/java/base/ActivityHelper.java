package base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.activeandroid.ActiveAndroid;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Application base: keeps the locale the user chose and sets up storage once.
 */
public abstract class ActivityHelper extends Application {
    private static final String PREFS = "activity_helper";
    private static final String KEY_LOCALE = "locale";

    private boolean initialized;
    /**
     * Weak, so the application-lived helper does not keep an activity alive.
     */
    private WeakReference<Context> target;

    /**
     * Returns the application's helper aimed at the given context, which {@link #apply()} changes.
     */
    public static ActivityHelper of(Context context) {
        // The application class must extend ActivityHelper, or this cast throws
        // ClassCastException.
        ActivityHelper helper = (ActivityHelper) context.getApplicationContext();
        // Each call retargets the shared helper; apply acts on the latest context.
        helper.target = new WeakReference<>(context);
        return helper;
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    /**
     * Applies the stored locale to the context given to {@link #of(Context)} (an activity, before
     * its super.onCreate); without a stored locale the system one stays.
     */
    public void apply() {
        String tag = prefs().getString(KEY_LOCALE, null);
        Context context = target == null ? null : target.get();
        if (tag == null || context == null) {
            return;
        }
        Locale locale = Locale.forLanguageTag(tag);
        // Also changes the default locale for number and date formatting in the whole process.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // Only resources fetched from this context afterwards use the locale, hence the call
        // before inflation.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Stores the locale later activities use; null goes back to the system locale.
     */
    public void setLocale(Locale locale) {
        SharedPreferences.Editor editor = prefs().edit();
        if (locale == null) {
            editor.remove(KEY_LOCALE);
        } else {
            editor.putString(KEY_LOCALE, locale.toLanguageTag());
        }
        // Written asynchronously; reads in this process already see the new value.
        editor.apply();
    }

    /**
     * Sets up storage (the database); later calls do nothing.
     */
    public synchronized void initialize() {
        // Synchronized with the flag, so the database is set up once even if several threads call
        // this.
        if (initialized) {
            return;
        }
        ActiveAndroid.initialize(this);
        // Set only after success, so a failed initialize is tried again on the next call.
        initialized = true;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
