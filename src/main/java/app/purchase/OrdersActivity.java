/*
 * Shows the signed-in account's email, premium status and avatar above a list of its orders, and
 * offers sign-out. Each onResume sends two independent requests, one for account info and one for
 * the first page of orders. The header and the list therefore fill in whichever order the answers
 * arrive. Tapping an order opens OrderDetailActivity. This class sets RESULT_OK only after
 * sign-out succeeds, which is what triggers the onSuccess callback passed to launchForResult.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.ObjectUtil;
import com.jalriro.juicer.view.JListView;

import org.apache.commons.lang3.StringUtils;

import app.core.PremiumManager;
import app.core.ProxyActivity;
import app.core.RequestSender;
import app.core.UserStore;
import app.resids.LayoutIds;
import app.resids.ViewIds;

import http.RequestOptions;
import http.ResponseCallback;

import base.ActivityResultContract;
import base.BaseActivity;

public final class OrdersActivity extends ProxyActivity {

    /**
     * onSuccess runs only when the contract reports success. parseResult yields no value, so the
     * caller learns nothing beyond that flag.
     */
    public static void launchForResult(BaseActivity activity, Runnable onSuccess) {
        activity.startForResult(new ActivityResultContract<Void>() {
            @Override
            public void onActivityResult(boolean success, Void result) {
                if (success) {
                    onSuccess.run();
                }
            }

            @Override
            public Void parseResult(int resultCode, Intent data) {
                return null;
            }

            @Override
            public Intent createIntent(Context context) {
                return ProxyComponent.createIntent(context, OrdersActivity.class);
            }
        });
    }

    private TabLayout tabLayout;
    private JListView ordersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ordersLayout);
        tabLayout = getView(ViewIds.tabLayout, TabLayout.class);
        ordersList = getView(ViewIds.listView, JListView.class);
        ordersList.setEmptyView(getView(ViewIds.emptyView));
        ordersList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // The raw orderId is passed on, not the display text added to each item.
                OrderDetailActivity.open(getActivity(), data.getString("orderId"));
            }
        });

        // One tab is added and no tab listener is set, so the tab only labels the list.
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText("Premium Order");
        tabLayout.addTab(tab);
    }

    @Override
    protected void onResume() {
        super.onResume();

        RequestOptions options = new RequestOptions();
        // The account request runs without a progress indicator, so the screen stays usable while
        // it loads.
        options.showProgress = false;

        RequestSender.sendGet(getActivity(), "https://www.appvendor.example/tincat/v1/account/info", null, options, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code) {
                // The key is the app's lower-cased name followed by ExpireDate; for example, a
                // name of "Player" reads "playerExpireDate".
                String expireDate = data.getString(PremiumManager.getAppInfo(getContext()).name.toLowerCase() + "ExpireDate");
                String premium;
                // A missing or empty expiry date shows as not premium; otherwise the date text is
                // shown as received.
                if (StringUtils.isEmpty(expireDate)) {
                    premium = "Not Premium User";
                } else {
                    premium = "Premium Expired On " + expireDate;
                }
                getView(ViewIds.emailText, TextView.class).setText(data.getString("email"));
                getView(ViewIds.premiumText, TextView.class).setText(premium);
                // The application context keeps the image load from being bound to this activity's
                // lifecycle.
                // The user can sign out while the answer is on its way; the avatar is then left.
                ObjectUtil.ifPresent(UserStore.getCurrentUser(), user -> Glide.with(getContext().getApplicationContext()).load(user.photoUrl).into(getView(ViewIds.avatarImage, ImageView.class)));
            }
        });

        JSONObject body = new JSONObject();
        body.put("app", PremiumManager.getAppInfo(getActivity()).name);
        // The account is added only when a user is stored; otherwise the query carries just the
        // app name and paging.
        ObjectUtil.ifPresent(UserStore.getCurrentUser(), user -> body.put("email", user.account));
        // Only the first page of ten orders is requested, and no later page is fetched.
        body.put("pageIndex", 1);
        body.put("pageSize", 10);
        RequestSender.sendPutAuto(getActivity(), "https://www.appvendor.example/tincat/v1/order/list", body, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code) {
                // Clearing first keeps repeated onResume loads from stacking duplicate rows;
                // notifyDataSetChanged runs once after the loop.
                ordersList.getAdapter().clearItems(false);
                JSONArray orderList = data.getJSONArray("orderList");
                for (int i = 0; i < orderList.size(); i ++) {
                    JSONObject order = orderList.getJSONObject(i);
                    // Display fields are written into each order object before it is added.
                    // orderIdDisplay sits beside the raw orderId, which stays intact for the click
                    // handler.
                    order.put("orderIdDisplay", "Order ID: " + order.getString("orderId"));
                    // For example, a price of 9.9 becomes "$9.9" and days of 30 becomes "30days";
                    // a missing days value gives "0days".
                    order.put("price", "$" + order.getDouble("price"));
                    order.put("days", order.getIntValue("days") + "days");
                    ordersList.addItem(order, LayoutIds.orderItemLayout, true);
                }
                ordersList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    public void signout(View view) {
        DialogUtil.showConfirm(getActivity(), "Sure to sign out?", this::onSignoutConfirmed);
    }

    private void onSignoutConfirmed(Boolean confirmed) {
        if (confirmed) {
            RequestSender.sendPutAuto(getActivity(), "https://www.appvendor.example/user/v1/account/signout", null, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject data, int code) {
                    // Local sign-out state is cleared only after the server answers: the stored
                    // user is set to null and the isPremium key is removed.
                    UserStore.saveUser(null);
                    KeyValueUtil.remove("isPremium");
                    Toast.makeText(getContext(), "signout success", Toast.LENGTH_SHORT).show();
                    Intent result = new Intent();
                    // RESULT_OK is what lets launchForResult run the caller's onSuccess.
                    getActivity().setResult(Activity.RESULT_OK, result);
                    finish();
                }
            });
        }
    }
}
