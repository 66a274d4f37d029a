/*
 * Robolectric tests drive the history screen through its real start path. setUp seeds three
 * History entries: one saved directly with a time two days back, and two added now through
 * addHistory. It then starts HistoryActivity from a plain BaseActivity, with a callback that
 * records picked URLs, and builds the ProxyActivity from the captured intent. The tests read rows
 * as JSON data, tap items and popup-menu entries, and pass the screen's result back to the caller
 * so the callback fires. Loading completes later on the main looper, so every count check goes
 * through waitFor.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.common.util.DbUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.entity.History;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.res.IdRes;
import base.ActivityHelper;
import base.BaseActivity;
import com.jalriro.vidcat.VidcatApplication;

/** JOBS 7: the history screen lists by day, searches, filters by site, deletes and returns a URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class HistoryJobTest {
    /**
     * One day in milliseconds; subtracting 2 * DAY puts the seeded entry on an earlier day than
     * the two added now, which gives the list a second date header.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Fills only after receiveResult delivers the screen's result to the caller, not when the row
     * is tapped.
     */
    private final List<String> picked = new ArrayList<>();
    private BaseActivity caller;
    private ProxyActivity screen;
    private JListView listView;
    private Intent request;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityHelper.of(app).initialize();
        History old = new History();
        old.title = "Old news";
        old.url = "https://news.example/old";
        old.time = System.currentTimeMillis() - 2 * DAY;
        DbUtil.save(old);
        History.addHistory("Cats", "https://video.example/cats");
        History.addHistory("Dogs", "https://video.example/dogs");

        caller = Robolectric.buildActivity(BaseActivity.class).setup().get();
        HistoryActivity.startActivity(caller, picked::add);
        request = shadowOf(caller).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
        listView = screen.findViewById(IdRes.listView);
        // Five rows are three entries plus two date headers: today's header, Dogs, Cats, then the
        // older header and Old news.
        waitFor(() -> listView.getAdapter().getCount() == 5);
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 10 ms between checks, so it waits
     * about two seconds at most; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into an unchecked exception, so waitFor and the lambdas that
                // call it need no throws clause.
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private JSONObject row(int position) {
        // The cast assumes every adapter item, headers included, is a JListView.ListItem.
        return ((JListView.ListItem) listView.getAdapter().getItem(position)).data;
    }

    /**
     * Builds a fresh row view for the position, clicks its more button, then calls the latest
     * popup menu's click listener directly with the 0-based menu item.
     */
    private void childMenu(int position, int menuItem) {
        View rowView = listView.getAdapter().getView(position, null, listView);
        rowView.findViewById(IdRes.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(menuItem));
    }

    @Test
    public void listsByDayAndReturnsTheTappedUrl() {
        // Row 0 is a date header whose title has the yyyy-MM-dd shape; Dogs precedes Cats because
        // it was added later.
        assertTrue(row(0).getString("title").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("Dogs", row(1).getString("title"));
        assertEquals("Cats", row(2).getString("title"));
        assertEquals("Old news", row(4).getString("title"));

        // Tapping position 2 (Cats) only finishes the screen with a result; picked receives the
        // URL once the result is routed back to the caller.
        listView.performItemClick(null, 2, 0);
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(List.of("https://video.example/cats"), picked);
    }

    @Test
    public void searchesFiltersBySiteDeletesAndClears() {
        EditText search = screen.findViewById(IdRes.searchInput);
        search.setText("news");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "news" matches only Old news, so two rows remain: its day header and the entry.
        waitFor(() -> listView.getAdapter().getCount() == 2);

        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> listView.getAdapter().getCount() == 5);
        // Menu item 0 on the Dogs row puts its host into the search box and filters by that site,
        // leaving today's header, Dogs and Cats.
        childMenu(1, 0);
        waitFor(() -> listView.getAdapter().getCount() == 3);
        assertEquals("video.example", search.getText().toString());

        // Menu item 1 deletes Dogs, leaving the header with Cats at row 1.
        childMenu(1, 1);
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals("Cats", row(1).getString("title"));

        // The confirmation dialog must be accepted before anything is cleared; storage is then
        // checked as well as the list.
        clickClear();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> listView.getAdapter().getCount() == 0);
        assertEquals(0, History.getHistory(10, "").size());
    }

    /**
     * Finds the button by its visible text and clicks the first match; an empty result would
     * throw.
     */
    private void clickClear() {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, "Clear all", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
