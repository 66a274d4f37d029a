package app.purchase;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.PremiumManager;
import app.core.ProxyActivity;
import debug.DebugActivity;
import app.resids.LayoutIds;
import app.resids.MiscIds;
import app.resids.ViewIds;
import feature.FeatureGroup;

import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.WindowUtils;

import java.util.Calendar;

public final class AboutDialog extends ProxyActivity {

    /**
     * Takes any Context; the intent comes from ProxyComponent.createIntent for this class.
     */
    public static void launch(Context context) {
        context.startActivity(ProxyComponent.createIntent(context, AboutDialog.class));
    }

    /**
     * Counts taps seen by dev. It is never reset within an instance, and a recreated activity
     * starts again from 0.
     */
    private int devTapCount;
    private FeatureGroup info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.aboutLayout);
        WindowUtils.applyTheme(getActivity(), MiscIds.statusBarColor);

        info = PremiumManager.getAppInfo(getContext());
        getView(ViewIds.appNameText, TextView.class).setText(info.displayName);
        getView(ViewIds.versionText, TextView.class).setText("Version " + AppInfo.getVersionName(getContext()));
        getView(ViewIds.cpuText, TextView.class).setText(SystemUtils.getCpuInfo());
        getView(ViewIds.deviceText, TextView.class).setText(Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE);
        // The year comes from the device clock when the screen is created.
        getView(ViewIds.copyrightText, TextView.class).setText("© " + Calendar.getInstance().get(Calendar.YEAR) + " AppVendor. all rights reserved");
    }

    public void joinUs(View view) {
        SocialActivity.launch(getActivity());
    }

    public void feedback(View view) {
        String prefix = getContext().getPackageName();
        String versionCode = "" + AppInfo.getVersionCode(getContext());
        String versionName = AppInfo.getVersionName(getContext());
        String cpu = SystemUtils.getCpuInfo();
        // The body places the package name, version code, version name and CPU below blank lines
        // left for the user's text, so a message can be matched to a build.
        SystemUtils.sendEmail(getActivity(), PremiumManager.getSupportEmail(getContext()), info.displayName + " Feedback",
                "write your feedback here\n\n\n\n\nPackage: " + prefix + "\nVersionCode: " + versionCode
                        + "\nVersionName: " + versionName + "\nCPU: " + cpu);
    }

    public void privacy(View view) {
        SystemUtils.openUrl(getContext(), info.policyUrl);
    }

    public void share(View view) {
        SystemUtils.shareText(getActivity(), "Share " + info.name, info.description);
    }

    // The developer screen opens on the fifth tap
    public void dev(View view) {
        // Taps one to four only count. Because the count is never reset, every tap from the fifth
        // on opens the debug screen again.
        if (devTapCount < 4) {
            devTapCount ++;
            return;
        }
        DebugActivity.start(getActivity(), null);
    }
}
