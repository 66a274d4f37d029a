/*
 * Edits the settings of one site, found by the URL passed in the "site" extra. onCreate saves that
 * key, fills the views from SiteSetting through bindSiteSetting, and only then attaches the switch
 * listener, so the starting setChecked does not write back. Each toggle after that is saved at
 * once with SiteSetting.setBlockOpenTab.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.vidcat.entity.SiteSetting;

import app.core.ProxyActivity;
import res.Ids;
import res.Layouts;

public final class SiteSettingActivity extends ProxyActivity {
    private String siteUrl;
    private TextView siteNameView;
    private SwitchCompat blockOpenTabSwitch;

    private void bindSiteSetting() {
        SiteSetting siteSetting = SiteSetting.getSiteSetting(this.siteUrl);
        siteNameView.setText(siteSetting.site);
        // blockOpenTab is stored as a number, and only 1 counts as on; any other value shows the
        // switch off.
        blockOpenTabSwitch.setChecked(siteSetting.blockOpenTab == 1);
    }

    public static void start(Context context, String siteUrl) {
        Intent intent = ProxyComponent.createIntent(context, SiteSettingActivity.class);
        // The extra key "site" must match the key that onCreate reads.
        intent.putExtra("site", siteUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activitySiteSetting);
        siteUrl = getIntent().getStringExtra("site");
        siteNameView = getView(Ids.siteName, TextView.class);
        blockOpenTabSwitch = getView(Ids.blockOpenTabSwitch, SwitchCompat.class);
        bindSiteSetting();
        blockOpenTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean switchValue) {
                SiteSetting.setBlockOpenTab(siteUrl, switchValue);
            }
        });
    }
}
