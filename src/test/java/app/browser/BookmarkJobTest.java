package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.browser.BrowserTab;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.res.IdRes;
import testing.Home;
import testing.StandIn;

/** JOBS 6: bookmarks saved from a tab, listed on home and in the bookmark screen, edited, exported and imported. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class BookmarkJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /** The document the system picker hands back. */
    public static class Documents extends ContentProvider {
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return "text/html"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void menu(View anchor, int item) {
        anchor.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
    }

    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(Activity screen, Uri uri) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String title(JListView list, int row) {
        return ((JListView.ListItem) list.getAdapter().getItem(row)).data.getString("title");
    }

    @Test
    public void savedEditedExportedImportedAndOpened() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        Documents.file = File.createTempFile("bookmarks", ".html");
        Uri document = Uri.parse("content://documents.test/bookmarks.html");
        Home home = new Home();
        BrowserTab tab = home.load("https://video.example/cats");
        tab.findViewById(IdRes.bookmark).performClick();
        tab.findViewById(IdRes.close).performClick();
        JGridView grid = home.activity.findViewById(IdRes.gridView);
        assertEquals(1, grid.getAdapter().getCount());

        StandIn.click(home.activity, "Bookmarks");
        Intent request = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        ProxyActivity screen = Robolectric.buildActivity(ProxyActivity.class, request).setup().get();
        JListView list = screen.findViewById(IdRes.list);
        View row = list.getAdapter().getView(0, null, list);
        menu(row.findViewById(IdRes.more), 0);
        answer("Cats");
        menu(list.getAdapter().getView(0, null, list).findViewById(IdRes.more), 1);
        answer("https://video.example/cats?hd=1&t=2");
        assertEquals("Cats", title(list, 0));

        StandIn.click(screen, "More");
        PopupMenu bulk = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(bulk).getOnMenuItemClickListener().onMenuItemClick(bulk.getMenu().getItem(1));
        pick(screen, document);
        String exported = FileUtils.readFileToString(Documents.file, StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("<A HREF=\"https://video.example/cats?hd=1&t=2\" >Cats</A>"));

        StandIn.click(screen, "More");
        bulk = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(bulk).getOnMenuItemClickListener().onMenuItemClick(bulk.getMenu().getItem(2));
        answer(null);
        assertEquals(0, list.getAdapter().getCount());
        StandIn.click(screen, "More");
        bulk = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(bulk).getOnMenuItemClickListener().onMenuItemClick(bulk.getMenu().getItem(0));
        pick(screen, document);
        assertTrue(StandIn.await(() -> list.getAdapter().getCount() == 1));
        assertEquals("Cats", title(list, 0));

        list.performItemClick(null, 0, 0);
        shadowOf(home.activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("https://video.example/cats?hd=1&t=2", home.browser().getCurrTab().getUrl());
    }
}
