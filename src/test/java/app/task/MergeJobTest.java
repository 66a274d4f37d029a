/*
 * Tests the merge screen under Robolectric against files in a temporary folder registered as a
 * document tree named Movies. plan() records a finished task of a given type, file() writes its
 * pieces into the task's directory, choose() picks a mode and returns the merge screen, and
 * merge() taps Merge and waits for the result dialog. The first test joins four segment files byte
 * for byte, then checks a refused mode and two error toasts. The second muxes two MP4 pieces in
 * software mode and follows a failed hardware merge to its log screen.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.core.PathUtil;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

import base.ActivityHelper;
import res.Ids;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;
import testing.TreeProvider;

/** JOBS 18: choose a merge mode, merge a task's files into its folder, see the log of a failed merge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class MergeJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    Uri location;

    @Before
    public void setUp() {
        // ActivityHelper is initialised before any screen is built.
        app = RuntimeEnvironment.getApplication();
        ActivityHelper.of(app).initialize();
        // Every task planned below saves into this tree Uri, which maps to tmp/Movies.
        location = TreeProvider.register(tmp.getRoot(), "Movies");
    }

    /**
     * Adds a task saved to the Movies tree, changes it to the given numeric type and marks it
     * Finish. The task id is returned for file() and choose().
     */
    long plan(int type, String name) {
        DownloadInfo info = new DownloadInfo(null, "http://127.0.0.1:9/" + name);
        info.fileName = name;
        info.location = location.toString();
        long id = Plan.addPlan(app, info);
        Plan.changeType(id, info.url, type);
        Plan.updateStatus(id, "Finish");
        return id;
    }

    File file(long id, String name, byte[] data) throws Exception {
        // The merge reads its pieces from the task's own directory, not from the save location.
        File f = new File(PathUtil.getTaskDir(app, id), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Opens the mode screen for the task, taps the mode and returns the merge screen. */
    ProxyActivity choose(long id, String mode) {
        // The mode screen is opened from a fresh BaseActivity for the given task id.
        TranscodeChoiceActivity.start(Robolectric.buildActivity(base.BaseActivity.class).setup().get(), id);
        ProxyActivity choice = StandIn.startNext();
        StandIn.click(choice, mode);
        // When the mode is refused, no screen is started and null is returned. Otherwise the merge
        // screen is built from the started intent.
        return shadowOf(app).peekNextStartedActivity() == null ? null : StandIn.startNext();
    }

    void merge(ProxyActivity screen) {
        StandIn.click(screen, "Merge");
        // ProgressDialog is itself an AlertDialog. The wait therefore skips the one shown while
        // merging and stops at the result dialog.
        assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
    }

    /** A small AAC stream (ADTS frames) put into an MP4 with mp4parser. */
    static byte[] mp4(File dir, int frames) throws Exception {
        // Each frame is 57 bytes: a 7-byte header whose shifted bytes carry the length 57,
        // followed by 50 zero bytes.
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            int len = 57;
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (len >> 11)),
                    (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
            adts.write(new byte[len - 7]);
        }
        // The files are named by frame count, so the 20- and 30-frame streams do not overwrite
        // each other.
        File aac = new File(dir, "a" + frames + ".aac");
        Files.write(aac.toPath(), adts.toByteArray());
        Movie movie = new Movie();
        // mp4parser reads the ADTS file as one AAC track. The container written from it is
        // returned as bytes.
        movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aac)));
        File out = new File(dir, "a" + frames + ".mp4");
        try (FileOutputStream os = new FileOutputStream(out)) {
            new DefaultMp4Builder().build(movie).writeContainer(os.getChannel());
        }
        return Files.readAllBytes(out.toPath());
    }

    @Test
    public void joinsM3u8SegmentsWithoutTranscoding() throws Exception {
        long id = plan(2, "video.ts");
        byte[][] segs = {"seg-zero ".getBytes(), "seg-one ".getBytes(), "seg-two".getBytes()};
        // With pieces 0, 1, 2 and 10, the joined output puts seg-ten last. This shows ordering by
        // number, where a text sort would put 10 before 2.
        for (int i = 0; i < 3; i++) file(id, i + ".ts", segs[i]);
        file(id, "10.ts", "seg-ten".getBytes());
        ProxyActivity screen = choose(id, "Join without transcoding");
        assertEquals("without-transcoding", ((TextView) screen.findViewById(Ids.merge_type)).getText().toString());
        // All four piece files are listed.
        assertEquals(4, ((JListView) screen.findViewById(Ids.file_list)).getAdapter().getCount());
        merge(screen);
        assertEquals("Merge finish", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        File merged = new File(tmp.getRoot(), "Movies/video.ts");
        assertTrue(StandIn.await(merged::exists));
        // The pieces are concatenated with nothing between them.
        assertEquals("seg-zero seg-one seg-twoseg-ten", new String(Files.readAllBytes(merged.toPath())));

        long mpd = plan(5, "dash.mp4");
        // A type 5 task is refused for joining. No merge screen opens, and a toast explains why.
        assertNull(choose(mpd, "Join without transcoding"));
        assertEquals("mpd not support", ShadowToast.getTextOfLatestToast());

        // a task with nothing to merge, and a folder that is gone, end with a message
        StandIn.click(choose(plan(1, "clip.mp4"), "Hardware transcoding"), "Merge");
        // The progress dialog is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("merge fail"));
        long gone = plan(2, "gone.ts");
        file(gone, "0.ts", "x".getBytes());
        ProxyActivity again = choose(gone, "Join without transcoding");
        // The folder is deleted after the screen opened, so saving the merged file fails.
        FileUtils.deleteDirectory(new File(tmp.getRoot(), "Movies"));
        StandIn.click(again, "Merge");
        // The failure is reported asynchronously, and String.valueOf keeps the check safe while no
        // toast exists yet.
        assertTrue(StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("save file error")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void softwareModeMuxesMpdStreamsAndAFailedMergeShowsTheLog() throws Exception {
        long id = plan(5, "dash.mp4");
        // Each stream gets a .list file with one address and a single piece numbered 0.
        file(id, "v.list", "http://x/v1\n".getBytes());
        file(id, "v0.m4s", mp4(tmp.getRoot(), 20));
        file(id, "a.list", "http://x/a1\n".getBytes());
        file(id, "a0.m4s", mp4(tmp.getRoot(), 30));
        ProxyActivity screen = choose(id, "Software transcoding");
        ((View) screen.findViewById(Ids.audio_codec).getParent()).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        merge(screen);
        File merged = new File(tmp.getRoot(), "Movies/dash.mp4");
        assertTrue(StandIn.await(() -> merged.length() > 0));
        // Both streams end up as tracks of the one output file.
        assertEquals(2, MovieCreator.build(merged.getAbsolutePath()).getTracks().size());
        // The merge writes a log named log into the task directory.
        String log = new String(Files.readAllBytes(new File(PathUtil.getTaskDir(app, id), "log").toPath()));
        assertTrue(log.contains("mode=software audio=aac"));

        long bad = plan(6, "live.mp4");
        file(bad, "v.list", "http://x/v1\n".getBytes());
        // A piece that is not an MP4 makes the hardware merge fail.
        file(bad, "v0.m4s", "not an mp4".getBytes());
        ProxyActivity failing = choose(bad, "Hardware transcoding");
        merge(failing);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Merge failed, go to see logs?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the log screen start after the dialog's positive button.
        shadowOf(Looper.getMainLooper()).idle();
        ProxyActivity logScreen = StandIn.startNext();
        String shown = ((TextView) logScreen.findViewById(Ids.log_text)).getText().toString();
        assertTrue(shown.contains("mode=hardware") && shown.contains("failed"));
    }
}
