/*
 * Opens a screen listing package, version, device, CPU, signed-in account and premium state, with
 * the text passed to start shown above them. The text travels as the "text" extra of an intent
 * built by ProxyComponent.
 */
package debug;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.download.R;

import app.core.PremiumManager;
import app.core.ProxyActivity;
import app.core.UserStore;

/**
 * Developer screen: the given text (may be null) above the app, device and account details.
 */
public final class DebugActivity extends ProxyActivity {

    public static void start(Context context, String text) {
        Intent intent = ProxyComponent.createIntent(context, DebugActivity.class);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        String text = getIntent().getStringExtra("text");
        // The account line reads "no" when no user is signed in.
        String details = "Package: " + getContext().getPackageName()
                + "\nVersion: " + AppInfo.getVersionName(getContext()) + " (" + AppInfo.getVersionCode(getContext()) + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + "\nCPU: " + SystemUtils.getCpuInfo()
                + "\nSigned in: " + (UserStore.getCurrentUser() != null ? UserStore.getCurrentUser().account : "no")
                + "\nPremium: " + PremiumManager.isPremium();
        // A null extra shows the details alone; otherwise a blank line separates the text from
        // them.
        getView(R.id.debugText, TextView.class).setText(text != null ? text + "\n\n" + details : details);
    }
}
