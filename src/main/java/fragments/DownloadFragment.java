/*
 * Download screen: a TaskListView of download tasks with a free storage line, a keyword filter, an
 * optional promo card and a menu of bulk actions. The task list starts monitoring in onCreateView
 * and stops in onDestroy. New tasks come from the clipboard behind a premium check, or from other
 * screens through the static addDownloadTask; each created task then gets a plan, and actions that
 * change tasks call taskList.getData to reload. The promo card is filled from the script config's
 * ad section on create and on each resume.
 */
package fragments;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.KeyboardUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.TaskListView;

import app.download.Downloader;

import binding.ViewBinder;

import org.apache.commons.lang3.StringUtils;

import app.core.PremiumManager;
import app.res.IdRes;
import app.res.LayoutRes2;
import app.res.StringRes;

import browser.ScriptManager;

import base.BaseActivity;

public final class DownloadFragment extends Fragment {

    private TaskListView taskList;
    private TextView storageText;
    private TextView titleView;
    private EditText searchBox;
    private View adView;

    /**
     * Static so other screens can queue a download without this fragment; the plan and the toast
     * happen in the callback, which receives the created task.
     */
    public static void addDownloadTask(BaseActivity activity, DownloadInfo add) {
        Downloader.createTask(activity, add, false, true, download -> {
            Downloader.createPlan(activity, download);
            Toast.makeText(activity, "add to download tasks", Toast.LENGTH_SHORT).show();
        });
    }

    private void addTaskFromClipboard() {
        String url = SystemUtils.getClipboardText(getActivity());
        // Clipboard text not starting with http is replaced by an empty string, so the task starts
        // with no URL rather than with unrelated text.
        if (!url.startsWith("http")) {
            url = "";
        }

        DownloadInfo add = new DownloadInfo(null, url);
        Downloader.createTask((BaseActivity) getActivity(), add, true, true, download -> onTaskAdded(download));
    }

    /**
     * Unlike addDownloadTask, this also reloads the list after creating the plan.
     */
    private void onTaskAdded(DownloadInfo download) {
        Downloader.createPlan(getActivity(), download);
        taskList.getData();
        Toast.makeText(getActivity(), "add success", Toast.LENGTH_SHORT).show();
    }

    private void removeCompletedTasks() {
        Downloader.clearCompleted(getContext());
        taskList.getData();
    }

    private void removeFailedTasks() {
        Downloader.clearFailed(getContext());
        taskList.getData();
    }

    /**
     * Both delete actions ask first; the flag passed to deleteAllPlans is their only difference,
     * false for tasks only and true for tasks with files.
     */
    private void confirmDeleteAllTasks() {
        DialogUtil.showConfirm(getActivity(), "Delete all tasks?", confirm -> deleteAllTasks(confirm));
    }

    private void deleteAllTasks(Boolean confirm) {
        // A cancelled dialog changes nothing and skips the reload.
        if (confirm) {
            Downloader.deleteAllPlans(getContext(), false);
            taskList.getData();
        }
    }

    private void confirmDeleteAllWithFiles() {
        DialogUtil.showConfirm(getActivity(), "Delete all tasks with files?", confirm -> deleteAllWithFiles(confirm));
    }

    private void deleteAllWithFiles(Boolean confirm) {
        if (confirm) {
            Downloader.deleteAllPlans(getContext(), true);
            taskList.getData();
        }
    }

    private void openAd(JSONObject ad, View view) {
        PremiumManager.openDownloadUrl(getContext(), ad);
    }

    public static Fragment newInstance() {
        Bundle args = new Bundle();
        Fragment fragment = new DownloadFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void addTask(View view) {
        // The clipboard read happens only inside the premium check's callback.
        PremiumManager.checkPremiumThen(getActivity(), () -> addTaskFromClipboard());
    }

    public void more(View view) {
        DialogUtil.PopupMenu popupMenu = DialogUtil.showPopupMenu(getActivity(), view);
        popupMenu.addItem(getString(StringRes.clearCompleted), () -> removeCompletedTasks());
        popupMenu.addItem(getString(StringRes.clearFailed), () -> removeFailedTasks());
        popupMenu.addItem(getString(StringRes.deleteAllTasks), () -> confirmDeleteAllTasks());
        popupMenu.addItem(getString(StringRes.deleteAllWithFiles), () -> confirmDeleteAllWithFiles());
        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInst) {
        ViewBinder binder = new ViewBinder(inflater.getContext(), LayoutRes2.fragmentDownload);
        binder.bindTo(this);

        storageText = binder.findTypedView(IdRes.storageText, TextView.class);
        titleView = binder.findTypedView(IdRes.title, TextView.class);
        searchBox = binder.findTypedView(IdRes.searchInput, EditText.class);
        adView = binder.findView(IdRes.adLayout);

        taskList = binder.findTypedView(IdRes.taskList, TaskListView.class);
        taskList.getListView().setEmptyView(binder.findView(IdRes.emptyView));
        // Monitoring starts once here and stops in onDestroy, which null-checks taskList because
        // the view may never have been created.
        taskList.startMonitoring();
        taskList.setListener(new TaskListView.TaskListener() {
            @Override
            public void onOpenUrl(String url) {

            }

            @Override
            public void onCastUrl(String taskId) {
                // This callback sends an error report: the task id leads the body, blank lines
                // leave room for the user's text, then package, version and CPU info follow,
                // addressed to the support email.
                StringBuilder body = new StringBuilder("download error: " + taskId + "\n\n\n\n\n");
                body.append("Package: ").append(getContext().getPackageName()).append("\n");
                body.append("VersionCode: ").append("" + AppInfo.getVersionCode(getContext())).append("\n");
                body.append("VersionName: ").append(AppInfo.getVersionName(getContext())).append("\n");
                body.append("CPU: ").append(SystemUtils.getCpuInfo());

                String email = PremiumManager.getSupportEmail(getContext());
                SystemUtils.sendEmail(getContext(), email, "Video Download Error Report", body.toString());
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false leaves other editor actions
                // to their default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }

                String keyword = searchBox.getText().toString().trim();
                KeyboardUtil.hideSoftInput(getActivity(), null);

                // The trimmed keyword is applied even when blank, and a blank one also swaps the
                // search box back to the title; a non-blank one keeps the box open.
                taskList.setFilter(keyword);

                if (StringUtils.isBlank(keyword)) {
                    titleView.setVisibility(View.VISIBLE);
                    searchBox.setVisibility(View.GONE);
                }
                return true;
            }
        });

        showAd();
        return binder.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskList != null) {
            taskList.stopMonitoring();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showAd();

        // Free space of the public Downloads directory is recomputed on each resume as available
        // blocks times block size, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes
        // before formatting.
        StatFs stats = new StatFs(AppInfo.getPublicDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        long freeSpace = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        storageText.setText(getString(StringRes.freeSpace) + " " + FileSizeUtils.formatSize(freeSpace));
    }

    /**
     * Swaps the title for the search box, focuses it and raises the keyboard; the editor action
     * listener swaps back when the search is blank.
     */
    public void search(View view) {
        titleView.setVisibility(View.GONE);
        searchBox.setVisibility(View.VISIBLE);
        searchBox.requestFocus();
        KeyboardUtil.showSoftInput(getActivity(), searchBox);
    }

    public void showAd() {
        // adView is null before onCreateView. Any failure, such as a missing ad or custom section,
        // is caught and printed, leaving the card's visibility as it was.
        if (adView == null) {
            return;
        }
        try {
            JSONObject ad = ScriptManager.getScriptConfig(getContext(), "ad").getJSONObject("custom");

            ImageView iconView = adView.findViewById(IdRes.adIcon);
            TextView titleText = adView.findViewById(IdRes.adTitle);
            TextView subtitleText = adView.findViewById(IdRes.adSubtitle);

            Glide.with(getContext().getApplicationContext())
                    .load(ad.getString("icon"))
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(iconView);

            titleText.setText(ad.getString("title"));
            subtitleText.setText(ad.getString("subtitle"));
            // The click listener captures this ad object, so a later showAd call replaces it with
            // the fresh config.
            adView.findViewById(IdRes.adButton).setOnClickListener(v -> openAd(ad, v));
            adView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
