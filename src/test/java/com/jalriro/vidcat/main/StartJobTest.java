/*
 * Starts the home screen through Home and checks the pager's three pages and the tab bar's
 * selection state. It then walks the back button's steps: from another page it returns to the
 * browser page, with a tab open it closes that tab, and on the bare home page it opens an exit
 * dialog. Cancel in that dialog keeps the app running, while confirm with the clear-data box
 * checked finishes the activity and empties history.
 */
package com.jalriro.vidcat.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.entity.History;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.res.IdRes;
import fragments.AlbumFragment;
import fragments.BrowserFragment;
import testing.Home;
import testing.StandIn;

/** JOBS 1 and 2: the app opens on its three pages with the tab bar; back on home asks to exit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class)
public class StartJobTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void opensOnThreePagesThatTheTabBarSwitches() {
        Home home = new Home();
        LinearLayout tabBar = home.activity.findViewById(IdRes.tabBar);
        assertEquals(3, home.pager().getAdapter().getCount());
        assertTrue(home.pager().getAdapter().getItem(0) instanceof BrowserFragment);
        assertTrue(home.pager().getAdapter().getItem(2) instanceof AlbumFragment);
        // Each tab bar child is a LinearLayout whose first child carries the selected state.
        assertTrue(((LinearLayout) tabBar.getChildAt(0)).getChildAt(0).isSelected());

        // Clicking a tab moves the pager and moves the selection with it.
        tabBar.getChildAt(2).performClick();
        assertEquals(2, home.pager().getCurrentItem());
        assertTrue(((LinearLayout) tabBar.getChildAt(2)).getChildAt(0).isSelected());
        assertFalse(((LinearLayout) tabBar.getChildAt(0)).getChildAt(0).isSelected());
        tabBar.getChildAt(1).performClick();
        assertEquals(1, home.pager().getCurrentItem());
        // back from another page returns to the browser
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, home.pager().getCurrentItem());
    }

    @Test
    public void backClosesTheTabThenAsksToExitAndCanClearWebData() {
        Home home = new Home();
        home.load("https://video.example/cats");
        // Loading the page adds one history row, which the exit dialog later clears.
        assertEquals(1, History.getHistory(10, null).size());
        // While a tab is open, the first back closes it.
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(home.browser().getCurrTab());

        // With no tab open, back opens the exit dialog.
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        decor.findViewById(IdRes.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.activity.isFinishing());

        home.activity.getOnBackPressedDispatcher().onBackPressed();
        decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((CheckBox) decor.findViewById(IdRes.clearData)).setChecked(true);
        decor.findViewById(IdRes.confirm).performClick();
        assertTrue(home.activity.isFinishing());
        assertEquals(0, History.getHistory(10, null).size());
    }
}
