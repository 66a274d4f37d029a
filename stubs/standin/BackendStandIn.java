// Stand-in for the vendor's backend servers (not to be had here), written for this project: one small
// HTTPS server on this machine that answers for every host the app names, the search-suggestion host
// too (see standin.hosts in pom.xml).
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps real state worked out from what the app sends and reads: accounts made by Google sign-in
 * (each sign-in answers a new sid, which later calls carry in the "Sid" header), orders, the remote
 * config (config.json beside this file) and the extract services. Billing stays in force: an account
 * is premium, an order paid and a trial allowed only after a call of {@link #setPremium},
 * {@link #setOrderPaid} or {@link #allowTrial} from the code that runs the stand-in (a test).
 * Files: config.json (remote config), data.json (prices, social links, search-suggestion words), extract.js (the script the
 * extract endpoint answers), www/ (pages and scripts served as they are).
 * Another server the app names: add its host to standin.hosts in pom.xml and its paths to
 * {@link #answer} (or give it its own context in the constructor).
 * System properties: standin.address (bind address, default 127.0.0.1), standin.keystore (PKCS12 key
 * store made by tools/standin-cert.sh, password "standin"), standin.dir (this folder).
 */
public class BackendStandIn {
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File dir;
    /** The remote config the app fetches; a test may change it before the app asks. */
    public final JSONObject config;
    private final JSONObject data;
    private final OpenSubtitlesStandIn openSubtitles;
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> manifests = new ConcurrentHashMap<>();
    private final AtomicLong nextOrder = new AtomicLong(System.currentTimeMillis() / 1000);

    public static void main(String[] args) throws Exception {
        BackendStandIn standIn = start();
        System.out.println("Backend stand-in listening on " + standIn.server.getAddress());
    }

    /** Starts a stand-in with fresh state on standin.address:443. */
    public static BackendStandIn start() throws Exception {
        return new BackendStandIn(System.getProperty("standin.address", "127.0.0.1"),
                System.getProperty("standin.keystore", "target/standin/keystore.p12"),
                new File(System.getProperty("standin.dir", "stubs/standin")));
    }

    private BackendStandIn(String address, String keystore, File dir) throws Exception {
        this.dir = dir;
        config = JSON.parseObject(read(new File(dir, "config.json")));
        data = JSON.parseObject(read(new File(dir, "data.json")));
        openSubtitles = new OpenSubtitlesStandIn(new File(dir, "opensubtitles"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes the account (its e-mail) premium for the app until the date, as a payment would. */
    public void setPremium(String email, String app, String expireDate) {
        for (JSONObject account : accounts.values()) {
            if (email.equals(account.getString("account"))) {
                account.getJSONObject("premium").put(app.toLowerCase(), expireDate);
            }
        }
    }

    /** Marks the order paid, which makes its account premium for the order's days. */
    public void setOrderPaid(String orderId) {
        JSONObject order = orders.get(orderId);
        order.put("status", "Paid");
        JSONObject premium = accounts.get(order.getString("accountId")).getJSONObject("premium");
        String app = order.getString("app").toLowerCase();
        LocalDate from = premium.containsKey(app) ? LocalDate.parse(premium.getString(app)) : LocalDate.now();
        premium.put(app, from.plusDays(order.getIntValue("days")).toString());
    }

    /** Lets the account (its e-mail) take one trial. */
    public void allowTrial(String email) {
        accounts.values().stream().filter(a -> email.equals(a.getString("account")))
                .forEach(a -> a.put("trialAllowed", true));
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (openSubtitles.serve(exchange)) {
            return;
        }
        int status = 200;
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject();
            String sid = exchange.getRequestHeaders().getFirst("Sid");
            JSONObject account = sid == null || !sessions.containsKey(sid) ? null : accounts.get(sessions.get(sid));
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), request, sid, account);
        } catch (Failure failure) {
            status = failure.status;
            reply = message(failure.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = message(String.valueOf(e));
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (reply instanceof File) {
            File file = (File) reply;
            bytes = Files.readAllBytes(file.toPath());
            String guessed = URLConnection.guessContentTypeFromName(file.getName());
            type = guessed != null ? guessed : "text/plain; charset=utf-8";
        } else if (reply instanceof String) {
            bytes = ((String) reply).getBytes(StandardCharsets.UTF_8);
            type = ((String) reply).startsWith("<MPD") ? "application/dash+xml" : "text/html; charset=utf-8";
        } else {
            bytes = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: a client never reuses one to a stand-in that was stopped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String method, String path, String query, JSONObject request, String sid, JSONObject account) throws IOException {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        if (path.equals("/complete/search")) {
            return suggest(query);
        }
        if (path.equals("/user/v1/account/signinGoogle")) {
            return signin(request);
        }
        if (path.equals("/tincat/v1/app/config")) {
            return JSONObject.of("config", config.toJSONString());
        }
        if (path.equals("/tincat/v1/app/subtitle/account")) {
            return openSubtitles.account();
        }
        if (path.equals("/tincat/v1/app/socialInfo")) {
            return JSONObject.of("socialArray", data.getJSONArray("socialArray"));
        }
        if (path.startsWith("/tincat/v1/order/price/")) {
            return JSONObject.of("priceList", data.getJSONArray("priceList"));
        }
        if (path.equals("/tincat/v1/app/extract")) {
            return JSONObject.of("script", read(new File(dir, "extract.js")));
        }
        if (path.equals("/v1/app/extractFacebook")) {
            return extractFacebook(request.getString("mpd"));
        }
        if (path.equals("/v1/app/extractInstagram")) {
            return extractInstagram(request.getJSONArray("urlList"));
        }
        if (path.startsWith("/v1/app/manifest/") && manifests.containsKey(last)) {
            return manifests.get(last);
        }
        if (path.startsWith("/pay/")) {
            JSONObject order = order(last, null);
            return "<html><head><title>Payment</title></head><body><h1>Order " + last + "</h1><p>"
                    + order.getString("title") + ": $" + order.getString("amount") + "</p><p>Status: "
                    + order.getString("status") + "</p><p>Payment is not taken on this stand-in.</p></body></html>";
        }
        File file = new File(new File(dir, "www"), path);
        if (!path.contains("..") && file.isFile()) {
            return file;
        }
        if (!path.startsWith("/tincat/") && !path.startsWith("/user/")) {
            throw new Failure(404, "not found: " + path);
        }
        // Everything below needs a signed-in account.
        if (account == null) {
            throw new Failure(401, "please sign in");
        }
        if (path.equals("/user/v1/account/signout")) {
            sessions.remove(sid);
            return new JSONObject();
        }
        if (path.startsWith("/tincat/v1/account/checkPremium/")) {
            String expire = account.getJSONObject("premium").getString(last.toLowerCase());
            if (expire == null || LocalDate.parse(expire).isBefore(LocalDate.now())) {
                throw new Failure(403, "not a premium user");
            }
            return JSONObject.of("premium", true, "expireDate", expire);
        }
        if (path.equals("/tincat/v1/account/info")) {
            JSONObject info = JSONObject.of("email", account.getString("account"), "name", account.getString("name"));
            JSONObject premium = account.getJSONObject("premium");
            premium.keySet().forEach(app -> info.put(app + "ExpireDate", premium.getString(app)));
            return info;
        }
        if (path.equals("/tincat/v1/order/create-online")) {
            return createOrder(account, request);
        }
        if (path.equals("/tincat/v1/order/trial")) {
            return trial(account, request.getString("app"));
        }
        if (path.equals("/tincat/v1/order/list")) {
            return listOrders(account, request);
        }
        JSONObject order = order(last, account);
        if (path.startsWith("/tincat/v1/order/info/") || path.startsWith("/tincat/v1/order/checkOrder/")) {
            return order;
        }
        if (path.startsWith("/tincat/v1/order/cancel/")) {
            if (!"Pending".equals(order.getString("status"))) {
                throw new Failure(400, "only a pending order can be canceled");
            }
            order.put("status", "Canceled");
            return order;
        }
        if (path.startsWith("/tincat/v1/order/delete/") && "POST".equals(method)) {
            orders.remove(last);
            return new JSONObject();
        }
        throw new Failure(404, "not found: " + path);
    }

    private JSONObject signin(JSONObject request) {
        String userId = request.getString("systemUserId");
        if (userId == null || request.getString("account") == null) {
            throw new Failure(400, "systemUserId and account are required");
        }
        JSONObject account = accounts.computeIfAbsent(userId, id -> JSONObject.of("id", id, "premium", new JSONObject()));
        account.put("account", request.getString("account"));
        account.put("name", request.getString("name"));
        account.put("photoUrl", request.getString("photoUrl"));
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, userId);
        return JSONObject.of("sid", sid);
    }

    private JSONObject createOrder(JSONObject account, JSONObject request) {
        JSONObject price = null;
        JSONArray prices = data.getJSONArray("priceList");
        for (int i = 0; i < prices.size(); i++) {
            if (prices.getJSONObject(i).getString("code").equals(request.getString("priceCode"))) {
                price = prices.getJSONObject(i);
            }
        }
        if (price == null || request.getString("app") == null) {
            throw new Failure(400, "unknown price");
        }
        String orderId = String.valueOf(nextOrder.incrementAndGet());
        double amount = price.getDoubleValue("discountPrice") > 0 ? price.getDoubleValue("discountPrice") : price.getDoubleValue("price");
        JSONObject order = JSONObject.of("orderId", orderId, "app", request.getString("app"), "title", price.getString("title"));
        order.put("price", amount);
        order.put("amount", String.valueOf(amount));
        order.put("days", price.getIntValue("days"));
        order.put("status", "Pending");
        order.put("createTime", LocalDate.now().toString());
        order.put("payUrl", "https://www.service.example/pay/" + orderId);
        order.put("accountId", account.getString("id"));
        orders.put(orderId, order);
        return order;
    }

    private JSONObject trial(JSONObject account, String app) {
        if (!account.getBooleanValue("trialAllowed") || app == null) {
            throw new Failure(403, "the trial is not available for this account");
        }
        account.remove("trialAllowed");
        String expire = LocalDate.now().plusDays(3).toString();
        account.getJSONObject("premium").put(app.toLowerCase(), expire);
        return JSONObject.of("afterExpireDate", expire);
    }

    private JSONObject listOrders(JSONObject account, JSONObject request) {
        JSONArray list = new JSONArray();
        orders.values().stream()
                .filter(o -> o.getString("app").equalsIgnoreCase(request.getString("app")) && account == accounts.get(o.getString("accountId")))
                .sorted((a, b) -> b.getString("orderId").compareTo(a.getString("orderId")))
                .skip((long) (Math.max(request.getIntValue("pageIndex"), 1) - 1) * request.getIntValue("pageSize", 10))
                .limit(request.getIntValue("pageSize", 10))
                .forEach(list::add);
        return JSONObject.of("orderList", list);
    }

    /** The order of this account (any account when null); 404 when there is none. */
    private JSONObject order(String orderId, JSONObject account) {
        JSONObject order = orders.get(orderId);
        if (order == null || (account != null && account != accounts.get(order.getString("accountId")))) {
            throw new Failure(404, "no such order");
        }
        return order;
    }

    /** Keeps the DASH manifest the page held and answers the URL it is served at. */
    private JSONObject extractFacebook(String mpd) {
        if (mpd == null || !mpd.trim().startsWith("<MPD")) {
            throw new Failure(400, "no DASH manifest in the page");
        }
        String id = UUID.randomUUID() + ".mpd";
        manifests.put(id, mpd.trim());
        return JSONObject.of("url", "https://service.example/v1/app/manifest/" + id);
    }

    /** Of the captured media URLs, answers the first one without its byte range. */
    private JSONObject extractInstagram(JSONArray urls) {
        if (urls == null || urls.isEmpty()) {
            return JSONObject.of("url", "");
        }
        String[] url = urls.getString(0).split("\\?", 2);
        StringBuilder query = new StringBuilder();
        for (String param : url.length > 1 ? url[1].split("&") : new String[0]) {
            if (!param.startsWith("bytestart=") && !param.startsWith("byteend=")) {
                query.append(query.length() == 0 ? "?" : "&").append(param);
            }
        }
        return JSONObject.of("url", url[0] + query);
    }

    /**
     * Search suggestions as the suggestion host writes them: window.google.ac.h([[[text, 0], ...]]).
     * The typed text comes first, then each held word (data.json "suggestWords") that contains it,
     * those starting with it first; the part not typed is in <b>.
     */
    private String suggest(String query) {
        String typed = "";
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("q=")) {
                typed = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8).trim();
            }
        }
        String lower = typed.toLowerCase();
        JSONArray entries = new JSONArray();
        entries.add(JSONArray.of(typed, 0));
        JSONArray words = data.getJSONArray("suggestWords");
        for (int pass = 0; pass < 2 && !lower.isEmpty(); pass++) {
            for (int i = 0; i < words.size() && entries.size() < 8; i++) {
                String word = words.getString(i);
                int at = word.toLowerCase().indexOf(lower);
                if (at >= 0 && (at == 0) == (pass == 0) && !word.equalsIgnoreCase(typed)) {
                    entries.add(JSONArray.of(word.substring(0, at + lower.length()) + "<b>" + word.substring(at + lower.length()) + "</b>", 0));
                }
            }
        }
        return "window.google.ac.h(" + JSONArray.of(entries, JSONObject.of("q", typed)) + ")";
    }

    private static JSONObject message(String text) {
        return JSONObject.of("message", text);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
