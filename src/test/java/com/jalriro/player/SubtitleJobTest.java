/*
 * Drives the player's subtitle flow end to end under Robolectric, starting from a generated wav
 * clip in a temporary folder. The subtitle control opens a search screen, which opens a download
 * screen listing one result. That file is first saved to a location the user picks, then handed
 * back through both screens to the player, which shows its first cue. Each ProxyActivity screen is
 * built by hand from the intent its caller queued, and results are delivered manually in reverse
 * order: download to search, then search to player. Last, the subtitle is shifted, and the test
 * checks that the player now plays a shifted copy.
 */
package com.jalriro.player;

import static com.jalriro.player.PlayerJobTest.await;
import static com.jalriro.player.PlayerJobTest.click;
import static com.jalriro.player.PlayerJobTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.exoplayer2.ExoPlayer;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.LanguageUtil;
import com.jalriro.juicer.view.JListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.player.ui.ViewIds;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 21: search, save as, download, show and shift a subtitle in the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class SubtitleJobTest {
    @Rule
    public final StandIn standIn = new StandIn();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls until the caller's queue of started-for-result intents yields one aimed at
     * ProxyActivity, then builds and sets up that screen. The matched intent is passed out through
     * started[0] so the test can later return a result for that exact request.
     */
    private static ProxyActivity open(Activity caller, Intent[] started) {
        // the next screen the caller starts (the queue also holds the player's own start)
        assertTrue(StandIn.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            // getNextStartedActivityForResult removes each entry it returns, so while polling, any
            // intent that is not for ProxyActivity, such as the player's own start, is dropped.
            return started[0] != null && ProxyActivity.class.getName().equals(started[0].getComponent().getClassName());
        }));
        return Robolectric.buildActivity(ProxyActivity.class, started[0]).setup().get();
    }

    @Test
    public void searchSaveDownloadShowAndShift() throws Exception {
        File clip = tmp.newFile("Big Buck Bunny.wav");
        Files.write(clip.toPath(), PlayerJobTest.wav(20, true));
        VideoPlayerActivity player = PlayerJobTest.startPlayer(null, true, clip.getAbsolutePath()).get();
        ExoPlayer exo = PlayerJobTest.playerView(player).getPlayer();
        Intent[] searchIntent = new Intent[1];
        Intent[] downloadIntent = new Intent[1];

        click(player, ControlType.Subtitle);
        pick(0);
        ProxyActivity search = open(player, searchIntent);
        EditText keyword = search.findViewById(ViewIds.keyword);
        // The keyword defaults to the clip's file name, with its extension.
        assertEquals("Big Buck Bunny.wav", keyword.getText().toString());
        keyword.setText("bunny big");
        JListView languages = search.findViewById(ViewIds.listView);
        // The position is found by looking up English in LanguageUtil's name list, so the rows
        // must follow that list's order; the click starts the download screen.
        languages.performItemClick(null, LanguageUtil.getLanguageNames().indexOf("English"), 0);

        ProxyActivity download = open(search, downloadIntent);
        JListView results = download.findViewById(ViewIds.listView);
        assertEquals(1, results.getAdapter().getCount());
        String name = "Big Buck Bunny (2008).srt";
        assertEquals(name, results.getAdapter().getItem(0).data.getString("title"));

        // Save As copies the file where the user picks.
        File saved = tmp.newFile("saved.srt");
        results.performItemClick(null, 0, 0);
        pick(1);
        // peek leaves the request in the queue, so its MIME type can be checked before
        // getNextStartedActivityForResult removes it to deliver the picked file.
        assertTrue(StandIn.await(() -> shadowOf(download).peekNextStartedActivityForResult() != null));
        assertEquals("application/x-subrip", shadowOf(download).peekNextStartedActivityForResult().intent.getType());
        shadowOf(download).receiveResult(shadowOf(download).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("save success", ShadowToast.getTextOfLatestToast());
        String srt = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The saved copy starts with the first cue, which runs from 1 s to 4 s.
        assertTrue(srt, srt.startsWith("1\n00:00:01,000 --> 00:00:04,000\nA big rabbit wakes up."));

        // Download hands the file back through both screens to the player, which shows it.
        results.performItemClick(null, 0, 0);
        pick(0);
        assertTrue(StandIn.await(download::isFinishing));
        // The download screen finishes on its own; its result intent is passed to search by hand,
        // and search then finishes as well.
        shadowOf(search).receiveResult(downloadIntent[0], Activity.RESULT_OK, shadowOf(download).getResultIntent());
        assertTrue(search.isFinishing());
        shadowOf(player).receiveResult(searchIntent[0], Activity.RESULT_OK, shadowOf(search).getResultIntent());
        exo.play();
        // Cues appear only once playback reaches the first cue at 1 s, so the test waits rather
        // than checking at once.
        await(() -> !exo.getCurrentCues().cues.isEmpty());
        assertEquals("A big rabbit wakes up.", exo.getCurrentCues().cues.get(0).text.toString());

        // Shift by +300 ms: the player gets a shifted copy.
        click(player, ControlType.Subtitle);
        pick(1);
        Dialog delay = ShadowDialog.getLatestDialog();
        // Three presses add 300 ms in total, so each press adds 100 ms: 00:00:01,000 becomes
        // 00:00:01,300 and 00:00:04,000 becomes 00:00:04,300, as the final assertion checks.
        for (int i = 0; i < 3; i++) {
            delay.findViewById(ViewIds.plus).performClick();
        }
        delay.findViewById(ViewIds.ok).performClick();
        // The shifted copy is written to the file named "subtitle" in the app's file storage, and
        // the media item's first subtitle configuration must point there.
        Uri shifted = Uri.fromFile(player.getFileStreamPath("subtitle"));
        await(() -> !exo.getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty()
                && shifted.equals(exo.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri));
        srt = new String(Files.readAllBytes(player.getFileStreamPath("subtitle").toPath()), StandardCharsets.UTF_8);
        assertTrue(srt, srt.startsWith("1\n00:00:01,300 --> 00:00:04,300\nA big rabbit wakes up."));
    }
}
