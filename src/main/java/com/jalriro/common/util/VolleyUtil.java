/*
 * Thin helpers over one lazily created Volley RequestQueue for string and JSON requests that
 * report through ResponseCallback. Each request clears the queue's cache before it is added. The
 * *WithRetry variants install a single-retry policy when given a positive timeout. String requests
 * follow a 301 or 302 by reissuing the request to the Location header.
 */
package com.jalriro.common.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class VolleyUtil {

	/**
	 * Created on first use from that call's context and reused by all later calls, whatever
	 * context they pass.
	 */
	private static RequestQueue queue;
	
	// 生成一个Volley请求的队列
	public synchronized static RequestQueue getQueue(Context context){
		if(queue==null){
			queue= Volley.newRequestQueue(context);
		}
		return queue;
	}
	
	public static void getString(Context context,String url,final Map<String, String> headers,
			final ResponseCallback callback){		
		requestString(context, Request.Method.GET, url, headers, callback);
	}

	public static void requestStringWithRetry(final Context context, int method, String url, final Map<String, String> headers,
			int timeoutMs, final ResponseCallback callback) {
		Response.Listener<String> listener = (response) -> callback.onSuccess(response);
		// A redirect is followed by calling requestString, so the follow-up uses the default retry
		// policy rather than timeoutMs; a chain of redirects is followed one hop per response.
		// Other errors, and a redirect without a Location, go to onError.
		Response.ErrorListener errorListener = (error) -> {
			if (error.networkResponse != null &&
				(error.networkResponse.statusCode == 301 || error.networkResponse.statusCode == 302)) {
				// Parse the 30x response...
				String redirectedUrl = error.networkResponse.headers.get("Location");
				if (StringUtils.isNotBlank(redirectedUrl)) {
					requestString(context, method, redirectedUrl, headers, callback);
					return;
				}
			}
			callback.onError(error);
		};
		Request<String> request = new StringRequest(method, url, listener, errorListener) {

			@Override
			public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				// Null headers fall back to Volley's defaults.
				return headers != null ? headers : super.getHeaders();
				};

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					// The body is always decoded as UTF-8, whatever charset the response declares;
					// cache headers are still parsed from the response.
					return Response.success(
							new String(response.data, StandardCharsets.UTF_8),
							HttpHeaderParser.parseCacheHeaders(response));
				}
			};

		// Zero keeps Volley's default policy; a positive timeout comes with one retry.
		if (timeoutMs > 0) {
			// The arguments are the initial timeout, one retry and a backoff multiplier of 1.0;
			// Volley grows the timeout by that factor on retry, so 5000 ms becomes 10000 ms for
			// the second attempt.
			request.setRetryPolicy(new DefaultRetryPolicy(
					timeoutMs, 1, 1.0f
			));
		}
		// Clearing the cache before every add means no earlier cached response can be served for
		// this request.
		getQueue(context).getCache().clear();
		getQueue(context).add(request);
	}

	public static void requestString(final Context context,int method,String url,final Map<String, String> headers,
									 final ResponseCallback callback){
		requestStringWithRetry(context, method, url, headers, 0, callback);
	}

	public static void requestJsonWithRetry(final Context context,int method,String url,final JSONObject json,
             final Map<String, String> headers, int timeoutMs, final ResponseCallback callback){
		// The JSON body reaches onSuccess as a string; unlike requestString, redirects are not
		// handled here and every error goes to onError.
		Response.Listener<JSONObject> listener =(response) -> callback.onSuccess(response.toString());
		Response.ErrorListener errorListener = (error) -> {
			callback.onError(error);
		};
		Request<JSONObject> request = new JsonObjectRequest(method,url,json,listener,errorListener){  
            @Override  
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
				return headers != null ? headers : super.getHeaders();  
            };  
        };
		if (timeoutMs > 0) {
			request.setRetryPolicy(new DefaultRetryPolicy(
					timeoutMs, 1, 1.0f
			));
		}
		getQueue(context).getCache().clear();
		getQueue(context).add(request);
	}

	public static void requestJson(final Context context,int method,String url,final JSONObject json,
                                    final Map<String, String> headers, final ResponseCallback callback){
		requestJsonWithRetry(context, method, url, json, headers, 0, callback);
	}
	
	/**
	 * onSuccess is abstract; onError defaults to printing the stack trace.
	 */
	public static abstract class ResponseCallback{
		public abstract void onSuccess(String json);
		public void onError(VolleyError error){
			error.printStackTrace();
		}
	}
}
