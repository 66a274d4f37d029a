package com.jalriro.common.webview;

import java.util.HashMap;
import java.util.Map;

/**
 * A request the page made, as a {@link RequestMonitor} recorded it.
 */
public class RequestInfo {

    public String url;
    public Map<String, String> headers;

    public RequestInfo(String url, Map<String, String> headers) {
        this.url = url;
        // The map is copied, so later changes to the caller's map do not show here. Null becomes
        // an empty map, so headers is never null.
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<>();
    }
}
