/*
 * Lists every stored site setting, opens one when tapped, and deletes one after a long press is
 * confirmed. loadSiteSettings rebuilds the list from SiteSetting.getList. The click handlers read
 * each row's "site" value to open SiteSettingActivity or to delete that entry, then reload the
 * list.
 */
package app.browser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.entity.SiteSetting;

import app.core.ProxyActivity;
import res.Ids;
import res.Layouts;

public final class SiteSettingsActivity extends ProxyActivity {
    private JListView siteList;

    private void loadSiteSettings() {
        // The list is cleared before refilling so that a reload after a delete does not leave old
        // rows.
        siteList.getAdapter().clearItems(false);
        for (SiteSetting site : SiteSetting.getList()) {
            // Turning each setting into a JSON string and back gives a row object whose "site" key
            // the click handlers read.
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(site));
            siteList.addItem(jsonObject, Layouts.itemSiteSetting, false);
        }
        // The adapter is told once, after the loop, that its data changed.
        siteList.getAdapter().notifyDataSetChanged();
    }

    public static void start(Context context) {
        context.startActivity(ProxyComponent.createIntent(context, SiteSettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activitySiteSettings);
        siteList = findViewById(Ids.listView);
        siteList.setEmptyView(getView(Ids.emptyView));
        siteList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject item, int position) {
                SiteSettingActivity.start(getContext(), item.getString("site"));
            }

            @Override
            public void onItemLongClick(View itemView, JSONObject item, int position) {
                DialogUtil.showConfirm(getActivity(), "Delete this site setting?", booleanValue -> deleteSetting(item, booleanValue));
            }

            // Nothing happens if the dialog is declined; after a delete the whole list is rebuilt
            // from storage.
            private void deleteSetting(JSONObject item, Boolean confirmed) {
                if (confirmed) {
                    SiteSetting.delete(item.getString("site"));
                    loadSiteSettings();
                }
            }
        });
        loadSiteSettings();
    }
}
