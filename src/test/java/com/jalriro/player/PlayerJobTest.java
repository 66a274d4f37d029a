/*
 * Plays temporary WAV files through VideoPlayerActivity under Robolectric: from a loopback HTTP
 * server, from a file path and from a content provider. It also checks each on-screen control, the
 * touch gestures and the notification actions. setUp writes the clips and starts the server.
 * startPlayer builds the activity from the intent VideoPlayerActivity.start produces, and keeps
 * its player in the static current so await can report it on failure. await, click, pick and press
 * advance the main looper after acting, so posted work runs before the asserts; CastJobTest and
 * PlayerRulesTest reuse these helpers.
 */
package com.jalriro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.jalriro.player.dto.VideoPlayListItem;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.jalriro.vidcat.VidcatApplication;

/** JOBS 20: the player plays a URL with headers, a file and a content URI. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class PlayerJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Synchronized because the server's handler adds to it on the server's thread while the test
     * thread reads it.
     */
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static so the static MediaProvider and the static helpers can reach the files. Each setUp
     * replaces them with files in that test's temporary folder.
     */
    static File media;
    static File shortClip;
    /**
     * The player from the latest startPlayer call, read by await to describe a timeout. It stays
     * null until the first start.
     */
    static ExoPlayer current;
    /**
     * A 30-second mu-law clip whose position follows the test clock, giving controls and gestures
     * room to seek.
     */
    private File clock;

    @Before
    public void setUp() throws Exception {
        media = tmp.newFile("clip.wav");
        // 30 s of 16-bit PCM is 8000 × 2 × 30 = 480000 data bytes after the 44-byte header.
        Files.write(media.toPath(), wav(30, false));
        clock = tmp.newFile("clock.wav");
        Files.write(clock.toPath(), wav(30, true));
        shortClip = tmp.newFile("short.wav");
        Files.write(shortClip.toPath(), wav(1, true));
        byte[] body = Files.readAllBytes(shortClip.toPath());
        // Port 0 takes any free port, which the tests read back from getAddress. The server
        // listens on loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.wav", ex -> {
            // A missing header is recorded as the string "null", so tokens.contains("secret")
            // passes only when the player forwarded the item's headers.
            tokens.add(String.valueOf(ex.getRequestHeaders().getFirst("X-Token")));
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // The exact length of the one-second clip is declared, so the response is a complete
            // fixed-length body.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Robolectric.setupContentProvider(MediaProvider.class, "test.media");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Mono 8 kHz WAV: 16-bit PCM, which ExoPlayer plays through the audio sink, or G.711 mu-law,
     * which has no decoder here, so the player runs on its own clock and the position moves with
     * the test's clock.
     */
    public static byte[] wav(int seconds, boolean muLaw) {
        // Bytes per sample are 1 for mu-law and 2 for 16-bit PCM. The sample data itself is left
        // as zeros by allocate.
        int bytes = muLaw ? 1 : 2;
        int data = 8000 * bytes * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // This is the standard 44-byte RIFF/WAVE header. The RIFF size is the file length minus 8
        // (36 + data). Then comes a 16-byte fmt chunk: format 7 (mu-law) or 1 (PCM), one channel,
        // 8000 Hz, byte rate 8000 × bytes, block align bytes and 8 × bytes bits. Last is the data
        // chunk size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) (muLaw ? 7 : 1))
                .putShort((short) 1).putInt(8000).putInt(8000 * bytes).putShort((short) bytes).putShort((short) (8 * bytes))
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds. Each round advances the main looper by 20 ms of virtual time (about
        // 20 s in all) and sleeps 5 ms of real time, so the player's own threads and the server
        // can make progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        // The condition is checked once more, so one that turned true in the last round passes. On
        // failure the message gives the state, item index, position and error of current, or null
        // when no player was started.
        assertTrue("condition not met in time; player " + (current == null ? null : current.getPlaybackState() + " at "
                + current.getCurrentMediaItemIndex() + "/" + current.getCurrentPosition() + ", " + current.getPlayerError()),
                condition.getAsBoolean());
    }

    /**
     * Opens the player on the list; paused, it holds still at the start, which the controls need
     * (under Robolectric the audio sink takes a clip as fast as it is written).
     */
    static ActivityController<VideoPlayerActivity> startPlayer(VideoPlayerSetting setting, boolean paused, String... uris) {
        // Every item carries the header X-Token: secret, which the server in setUp records.
        List<VideoPlayListItem> list = new ArrayList<>();
        for (String uri : uris) {
            VideoPlayListItem item = new VideoPlayListItem();
            item.videoUri = uri;
            item.headers = Collections.singletonMap("X-Token", "secret");
            list.add(item);
        }
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // start only fills in an Intent. Robolectric records it on the launcher instead of
        // launching it, and the next line fetches it to build the activity.
        VideoPlayerActivity.start(launcher, list, 0, setting);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Only create() has run, so the player exists but the activity has not yet been started or
        // resumed.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).create();
        current = playerView(controller.get()).getPlayer();
        // The pause comes between create and the rest of the lifecycle, so the player is already
        // paused when the activity resumes.
        if (paused) {
            current.pause();
        }
        // The controller is returned so each test can drive pause, stop and destroy itself.
        return controller.start().resume().visible();
    }

    public static VideoPlayerView playerView(Activity activity) {
        return activity.findViewById(app.player.ui.ViewIds.videoPlayerView);
    }

    static void click(Activity activity, ControlType type) {
        activity.findViewById(type.getViewId()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(int item) {
        // Clicks the given list item of the latest AlertDialog, then idles so its handler runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsUrlFileAndContentUriInTurn() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.wav";
        // Not paused, so the three items play one after another: over HTTP, from a plain path,
        // then through the content provider.
        ActivityController<VideoPlayerActivity> controller = startPlayer(null, false, url, shortClip.getAbsolutePath(),
                "content://test.media/clip.wav");
        ExoPlayer player = playerView(controller.get()).getPlayer();

        // The player moves on only after playing an item to its end without error.
        await(() -> player.getCurrentMediaItemIndex() == 2 && player.getPlaybackState() == Player.STATE_ENDED);
        assertNull(player.getPlayerError());
        // Shows that the item's headers reached the HTTP request.
        assertTrue(tokens.contains("secret"));
        assertEquals("file://" + shortClip.getAbsolutePath(), player.getMediaItemAt(1).localConfiguration.uri.toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void everyControlDoesItsJob() throws Exception {
        String file = clock.getAbsolutePath();
        // Two clock items and then the PCM clip give room for Previous and Next, plus a last item
        // with an audio track.
        ActivityController<VideoPlayerActivity> controller = startPlayer(null, true, file, file, media.getAbsolutePath());
        VideoPlayerActivity activity = controller.get();
        VideoPlayerView view = playerView(activity);
        ExoPlayer player = view.getPlayer();
        await(() -> player.getPlaybackState() == Player.STATE_READY);

        // click idles the looper, so the player's state can be read straight after. Two Shuffle
        // clicks turn it on, then off.
        click(activity, ControlType.Shuffle);
        assertTrue(player.getShuffleModeEnabled());
        click(activity, ControlType.Shuffle);
        assertFalse(player.getShuffleModeEnabled());
        click(activity, ControlType.RepeatType);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        click(activity, ControlType.Mute);
        assertEquals(0f, player.getVolume(), 0f);
        click(activity, ControlType.ScaleType);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((StyledPlayerView) activity.findViewById(
                app.player.ui.ViewIds.exoPlayerView)).getResizeMode());
        click(activity, ControlType.Speed);
        // Item 5 of the speed list is 2x.
        pick(5);
        assertEquals(2f, player.getPlaybackParameters().speed, 0f);
        click(activity, ControlType.PlayList);
        // Item 2 of the playlist dialog jumps to the third item, the PCM clip.
        pick(2);
        assertEquals(2, player.getCurrentMediaItemIndex());
        click(activity, ControlType.Previous);
        assertEquals(1, player.getCurrentMediaItemIndex());
        click(activity, ControlType.Next);
        assertEquals(2, player.getCurrentMediaItemIndex());
        // The new item's tracks are known only once it is prepared, so the audio-track dialog
        // waits for them.
        await(() -> player.getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        click(activity, ControlType.AudioTrack);
        pick(0);
        // Picking a track leaves an override in the track selection parameters.
        assertFalse(player.getTrackSelectionParameters().overrides.isEmpty());
        click(activity, ControlType.Subtitle);
        // Item 1 of the subtitle dialog ends in the toast asking for an srt file.
        pick(1);
        assertEquals("please load a srt subtitle", ShadowToast.getTextOfLatestToast());
        click(activity, ControlType.PictureInPicture);
        assertTrue(activity.isInPictureInPictureMode());

        // Range panel, lock and full screen each take the back press first.
        click(activity, ControlType.ABRepeat);
        View range = activity.findViewById(app.player.ui.ViewIds.rangeCancel);
        assertTrue(range.isShown());
        assertTrue(view.handleBack());
        assertFalse(range.isShown());
        click(activity, ControlType.Lock);
        // Lock hides the Close control, and the next back press is taken by the lock.
        assertEquals(View.GONE, activity.findViewById(ControlType.Close.getViewId()).getVisibility());
        assertTrue(view.handleBack());
        click(activity, ControlType.Lock);
        // The second Lock click unlocks before full screen is tried. Full screen asks for sensor
        // landscape, and back returns the orientation to unspecified without finishing the
        // activity.
        click(activity, ControlType.FullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(view.handleBack());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        click(activity, ControlType.Close);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    static MotionEvent touch(int action, float... xy) {
        // xy holds one x,y pair per pointer, and each pointer id is its index 0..n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0 and the precisions 1. For ACTION_POINTER_DOWN the caller ORs
        // the pointer index into the action.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Splits the drag into four equal moves ending at (x1, y1), so a threshold crossed partway
     * shows on an intermediate move. v must be a VideoPlayerView, since each step waits on its
     * player.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) throws InterruptedException {
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4));
            // lets a seek finish, as the time between two moves of a finger would
            await(() -> ((VideoPlayerView) v).getPlayer().getPlaybackState() == Player.STATE_READY);
        }
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x1, y1));
    }

    @Test
    public void gesturesChangeBrightnessVolumePositionAndZoom() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Volume starts at 3 so that the five-step rise below can be checked as 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<VideoPlayerActivity> controller = startPlayer(null, true, clock.getAbsolutePath());
        VideoPlayerActivity activity = controller.get();
        ExoPlayer player = playerView(activity).getPlayer();
        await(() -> player.getPlaybackState() == Player.STATE_READY);
        // The gestures go to the player view itself, whose size gives the halves and the midpoints
        // used below.
        View surface = playerView(activity);
        float w = surface.getWidth();
        float h = surface.getHeight();

        // Under 20 dp the direction is not yet known, so nothing changes.
        long position = player.getCurrentPosition();
        // The drags below use pixel offsets that match the dp counts in the comments (15 px under
        // 20 dp, 100 px for 100 dp), which holds at a density of 1.
        drag(surface, w / 2, h / 2, w / 2 + 15, h / 2);
        assertEquals(position, player.getCurrentPosition(), 100);
        // Up on the left half: every 2 dp one brightness step (100 dp from 128 gives 178).
        drag(surface, w / 4, h - 10, w / 4, h - 110);
        // Window brightness is a 0..1 fraction; times 255 and rounded, it is compared in steps.
        assertEquals(178, Math.round(activity.getWindow().getAttributes().screenBrightness * 255));
        // Up on the right half: every 20 dp one volume step.
        drag(surface, w * 3 / 4, h - 10, w * 3 / 4, h - 110);
        // 100 / 20 = 5 steps up from 3 gives 8.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Right: every 3 dp one second.
        drag(surface, 10, h / 2, 40, h / 2);
        // A horizontal 30-px drag is 30 / 3 = 10 seconds, checked against the position from before
        // within one second. The earlier vertical drags did not move it.
        assertEquals(position + 10000, player.getCurrentPosition(), 1000);
        // A tap leaves paused media paused.
        player.pause();
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 2));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, w / 2, h / 2));
        assertFalse(player.getPlayWhenReady());
        // Two fingers moving apart zoom in, from where both are when the second lands.
        View zoom = activity.findViewById(app.player.ui.ViewIds.zoomLayout);
        // The first finger moves 15 px, under the threshold, so no single-finger mode is fixed
        // before the second lands 50 px away. Spreading the fingers to 100 px apart gives 100 / 50
        // = 2.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 85, 200));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 85, 200, 135, 200));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 200, 180, 200));
        assertEquals(2f, zoom.getScaleX(), 0.01f);
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationButtonsActAndBackKeepsPlayingInBackground() throws Exception {
        VideoPlayerSetting setting = new VideoPlayerSetting();
        // Background play lets a back press leave the activity and the player running.
        setting.backgroundPlay = true;
        ActivityController<VideoPlayerActivity> controller = startPlayer(setting, true, clock.getAbsolutePath(), clock.getAbsolutePath());
        VideoPlayerActivity activity = controller.get();
        ExoPlayer player = playerView(activity).getPlayer();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        await(() -> player.getPlaybackState() == Player.STATE_READY);

        // The notification has id 1000. Actions 0, 1 and 2 act as previous, play/pause and next,
        // as the presses below show.
        Notification.Action[] actions = shadowOf(manager).getNotification(1000).actions;
        press(actions[2]);
        assertEquals(1, player.getCurrentMediaItemIndex());
        press(actions[0]);
        assertEquals(0, player.getCurrentMediaItemIndex());
        // Still paused from startPlayer, so the middle action offers Play.
        assertEquals("Play", actions[1].title);
        press(actions[1]);
        await(player::isPlaying);
        // The notification is rebuilt once playing, so its actions are fetched again to see the
        // new title.
        actions = shadowOf(manager).getNotification(1000).actions;
        assertEquals("Pause", actions[1].title);
        press(actions[1]);
        assertFalse(player.getPlayWhenReady());
        // Playing again, so the back press below can be checked against a player that should keep
        // going.
        player.play();

        activity.getOnBackPressedDispatcher().onBackPressed();
        // With backgroundPlay set, going through onPause neither finishes the activity nor stops
        // playback.
        controller.pause();
        assertFalse(activity.isFinishing());
        assertTrue(player.getPlayWhenReady());
        controller.stop().destroy();
        // Destroying the activity removes the notification.
        assertNull(shadowOf(manager).getNotification(1000));

        // Without a setting there is no background play, and back finishes the activity.
        controller = startPlayer(null, true, clock.getAbsolutePath());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    static void press(Notification.Action action) {
        // The Intent saved in the PendingIntent is broadcast directly, as a tap on the action
        // would send it. Idling lets the receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(action.actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the test's media file under content://test.media/. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri and mode are ignored: every content URI under test.media opens the
            // one-second clip read-only.
            return ParcelFileDescriptor.open(shortClip, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // query, insert, delete and update are not exercised here; they return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
