package base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import binding.ViewBinder;

/**
 * Base of every screen: typed view lookup, results and permissions through callbacks, one back
 * path (system back calls handleBack, which calls onBack, which finishes) and EventBus events.
 * Its LayoutInflater notes each view's android:onClick name so that ViewBinder.bindTo can send the
 * click to a screen that is not an Activity.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Tried in this order for tag names without a package, e.g. "TextView".
     */
    private static final String[] VIEW_PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    private final Map<Integer, ActivityResultContract<?>> resultContracts = new HashMap<>();
    private final Map<Integer, Consumer<Boolean>> permissionCallbacks = new HashMap<>();
    /**
     * Shared by results and permissions, so the codes of the two maps never clash.
     */
    private int nextRequestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which would otherwise install AppCompat's factory alone.
        LayoutInflater inflater = LayoutInflater.from(this);
        // An inflater takes a factory only once and throws if another is already set.
        if (inflater.getFactory() == null) {
            inflater.setFactory2(new OnClickNoter());
        }
        // Before super.onCreate, so resources and layouts inflated from now on use the stored
        // locale.
        ActivityHelper.of(this).apply();
        super.onCreate(savedInstanceState);
        // Tied to this lifecycle, so it is removed when the screen is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });
        // EventBus refuses classes without a @Subscribe method; onEventAsync provides one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no event reaches a screen being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    public <T> T findTypedView(int id, Class<T> type) {
        // A wrong type throws ClassCastException; a missing view returns null.
        return type.cast(findViewById(id));
    }

    /**
     * Starts the contract's intent; its onActivityResult gets the answer.
     */
    public <T> void startForResult(ActivityResultContract<T> contract) {
        int requestCode = nextRequestCode();
        // Removed again when the answer arrives, so each code is answered once.
        resultContracts.put(requestCode, contract);
        startActivityForResult(contract.createIntent(this), requestCode);
    }

    /**
     * Asks for the permissions the app lacks; the callback gets true when all are granted.
     */
    public void requestPermissions(String[] permissions, Consumer<Boolean> callback) {
        boolean granted = true;
        for (String permission : permissions) {
            // Every permission is checked; if any is missing, the whole array is requested again.
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // Runs synchronously, before this method returns.
            callback.accept(true);
            return;
        }
        int requestCode = nextRequestCode();
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes not stored here, such as those of fragments, go to the default handling.
        ActivityResultContract<Object> contract = (ActivityResultContract<Object>) resultContracts.remove(requestCode);
        if (contract == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        boolean ok = resultCode == RESULT_OK;
        contract.onActivityResult(ok, ok ? contract.parseResult(resultCode, data) : null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Consumer<Boolean> callback = permissionCallbacks.remove(requestCode);
        if (callback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result, as for an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.accept(granted);
    }

    /**
     * What the system back does; screens that consume back override this or onBack.
     */
    public void handleBack() {
        onBack();
    }

    public void onBack() {
        finish();
    }

    /**
     * Target of android:onClick="back" in layouts.
     */
    public void back(View v) {
        // Finishes directly, without going through handleBack or onBack.
        finish();
    }

    /**
     * Object matches every posted event type; this runs on the posting thread, EventBus's default
     * mode.
     */
    @Subscribe
    public void onEventAsync(Object event) {
    }

    private int nextRequestCode() {
        // FragmentActivity accepts request codes of 16 bits only.
        nextRequestCode = nextRequestCode % 0xFFFF + 1;
        return nextRequestCode;
    }

    /**
     * Creates views through AppCompat and notes the android:onClick name of each view that has one.
     */
    private class OnClickNoter implements LayoutInflater.Factory2 {
        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            // Null for views AppCompat does not replace; the inflater would then create them
            // itself.
            View view = getDelegate().createView(parent, name, context, attrs);
            String onClick = null;
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeNameResource(i) == android.R.attr.onClick) {
                    onClick = attrs.getAttributeValue(i);
                }
            }
            if (onClick == null) {
                return view;
            }
            // Views AppCompat leaves to the inflater are created here, so the name can be noted.
            String[] prefixes = name.indexOf('.') < 0 ? VIEW_PREFIXES : new String[]{null};
            LayoutInflater inflater = LayoutInflater.from(context);
            // The first package that has the class wins; the loop stops as soon as a view exists.
            for (int i = 0; view == null && i < prefixes.length; i++) {
                try {
                    view = inflater.createView(name, prefixes[i], attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            if (view != null) {
                ViewBinder.noteOnClick(view, onClick);
            }
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // The parentless factory path shares the same handling.
            return onCreateView(null, name, context, attrs);
        }
    }
}
