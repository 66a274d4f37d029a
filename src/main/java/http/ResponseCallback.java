package http;

import com.alibaba.fastjson2.JSONObject;

/**
 * Receives the outcome of an {@link HttpClient} request on the main thread.
 */
public abstract class ResponseCallback {

    /**
     * A successful answer (or any answer with {@link RequestOptions#handleAllCodes}): the JSON
     * body and the HTTP status.
     */
    public abstract void onResponse(JSONObject data, int code);

    /**
     * The server could not be reached. Returns whether the registered
     * {@link RequestErrorListener#onRequestFailed} may still report it (unless the options are
     * silent).
     */
    public boolean onNetworkError() {
        // By default, the registered listener also reports connection failures. Return false to
        // handle them here alone.
        return true;
    }
}
