/*
 * Runs the albums tab against a ContentProvider registered under the media authority. The tab
 * first shows a permission layout, and tapping Allow requests READ_MEDIA_VIDEO. Once that
 * permission is granted, the grid groups the provider's rows by their bucket name into albums.
 * Clicking an album starts a ProxyActivity that lists that bucket's videos, and clicking a video
 * starts a player whose playList extra holds the content URI built from the row id.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.jalriro.common.proxy.ProxyActivity;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.vidcat.VidcatApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.res.IdRes;
import testing.Home;
import testing.StandIn;

/** JOBS 19: the albums page asks for the storage permission, groups the media store's videos, opens an album and plays one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class AlbumJobTest {
    /**
     * Supplies the backend and the StandIn helpers used below, such as click, await and startNext.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /** The media store's videos, answered as the system provider would for the columns asked. */
    public static class MediaStore extends ContentProvider {
        /**
         * MatrixCursor.addRow needs exactly one value per projection column, so these rows only
         * fit a ten-column projection in this order. Index 9 holds the bucket name: two rows are
         * in Camera and one is in Download.
         */
        private static final Object[][] VIDEOS = {
                {1L, "beach.mp4", 61000L, 2048L, 1700000000L, 1280, 720, "video/mp4", "1280x720", "Camera"},
                {2L, "party.mp4", 5000L, 1024L, 1700000100L, 640, 360, "video/mp4", "640x360", "Camera"},
                {3L, "lesson.mp4", 3000L, 512L, 1700000200L, 640, 360, "video/mp4", "640x360", "Download"}};

        @Override public boolean onCreate() { return true; }
        /**
         * The uri, selection and order are ignored, and args must be non-null. An empty args
         * returns every video; otherwise only rows whose bucket equals args[0] are returned, so
         * Camera gives beach.mp4 and party.mp4.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] video : VIDEOS) {
                if (args.length == 0 || args[0].equals(video[9])) {
                    cursor.addRow(video);
                }
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void albumsComeFromTheMediaStoreOnceAllowedAndPlay() {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // notifications were allowed before; the albums ask for their own permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Home home = new Home();
        ((LinearLayout) home.activity.findViewById(IdRes.tabBar)).getChildAt(2).performClick();
        assertEquals(View.VISIBLE, home.activity.findViewById(IdRes.permissionLayout).getVisibility());

        StandIn.click(home.activity, "Allow");
        // Robolectric records the request instead of showing a system dialog, so the test grants
        // the permission itself and calls onRequestPermissionsResult with the recorded code.
        ShadowActivity.PermissionsRequest request = shadowOf(home.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, request.requestedPermissions[0]);
        shadowOf(home.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        home.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        JGridView albums = home.activity.findViewById(IdRes.contentLayout).findViewById(IdRes.gridView);
        // Three videos in two buckets give two albums, with Camera first and labelled 2 videos.
        assertTrue(StandIn.await(() -> albums.getAdapter().getCount() == 2));
        assertEquals("Camera", albums.getAdapter().getItem(0).data.getString("name"));
        assertEquals("2 videos", albums.getAdapter().getItem(0).data.getString("label"));

        // Opens the Camera album, and startNext builds the ProxyActivity that was started next so
        // that its list can be checked.
        albums.performItemClick(null, 0, 0);
        ProxyActivity album = StandIn.startNext();
        JListView videos = album.findViewById(IdRes.listView);
        assertTrue(StandIn.await(() -> videos.getAdapter().getCount() == 2));
        assertEquals("beach.mp4", ((JListView.ListItem) videos.getAdapter().getItem(0)).data.getString("name"));
        videos.performItemClick(null, 0, 0);
        assertTrue(shadowOf(album).getNextStartedActivity().getStringExtra("playList").contains("content://media/external/video/media/1"));
    }
}
