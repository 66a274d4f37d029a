/*
 * Checks, one at a time, pieces the player rests on: subtitle shifting, the gesture listener's
 * direction and finger rules, the A-B range view, the choice of ExoPlayer media source and the
 * local video server's byte ranges. Each test builds its piece directly on a bare Robolectric
 * activity, or a proxy player, instead of opening the player, so a failure points at one rule.
 */
package com.jalriro.player;

import static com.jalriro.player.PlayerJobTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.dto.VideoPlayListItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.player.ui.MediaSourceBuilder;
import app.player.ui.SubtitleShifter;
import app.player.ui.TimeRangeView;
import app.player.ui.ViewIds;
import app.server.VideoServer;
import app.server.VideoSource;
import com.jalriro.vidcat.VidcatApplication;

/** The rules the player jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class PlayerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shifterMovesEveryCueAndKeepsTheParsedTimes() throws Exception {
        File srt = tmp.newFile("a.srt");
        // The file has CRLF endings, padded text, an extra blank line and a block with no time
        // line. Its cue numbers 7 and 8 are not kept.
        Files.write(srt.toPath(), ("7\r\n00:01:02,500 --> 00:01:04,000\r\n  first  \r\nsecond\r\n\r\n\r\n"
                + "no time line here\r\n\r\n8\r\n00:00:10,000 --> 00:00:11,000\r\nlast").getBytes());
        SubtitleShifter shifter = SubtitleShifter.parse(Robolectric.buildActivity(Activity.class).get(), Uri.fromFile(srt));
        shifter.setOffset(2000);
        // Offsets replace rather than add up: -500 applies to the parsed times, so 01:02,500
        // becomes 01:02,000, not a net +1500.
        shifter.setOffset(-500);
        // Cues are renumbered from 1, text is trimmed, lines end in LF, and the block without a
        // time line is dropped. Each cue ends with a blank line.
        assertEquals("1\n00:01:02,000 --> 00:01:03,500\nfirst\nsecond\n\n2\n00:00:09,500 --> 00:00:10,500\nlast\n\n",
                shifter.toString());
    }

    @Test
    public void gestureDirectionIsFixedAfterTwentyDpAndASecondFingerEndsSingleMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        View zoom = new View(activity);
        zoom.setId(ViewIds.zoomLayout);
        container.addView(zoom);
        // The container holds the zoom view under ViewIds.zoomLayout, whose scale isZoomedIn
        // follows. The third argument is null.
        GestureListener gesture = new GestureListener(container, new StyledPlayerView(activity), null);

        gesture.onTouch(container, touch(MotionEvent.ACTION_DOWN, 100, 100));
        // 19 px straight down stays under the 20-px threshold, so no direction is set.
        gesture.onTouch(container, touch(MotionEvent.ACTION_MOVE, 100, 119));
        assertNull(gesture.direction);
        // (12, 16) from the start is exactly 20 px away; its larger vertical part gives vertical.
        gesture.onTouch(container, touch(MotionEvent.ACTION_MOVE, 112, 116));
        assertEquals("vertical", gesture.direction);
        // Once fixed, the direction stays even for a plainly horizontal move.
        gesture.onTouch(container, touch(MotionEvent.ACTION_MOVE, 200, 100));
        assertEquals("vertical", gesture.direction);

        // A new DOWN starts a new gesture and clears the direction.
        gesture.onTouch(container, touch(MotionEvent.ACTION_DOWN, 100, 100));
        assertNull(gesture.direction);
        gesture.onTouch(container, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
        MotionEvent one = touch(MotionEvent.ACTION_MOVE, 140, 100);
        // After a second finger has landed, even a one-pointer event is not single-finger, and no
        // direction is set.
        gesture.onTouch(container, one);
        assertNull(gesture.direction);
        assertTrue(!gesture.isSingleFinger(one) && !gesture.isZoomedIn());
        // A scale above 1 counts as zoomed in.
        zoom.setScaleX(1.1f);
        assertTrue(gesture.isZoomedIn());
    }

    @Test
    public void rangeNeedsEndAfterStartAndLoopsBackIntoIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long[] position = {5000};
        List<Long> seeks = Collections.synchronizedList(new ArrayList<>());
        // The proxy returns position[0] for getCurrentPosition and records each one-argument
        // seekTo. Every other call returns null, so any other primitive-returning method the view
        // calls would fail on unboxing.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getCurrentPosition")) {
                        return position[0];
                    }
                    if (method.getName().equals("seekTo") && args.length == 1) {
                        seeks.add((Long) args[0]);
                    }
                    return null;
                });
        TimeRangeView range = new TimeRangeView(activity, player);
        boolean[] finished = {false};
        range.setFinishListener(() -> finished[0] = true);
        // Start is marked at 5000, and then the end is marked at the same 5000.
        range.findViewById(ViewIds.rangeMarkStart).performClick();
        position[0] = 5000;
        range.findViewById(ViewIds.rangeMarkEnd).performClick();
        range.findViewById(ViewIds.rangePlay).performClick();
        // An end equal to the start is rejected, and the panel stays visible.
        assertEquals("end point cannot be less than start point", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, range.getVisibility());

        position[0] = 9000;
        range.findViewById(ViewIds.rangeMarkEnd).performClick();
        range.findViewById(ViewIds.rangePlay).performClick();
        // A valid range hides the panel and starts the loop.
        assertEquals(View.GONE, range.getVisibility());
        // Over a second of real time with the position exactly at the end still brings no seek;
        // only a position past the end loops back.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seeks.isEmpty());
        position[0] = 9001;
        // At 9001, one ms past the end, the view seeks back to the start at 5000.
        PlayerJobTest.await(() -> !seeks.isEmpty());
        assertEquals(Long.valueOf(5000), seeks.get(0));
        // OK ends range mode and calls the finish listener.
        range.findViewById(ViewIds.rangeOk).performClick();
        assertTrue(finished[0]);
    }

    @Test
    public void sourceIsChosenBySchemeAndPathExtension() {
        MediaSourceBuilder builder = new MediaSourceBuilder(Robolectric.buildActivity(Activity.class).get());
        // The extension match ignores case and the query string.
        assertTrue(source(builder, "https://cdn.example/live/index.M3U8?token=1", null) instanceof HlsMediaSource);
        assertTrue(source(builder, "https://cdn.example/v/manifest.mpd", null) instanceof DashMediaSource);
        // rtsp is chosen by scheme. udp, a plain mp4 and a content URI all fall back to a
        // progressive source.
        assertTrue(source(builder, "rtsp://cdn.example/live/stream", null) instanceof RtspMediaSource);
        assertTrue(source(builder, "udp:cdn.example", null) instanceof ProgressiveMediaSource);
        assertTrue(source(builder, "https://cdn.example/v/clip.mp4", null) instanceof ProgressiveMediaSource);
        assertTrue(source(builder, "content://media/external/video/1", null) instanceof ProgressiveMediaSource);
        // A subtitle configuration merges the video source with a subtitle source.
        assertTrue(source(builder, "file:///sdcard/a.mp4", "file:///sdcard/a.srt") instanceof MergingMediaSource);
    }

    private static Object source(MediaSourceBuilder builder, String uri, String subtitle) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri).setTag(new VideoPlayListItem());
        // A SubRip subtitle configuration is added only when a subtitle URI is given.
        if (subtitle != null) {
            item.setSubtitleConfigurations(Collections.singletonList(
                    new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle)).setMimeType("application/x-subrip").build()));
        }
        return builder.createMediaSource(item.build());
    }

    @Test
    public void videoServerAnswersWholeAndByteRanges() throws Exception {
        File file = tmp.newFile("v.mp4");
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) {
            // Byte i holds i mod 256, so each range's content depends on its position.
            bytes[i] = (byte) i;
        }
        Files.write(file.toPath(), bytes);
        VideoSource source = new VideoSource();
        source.uri = Uri.fromFile(file);
        // The size is set by the test, and the Content-Range totals below must match it.
        source.size = bytes.length;
        VideoServer server = new VideoServer(Robolectric.buildActivity(Activity.class).get(), 0, source);
        server.start();
        // The port the server bound to is read back; the path /any is accepted.
        String url = "http://127.0.0.1:" + server.getListeningPort() + "/any";
        try {
            assertEquals("200 1000 null", answer(url, null));
            // Ranges are inclusive: 10-19 is 10 bytes.
            assertEquals("206 10 bytes 10-19/1000", answer(url, "bytes=10-19"));
            // An open end runs to the last byte, 990-999.
            assertEquals("206 10 bytes 990-999/1000", answer(url, "bytes=990-"));
            // An end past the file is clamped to 999, giving 5 bytes.
            assertEquals("206 5 bytes 995-999/1000", answer(url, "bytes=995-5000"));
            assertEquals("416 0 bytes */1000", answer(url, "bytes=1000-"));
        } finally {
            // The server is stopped even when an assert fails.
            server.stop();
        }
    }

    private static String answer(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        int code = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so the error
        // stream is read instead. It can be null when there is no body, which counts as empty.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] body = in == null ? new byte[0] : in.readAllBytes();
        // Status, body length and Content-Range are joined into one string, so each case takes one
        // assertEquals. A missing header prints as null.
        return code + " " + body.length + " " + connection.getHeaderField("Content-Range");
    }
}
