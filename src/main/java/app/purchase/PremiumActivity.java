/*
 * Lists the app's premium features and offers two paths to premium. buyNow fetches the price list,
 * shows the options in a dialog, and choosing one creates an online order and opens
 * OrderDetailActivity with the new order id. trial asks the backend for a trial period and shows
 * the returned expiry date. Both trial and order creation need a stored current user; without one
 * a confirm dialog appears, and accepting it calls PremiumManager.invokeLoginCallback.
 */
package app.purchase;

import http.ResponseCallback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.FeatureItem;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DialogUtil;

import org.apache.commons.lang3.StringUtils;

import app.core.PremiumManager;
import app.core.ProxyActivity;
import app.core.RequestSender;
import app.core.UserStore;
import binding.ViewBinder;
import res.R;

public final class PremiumActivity extends ProxyActivity {

    public static void start(Context context) {
        context.startActivity(ProxyComponent.createIntent(context, PremiumActivity.class));
    }

    /**
     * The clicked view is passed in but not used; only the feature's description is shown.
     */
    private void showFeatureDesc(FeatureItem featureItem, View view) {
        DialogUtil.showMessage(getActivity(), featureItem.desc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        LinearLayout contentLayout = getView(R.id.contentLayout, LinearLayout.class);
        for (FeatureItem featureItem : PremiumManager.getAppInfo(getActivity()).features) {
            // A null root means the item's own layout_ attributes are not applied when it is added
            // to contentLayout.
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_feature, null);
            TextView txtFeatureTitle = itemView.findViewById(R.id.txtFeatureTitle);
            txtFeatureTitle.setText(featureItem.title);
            View iconDesc = itemView.findViewById(R.id.iconDesc);
            iconDesc.setOnClickListener(view -> showFeatureDesc(featureItem, view));
            // isEmpty is true for both null and "", so features without a description show no info
            // icon.
            iconDesc.setVisibility(StringUtils.isEmpty(featureItem.desc) ? View.GONE : View.VISIBLE);
            contentLayout.addView(itemView);
        }
    }

    public void buyNow(View view) {
        // The price list is requested by the unchanged app name appended to the path.
        RequestSender.sendGetAuto(getActivity(), "https://www.service.example/tincat/v1/order/price/" + PremiumManager.getAppInfo(getActivity()).name, null, new ResponseCallback() {
            // The tag on the buy view carries that option's price object; the dialog is dismissed
            // before the order is created.
            private void onPriceSelected(Dialog dialog, View view, View v) {
                DialogUtil.dismiss(dialog);
                createOrder((JSONObject) view.getTag());
            }

            @Override
            public void onResponse(JSONObject response, int code) {
                Dialog dialog = DialogUtil.createDialog(getActivity(), R.layout.dialog_price);
                // Views in the dialog's layout are found from the root of its window's decor view.
                View parent = dialog.getWindow().getDecorView().getRootView();
                LinearLayout contentLayout = parent.findViewById(R.id.contentLayout);
                JSONArray prices = response.getJSONArray("priceList");
                for (int i = 0; i < prices.size(); i++) {
                    JSONObject priceInfo = prices.getJSONObject(i);
                    // The numeric price is replaced by a display string before binding, e.g. 10
                    // becomes "$10.0"; a missing price gives "$0.0".
                    priceInfo.put("price", "$" + priceInfo.getDoubleValue("price"));
                    ViewBinder priceItem = new ViewBinder(getActivity(), R.layout.item_price);
                    priceItem.setData(priceInfo);
                    contentLayout.addView(priceItem.getRoot());
                    // A discounted offer shows the regular price struck through
                    if (priceInfo.getDoubleValue("discountPrice") > 0) {
                        Paint paint = priceItem.findTypedView(R.id.txtPrice, TextView.class).getPaint();
                        paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        priceItem.findView(R.id.giftLayout).setVisibility(View.GONE);
                    }
                    View layoutBuy = priceItem.findView(R.id.layoutBuy);
                    // Stored as the tag so onPriceSelected can recover which option was chosen.
                    layoutBuy.setTag(priceInfo);
                    layoutBuy.setOnClickListener(v -> onPriceSelected(dialog, layoutBuy, v));
                }
                DialogUtil.show(dialog);
            }
        });
    }

    public void trial(View view) {
        // Trial needs a signed-in user; without one the login prompt is shown instead of the
        // request.
        if (UserStore.getCurrentUser() == null) {
            promptLogin();
            return;
        }

        JSONObject requestParams = new JSONObject();
        requestParams.put("app", PremiumManager.getAppInfo(getActivity()).name);
        RequestSender.sendPutAuto(getActivity(), "https://www.service.example/tincat/v1/order/trial", requestParams, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                // The expiry date is shown as the server returns it, without formatting.
                String message = "Apply success! Your premium expired on " + response.getString("afterExpireDate");
                DialogUtil.showMessage(getActivity(), message);
            }
        });
    }

    private void promptLogin() {
        DialogUtil.showConfirm(getActivity(), "Premium users are bind to your account not device, so you need to login first, login now?", this::onLoginResult);
    }

    /**
     * Only a confirmed prompt starts login; declining does nothing further.
     */
    private void onLoginResult(Boolean success) {
        if (success) {
            PremiumManager.invokeLoginCallback(getActivity());
        }
    }

    /**
     * The login check happens here, after an option has been picked, so a signed-out user still
     * sees the prices first.
     */
    private void createOrder(JSONObject priceInfo) {
        if (UserStore.getCurrentUser() == null) {
            promptLogin();
            return;
        }

        JSONObject requestParams = new JSONObject();
        // Only the option's "code" is sent; its display price is not read here.
        requestParams.put("priceCode", priceInfo.getString("code"));
        requestParams.put("app", PremiumManager.getAppInfo(getActivity()).name);
        RequestSender.sendPutAuto(getActivity(), "https://www.service.example/tincat/v1/order/create-online", requestParams, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                Toast.makeText(getActivity(), "create order success", Toast.LENGTH_SHORT).show();
                // The new order's id from the reply is what the order detail screen opens with.
                OrderDetailActivity.open(getActivity(), response.getString("orderId"));
            }
        });
    }
}
