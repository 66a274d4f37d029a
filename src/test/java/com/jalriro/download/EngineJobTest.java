package com.jalriro.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.PathUtil;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.component.TaskListView;

import android.app.AlertDialog;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import res.Ids;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.download.Downloader;
import base.ActivityHelper;
import base.BaseActivity;
import download.ProDownloadConfig;
import testing.MediaServer;
import com.jalriro.vidcat.VidcatApplication;
import testing.TreeProvider;

/** JOBS 17: the download engine, each plan type against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class EngineJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    BaseActivity activity;
    DownloadService service;
    MediaServer server;
    Uri location;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ActivityHelper.of(app).initialize();
        Downloader.setHost(new ProDownloadConfig(u -> u.endsWith(".flv"), u -> u.endsWith("/live.ts")));
        KeyValueUtil.put("M3U8_Thread_Number", 3);
        location = TreeProvider.register(tmp.getRoot(), "Movies");
        server = new MediaServer();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Hands the started service intents to the service, as the system would. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    void waitStatus(long id, String status) throws InterruptedException {
        waitFor(() -> status.equals(Plan.getPlan(id).status));
    }

    long add(String path, String fileName, boolean parallel) {
        return add(path, fileName, parallel, TaskType.Automatic);
    }

    long add(String path, String fileName, boolean parallel, TaskType type) {
        DownloadInfo info = new DownloadInfo(null, server.url(path));
        info.fileName = fileName;
        info.location = location.toString();
        info.parallel = parallel;
        info.taskType = type;
        long id = Downloader.createPlan(activity, info);
        pump();
        return id;
    }

    byte[] target(long id) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(Plan.getPlan(id).targetUri))) {
            return IOUtils.toByteArray(in);
        }
    }

    @Test
    public void fileDownloadPausesResumesOpensAndDeletes() throws Exception {
        byte[] body = bytes(400_000, 1);
        server.files.put("/movie.mp4", () -> body);
        server.chunkDelay = 20;
        long id = add("/movie.mp4", "movie.mp4", false);
        File part = new File(PathUtil.getTaskDir(app, id), "file");
        waitFor(() -> part.length() > 0);
        Downloader.pausePlan(app, id);
        assertEquals("Failed", Plan.getPlan(id).status);
        pump();
        long had = part.length();
        Thread.sleep(200);
        assertTrue(part.length() < body.length);
        Uri other = TreeProvider.register(tmp.getRoot(), "Other");
        Plan.updateLocationUri(id, other);

        server.chunkDelay = 0;
        Downloader.startPlan(app, id);
        waitStatus(id, "Finish");
        assertTrue(server.requests.stream().anyMatch(r -> r.matches("/movie.mp4 bytes=[1-9]\\d*-")));
        assertArrayEquals(body, target(id));
        assertTrue(had > 0);
        assertTrue(Plan.getPlan(id).targetUri.startsWith(other + "/document/"));

        Downloader.openPlanFile(activity, id);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Plan.getPlan(id).targetUri, open.getData().toString());

        File saved = TreeProvider.file(Uri.parse(Plan.getPlan(id).targetUri));
        Downloader.deletePlan(app, id, true);
        assertNull(Plan.getPlan(id));
        assertFalse(saved.exists());
        assertFalse(new File(PathUtil.getTaskDir(app, id)).list().length > 0);
    }

    @Test
    public void parallelRangesAreJoinedInOrder() throws Exception {
        byte[] body = bytes(300_001, 2);
        server.files.put("/big.bin", () -> body);
        long id = add("/big.bin", "big.bin", true);
        assertEquals(4, Plan.getPlan(id).type);
        waitStatus(id, "Finish");
        assertArrayEquals(body, target(id));
        assertEquals(3, server.requests.stream().filter(r -> r.matches("/big.bin bytes=\\d+-\\d+") && !r.endsWith("=0-0")).count());
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    static byte[] aes(byte[] plain, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    /** Clicks a row's child button in the downloads list and returns the dialog it opened. */
    AlertDialog clickRow(long id, int buttonId) {
        TaskListView list = new TaskListView(activity, null);
        list.getData();
        View row = list.getListView().getAdapter().getView(0, null, list.getListView());
        assertEquals(id, ((com.jalriro.juicer.view.JListView.ListItem) list.getListView().getAdapter().getItem(0)).data.getLongValue("id"));
        row.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void m3u8VariantChoiceWithAes128Segments() throws Exception {
        byte[] key = bytes(16, 3), s0 = bytes(5000, 4), s1 = bytes(7000, 5);
        byte[] iv0 = new byte[16];
        for (int i = 0; i < 16; i++) iv0[i] = (byte) i;
        byte[] iv1 = new byte[16];
        iv1[15] = 1;
        byte[] e0 = aes(s0, key, iv0), e1 = aes(s1, key, iv1);
        server.files.put("/hls/master.m3u8", () -> ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,RESOLUTION=320x180\nlo/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhi/index.m3u8\n").getBytes());
        server.files.put("/hls/hi/index.m3u8", () -> ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n#EXTINF:2,\nseg0.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\"\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes());
        server.files.put("/hls/key.bin", () -> key);
        server.files.put("/hls/hi/seg0.ts", () -> e0);
        server.files.put("/hls/hi/seg1.ts", () -> e1);
        long id = add("/hls/master.m3u8", "video.mp4", false);
        waitStatus(id, "Resolution");
        shadowOf(clickRow(id, Ids.resolution)).clickOnItem(1);
        waitStatus(id, "Finish");
        assertArrayEquals(join(s0, s1), target(id));
        assertEquals("AES-128", Plan.getPlan(id).m3u8EncryptMethod);
        assertEquals(2, Plan.getPlan(id).type);
    }

    @Test
    public void m3u8LiveTakesNewSegmentsAndEndsByTimeout() throws Exception {
        KeyValueUtil.put("Live_Timeout_Millis", 1500L);
        AtomicInteger loads = new AtomicInteger();
        byte[][] segs = {bytes(3000, 6), bytes(3000, 7), bytes(3000, 8)};
        for (int i = 0; i < 3; i++) {
            byte[] seg = segs[i];
            server.files.put("/live/seg" + i + ".ts", () -> seg);
        }
        server.files.put("/live/index.m3u8", () -> (loads.getAndIncrement() == 0
                ? "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\nseg0.ts\n#EXTINF:1,\nseg1.ts\n"
                : "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:1,\nseg1.ts\n#EXTINF:1,\nseg2.ts\n").getBytes());
        long id = add("/live/index.m3u8", "live.mp4", false);
        waitStatus(id, "Finish");
        assertEquals(3, Plan.getPlan(id).type);
        assertTrue(loads.get() >= 3);
        assertArrayEquals(join(segs), target(id));
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/live/seg1.ts")).count());
    }

    @Test
    public void mpdRepresentationChoice() throws Exception {
        byte[] init = bytes(900, 9), g1 = bytes(4000, 10), g2 = bytes(4000, 11);
        server.files.put("/dash/manifest.mpd", () -> ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">"
                + "<Period><AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate initialization=\"$RepresentationID$/init.mp4\""
                + " media=\"$RepresentationID$/seg-$Number$.m4s\" startNumber=\"1\" duration=\"2\" timescale=\"1\"/>"
                + "<Representation id=\"v1\" bandwidth=\"100000\" width=\"320\" height=\"180\"/>"
                + "<Representation id=\"v2\" bandwidth=\"200000\" width=\"640\" height=\"360\"/>"
                + "</AdaptationSet></Period></MPD>").getBytes());
        server.files.put("/dash/v2/init.mp4", () -> init);
        server.files.put("/dash/v2/seg-1.m4s", () -> g1);
        server.files.put("/dash/v2/seg-2.m4s", () -> g2);
        long id = add("/dash/manifest.mpd", "dash.mp4", false);
        waitStatus(id, "Resolution");
        shadowOf(clickRow(id, Ids.resolution)).clickOnItem(1);
        waitStatus(id, "Finish");
        assertArrayEquals(join(init, g1, g2), target(id));
    }

    @Test
    public void mpdLiveRunsUntilFinished() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        byte[] init = bytes(500, 12);
        byte[][] segs = {bytes(2000, 13), bytes(2000, 14), bytes(2000, 15)};
        server.files.put("/mlive/init.mp4", () -> init);
        for (int i = 0; i < 3; i++) {
            byte[] seg = segs[i];
            server.files.put("/mlive/a-" + i + ".m4s", () -> seg);
        }
        server.files.put("/mlive/live.mpd", () -> ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" minimumUpdatePeriod=\"PT0.3S\">"
                + "<Period><AdaptationSet contentType=\"audio\"><Representation id=\"a\" bandwidth=\"64000\">"
                + "<SegmentTemplate initialization=\"init.mp4\" media=\"a-$Time$.m4s\"><SegmentTimeline><S t=\"0\" d=\"1\" r=\""
                + Math.min(loads.getAndIncrement(), 2) + "\"/></SegmentTimeline></SegmentTemplate>"
                + "</Representation></AdaptationSet></Period></MPD>").getBytes());
        long id = add("/mlive/live.mpd", "live.mp4", false);
        Plan.updateLiveAutoEnd(id, false);
        waitFor(() -> "3 segments".equals(Plan.getPlan(id).progressText));
        assertEquals(6, Plan.getPlan(id).type);
        Downloader.finishPlan(app, id);
        assertEquals("Merging", Plan.getPlan(id).status);
        waitStatus(id, "Finish");
        assertArrayEquals(join(init, segs[0], segs[1], segs[2]), target(id));
    }

    static byte[] chunk(int i) {
        return bytes(4096, 100 + i);
    }

    @Test
    public void flvLiveReadsUntilFinishedAndTsLiveEndsByTimeout() throws Exception {
        KeyValueUtil.put("Live_Timeout_Millis", 800L);
        server.handlers.put("/cam.flv", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; ; i++) {
                    out.write(chunk(i));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.handlers.put("/live.ts", ex -> {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(join(chunk(0), chunk(1), chunk(2)));
            out.flush();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // ends the stall
            }
            ex.close();
        });
        long flv = add("/cam.flv", "cam.flv", false, TaskType.FLV_Live);
        long ts = add("/live.ts", "live.ts", false, TaskType.TS_Live);
        assertEquals(7, Plan.getPlan(flv).type);
        assertEquals(8, Plan.getPlan(ts).type);
        waitFor(() -> new File(PathUtil.getTaskDir(app, flv), "file").length() > 5 * 4096);
        Downloader.finishPlan(app, flv);
        waitStatus(flv, "Finish");
        byte[] got = target(flv);
        assertTrue(got.length > 5 * 4096);
        for (int i = 0; i * 4096 < got.length; i++) {
            byte[] expected = chunk(i);
            for (int j = 0; j < 4096 && i * 4096 + j < got.length; j++) assertEquals(expected[j], got[i * 4096 + j]);
        }
        waitStatus(ts, "Finish");
        assertArrayEquals(join(chunk(0), chunk(1), chunk(2)), target(ts));
    }
}
