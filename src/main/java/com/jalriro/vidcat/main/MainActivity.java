/*
 * Hosts three pages (browser, downloads and albums) in a JViewPager with swiping turned off,
 * switched by a tab bar of LinearLayouts whose first child is an icon. onCreate sets up the
 * application before super, builds each page's fragment by index, and wires page changes to update
 * the icon selection and start per-page work. Back first returns to the browser page, then goes
 * back within the current browser tab, and only then offers an exit dialog that can wipe web data.
 * Intents that arrive later go to the browser fragment.
 */
package com.jalriro.vidcat.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.PermissionUtil;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.browser.BrowserTab;

import browser.BookmarkHelper;
import app.browser.ClearDataActivity;
import app.core.AppActivity;
import fragments.AlbumFragment;
import fragments.BrowserFragment;
import fragments.DownloadFragment;
import app.res.IdRes;
import res.LayoutRes;

public final class MainActivity extends AppActivity {

    private LinearLayout tabBar;
    private JViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs ahead of super.onCreate, so application setup is finished before base-class
        // code or any restored fragments run.
        VidcatApplication.from(this).initialize();
        super.onCreate(savedInstanceState);
        // The compat splash screen is installed only below Android 12 (API 31).
        if (SystemUtils.getSdkInt() < Build.VERSION_CODES.S) {
            SplashScreen.installSplashScreen(this);
        }
        setContentView(LayoutRes.activityMain);
        tabBar = findTypedView(IdRes.tabBar, LinearLayout.class);
        viewPager = findTypedView(IdRes.viewPager, JViewPager.class);
        // With swiping off, pages change only through tab taps and code. An offscreen limit of 3
        // with three pages keeps every page's fragment attached.
        viewPager.setDisableScroll(true);
        viewPager.setOffscreenPageLimit(3);
        // Each page is added with an empty title, and createFragment picks the fragment by index.
        // The adapter is notified once, after the loop.
        for (int i = 0; i < 3; i++) {
            viewPager.addPage(new JViewPager.PageItem("") {
                @Override
                public Fragment createFragment(int index, String title) {
                    switch (index) {
                        case 0:
                            return BrowserFragment.newInstance();
                        case 1:
                            return DownloadFragment.newInstance();
                        case 2:
                            return AlbumFragment.newInstance();
                    }
                    // Only indexes 0 to 2 are ever added, so this null is reached only by an index
                    // outside the three pages.
                    return null;
                }
            }, false);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Each tab bar child must be a LinearLayout whose first child is an ImageView, or
                // the casts fail. Only the icon at the selected position is marked selected.
                for (int i = 0; i < tabBar.getChildCount(); i++) {
                    LinearLayout lay = (LinearLayout) tabBar.getChildAt(i);
                    ImageView icon = (ImageView) lay.getChildAt(0);
                    icon.setSelected(i == position);
                }
                // Exceptions from the casts or the fragment calls are only printed, so a failure
                // here does not block the page switch or the icon update above.
                try {
                    if (position == 1) {
                        DownloadFragment downloadFragment = (DownloadFragment) viewPager.getAdapter().getItem(position);
                        downloadFragment.showAd();
                    }
                    if (position == 2) {
                        AlbumFragment albumFragment = (AlbumFragment) viewPager.getAdapter().getItem(position);
                        albumFragment.loadAlbums();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first icon is also selected directly, so the initial state does not depend on the
        // page listener having fired for page 0.
        tab(tabBar.getChildAt(0));
        ImageView icon = (ImageView) ((LinearLayout) tabBar.getChildAt(0)).getChildAt(0);
        icon.setSelected(true);
        // The permission is requested, but the granted result is not acted on.
        PermissionUtil.requestNotificationPermission(this, (granted) -> {

        });
        BookmarkHelper.loadRemoteConfig(this);
    }

    /**
     * This leaves the bundle empty and skips super, so the activity and its fragments save no
     * state and are rebuilt from scratch on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent always goes to the fragment on page 0, whichever page is showing.
        BrowserFragment browserFragment = (BrowserFragment) viewPager.getAdapter().getItem(0);
        browserFragment.handleIntent(intent);
    }

    /**
     * view must be a direct child of the tab bar, and index stays 0 if it is not found. For
     * example, tapping the third child selects index 2, the albums page.
     */
    public void tab(View view) {
        int index = 0;
        LinearLayout parent = (LinearLayout) view.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) parent.getChildAt(i);
            if (item == view) {
                index = i;
                break;
            }
        }
        viewPager.setCurrentItem(index, false);
    }

    @Override
    public void onBack() {
        // From the downloads or albums page, back only returns to the browser page.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, false);
            return;
        }
        BrowserFragment browserFragment = (BrowserFragment) viewPager.getAdapter().getItem(0);
        // A null current tab means no browser tab is open, and only then is the exit dialog shown.
        BrowserTab tab = browserFragment.getBrowser().getCurrTab();
        if (tab != null) {
            tab.goBack();
            return;
        }
        Dialog dialog = DialogUtil.createDialog(this, LayoutRes.exitDialog);
        DialogUtil.show(dialog);
        View decor = dialog.getWindow().getDecorView().getRootView();
        // The checkbox is read when confirm is tapped, so its final state decides whether data is
        // cleared.
        CheckBox cbClearData = decor.findViewById(IdRes.clearData);
        decor.findViewById(IdRes.cancel).setOnClickListener(v -> DialogUtil.dismiss(dialog));
        // Confirming dismisses the dialog, optionally clears history, cookies, form data, storage
        // and cache, then finishes the activity. Cancel only dismisses.
        decor.findViewById(IdRes.confirm).setOnClickListener(v -> {
            DialogUtil.dismiss(dialog);
            if (cbClearData.isChecked()) {
                ClearDataActivity.ClearOptions clearOptions = new ClearDataActivity.ClearOptions();
                clearOptions.clearHistory = true;
                clearOptions.clearCookies = true;
                clearOptions.clearFormData = true;
                clearOptions.clearStorage = true;
                clearOptions.clearCache = true;
                ClearDataActivity.clearWebData(this, clearOptions);
            }
            finish();
        });
    }
}
