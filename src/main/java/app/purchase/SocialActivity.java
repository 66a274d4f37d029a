/*
 * Lists social channels fetched once in onCreate and handles buttons inside each row. The open
 * button passes the row's url to QrCodeActivity.start, and the link button passes the same url to
 * SystemUtils.openUrl. Row data is whatever object the server returned in socialArray, so each row
 * is expected to carry a url field. The request is sent with silentErrors set.
 */
package app.purchase;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.juicer.view.JListView;

import app.core.ProxyActivity;
import app.core.RequestSender;
import app.resids.LayoutIds;
import app.resids.ViewIds;

import http.RequestOptions;
import http.ResponseCallback;

public final class SocialActivity extends ProxyActivity {

    public static void launch(Context context) {
        context.startActivity(ProxyComponent.createIntent(context, SocialActivity.class));
    }

    private JListView socialList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.socialLayout);
        socialList = getView(ViewIds.listView, JListView.class);
        socialList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {

            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                int id = view.getId();
                // The ids are compared with if/else because ViewIds fields are not final constants
                // and so cannot serve as switch labels.
                if (id == ViewIds.openButton) {
                    QrCodeActivity.start(getActivity(), data.getString("url"));
                } else if (id == ViewIds.linkButton) {
                    SystemUtils.openUrl(getActivity(), data.getString("url"));
                }
            }
        });
        // Loaded once per creation, not on resume, so returning to this screen does not refresh
        // the list.
        loadSocialInfo();
    }

    private void loadSocialInfo() {
        RequestOptions options = new RequestOptions();
        options.silentErrors = true;
        RequestSender.sendGet(getActivity(), "https://www.appvendor.example/tincat/v1/app/socialInfo", null,
                options, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code) {
                socialList.getAdapter().clearItems(false);
                JSONArray sortedList = data.getJSONArray("socialArray");
                // The array is added in the order received; no sorting happens here.
                socialList.addItems(sortedList, LayoutIds.socialItemLayout, true);
            }
        });
    }
}
