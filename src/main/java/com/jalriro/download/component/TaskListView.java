/*
 * Shows the download tasks as a list of rows and turns taps on a row's buttons into task actions.
 * getData rebuilds every row from Plan.getPlanList, applies the name filter and the hide-finished
 * filter, and derives flags such as canPause, canStart and canResolution from each plan's type and
 * status. The child-click handler looks up the Plan by the row's id. It then either calls
 * Downloader directly or opens a resolution, torrent or menu dialog. Dialog choices are written
 * into plan.extral and saved with Plan.updateExtral before Downloader.startPlan runs, so the
 * started task sees the new settings. startMonitoring runs a background loop that posts getData to
 * the UI thread until stopMonitoring clears the shared volatile flag.
 */
package com.jalriro.download.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ActivityRunner;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileDownloader;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.download.core.M3U8Store;
import com.jalriro.download.core.PathUtil;
import com.jalriro.download.core.Plan;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;
import com.jalriro.juicer.view.JListView;

import app.task.M3U8ResolutionDialog;
import app.task.MpdResolutionDialog;
import app.task.TorrentDialog;
import app.task.TranscodeChoiceActivity;
import app.task.YtResolutionDialog;

import res.Ids;
import res.Layouts;
import res.Strings;

import app.download.Downloader;
import android.net.Uri;

import base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds one inflated JListView plus the filter, cast and listener settings that getData and the
 * click handler read each time they run, so setter changes affect the next refresh or click rather
 * than rows already on screen.
 */
public final class TaskListView extends FrameLayout {

    /**
     * Inflated only outside edit mode; every list read and write in getData goes through this view
     * and its adapter.
     */
    private JListView listView;

    /**
     * Written on the UI thread by startMonitoring and stopMonitoring and read by the monitor
     * thread's loop; volatile makes the loop see the false written by stopMonitoring.
     */
    private volatile boolean monitoring;

    /**
     * Stored lowercased by setFilter and matched as a substring of the lowercased file name; a
     * null or blank value disables the name filter.
     */
    private String filter;

    /**
     * When true, getData skips plans whose status is exactly "Finish"; the setter does not
     * refresh, so the change shows on the next getData.
     */
    private boolean filterFinished = false;

    /**
     * Gates only the "open URL" menu item; the cast item is added regardless of this flag.
     */
    private boolean castEnabled = false;

    public TaskListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In a layout-editor preview nothing is inflated and no click listener is attached.
        if(!isInEditMode()) {
            listView = (JListView) LayoutInflater.from(context).inflate(Layouts.taskList, null);
            // The two -1 values are MATCH_PARENT for width and height, so the list fills this
            // frame.
            addView(listView, -1, -1);
            listView.setOnListClickListener(new JListView.OnListClickListener() {
                @Override
                public void onItemClick(View view, JSONObject data, int position) {

                }
                @Override
                public void onChildClick(View view, JSONObject data, int position) {
                    // The hosting context must be a BaseActivity; the dialogs and the document
                    // picker below all need it as an activity.
                    BaseActivity activity = (BaseActivity) getContext();
                    long id = data.getLongValue("id");
                    // The Plan is reloaded by id on every click, so actions use current stored
                    // values rather than the row snapshot.
                    Plan plan = Plan.getPlan(id);
                    final int viewId = view.getId();

                    if(viewId == Ids.open) {
                        Downloader.openPlanFile(getContext(), id);
                    } else if (viewId == Ids.start) {
                        Downloader.startPlan(getContext(), id);
                        // Refreshes at once so the buttons change state without waiting for the
                        // next monitor tick.
                        getData();
                    } else if (viewId == Ids.resolution) { // resolution
                        // Only types 2, 5, 6 and 9 (M3U8, MPD, MPD Live and YT Video in getData's
                        // labels) open a resolution dialog; other types fall through and nothing
                        // happens.
                        int taskType = plan.type;
                        String url = plan.url;
                        if (taskType == 2) { // M3U8
                            M3U8 m3u8;
                            try {
                                // A null result means no stored playlist for this task, and a
                                // thrown exception means an unreadable one; both show a toast and
                                // stop without opening the dialog.
                                m3u8 = M3U8Store.load(PathUtil.getTaskDir(getContext(), id), url);
                                if(m3u8 == null) {
                                    Toast.makeText(context, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (Exception ex) {
                                Toast.makeText(context, "error m3u8 file", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The chosen variant is handed to startM3u8Download, which moves the
                            // network work off the UI thread.
                            M3U8ResolutionDialog.show(activity, m3u8, info -> startM3u8Download(id, context, plan, url, info));
                        }
                        if(taskType == 5
                                || taskType == 6 ) { // MPD, MPD Live
                            Mpd mpd;
                            try {
                                mpd = Mpd.readMpdFromFile(PathUtil.getTaskDir(getContext(), id), url);
                            } catch (Exception e) {
                                Toast.makeText(context, "error mpd file", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            MpdResolutionDialog.show(activity, mpd, mpdResolutionInfo -> applyMpdResolution(plan, id, mpdResolutionInfo));
                        }
                        if (taskType == 9 ) { // YT Video
                            // The path is built by plain concatenation, so it relies on getTaskDir
                            // returning a path that ends with a separator, as the torrent path
                            // below also does.
                            YtResolutionDialog.show(activity, new File(PathUtil.getTaskDir(getContext(), id) + "file"), plan.url, info -> applyYtResolution(id, plan, info));
                        }
                    } else if (viewId == Ids.selectFile) { // torrent file
                        String torrentUri = PathUtil.getTaskDir(getContext(), id) + plan.fileName;
                        TorrentDialog.show(activity, torrentUri, priorities -> applyTorrentMeta(torrentUri, plan, id, priorities));
                    } else if (viewId == Ids.pause ) {
                        Downloader.pausePlan(getContext(), id);
                        getData();
                    } else if (viewId == Ids.finish ) {
                        Downloader.finishPlan(getContext(), id);
                        getData();
                    } else if (viewId == Ids.menu) { // show menu
                        // Items appear in the order they are added: open URL if allowed, copy,
                        // share, the two deletes, transcode and file location for stream types,
                        // change directory, and cast.
                        DialogUtil.PopupMenu popupMenu = DialogUtil.showPopupMenu(activity, view);
                        // The checks are substring matches anywhere in the URL, so a query string
                        // such as "?f=a.mp4" also qualifies.
                        if(castEnabled && (plan.url.contains(".m3u8") || plan.url.contains(".mpd") || plan.url.contains(".mp4"))) {
                            popupMenu.addItem(context.getString(Strings.openUrl), () -> {
                                openUrl(plan);
                            });
                        }
                        popupMenu.addItem(context.getString(Strings.copyUrl), () -> {
                            copyUrl(plan, context);
                        });
                        popupMenu.addItem(context.getString(Strings.shareUrl), () -> {
                            shareUrl(plan);
                        });
                        popupMenu.addItem(context.getString(Strings.delete), () -> {
                            confirmDelete(activity, id);
                        });
                        popupMenu.addItem(context.getString(Strings.deleteWithFile), () -> {
                            confirmDeleteWithFile(activity, id);
                        });
                        // Types 2, 5, 3 and 6 are M3U8, MPD, M3U8 Live and MPD Live in getData's
                        // labels; only these get the transcode and open-location items.
                        if(plan.type == 2 || plan.type == 5|| plan.type == 3 || plan.type == 6 ) {
                            popupMenu.addItem(context.getString(Strings.transcode), () -> {
                                TranscodeChoiceActivity.start(activity, id);
                            });
                            popupMenu.addItem(context.getString(Strings.openFileLocation), () -> {
                                openFileLocation(plan);
                            });
                        }
                        popupMenu.addItem(context.getString(Strings.changeDirectory), () -> {
                            pickDirectory(context, plan);
                        });
                        popupMenu.addItem(context.getString(Strings.castUrl), () -> {
                            castUrl(plan);
                        });
                        popupMenu.show();
                    } else if(viewId == Ids.liveAutoEnd) {
                        SwitchCompat liveAutoEndSwitch = (SwitchCompat) view;
                        // By the time the click arrives, the switch has already toggled, so
                        // isChecked is the new value that gets saved.
                        Plan.updateLiveAutoEnd(plan.getId() ,liveAutoEndSwitch.isChecked());
                    }
                }

                // The picked tree URI gets a persistable read/write grant before it is stored, so
                // the saved location stays usable after the app restarts; a cancelled pick yields
                // null and only shows a toast.
                private void pickDirectory(Context context, Plan plan) {
                    DocumentPicker.openDocumentTree((BaseActivity) getContext(), uri -> {
                        if (uri == null) {
                            Toast.makeText(context, "failed to access dir", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Plan.updateLocationUri(plan.getId(), uri);
                    });
                }

                private void castUrl(Plan plan) {
                    if(listener != null) listener.onCastUrl(plan.url);
                }

                // Same order as the other apply methods: update extral in memory, save the whole
                // string, then start the task.
                private void applyMpdResolution(Plan plan, long taskId, MPDResolutionInfo mpdResolutionInfo) {

                    plan.setExtralMPDResolutionInfo(mpdResolutionInfo);

                    Plan.updateExtral(taskId, plan.extral);

                    Downloader.startPlan(getContext(), taskId);
                }

                // A non-empty videoUrl gives "title.mp4", and an empty one gives an audio file,
                // e.g. title "clip" with no videoUrl becomes "clip.mp3". Any exception stores its
                // message as the remark and marks the plan Failed, which makes getData show the
                // start button and the remark.
                private void applyYtResolution(long id, Plan plan, YtResolutionInfo info) {
                    try {
                        Plan.updateFileName(id, StringUtils.isNotEmpty(info.videoUrl) ? info.title + ".mp4" : info.title + ".mp3");
                        Plan.updateStatus(id, "Downloading");
                        // The chosen info is merged into plan.extral first, and then the whole
                        // extral string is persisted. Downloader.startPlan runs after that so the task
                        // reads the updated settings.
                        plan.setExtralYtResolutionInfo(info);
                        Plan.updateExtral(id, plan.extral);
                        Downloader.startPlan(getContext(), id);
                    } catch (Exception e) {
                        Plan.updateRemark(id, e.getMessage());
                        Plan.updateStatus(id, "Failed");
                    }
                }

                // The priorities array from the dialog is stored together with the torrent file
                // path in extral; the task is then started with these selections.
                private void applyTorrentMeta(String torrentUri, Plan plan, long taskId, int[] priorities) {
                    TorrentMeta meta = new TorrentMeta();
                    meta.torrentUri = torrentUri;
                    meta.priorities = priorities;
                    plan.setExtralTorrentMeta(meta);

                    Plan.updateExtral(taskId, plan.extral);

                    Downloader.startPlan(getContext(), taskId);
                }

                private void openUrl(Plan plan) {
                    if(listener != null) listener.onOpenUrl(plan.url);
                }

                private void copyUrl(Plan plan, Context context) {
                    SystemUtils.copyToClipboard(getContext(), plan.url);
                    Toast.makeText(context, "copy Success", Toast.LENGTH_SHORT).show();
                }

                private void shareUrl(Plan plan) {
                    SystemUtils.shareText(getContext(), "Share Url", plan.url);
                }

                private void confirmDelete(BaseActivity activity, long id) {
                    DialogUtil.showConfirm(activity, "Delete this task?", isConfirmed -> {
                        if(isConfirmed) {
                            Downloader.deletePlan(getContext(), id, false);
                            getData();
                        }
                    });
                }

                // Runs on a new thread because downloadM3u8 performs network and file I/O that
                // must not block the UI thread.
                private void startM3u8Download(long taskId, Context context, Plan plan, String url, M3U8ResolutionInfo info) {
                    new Thread(() -> downloadM3u8(taskId, context, info, plan, url)).start();
                }

                // Downloads the chosen variant playlist to a temporary file and parses it with the
                // URL returned by the download as its base. It then saves the choice into extral,
                // switches the plan type to live or on-demand, and starts the task. An IOException
                // from the download or the read marks the plan Failed with the message as its
                // remark.
                private void downloadM3u8(long id, Context context, M3U8ResolutionInfo info, Plan plan, String url) {
                    try {
                        Plan.updateStatus(id, "Downloading");

                        // Each task has its own cache file, so variant downloads can run at once.
                        File tmpFile = new File(context.getCacheDir().getAbsolutePath() + "/tmp" + id + ".m3u8");
                        String finalUrl = FileDownloader.download(info.videoUrl, plan.getHeader(), tmpFile.getAbsolutePath(), null);
                        M3U8 m3u8 = M3U8.parse(finalUrl, FileUtils.readFileToString(tmpFile, "utf-8"));
                        tmpFile.delete();

                        plan.setExtralM3U8ResolutionInfo(info);
                        Plan.updateExtral(id, plan.extral);

                        if(m3u8.isLive()){
                            // A live variant becomes type 3 (M3U8 Live), and its plan URL is
                            // replaced with the variant URL.
                            Plan.changeType(id, info.videoUrl, 3);
                        } else {
                            // An on-demand variant stays type 2 with the original URL, and its
                            // parsed playlist is stored in the task dir under the variant URL; a
                            // failure to store is only printed, and the task is still started.
                            Plan.changeType(id, url, 2);
                            try {
                                M3U8Store.save(PathUtil.getTaskDir(getContext(), id), info.videoUrl, m3u8);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        Downloader.startPlan(getContext(), id);
                    } catch (IOException e) {
                        Plan.updateRemark(id, e.getMessage());
                        Plan.updateStatus(id, "Failed");
                    }
                }

                private void confirmDeleteWithFile(BaseActivity activity, long id) {
                    DialogUtil.showConfirm(activity, "Delete this task with file?", isConfirmed -> {
                        if(isConfirmed) {
                            Downloader.deletePlan(getContext(), id, true);
                            getData();
                        }
                    });
                }

                private void openFileLocation(Plan plan) {
                    SystemUtils.openFolder(getContext(), Uri.fromFile(new File(PathUtil.getTaskDir(getContext(), plan.getId()))));
                }
            });
        }
    }

    /**
     * Each call starts a new low-priority thread that posts getData to the UI thread every 1500 ms
     * while monitoring is true; all such threads share the flag, so one stopMonitoring ends them
     * all.
     */
    public void startMonitoring() {

        monitoring = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                while (monitoring) {
                    // getData touches the adapter, so it is posted to the activity's UI thread
                    // instead of running on this worker.
                    ActivityRunner.run((Activity) getContext(), () -> {
                        getData();
                    });
                    try {
                        // After stopMonitoring, the loop may still post one more refresh and exits
                        // within about 1500 ms.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // An interruption is only logged; the loop keeps running until the flag is
                        // cleared.
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stopMonitoring() {
        this.monitoring = false;
    }

    /**
     * Rebuilds the whole list from Plan.getPlanList() on every call: the adapter is cleared
     * without notifying, every row is re-added, then one notifyDataSetChanged is sent. Touches the
     * adapter, so it must run on the UI thread; the monitor posts it there with
     * ActivityRunner.run.
     */
    public void getData() {
        this.listView.getAdapter().clearItems(false);
        List<Plan> all = Plan.getPlanList();
        for(Plan plan : all) {
            // The filter is already lowercased, so matching ignores case, e.g. filter "abc" keeps
            // "MyABC.mp4".
            if(StringUtils.isNotBlank(filter) && !plan.fileName.toLowerCase().contains(filter)) continue;
            if(filterFinished && plan.status.equals("Finish")) continue;

            JSONObject data = new JSONObject();
            data.put("id", plan.getId());
            data.put("type", plan.type);
            data.put("url", plan.url);
            data.put("targetUri", plan.targetUri);
            data.put("fileName", plan.fileName);
            data.put("size", FileSizeUtils.formatSize(plan.fileSize));
            data.put("status", plan.status);
            data.put("speed", FileSizeUtils.formatSize(plan.speed) + " / s");
            data.put("progress", plan.progressText);
            data.put("liveAutoEnd", plan.liveAutoEnd == 1 );
            // Every row is marked as operable; the individual can* flags below decide which
            // buttons apply.
            data.put("canOperate", true);

            data.put("isM3U8Encrypted", StringUtils.isNotEmpty(plan.m3u8EncryptMethod));
            // The label text is added only for encrypted playlists; unencrypted rows have no
            // m3u8EncryptInfo key.
            if(StringUtils.isNotEmpty(plan.m3u8EncryptMethod)) {
                data.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }

            boolean isFinish = "Finish".equals(plan.status);
            data.put("isFinish", isFinish);

            // 暂停
            data.put("canPause", "Downloading".equals(plan.status));

            // 开始
            data.put("canStart", "Failed".equals(plan.status));

            // 显示速度
            data.put("canShowSpeed", data.getBooleanValue("canPause"));

            // 直播任务不显示速度
            if(plan.type == 6 || plan.type == 3 || plan.type == 7 || plan.type == 8) {
                // Finish is offered only on live types and only while downloading, e.g. a type 7
                // plan in "Downloading" gets canPause and canFinish true, canShowSpeed false and
                // showLiveAutoEnd true.
                data.put("canFinish", data.getBooleanValue("canPause"));
                data.put("canShowSpeed", false);
                data.put("showLiveAutoEnd", !data.getBooleanValue("isFinish"));
            }

            // A plan waiting for a choice shows a full progress bar; a torrent (type 10) gets the
            // file-selection button and a blank status, and every other type gets the resolution
            // button.
            if("Resolution".equals(plan.status)) {
                if(plan.type == 10) {
                    data.put("status", "");
                    data.put("canSelectFile", true);
                } else {
                    data.put("canResolution", true);
                }
                data.put("progress", "100%");
            }
            
            // The key is set only when a target URI exists, so rows without one simply lack
            // hasTargetUri.
            if(StringUtils.isNotEmpty(plan.targetUri)) {
                data.put("hasTargetUri", true);
            }

            data.put("remark", plan.remark);
            // The remark is shown only for failed plans that actually carry a message.
            data.put("showRemark", "Failed".equals(plan.status) && StringUtils.isNotEmpty(plan.remark));

            // Types not listed here get no taskType key at all.
            switch (plan.type) {
                case 4:
                    data.put("taskType", "Parallel");
                    break;
                case 7:
                    data.put("taskType", "FLV Live");
                    break;
                case 8:
                    data.put("taskType", "TS Live");
                    break;
                case 3:
                    data.put("taskType", "M3U8 Live");
                    break;
                case 2:
                    data.put("taskType", "M3U8");
                    break;
                case 1:
                    data.put("taskType", "File");
                    break;
                case 5:
                    data.put("taskType", "MPD");
                    break;
                case 6:
                    data.put("taskType", "MPD Live");
                    break;
                case 10:
                    data.put("taskType", "Torrent");
                    break;
                case 9:
                    data.put("taskType", "YT Video");
                    break;
            }

            // Rows are added without notifying; the single notifyDataSetChanged after the loop
            // redraws the whole list at once.
            this.listView.addItem(data, Layouts.taskItem, false);
        }
        this.listView.getAdapter().notifyDataSetChanged();
    }

    public JListView getListView() {
        return this.listView;
    }

    /**
     * Read only when a row's menu is built, so the change applies to the next menu opened.
     */
    public void setCastEnable(boolean castEnabled) {
        this.castEnabled = castEnabled;
    }

    /**
     * The text must be non-null because it is lowercased directly; unlike the finished filter,
     * this setter refreshes the list immediately.
     */
    public void setFilter(String text) {
        this.filter = text.toLowerCase();
        getData();
    }

    public void setFilterFinished(boolean filterFinished) {
        this.filterFinished = filterFinished;
    }


    /**
     * With no listener set, the open-URL and cast menu items do nothing.
     */
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    private TaskListener listener;

    /**
     * Both callbacks receive the plan's stored URL unchanged; this view does not open or cast
     * anything itself.
     */
    public interface TaskListener {
        void onOpenUrl(String url);
        void onCastUrl(String url);
    }
}
