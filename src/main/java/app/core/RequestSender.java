/*
 * Sends signed HTTP requests through HttpClient. Each public send method passes a method code to
 * dispatch, the Auto variants first building options with only showProgress set to true. dispatch
 * adds a "signature" field to the body and headers from headersProvider before sending. The static
 * block registers one RequestErrorListener at class load; it shows toasts for failures and hands
 * not-logged-in responses to authHandler. Both handlers are static fields set through setters and
 * read on each request or error, so a change applies to all later calls.
 */
package app.core;

import http.HttpClient;
import http.RequestErrorListener;
import http.RequestOptions;
import http.ResponseCallback;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.SignatureUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class RequestSender {

    public static final String signinUrl = "wss://" + Uri.parse("https://www.vendor.example").getHost() + "/ws/signin/v1?app=tincat&sid=${sid}&systemType=android&deviceName=${deviceName}";

    private static Consumer<Context> authHandler;
    private static Consumer<Map<String, String>> headersProvider;

    static {
        // Runs once when the class is first used, so the listener is in place before any request
        // this class sends.
        RequestErrorListener
                .register(new RequestErrorListener() {
                    @Override
                    public void onRequestFailed(Context context, Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(context, "request failed", Toast.LENGTH_SHORT).show();
                    }

                    // onFailMessage and onErrorMessage show the server's errmsg as given, while
                    // request failures and system errors show fixed text.
                    @Override
                    public void onFailMessage(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSystemError(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                        Toast.makeText(context, "system exception", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onErrorMessage(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNotLoggedIn(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                        // Without an auth handler a not-logged-in response shows nothing at all.
                        if (getAuthHandler() != null) {
                            getAuthHandler().accept(context);
                        }
                    }
                });
    }

    public static void sendPost(Activity activity, String url, JSONObject data, RequestOptions options, ResponseCallback callback) {
        // sendPost, sendGet and sendPut differ only in the code 3, 0 or 1 they pass on.
        dispatch(activity, 3, url, data, options, callback);
    }

    public static void sendPostAuto(Activity activity, String url, JSONObject data, ResponseCallback callback) {
        // Fresh options on each call, with only showProgress changed from its defaults.
        RequestOptions options = new RequestOptions();
        options.showProgress = true;
        sendPost(activity, url, data, options, callback);
    }

    public static void sendGet(Activity activity, String url, JSONObject data, RequestOptions options, ResponseCallback callback) {
        dispatch(activity, 0, url, data, options, callback);
    }

    public static void sendGetAuto(Activity activity, String url, JSONObject data, ResponseCallback callback) {
        RequestOptions options = new RequestOptions();
        options.showProgress = true;
        sendGet(activity, url, data, options, callback);
    }

    public static void sendPut(Activity activity, String url, JSONObject data, RequestOptions options, ResponseCallback callback) {
        dispatch(activity, 1, url, data, options, callback);
    }

    public static void sendPutAuto(Activity activity, String url, JSONObject data, ResponseCallback callback) {
        RequestOptions options = new RequestOptions();
        options.showProgress = true;
        sendPut(activity, url, data, options, callback);
    }

    // Adds a signature of the app identity to the body and lets the headers provider fill in headers
    private static void dispatch(Activity activity, int method, String url, JSONObject data, RequestOptions options, ResponseCallback callback) {
        // A null body becomes an empty object so the signature can be added; a non-null body is
        // the caller's object, and the key is put on it in place, replacing any earlier
        // "signature".
        if (data == null) {
            data = new JSONObject();
        }
        JSONObject signatureInfos = new JSONObject();
        signatureInfos.put("packageName", activity.getPackageName());
        signatureInfos.put("versionCode", AppInfo.getVersionCode(activity));
        signatureInfos.put("sha1", AppInfo.getSignatureSha1(activity));
        // The millisecond timestamp makes the signed text differ on each call.
        signatureInfos.put("timestamp", System.currentTimeMillis());

        data.put("signature", SignatureUtil.sign(signatureInfos.toJSONString()));
        // A new map per request, so headers added for one call do not carry over to the next.
        HashMap<String, String> headers = new HashMap<>();

        // One read of the field keeps the null check and the call on the same provider.
        Consumer<Map<String, String>> provider = headersProvider;
        if (provider != null) {
            provider.accept(headers);
        }

        new HttpClient().request(activity, method, url, data, headers, options, callback);
    }

    /**
     * Package-private with a raw Consumer type; the error listener above reads authHandler through
     * it.
     */
    static Consumer getAuthHandler() {
        return authHandler;
    }

    public static void setHeadersProvider(Consumer<Map<String, String>> handler) {
        headersProvider = handler;
    }

    public static void setAuthHandler(Consumer<Context> handler) {
        authHandler = handler;
    }
}
