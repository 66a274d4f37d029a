/*
 * Tests the new download form under Robolectric against a local MediaServer, with downloads saved
 * to a temporary folder registered as the Movies tree. open() starts the form for a result and
 * builds it from the started intent. returnResult() waits for the form to finish and delivers its
 * result to the caller, whose callback adds the DownloadInfo to results. The first test uses the
 * pro config and checks the name from Content-Disposition, header filtering, input errors, the
 * type choice and the content-length check. The second uses the free config, where raw headers are
 * hidden and an M3U8 file is picked.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.Downloader;
import base.ActivityHelper;
import base.BaseActivity;
import download.FreeDownloadConfig;
import download.ProDownloadConfig;
import res.Ids;
import testing.MediaServer;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;
import testing.TreeProvider;

/** JOBS 16: the new download form fills itself from the address, checks input and returns the task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class NewTaskJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MediaServer server;
    Uri location;
    BaseActivity caller;
    /**
     * Filled by the callback given to startForResult, in the order results come back.
     */
    final List<DownloadInfo> results = new ArrayList<>();
    /**
     * The form's starting intent, kept so returnResult can deliver the result against it.
     */
    Intent request;

    @Before
    public void setUp() throws Exception {
        ActivityHelper.of(RuntimeEnvironment.getApplication()).initialize();
        location = TreeProvider.register(tmp.getRoot(), "Movies");
        // The default save location, which the form shows by its folder name.
        KeyValueUtil.put("DownloadLocation", location.toString());
        server = new MediaServer();
        // /get answers with 3000 zero bytes and names the file clip.mkv, so the form can fill the
        // name from the response.
        server.handlers.put("/get", ex -> {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"clip.mkv\"");
            ex.sendResponseHeaders(200, 3000);
            ex.getResponseBody().write(new byte[3000]);
            ex.close();
        });
        caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start a fresh one.
        server.stop();
    }

    ProxyActivity open(DownloadInfo info) {
        NewTaskActivity.startForResult(caller, info, true, true, results::add);
        request = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
    }

    void returnResult(ProxyActivity screen) {
        assertTrue(StandIn.await(screen::isFinishing));
        // Robolectric does not hand the form's result back to the caller by itself.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void fillsChecksAndReturnsTheTask() {
        // The first predicate is what makes the .flv address below read as FLV Live.
        Downloader.setHost(new ProDownloadConfig(u -> u.endsWith(".flv"), u -> u.endsWith(".ts")));
        DownloadInfo info = new DownloadInfo("https://page.example/", server.url("/get"));
        // Only Referer appears in the headers field afterwards, so Range is left out when the form
        // fills it.
        info.headers = new java.util.HashMap<>(Map.of("Referer", "https://page.example/", "Range", "bytes=0-"));
        ProxyActivity screen = open(info);
        EditText name = screen.findViewById(Ids.file_name);
        EditText headers = screen.findViewById(Ids.headers);
        // The name arrives from the server response, so it is polled.
        assertTrue(StandIn.await(() -> "clip.mkv".equals(name.getText().toString())));
        assertEquals(View.VISIBLE, headers.getVisibility());
        assertEquals("Referer:https://page.example/\n", headers.getText().toString());
        assertEquals("Movies", ((TextView) screen.findViewById(Ids.location)).getText().toString());

        name.setText("");
        StandIn.click(screen, "OK");
        // An empty name is rejected first.
        assertEquals("filename is null", ShadowToast.getTextOfLatestToast());
        name.setText("clip");
        StandIn.click(screen, "OK");
        // A name without an extension is rejected next.
        assertEquals("error filename without extension", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(Ids.url)).setText(server.url("/cam.flv"));
        assertEquals("FLV Live", ((TextView) screen.findViewById(Ids.task_type)).getText().toString());
        ((View) screen.findViewById(Ids.task_type).getParent()).performClick();
        // Item 2 of the type list is chosen, and the returned task's type is TS_Live.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        name.setText("cam.ts");
        // Typed as Name: value lines with a space after the colon. The returned Cookie is a=1 with
        // no leading space.
        headers.setText("Referer: https://page.example/\nCookie: a=1");
        ((SwitchCompat) screen.findViewById(Ids.parallel)).setChecked(true);
        StandIn.click(screen, "OK");
        // With nothing served at /cam.flv yet, OK ends in this toast and the form stays open.
        assertTrue(StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("fail to read content length")));
        // Once a 3000-byte file is served there, the second OK completes.
        server.files.put("/cam.flv", () -> new byte[3000]);
        StandIn.click(screen, "OK");
        returnResult(screen);
        DownloadInfo got = results.get(0);
        assertEquals(server.url("/cam.flv"), got.url);
        assertEquals("cam.ts", got.fileName);
        assertEquals(TaskType.TS_Live, got.taskType);
        assertEquals("a=1", got.headers.get("Cookie"));
        assertFalse(got.parallel);
        // The location is inside the chosen tree.
        assertTrue(got.location.startsWith(location.toString()));
    }

    @Test
    public void freeVersionHidesHeadersAndPicksAnM3u8File() throws Exception {
        // The second predicate matches nothing in the free config.
        Downloader.setHost(new FreeDownloadConfig(u -> u.endsWith(".flv"), u -> false));
        ProxyActivity screen = open(new DownloadInfo(null, ""));
        ((EditText) screen.findViewById(Ids.url)).setText("http://cdn.example/cam.flv");
        assertEquals("FLV Live", ((TextView) screen.findViewById(Ids.task_type)).getText().toString());
        // The editable headers field is hidden in the free version, and only a preview shows.
        assertEquals(View.GONE, screen.findViewById(Ids.headers).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(Ids.headers_preview).getVisibility());

        Files.write(new File(tmp.getRoot(), "Movies/list.m3u8").toPath(), "#EXTM3U\n".getBytes());
        // The document Uri the picker would return for the file just written into Movies.
        Uri picked = DocumentsContract.buildDocumentUriUsingTree(location, "Movies/list.m3u8");
        StandIn.click(screen, "M3U8 file");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The M3U8 button opens the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The pick result is delivered by hand, after which the form finishes.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        returnResult(screen);
        assertEquals(picked.toString(), results.get(0).url);
        // The picked Uri becomes the address, and the name falls back to video.mp4.
        assertEquals("video.mp4", results.get(0).fileName);
    }
}
