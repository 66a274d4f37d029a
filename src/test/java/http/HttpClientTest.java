/*
 * Checks how HttpClient.request routes each answer. A local HttpServer echoes the method and body
 * back, using the status given in the path, while a registered RequestErrorListener and the
 * ResponseCallback each append a line to a shared event list. The send helper clears the list,
 * fires one request, and idles the main looper until something is logged, then returns the events
 * joined by "; ". The tests map statuses to the callback or listener methods under different
 * RequestOptions, and map a refused connection to onNetworkError, which is followed by
 * onRequestFailed only when it returns true.
 */
package http;

import com.jalriro.vidcat.VidcatApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** HttpClient routes each answer by HTTP status, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class HttpClientTest {

    private HttpServer server;
    private String base;
    private Activity activity;
    /**
     * The list is synchronized because the callbacks may append from a thread other than the
     * test's.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /echo/<status> answers with that status and {"method", "body", "message"}
        server.createContext("/echo/", exchange -> {
            // substring(6) drops the "/echo/" prefix, so /echo/404 gives 404.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(6));
            JSONObject reply = new JSONObject();
            reply.put("method", exchange.getRequestMethod());
            // The body is read for every method, so a GET reports an empty body.
            reply.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply.put("message", "status " + status);
            byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The length is declared before writing, and closing the stream through
            // try-with-resources ends the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is registered for each test and cleared in tearDown, so no later test
        // appends to this instance's list.
        RequestErrorListener.register(new RequestErrorListener() {
            @Override
            public void onRequestFailed(Context context, Throwable throwable) {
                events.add("requestFailed");
            }

            @Override
            public void onFailMessage(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                events.add("fail " + errcode + " " + errmsg);
            }

            @Override
            public void onSystemError(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                events.add("system " + errcode + " " + errmsg);
            }

            @Override
            public void onErrorMessage(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                events.add("error " + errcode + " " + errmsg);
            }

            @Override
            public void onNotLoggedIn(Context context, RequestOptions options, ResponseCallback callback, JSONObject data, int errcode, String errmsg) {
                events.add("notLoggedIn " + errcode + " " + errmsg);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        RequestErrorListener.register(null);
    }

    /** Sends one request and waits (bounded) until the callback or the listener has been called. */
    private String send(int method, String url, RequestOptions options, boolean networkErrorReported) {
        // The list is cleared first because the wait loop stops at the first event.
        events.clear();
        JSONObject body = new JSONObject();
        body.put("q", 1);
        // Every request carries the body {"q":1} and an X-Test header, so the echoed body shows
        // whether the method sent a body.
        new HttpClient().request(activity, method, url, body, Collections.singletonMap("X-Test", "1"), options, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code) {
                events.add("response " + code + " " + data.getString("method") + " " + data.getString("body"));
            }

            @Override
            public boolean onNetworkError() {
                events.add("networkError");
                return networkErrorReported;
            }
        });
        // Waits for up to 10 seconds, idling the main looper on each pass so that callbacks queued
        // on it can run.
        long end = System.currentTimeMillis() + 10000;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // let a listener call that follows onNetworkError land too
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("; ", events);
    }

    @Test
    public void successAndStatusErrorsAreRouted() {
        RequestOptions options = new RequestOptions();
        // Method codes 1, 3 and 0 come back as PUT, POST and GET, and only GET drops the body.
        assertEquals("response 200 PUT {\"q\":1}", send(1, base + "/echo/200", options, true));
        assertEquals("response 200 POST {\"q\":1}", send(3, base + "/echo/200", options, true));
        assertEquals("response 200 GET ", send(0, base + "/echo/200", options, true));

        // With default options, 401 goes to onNotLoggedIn, 404 to onFailMessage and 500 to
        // onSystemError, each with the reply's message.
        assertEquals("notLoggedIn 401 status 401", send(1, base + "/echo/401", options, true));
        assertEquals("fail 404 status 404", send(1, base + "/echo/404", options, true));
        assertEquals("system 500 status 500", send(1, base + "/echo/500", options, true));

        RequestOptions noAuth = new RequestOptions();
        noAuth.requireAuth = false;
        // With requireAuth off, a 401 goes to onFailMessage, just as the 404 did.
        assertEquals("fail 401 status 401", send(1, base + "/echo/401", noAuth, true));

        RequestOptions allCodes = new RequestOptions();
        allCodes.handleAllCodes = true;
        // With handleAllCodes on, a 500 reaches onResponse with the echoed data.
        assertEquals("response 500 PUT {\"q\":1}", send(1, base + "/echo/500", allCodes, true));
    }

    @Test
    public void refusedConnectionGoesToNetworkError() throws Exception {
        int port;
        // Opening and then closing a ServerSocket on port 0 leaves a port that has no listener, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/echo/200";
        // onRequestFailed follows onNetworkError only when onNetworkError returns true.
        assertEquals("networkError; requestFailed", send(1, url, new RequestOptions(), true));
        assertEquals("networkError", send(1, url, new RequestOptions(), false));

        RequestOptions silent = new RequestOptions();
        silent.silentErrors = true;
        // silentErrors keeps onRequestFailed from following a network error. A 500 then reaches
        // neither the callback nor the listener, so send waits its full 10 seconds and returns an
        // empty string.
        assertEquals("networkError", send(1, url, silent, true));
        assertTrue(send(1, base + "/echo/500", silent, true).isEmpty());
    }
}
