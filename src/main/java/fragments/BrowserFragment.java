/*
 * Home screen of the in-app browser: hosts the Browser view, a bookmark grid, the search engine
 * icon, the user avatar and the tab count, plus handlers for its buttons and popup menus.
 * updateHome refreshes those home widgets and runs on create, on resume, after a search engine
 * change and whenever the browser reports no current tab. Every URL source (address search,
 * bookmark and history screens, grid taps, the manual, a shared intent) ends in loadUrl, which
 * opens a tab when none is current.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.vidcat.browser.Browser;
import com.jalriro.vidcat.browser.BrowserTab;
import com.jalriro.vidcat.entity.Bookmark;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.browser.BookmarkActivity;
import app.browser.HistoryActivity;
import app.browser.SearchActivity;
import app.browser.SettingsActivity;
import app.core.PremiumManager;
import app.core.UserStore;
import app.purchase.PremiumActivity;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes2;
import app.res.StringRes;

import browser.BookmarkHelper;
import browser.ScriptManager;

import binding.ViewBinder;

import base.BaseActivity;

public final class BrowserFragment extends Fragment {

    /**
     * Assigned in onCreateView; handleIntent returns early while it is still null.
     */
    private Browser browser;
    private ImageView searchEngineIcon;
    private ImageView userAvatar;
    private JGridView bookmarkGrid;
    private TextView tabCountView;

    public static Fragment newInstance() {
        Bundle args = new Bundle();
        Fragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateHome() {
        // The default avatar is set first so a logged-out user, or one whose photo has not loaded
        // yet, still shows an image; Glide replaces it when a user exists.
        UserInfo user = UserStore.getCurrentUser();
        userAvatar.setImageResource(DrawableRes.defaultAvatar);
        if (user != null) {
            Glide.with(getActivity().getApplicationContext())
                    .load(user.photoUrl)
                    .transition(new DrawableTransitionOptions().crossFade(200))
                    .into(userAvatar);
        }

        // The stored engine name defaults to the first option; a name matching neither case leaves
        // the icon as it was.
        String engine = KeyValueUtil.getString("SearchEngine", "Google");
        switch (engine) {
            case "Google": {
                searchEngineIcon.setImageResource(DrawableRes.google);
                break;
            }
            case "Bing": {
                searchEngineIcon.setImageResource(DrawableRes.bing);
                break;
            }
        }

        // The grid is rebuilt each time, and the size check after each add stops once it holds
        // more than 3 items, so at most 4 bookmarks show: with 10 bookmarks, adding the fourth
        // makes the size 4 and the loop ends.
        bookmarkGrid.getAdapter().clearItems(false);
        List<Bookmark> bookmarkList = Bookmark.getBookmarkList();
        for (Bookmark bookmark : bookmarkList) {
            JSONObject j = JSON.parseObject(JSON.toJSONString(bookmark));
            // Bookmarks without an icon get the default drawable resource id in that field
            // instead.
            if (StringUtils.isEmpty(bookmark.icon)) {
                j.put("icon", DrawableRes.defaultBookmarkIcon);
            }
            bookmarkGrid.addItem(j, LayoutRes2.itemBookmark, false);
            if (bookmarkGrid.getAdapter().getItems().size() > 3) {
                break;
            }
        }
        bookmarkGrid.getAdapter().notifyDataSetChanged();

        tabCountView.setText("" + browser.getTabList().size());
    }

    private void onAddressSelected(String url) {
        loadUrl(url);
    }

    private void onBookmarkSelected(String url) {
        loadUrl(url);
    }

    private void onHistorySelected(String url) {
        loadUrl(url);
    }

    private void onBookmarkPicked(String url) {
        loadUrl(url);
    }

    private void onHistoryPicked(String url) {
        loadUrl(url);
    }

    /**
     * Opens the purchase screen. The settings menu item uses
     * SettingsActivity directly.
     */
    private void openPremium() {
        PremiumActivity.start(getActivity());
    }

    /**
     * Stores the choice under the same key updateHome reads, then refreshes the home so the icon
     * changes at once.
     */
    private void saveSearchEngine(String name) {
        KeyValueUtil.put("SearchEngine", name);
        updateHome();
    }

    /**
     * Empty or null URLs are ignored. When no tab is current, addTab(false) creates one and the
     * URL loads there; otherwise the current tab navigates to it.
     */
    public void loadUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        BrowserTab tab = browser.getCurrTab();
        if (tab == null) {
            tab = browser.addTab(false);
        }
        tab.loadUrl(url);
    }

    public void address(View view) {
        SearchActivity.pickUrl((BaseActivity) getActivity(), null, url -> onAddressSelected(url));
    }

    public void bookmark(View view) {
        BookmarkActivity.startActivity((BaseActivity) getActivity(), url -> onBookmarkSelected(url));
    }

    public void downloadManual(View view) {
        loadUrl(ScriptManager.getDownloadManualUrl(getActivity()));
    }

    public void history(View view) {
        HistoryActivity.startActivity((BaseActivity) getActivity(), url -> onHistorySelected(url));
    }

    public void more(View view) {
        // The menu is built on each tap, and its actions capture this activity reference.
        BaseActivity activity = (BaseActivity) getActivity();
        DialogUtil.PopupMenu popupMenu = DialogUtil.showPopupMenu(activity, view);
        popupMenu.addItem(getString(StringRes.login), () -> BookmarkHelper.checkLogin(activity));
        popupMenu.addItem(getString(StringRes.bookmarks), () -> openBookmarks(activity));
        popupMenu.addItem(getString(StringRes.history), () -> openHistory(activity));
        // Shares the app's display name and home URL as plain text.
        popupMenu.addItem(getString(StringRes.share), () -> {
            SystemUtils.shareText(activity, "Share " + PremiumManager.getAppInfo(activity).displayName, PremiumManager.getAppInfo(activity).homeUrl);
        });
        popupMenu.addItem(getString(StringRes.purchase), () -> openPremium());
        popupMenu.addItem(getString(StringRes.feedback), () -> {
            // feedback
            String subject = "Video Download Feedback";
            String packageName = activity.getPackageName();
            String versionCode = "" + AppInfo.getVersionCode(activity);
            String versionName = AppInfo.getVersionName(activity);
            String cpu = SystemUtils.getCpuInfo();
            String email = PremiumManager.getSupportEmail(activity);

            String text = "write your feedback here" + "\n\n\n\n\n"
                + "Package: " + packageName + "\n"
                + "VersionCode: " + versionCode + "\n"
                + "VersionName: " + versionName + "\n"
                + "CPU: " + cpu;
            SystemUtils.sendEmail(activity, email, subject, text);
        });
        popupMenu.addItem(getString(StringRes.settings), () -> SettingsActivity.start(activity));

        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInst) {
        ViewBinder binder = new ViewBinder(inflater.getContext(), LayoutRes2.fragmentBrowser);
        binder.bindTo(this);

        userAvatar = binder.findTypedView(IdRes.avatar, ImageView.class);
        searchEngineIcon = binder.findTypedView(IdRes.searchEngineIcon, ImageView.class);

        String notice = ScriptManager.getNotice(getContext());
        if (StringUtils.isNotEmpty(notice)) {
            TextView txtNotice = binder.findTypedView(IdRes.notice, TextView.class);
            txtNotice.setText(notice);
            txtNotice.setVisibility(View.VISIBLE);
        }

        bookmarkGrid = binder.findTypedView(IdRes.gridView, JGridView.class);
        bookmarkGrid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onGridClick(View view, JSONObject data, int position) {
                // Grid items carry the url field copied from the bookmark in updateHome.
                loadUrl(data.getString("url"));
            }
        });
        tabCountView = binder.findTypedView(IdRes.tabCount, TextView.class);

        browser = binder.findTypedView(IdRes.browser, Browser.class);
        // The tab container is looked up in the host activity rather than this fragment's layout,
        // so the activity must contain it.
        FrameLayout tabIndicator = getActivity().findViewById(IdRes.tabContainer);
        browser.init(tabIndicator, new Browser.TabListener() {
            @Override
            public void onTabAdded(BrowserTab tab) {
                
            }

            @Override
            public void onCurrTabChanged(BrowserTab tab) {
                // A null current tab is the only change acted on; the home widgets are refreshed
                // then.
                if (tab == null) {
                    updateHome();
                }
            }

            @Override
            public void onTabRemoved(BrowserTab tab) {

            }
        });

        updateHome();
        // Runs after browser is assigned, so text shared into the activity's starting intent opens
        // on first show.
        handleIntent(getActivity().getIntent());
        return binder.getRoot();
    }

    @Override
    public void onPause() {
        super.onPause();
        // All tabs pause while the fragment is hidden; onResume refreshes only the current tab and
        // the home widgets.
        browser.pauseAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        browser.refreshCurrTab();
        updateHome();
    }

    /**
     * Does nothing until onCreateView has set browser; only a non-empty EXTRA_TEXT is passed on,
     * with no check that it is a URL.
     */
    public void handleIntent(Intent intent) {
        if (browser == null) {
            return;
        }
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (StringUtils.isNotEmpty(url)) {
            loadUrl(url);
        }
    }

    public void proVersion(View view) {
        PremiumActivity.start(getActivity());
    }

    public Browser getBrowser() {
        return browser;
    }

    public void searchEngine(View view) {
        DialogUtil.PopupMenu popupMenu = DialogUtil.showPopupMenu(getActivity(), view);
        String[] names = new String[] {"Google", "Bing"};
        // Each item captures its own name, so picking one stores that name and refreshes the icon.
        for (String name : names) {
            popupMenu.addItem(name, () -> saveSearchEngine(name));
        }
        popupMenu.show();
    }

    public void showTabIndiator(View view) {
        browser.showTabIndicator();
    }

    /**
     * Menu versions of the bookmark and history screens; both route the picked URL to loadUrl like
     * the toolbar buttons.
     */
    private void openBookmarks(BaseActivity activity) {
        BookmarkActivity.startActivity(activity, url -> onBookmarkPicked(url));
    }

    private void openHistory(BaseActivity activity) {
        HistoryActivity.startActivity(activity, url -> onHistoryPicked(url));
    }

}
