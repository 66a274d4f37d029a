/*
 * Opens the video player under Robolectric and uses its cast dialog against a DLNA renderer
 * running on loopback. The tests check which URI the renderer was told to play, and that files the
 * app serves really come back over HTTP. setUp writes a one-second mu-law WAV to cast.
 * openCastDialog and castTo hold the click-then-idle steps the tests share.
 */
package com.jalriro.player;

import static com.jalriro.player.PlayerJobTest.await;
import static com.jalriro.player.PlayerJobTest.startPlayer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.jalriro.download.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import standin.DlnaRendererStandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 22: the cast button casts a URL or a local file to a renderer, or shows a remote-play address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class CastJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created fresh for each test and stopped in tearDown. Its state and uris show what the cast
     * asked it to do.
     */
    private DlnaRendererStandIn renderer;
    private File file;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        renderer = new DlnaRendererStandIn("127.0.0.1", "Stand-in TV");
        // Set before any player starts; castTo then expects this renderer's name first among those
        // found.
        System.setProperty("cast.ssdp.address", renderer.getSsdpAddress());
        bytes = PlayerJobTest.wav(1, true);
        file = tmp.newFile("clip.wav");
        Files.write(file.toPath(), bytes);
    }

    @After
    public void tearDown() {
        renderer.stop();
    }

    /**
     * Idling the main looper after the button click lets its handler, and anything it posts, run
     * before the caller looks at dialogs.
     */
    private static Dialog openCastDialog(VideoPlayerActivity activity, int button) {
        activity.findViewById(ControlType.Cast.getViewId()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String castTo(String media) throws Exception {
        VideoPlayerActivity activity = startPlayer(null, true, media).get();
        openCastDialog(activity, R.id.castButton);
        // the search's progress dialog first, then the list of renderers found
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog renderers = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 must be the name given to the renderer in setUp.
        assertEquals("Stand-in TV", renderers.getListView().getAdapter().getItem(0));
        PlayerJobTest.pick(0);
        // Waits until the renderer reports PLAYING, then returns the most recent URI it received.
        await(() -> "PLAYING".equals(renderer.state));
        return renderer.uris.get(renderer.uris.size() - 1);
    }

    private static byte[] fetch(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // A Range header must yield 206 and a plain request 200. Any other code fails before the
        // body is read.
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        return IOUtils.toByteArray(connection.getInputStream());
    }

    @Test
    public void castsAUrlAsItIs() throws Exception {
        // A remote URL reaches the renderer unchanged, with no local server in between.
        assertEquals("http://127.0.0.1:9/clip.wav", castTo("http://127.0.0.1:9/clip.wav"));
    }

    @Test
    public void castsALocalFileThroughVideoServer() throws Exception {
        String url = castTo(file.getAbsolutePath());
        // A file path is served over HTTP from this device instead, so the renderer gets a
        // loopback URL. The range bytes=100-199 is inclusive and must return exactly
        // copyOfRange(bytes, 100, 200).
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), fetch(url, "bytes=100-199"));
    }

    @Test
    public void remotePlayShowsAnAddressThatServesTheFile() throws Exception {
        VideoPlayerActivity activity = startPlayer(null, true, file.getAbsolutePath()).get();
        openCastDialog(activity, R.id.remoteButton);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        String url = message.getText().toString().replaceAll("(?s).*(http://\\S+).*", "$1");
        // The address is on the network interface; this machine reaches the server on loopback.
        assertArrayEquals(bytes, fetch(url.replaceAll("//[^:/]+:", "//127.0.0.1:"), null));
    }
}
