/*
 * Runs the download engine under Robolectric against a local MediaServer, one test per kind of
 * plan: a plain file, parallel ranges, an HLS master with AES-128 segments, a dynamic DASH
 * manifest, and FLV and TS live streams. Started service intents are only recorded by the shadow
 * application. pump() hands them to one DownloadService and drains the main looper, and waitFor()
 * repeats pump() until a plan reaches the awaited state. Output is read back through the content
 * resolver from each plan's targetUri, inside a tree registered over a temporary folder.
 */
package com.jalriro.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.component.TaskListView;
import com.jalriro.download.core.PathUtil;
import com.jalriro.download.core.Plan;
import com.jalriro.download.enums.TaskType;
import com.jalriro.player.PlayerJobTest;
import com.jalriro.player.VideoPlayerActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.download.Downloader;
import base.ActivityHelper;
import base.BaseActivity;
import download.ProDownloadConfig;
import res.Ids;
import testing.MediaServer;
import com.jalriro.vidcat.VidcatApplication;
import testing.TreeProvider;

/** JOBS 17: the download engine, each plan type against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class EngineJobTest {
    static final String MPD = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" ";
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
        // The host config gets two URL predicates: one true for URLs ending in .flv and one for
        // URLs ending in /live.ts, the paths the live-stream test serves.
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

    /**
     * Seeded Random, so the same n and seed always give the same bytes and a test can compare what
     * it served with what it saved.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    void serve(String path, byte[] body) {
        server.files.put(path, () -> body);
    }

    /** Hands the started service intents to the service, as the system would. */
    void pump() {
        // Each intent is given start id 1; the looper is then idled so callbacks posted by the
        // service run before the next check.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, 30 ms apart (about 9 s), pumping each round; the final assert
        // turns a timeout into a failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    void waitStatus(long id, String status) throws InterruptedException {
        waitFor(() -> status.equals(Plan.getPlan(id).status));
    }

    long add(String path, boolean parallel, TaskType type) {
        DownloadInfo info = new DownloadInfo(null, server.url(path));
        info.fileName = "f" + path.replace('/', '_');
        info.location = location.toString();
        info.parallel = parallel;
        info.taskType = type;
        long id = Downloader.createPlan(activity, info);
        pump();
        return id;
    }

    byte[] target(long id) throws Exception {
        return IOUtils.toByteArray(app.getContentResolver().openInputStream(Uri.parse(Plan.getPlan(id).targetUri)));
    }

    /** Taps the resolution button of the task's row in the downloads list and picks the item. */
    void chooseResolution(long id, int item) {
        // A fresh list is loaded and row 0 is used, the single plan in each test that calls this;
        // item then indexes the resolution dialog's list.
        TaskListView list = new TaskListView(activity, null);
        list.getData();
        list.getListView().getAdapter().getView(0, null, list.getListView()).findViewById(Ids.resolution).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void fileDownloadPausesResumesOpensAndDeletes() throws Exception {
        byte[] body = PlayerJobTest.wav(25, false);
        serve("/movie.mp4", body);
        // The chunk delay slows the transfer so the pause lands while part of the file is still
        // missing, as the length check below confirms.
        server.chunkDelay = 20;
        long id = add("/movie.mp4", false, TaskType.Automatic);
        File part = new File(PathUtil.getTaskDir(app, id), "file");
        waitFor(() -> part.length() > 0);
        // Pausing marks the plan "Failed" at once, and the service then stops itself.
        Downloader.pausePlan(app, id);
        assertEquals("Failed", Plan.getPlan(id).status);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(part.length() < body.length);
        Uri other = TreeProvider.register(tmp.getRoot(), "Other");
        // The plan's folder is switched to a second tree while paused; the resumed result must be
        // saved there.
        Plan.updateLocationUri(id, other);

        server.chunkDelay = 0;
        Downloader.startPlan(app, id);
        waitStatus(id, "Finish");
        // The resume must ask for an open range from a positive offset, such as "bytes=4096-", so
        // the part file is kept rather than fetched again.
        assertTrue(server.requests.stream().anyMatch(r -> r.matches("/movie.mp4 bytes=[1-9]\\d*-")));
        assertArrayEquals(body, target(id));
        assertTrue(Plan.getPlan(id).targetUri.startsWith(other + "/document/"));

        Downloader.openPlanFile(activity, id);
        // Opening the plan must start VideoPlayerActivity with the saved document as its first
        // media item, which must then play to the end without error.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup();
        Player playing = PlayerJobTest.playerView(player.get()).getPlayer();
        assertEquals(Plan.getPlan(id).targetUri, playing.getMediaItemAt(0).localConfiguration.uri.toString());
        PlayerJobTest.await(() -> playing.getPlaybackState() == Player.STATE_ENDED && playing.getPlayerError() == null);
        player.pause().stop().destroy();

        File saved = TreeProvider.file(Uri.parse(Plan.getPlan(id).targetUri));
        // Deleting with true removes the plan record, the saved document and everything in the
        // task folder; the folder itself must still exist for list() to return an array.
        Downloader.deletePlan(app, id, true);
        assertNull(Plan.getPlan(id));
        assertFalse(saved.exists());
        assertEquals(0, new File(PathUtil.getTaskDir(app, id)).list().length);
    }

    @Test
    public void parallelRangesAreJoinedInOrder() throws Exception {
        // An odd length of 300_001 bytes cannot split evenly, so ranges joined out of order or off
        // by one show up in the byte compare.
        byte[] body = bytes(300_001, 2);
        serve("/big.bin", body);
        long id = add("/big.bin", true, TaskType.Automatic);
        // Type 4 is the parallel plan; the count below expects three closed ranges, ignoring a
        // "bytes=0-0" probe.
        assertEquals(4, Plan.getPlan(id).type);
        waitStatus(id, "Finish");
        assertArrayEquals(body, target(id));
        assertEquals(3, server.requests.stream().filter(r -> r.matches("/big.bin bytes=\\d+-\\d+") && !r.endsWith("=0-0")).count());
    }

    static byte[] aes(byte[] plain, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    @Test
    public void m3u8VariantChoiceAes128AndLiveEndByTimeout() throws Exception {
        // A short live timeout lets the sliding playlist below, which never gets an end tag,
        // finish within waitFor's limit.
        KeyValueUtil.put("Live_Timeout_Millis", 1500L);
        AtomicInteger loads = new AtomicInteger();
        byte[] key = bytes(16, 3), iv = new byte[16];
        byte[][] segs = {bytes(3000, 6), bytes(3000, 7), bytes(3000, 8)};
        for (int i = 0; i < 16; i++) iv[i] = (byte) (i + 1);
        serve("/hls/seg0.ts", aes(segs[0], key, iv));
        // The keys of seg1 and seg2 carry no IV, so HLS uses the media sequence number as a
        // 16-byte big-endian IV. seg1 is sequence 1 in both playlist versions and seg2 is 2,
        // giving last bytes 1 and 2.
        for (int i = 1; i < 3; i++) {
            Arrays.fill(iv, (byte) 0);
            iv[15] = (byte) i;
            serve("/hls/seg" + i + ".ts", aes(segs[i], key, iv));
        }
        serve("/key.bin", key);
        // Two variants, but only hi.m3u8 and its files are served, so the resolution pick must be
        // item 1.
        serve("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlo.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhi.m3u8\n").getBytes());
        String k = "#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"";
        // The first two loads list seg0 and seg1 from sequence 0. Later loads slide to seg1 and
        // seg2 with MEDIA-SEQUENCE 1, so seg2 only appears after a reload.
        server.files.put("/hls/hi.m3u8", () -> (loads.getAndIncrement() < 2
                ? "#EXTM3U\n" + k + ",IV=0x0102030405060708090a0b0c0d0e0f10\n#EXTINF:1,\nseg0.ts\n" + k + "\n#EXTINF:1,\nseg1.ts\n"
                : "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n" + k + "\n#EXTINF:1,\nseg1.ts\n#EXTINF:1,\nseg2.ts\n").getBytes());
        long id = add("/hls/master.m3u8", false, TaskType.Automatic);
        waitStatus(id, "Resolution");
        chooseResolution(id, 1);
        waitStatus(id, "Finish");
        assertEquals(3, Plan.getPlan(id).type);
        assertEquals("AES-128", Plan.getPlan(id).m3u8EncryptMethod);
        // At least four loads prove reloading went on after the window slid, and seg1, present in
        // both windows, must be fetched just once.
        assertTrue(loads.get() >= 4);
        assertArrayEquals(join(segs), target(id));
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/hls/seg1.ts")).count());
    }

    @Test
    public void mpdRepresentationChoiceAndLiveUntilFinished() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        byte[] init = bytes(500, 12);
        byte[][] segs = {bytes(2000, 13), bytes(2000, 14), bytes(2000, 15)};
        serve("/mlive/b/init.mp4", init);
        for (int i = 0; i < 3; i++) serve("/mlive/b/" + i + ".m4s", segs[i]);
        // Each load raises r by one, up to 2. S t=0 d=1 r=n stands for n+1 segments with $Time$
        // 0..n, so from the third load on the manifest names 0.m4s, 1.m4s and 2.m4s under b/.
        server.files.put("/mlive/live.mpd", () -> (MPD + "type=\"dynamic\" minimumUpdatePeriod=\"PT0.3S\"><Period>"
                + "<AdaptationSet contentType=\"audio\"><SegmentTemplate initialization=\"$RepresentationID$/init.mp4\""
                + " media=\"$RepresentationID$/$Time$.m4s\"><SegmentTimeline><S t=\"0\" d=\"1\" r=\"" + Math.min(loads.getAndIncrement(), 2)
                + "\"/></SegmentTimeline></SegmentTemplate><Representation id=\"a\"/><Representation id=\"b\"/>"
                + "</AdaptationSet></Period></MPD>").getBytes());
        long id = add("/mlive/live.mpd", false, TaskType.Automatic);
        waitStatus(id, "Resolution");
        // Type 6 is the DASH plan; live auto end is turned off so that only finishPlan ends the
        // recording.
        assertEquals(6, Plan.getPlan(id).type);
        Plan.updateLiveAutoEnd(id, false);
        chooseResolution(id, 1);
        // Waits until all three segments are saved before asking to finish, which moves the plan
        // to "Merging" at once.
        waitFor(() -> "3 segments".equals(Plan.getPlan(id).progressText));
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
        // Length 0 makes HttpServer send chunked data of unknown length; this stream writes a
        // chunk every 20 ms until a write fails.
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
        // The TS stream sends three chunks and then stalls for 5 s, well past the 800 ms live
        // timeout, so the plan ends by timeout with exactly those chunks.
        server.handlers.put("/live.ts", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(join(chunk(0), chunk(1), chunk(2)));
            ex.getResponseBody().flush();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // ends the stall
            }
            ex.close();
        });
        long flv = add("/cam.flv", false, TaskType.FLV_Live);
        long ts = add("/live.ts", false, TaskType.TS_Live);
        assertEquals(7, Plan.getPlan(flv).type);
        assertEquals(8, Plan.getPlan(ts).type);
        waitFor(() -> new File(PathUtil.getTaskDir(app, flv), "file").length() > 5 * 4096);
        Downloader.finishPlan(app, flv);
        waitStatus(flv, "Finish");
        byte[] got = target(flv);
        assertTrue(got.length > 5 * 4096);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The sent stream is rebuilt chunk by chunk until it is at least as long as the saved
        // file, which must equal its prefix: no gaps, repeats or reordering.
        for (int i = 0; sent.size() < got.length; i++) sent.writeBytes(chunk(i));
        assertArrayEquals(Arrays.copyOf(sent.toByteArray(), got.length), got);
        waitStatus(ts, "Finish");
        assertArrayEquals(join(chunk(0), chunk(1), chunk(2)), target(ts));
    }
}
