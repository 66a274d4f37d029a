/*
 * Runs an HTTP server on a free loopback port whose one catch-all context routes each request. A
 * per-path entry in handlers wins; otherwise the bytes from files are sent whole (200) or from a
 * Range start (206), in 8192-byte chunks with an optional pause after each. Each request is logged
 * in requests first, as its path, a space and its Range header ("null" when there is none). Tests
 * fill the maps, build addresses with url and call stop at the end.
 */
package testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * A local HTTP server for download tests: serves byte bodies by path (with Range requests), or a
 * handler of the test's own; records each request as "path range".
 */
public final class MediaServer {
    private final HttpServer server;
    public final Map<String, Supplier<byte[]>> files = new ConcurrentHashMap<>();
    public final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, because server threads append to it while a test reads it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Milliseconds to wait after each 8 KB written. */
    public volatile int chunkDelay;

    public MediaServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, HttpServer handles every exchange on its one dispatcher thread, so
        // a chunk-delayed download would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        // Logged before dispatch, so requests that end in a custom handler or a 404 are recorded
        // too.
        requests.add(path + " " + range);
        if (handlers.containsKey(path)) {
            handlers.get(path).handle(ex);
            return;
        }
        Supplier<byte[]> file = files.get(path);
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // The supplier runs on each request, so a test can change the body between requests.
        byte[] body = file.get();
        int from = 0, to = body.length - 1;
        if (range != null) {
            // Assumes the 6-character "bytes=" prefix; the -1 limit keeps the trailing empty part,
            // so "bytes=100-" gives ["100", ""] and r[1] always exists.
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            // An open end keeps the last byte; an end past the body is clamped. For
            // "bytes=100-199" on 150 bytes this sends "bytes 100-149/150" and 50 bytes.
            if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // For an empty body without a range the length is 0, which HttpServer takes as a chunked
        // response with no content.
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = from; i <= to; i += 8192) {
                out.write(body, i, Math.min(8192, to - i + 1));
                out.flush();
                // chunkDelay is read on every chunk, so a test can slow or speed up a transfer
                // already running.
                if (chunkDelay > 0) Thread.sleep(chunkDelay);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }
}
