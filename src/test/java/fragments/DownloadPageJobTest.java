/*
 * Hosts DownloadFragment in a BaseActivity and drives its task list through the Plan store. Plans
 * created with addPlan, changeType and updateStatus appear in the list without a manual refresh,
 * and later progress updates change the rows in place. The tests cover button flags per state, the
 * search filter, moving a plan's folder with the document-tree picker, and the More menu's clear
 * actions. They also cover the Add button, which sends a signed-out user to the premium page and a
 * signed-in premium user to the new-task form filled with the clipboard URL.
 */
package fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JListView;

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
import org.robolectric.shadows.ShadowPopupMenu;

import app.res.IdRes;
import base.ActivityHelper;
import base.BaseActivity;
import res.Ids;
import testing.StandIn;
import com.jalriro.vidcat.VidcatApplication;
import testing.TreeProvider;

/** JOBS 15: the downloads page lists plans live, filters, adds behind the premium check and clears. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class DownloadPageJobTest {
    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * The folder's root is registered as a document tree for the move-folder step.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    BaseActivity activity;
    JListView list;

    /**
     * Creates a plan for name at an address on port 9 of the local host, then sets its type and
     * status, and returns its id. These tests use type 3 only for the live row and type 1 for the
     * others.
     */
    static long plan(String name, int type, String status) {
        DownloadInfo info = new DownloadInfo(null, "http://127.0.0.1:9/" + name);
        info.fileName = name;
        long id = Plan.addPlan(RuntimeEnvironment.getApplication(), info);
        Plan.changeType(id, info.url, type);
        Plan.updateStatus(id, status);
        return id;
    }

    @Before
    public void setUp() {
        ActivityHelper.of(RuntimeEnvironment.getApplication()).initialize();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so the task list view already exists when
        // it is looked up on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, DownloadFragment.newInstance()).commitNow();
        list = ((TaskListView) activity.findViewById(IdRes.taskList)).getListView();
    }

    JSONObject row(int i) {
        return ((JListView.ListItem) list.getAdapter().getItem(i)).data;
    }

    /**
     * Clicks the named button, or none when button is null because the menu is already open. It
     * then picks the item at that position from the latest popup through its click listener.
     */
    void menu(String button, int item) {
        if (button != null) StandIn.click(activity, button);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
    }

    @Test
    public void listsLiveWithButtonsByStateAndFilters() {
        plan("cats.mp4", 1, "Finish");
        long live = plan("live.mp4", 3, "Downloading");
        long failed = plan("dogs.mp4", 1, "Failed");
        // The list fills asynchronously, so the count is awaited. These three rows come in reverse
        // order of creation: dogs, live, cats.
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 3));
        assertEquals("dogs.mp4", row(0).getString("fileName"));
        assertTrue(row(0).getBooleanValue("canStart"));
        // The type-3 downloading row can be finished or paused but shows no speed.
        assertTrue(row(1).getBooleanValue("canFinish") && row(1).getBooleanValue("canPause") && !row(1).getBooleanValue("canShowSpeed"));
        assertTrue(row(2).getBooleanValue("isFinish"));
        // Building the failed row's view checks that its flags reach the buttons: start is visible
        // and pause is gone.
        View failedRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, failedRow.findViewById(Ids.start).getVisibility());
        assertEquals(View.GONE, failedRow.findViewById(Ids.pause).getVisibility());

        // The progress text reaches row 1 without a reload, so only the await is needed.
        Plan.updateProgress(live, 2048, 0, "4 segments");
        assertTrue(StandIn.await(() -> "4 segments".equals(row(1).getString("progress"))));

        StandIn.click(activity, "Search");
        EditText search = activity.findViewById(IdRes.searchInput);
        search.setText("Dogs");
        // The filter applies at once and ignores case, so Dogs matches dogs.mp4 and the count is
        // checked with no wait.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(failed, row(0).getLongValue("id"));

        // Registers the temporary root as a document tree named Other and returns its URI.
        Uri folder = TreeProvider.register(tmp.getRoot(), "Other");
        list.getAdapter().getView(0, null, list).findViewById(Ids.menu).performClick();
        // Item 4 of the row's own menu opens the document-tree picker.
        menu(null, 4);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returning the tree URI as the result stores it as the failed plan's locationUri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(folder));
        assertEquals(folder.toString(), Plan.getPlan(failed).locationUri);
    }

    @Test
    public void clearsCompletedFailedAndAll() {
        long done = plan("a.mp4", 1, "Finish");
        long failed = plan("b.mp4", 1, "Failed");
        long running = plan("c.mp4", 1, "Downloading");
        // More item 0 clears finished plans, item 1 clears failed ones, and item 2 asks for
        // confirmation before clearing all.
        menu("More", 0);
        assertNull(Plan.getPlan(done));
        menu("More", 1);
        assertNull(Plan.getPlan(failed));
        // After the first two clears, only the running plan is left.
        assertEquals(1, list.getAdapter().getCount());
        menu("More", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear-all after confirmation completes on the main looper, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Plan.getPlan(running));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void addFromClipboardNeedsPremium() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://video.example/clip.mp4"));
        StandIn.click(activity, "Add");
        // While signed out, Add starts a ProxyActivity for PremiumActivity from the application
        // context.
        Intent refused = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(refused.getStringExtra("proxyClass").endsWith("PremiumActivity"));

        StandIn.signIn("1001", "ann@example.org");
        standIn.server.setPremium("ann@example.org", "vidcat", "2099-01-01");
        // Cleared so that the earlier refused start is not read as the next one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StandIn.click(activity, "Add");
        // After sign-in the form does not start immediately, so its start is awaited.
        assertTrue(StandIn.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(form.getStringExtra("proxyClass").endsWith("NewTaskActivity"));
        // The form receives the clipboard URL inside a DownloadInfo extra.
        assertEquals("https://video.example/clip.mp4", ((DownloadInfo) form.getSerializableExtra("downloadInfo")).url);
    }
}
