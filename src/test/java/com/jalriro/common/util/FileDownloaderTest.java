/*
 * Serves a relative redirect and a header-guarded playlist from a local HttpServer. Checks that
 * FileDownloader.download follows the redirect while resending the caller's headers, saves the
 * final body to the target path and returns the URL it ended at.
 */
package com.jalriro.common.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class FileDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound address after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /start answers with a relative redirect; /media/list.m3u8 needs the request header.
        server.createContext("/start", ex -> {
            // The Location is relative, so it resolves against /start to /media/list.m3u8, the URL
            // the test expects back.
            ex.getResponseHeaders().add("Location", "media/list.m3u8");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/media/list.m3u8", ex -> {
            // Without X-Token set to "tok" the answer is 403 with "denied", so reading "#EXTM3U"
            // proves the header survived the redirect.
            boolean ok = "tok".equals(ex.getRequestHeaders().getFirst("X-Token"));
            byte[] body = (ok ? "#EXTM3U" : "denied").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 403, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFollowsRedirectWithHeadersAndReturnsFinalUrl() throws Exception {
        File target = new File(tmp.getRoot(), "list.m3u8");

        String finalUrl = FileDownloader.download(base + "/start", Collections.singletonMap("X-Token", "tok"),
                target.getAbsolutePath(), null);

        assertEquals(base + "/media/list.m3u8", finalUrl);
        assertEquals("#EXTM3U", FileUtils.readFileToString(target, StandardCharsets.UTF_8));
    }
}
