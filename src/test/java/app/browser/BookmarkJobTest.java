/*
 * Robolectric test that follows a bookmark end to end. A page opened in a tab is bookmarked, then
 * its row is renamed and its URL changed through the row menu. The test then exports to a document
 * in a tree registered over the temporary folder, empties the list, imports the file back, and
 * opens the row. Opening sends the result back to the home screen. Both @Rule fields are set up
 * and torn down around the single test.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.browser.BrowserTab;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.IdRes;
import testing.Home;
import testing.StandIn;
import testing.TreeProvider;

/** JOBS 6: bookmarks saved from a tab, listed on home and in the bookmark screen, edited, exported and imported. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BookmarkJobTest {
    @Rule
    public final StandIn standIn = new StandIn();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a fresh view for row 0, whatever the list holds, and clicks its more button. It then
     * picks the menu item with the given index.
     */
    private static void rowMenu(JListView list, int item) {
        list.getAdapter().getView(0, null, list).findViewById(IdRes.more).performClick();
        Home.pick(item);
    }

    /**
     * When picked is given, the test answers the picker the screen started for a result with
     * RESULT_OK and that document. It delivers this by hand.
     */
    private static void screenMenu(Activity screen, int item, Uri picked) {
        StandIn.click(screen, "More");
        Home.pick(item);
        if (picked != null) {
            Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        }
    }

    /**
     * Reads the title field of row 0's data.
     */
    private static String title(JListView list) {
        return ((JListView.ListItem) list.getAdapter().getItem(0)).data.getString("title");
    }

    @Test
    public void savedEditedExportedImportedAndOpened() throws Exception {
        Uri tree = TreeProvider.register(folder.getRoot(), "docs");
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, "docs/bookmarks.html");
        Home home = new Home();
        BrowserTab tab = home.load("https://video.example/cats");
        // Bookmarking and then closing the tab must leave exactly one entry in the home grid.
        tab.findViewById(IdRes.bookmark).performClick();
        tab.findViewById(IdRes.close).performClick();
        assertEquals(1, ((JGridView) home.activity.findViewById(IdRes.gridView)).getAdapter().getCount());

        StandIn.click(home.activity, "Bookmarks");
        // The bookmark screen is started for a result. Its intent is rebuilt into a ProxyActivity,
        // and the same request is used later to hand the result back.
        Intent request = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
        JListView list = screen.findViewById(IdRes.list);
        rowMenu(list, 0);
        Home.answer("Cats");
        // Row menu item 0 renames the bookmark; item 1 replaces its URL with one carrying two
        // query parameters.
        rowMenu(list, 1);
        Home.answer("https://video.example/cats?hd=1&t=2");
        assertEquals("Cats", title(list));

        screenMenu(screen, 1, document);
        String exported = FileUtils.readFileToString(TreeProvider.file(document), StandardCharsets.UTF_8);
        // The export must escape & as &amp; inside HREF.
        assertTrue(exported, exported.contains("<A HREF=\"https://video.example/cats?hd=1&amp;t=2\" >Cats</A>"));
        // After item 2, the dialog is answered with null and the list must then be empty. Item 0
        // then imports the exported document.
        screenMenu(screen, 2, null);
        Home.answer(null);
        assertEquals(0, list.getAdapter().getCount());
        screenMenu(screen, 0, document);
        // The import finishes asynchronously, so the test waits until one row is back.
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1));
        assertEquals("Cats", title(list));

        list.performItemClick(null, 0, 0);
        // The screen's result code and intent are delivered to home by hand. The current tab must
        // then hold the edited URL with & unescaped.
        shadowOf(home.activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("https://video.example/cats?hd=1&t=2", home.browser().getCurrTab().getUrl());
    }
}
