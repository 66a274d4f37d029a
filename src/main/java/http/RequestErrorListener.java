package http;

import android.content.Context;

import com.alibaba.fastjson2.JSONObject;

/**
 * App-wide handler of the errors {@link HttpClient} requests end with; one is registered at start.
 * {@code errcode} is the HTTP status and {@code errmsg} the body's "message".
 */
public abstract class RequestErrorListener {

    /**
     * There is a single app-wide slot. Each register replaces the previous listener.
     */
    private static RequestErrorListener registered;

    public static void register(RequestErrorListener listener) {
        // Registering null switches off all error reporting, since every caller skips a missing
        // listener.
        registered = listener;
    }

    /**
     * This is package-private: only the http package reads the listener.
     */
    static RequestErrorListener get() {
        return registered;
    }

    /** The connection failed (no HTTP answer). */
    public abstract void onRequestFailed(Context context, Throwable throwable);

    /** A 4xx answer: the request was refused. */
    public abstract void onFailMessage(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg);

    /** A 5xx answer: the server failed. */
    public abstract void onSystemError(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg);

    /** Any other unusable answer: another status, or a body that is not a JSON object. */
    public abstract void onErrorMessage(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg);

    /** A 401 answer to a request that requires sign-in. */
    public abstract void onNotLoggedIn(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg);
}
