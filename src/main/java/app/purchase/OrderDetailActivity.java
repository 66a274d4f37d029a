/*
 * Shows one order, identified by the orderId extra, and lets the user pay, cancel or delete it.
 * The order is fetched again on every onResume. The response is handed to vm and sets which
 * controls are visible, according to the order's status. Cancel, delete and the alternate payment
 * each ask for confirmation first and act only when the dialog reports true. A successful cancel
 * reloads the order, while a successful delete closes the screen.
 */
package app.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;

import app.core.ProxyActivity;
import app.core.RequestSender;
import app.resids.LayoutIds;
import app.resids.ViewIds;

import http.ResponseCallback;

import base.BaseActivity;

public final class OrderDetailActivity extends ProxyActivity {

    /**
     * The id travels as the "orderId" extra read back in onCreate. A null id is concatenated as
     * the text "null" in the request URLs.
     */
    public static void open(BaseActivity activity, String orderId) {
        Intent intent = ProxyComponent.createIntent(activity, OrderDetailActivity.class);
        intent.putExtra("orderId", orderId);
        activity.startActivity(intent);
    }

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.orderDetailLayout);
        // Stored once here; every request below appends it to the URL path.
        orderId = getIntent().getStringExtra("orderId");
    }

    public void pay(View view) {
        PaymentActivity.start(getActivity(), orderId);
    }

    public void otherPay(View view) {
        // The handler expects the tapped view to be a Button; its hint text starts the
        // confirmation message.
        TextView payButton = (Button) view;

        DialogUtil.showConfirm(getActivity(), payButton.getHint().toString() + ", try pay now?", this::openPayment);
    }

    public void cancel(View view) {
        DialogUtil.showConfirm(getActivity(), "Sure to cancel this order?", this::cancelOrder);
    }

    public void delete(View view) {
        DialogUtil.showConfirm(getActivity(), "Sure to delete this order?", this::deleteOrder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the status after returning from PaymentActivity or
        // any other screen.
        loadOrder();
    }

    private void loadOrder() {
        RequestSender.sendGetAuto(getActivity(), "https://www.appvendor.example/tincat/v1/order/info/" + orderId, null,
                new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code) {
                vm.setData(data);

                String status = data.getString("status");
                // Only "Pending" shows the cancel, pay and pay-option controls. Any other status,
                // including a missing one, hides them.
                if ("Pending".equals(status)) {
                    getView(ViewIds.cancelButton).setVisibility(View.VISIBLE);
                    getView(ViewIds.payButton).setVisibility(View.VISIBLE);
                    getView(ViewIds.pendingPayOptions).setVisibility(View.VISIBLE);
                } else {
                    getView(ViewIds.cancelButton).setVisibility(View.GONE);
                    getView(ViewIds.payButton).setVisibility(View.GONE);
                    getView(ViewIds.pendingPayOptions).setVisibility(View.GONE);
                }
                // This hint is only ever made visible, never hidden again, so it stays shown once
                // a load reports "Canceled".
                if ("Canceled".equals(data.getString("status"))) {
                    getView(ViewIds.canceledHint).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Receives the dialog's answer; false does nothing.
     */
    private void cancelOrder(Boolean confirmed) {
        if (confirmed) {
            RequestSender.sendPutAuto(getActivity(), "https://www.appvendor.example/tincat/v1/order/cancel/" + orderId, null, new ResponseCallback() {
                @Override
                public void onResponse(JSONObject data, int code) {
                    Toast.makeText(getActivity(), "cancel success", Toast.LENGTH_SHORT).show();
                    loadOrder();
                }
            });
        }
    }

    private void deleteOrder(Boolean confirmed) {
        if (confirmed) {
            RequestSender.sendPostAuto(getActivity(), "https://www.appvendor.example/tincat/v1/order/delete/" + orderId, null,
                    new ResponseCallback() {
                @Override
                public void onResponse(JSONObject data, int code) {
                    Toast.makeText(getActivity(), "delete success", Toast.LENGTH_SHORT).show();
                    // The order no longer exists, so the detail screen closes instead of
                    // reloading.
                    finish();
                }
            });
        }
    }

    private void openPayment(Boolean confirmed) {
        if (confirmed) {
            // Reads payUrl from the data loadOrder last passed to vm, so it relies on a load
            // having completed.
            SystemUtils.shareText(getContext(), "Payment", vm.getData().getString("payUrl"));
        }
    }
}
