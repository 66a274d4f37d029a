package http;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.jalriro.common.util.VolleyUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Sends a JSON request through the shared Volley queue and routes the answer by HTTP status:
 * 2xx (or every status with {@link RequestOptions#handleAllCodes}) to the callback, errors to the
 * registered {@link RequestErrorListener}, a failed connection to
 * {@link ResponseCallback#onNetworkError()}. Results arrive on the main thread.
 */
public class HttpClient {

    /**
     * @param method 0 GET, 1 PUT, 3 POST; the JSON body is sent with PUT and POST
     */
    public void request(Activity activity, int method, String url, JSONObject data, Map<String, String> headers,
                        RequestOptions options, ResponseCallback callback) {
        // A null options object behaves like default RequestOptions, so requireAuth is true and
        // the other flags are false.
        RequestOptions opts = options != null ? options : new RequestOptions();
        // The dialog cannot be cancelled by the user. Only the response and error paths below
        // close it.
        ProgressDialog progress = opts.showProgress ? ProgressDialog.show(activity, null, "Loading...", true, false) : null;
        // The body is serialised once, here, so changes to data after this call do not reach the
        // request.
        byte[] body = data != null ? data.toJSONString().getBytes(StandardCharsets.UTF_8) : null;

        Request<NetworkResponse> request = new Request<NetworkResponse>(toVolleyMethod(method), url, error -> {
            // Volley delivers either an error or a response for a request, so the dialog is closed
            // exactly once.
            dismiss(progress);
            // Volley reports answers outside 2xx as errors that carry the answer. Those are routed
            // by status like any other answer.
            if (error.networkResponse != null) {
                handle(activity, opts, callback, error.networkResponse);
                return;
            }
            RequestErrorListener listener = RequestErrorListener.get();
            // onNetworkError() is always called first, even for silent options or when no listener
            // is registered. The listener is asked only when it returns true.
            if (callback.onNetworkError() && !opts.silentErrors && listener != null) {
                listener.onRequestFailed(activity, error);
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                // No cache entry: answers are never served from Volley's cache.
                return Response.success(response, null);
            }

            @Override
            protected void deliverResponse(NetworkResponse response) {
                dismiss(progress);
                handle(activity, opts, callback, response);
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers != null ? headers : Collections.emptyMap();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        VolleyUtil.getQueue(activity).add(request);
    }

    /**
     * The numbering differs from Volley's own constants (POST is 1 and PUT is 2 there). 2 and any
     * unknown code become GET.
     */
    private static int toVolleyMethod(int method) {
        switch (method) {
            case 1:
                return Request.Method.PUT;
            case 3:
                return Request.Method.POST;
            default:
                return Request.Method.GET;
        }
    }

    private static void dismiss(ProgressDialog progress) {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /** Routes an HTTP answer; silent options keep the listener out. */
    private static void handle(Activity activity, RequestOptions opts, ResponseCallback callback, NetworkResponse response) {
        int code = response.statusCode;
        JSONObject data = parseBody(response.data);
        // A 2xx answer whose body is not a JSON object is not a success here. For example, 200
        // with an HTML body ends in onErrorMessage with "HTTP 200".
        if (opts.handleAllCodes || (code >= 200 && code < 300 && data != null)) {
            // onResponse never gets null. An unparseable body under handleAllCodes becomes an
            // empty object.
            callback.onResponse(data != null ? data : new JSONObject(), code);
            return;
        }
        RequestErrorListener listener = RequestErrorListener.get();
        if (opts.silentErrors || listener == null) {
            return;
        }
        // For example, 403 with {"message":"Bad token"} gives "Bad token". Without a message it
        // gives "HTTP 403".
        String errmsg = data != null && data.getString("message") != null ? data.getString("message") : "HTTP " + code;
        // With requireAuth false, a 401 falls through to onFailMessage.
        if (code == 401 && opts.requireAuth) {
            listener.onNotLoggedIn(activity, opts, callback, data, code, errmsg);
        } else if (code >= 400 && code < 500) {
            listener.onFailMessage(activity, opts, callback, data, code, errmsg);
        } else if (code >= 500) {
            listener.onSystemError(activity, opts, callback, data, code, errmsg);
        } else {
            // This covers 1xx and 3xx answers, and 2xx answers whose body is not a JSON object.
            listener.onErrorMessage(activity, opts, callback, data, code, errmsg);
        }
    }

    /** An empty body is an empty object; a body that is not a JSON object gives null. */
    private static JSONObject parseBody(byte[] body) {
        String text = body != null ? new String(body, StandardCharsets.UTF_8) : "";
        if (text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
