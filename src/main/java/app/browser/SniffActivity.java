/*
 * Shows media URLs sniffed from a web page, then probes them in the background to tag their format
 * and fill in size, live and playlist flags. start writes the sniff JSON to a cache file and keeps
 * the page's CommonWebView in a static field. onCreate reads and deletes that file, drops ".ts"
 * segment URLs, renders the "video" entries plus any "fuzzyVideo" entries under a label, and then
 * probes only the filtered "video" entries. Probe results arrive from FileDownloader callbacks and
 * from plain threads that parse HLS and DASH manifests. Each result goes through updateItem, which
 * works on the UI thread: it edits the matching row, may move it up, re-sorts and redraws. Rows
 * offer playback, download, open, share and copy.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.FileDownloader;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.util.ActivityRunner;
import com.jalriro.common.util.UrlUtil;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.m3u8.ExtInf;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.mpd.Mpd;
import com.jalriro.juicer.view.JListView;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.dto.VideoPlayListItem;

import app.download.Downloader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import app.res.IdRes;
import app.res.LayoutRes2;

import app.core.PremiumManager;
import app.core.ProxyActivity;

import fragments.DownloadFragment;

public final class SniffActivity extends ProxyActivity {

    private JListView listView;

    /**
     * Static so that start can hand the page's WebView to this screen. clear resets the WebView's
     * request monitor and onDestroy drops the reference.
     */
    private static CommonWebView sharedWebView;

    private String pageUrl;

    private String pageTitle;

    /**
     * The sniff JSON travels through a fixed file name in the cache directory rather than an
     * intent extra. A second call made before onCreate reads the file overwrites the first call's
     * data. IO errors are rethrown as unchecked exceptions.
     */
    public static void start(Context context, String pageTitle, String pageUrl, JSONObject data, CommonWebView webView) {
        SniffActivity.sharedWebView = webView;
        // The sniff result is handed over through a cache file
        try {
            File file = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (file.exists()) {
                file.delete();
            }
            FileUtils.writeStringToFile(file, data.toJSONString(), "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Intent intent = ProxyComponent.createIntent(context, SniffActivity.class);
        intent.putExtra("pageTitle", pageTitle);
        intent.putExtra("pageUrl", pageUrl);
        context.startActivity(intent);
    }

    public void clear(View view) {
        // Empties the list. The request monitor of the shared WebView is reset only when a WebView
        // is held.
        listView.getAdapter().clearItems(true);
        if (SniffActivity.sharedWebView != null) {
            SniffActivity.sharedWebView.getRequestMonitor().reset();
        }
        Toast.makeText(getActivity(), "clear finish", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.sniffActivity);
        this.pageUrl = getIntent().getStringExtra("pageUrl");
        this.pageTitle = getIntent().getStringExtra("pageTitle");
        // A title equal to the URL is treated as no title. Downloads then fall back to "video.mp4"
        // instead of a file named after the URL.
        if (StringUtils.isNotEmpty(this.pageUrl) && StringUtils.equals(this.pageTitle, this.pageUrl)) {
            this.pageTitle = null;
        }
        String raw;
        try {
            File file = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // Without the handoff file there is nothing to show, so the screen closes at once. The
            // file is deleted after reading, so a later launch cannot pick up stale results.
            if (!file.exists()) {
                finish();
                return;
            }
            raw = FileUtils.readFileToString(file, "utf-8");
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.listView = this.vm.findTypedView(IdRes.listView, JListView.class);
        // The empty view shows when the list holds no rows, for example after clear.
        this.listView.setEmptyView(this.vm.findView(IdRes.emptyView));
        listView.setOnListClickListener(new JListView.OnListClickListener() {

            private void openUrl(String url) {
                SystemUtils.openInBrowser(getActivity(), url);
            }

            private void shareUrl(String url) {
                SystemUtils.shareText(getActivity(), "Share Url", url);
            }

            private void copyUrl(String url) {
                SystemUtils.copyToClipboard(getActivity(), url);
                Toast.makeText(getActivity(), "copy success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onItemClick(View view, JSONObject data, int i) {
                // Copies the row's headers into a String map so the player requests the media with
                // them. Any failure is only printed.
                try {
                    String url = data.getString("url");
                    JSONObject fixedHeaders = data.getJSONObject("headers");
                    Map<String,String> headers = new HashMap<>();
                    if (null != fixedHeaders) {
                        for (String key : fixedHeaders.keySet()) {
                            headers.put(key, fixedHeaders.getString(key));
                        }
                    }
                    VideoPlayListItem playListItem = new VideoPlayListItem();
                    playListItem.videoUri = url;
                    playListItem.headers = headers;
                    // Plays a one-item playlist starting at index 0, with no further argument.
                    VideoPlayerActivity.start(SniffActivity.this.getContext(), List.of(playListItem), 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildClick(View view, JSONObject data, int i) {
                int id = view.getId();
                if (id == IdRes.downloadButton) {
                    String url = data.getString("url");
                    // The download is keyed to the page URL and the media URL. The file name is
                    // the page title plus ".mp4", so a title of "Clip" gives "Clip.mp4". Headers
                    // are attached only when the row has some.
                    DownloadInfo downloadInfo = new DownloadInfo(SniffActivity.this.pageUrl, url);
                    if (StringUtils.isNotEmpty(SniffActivity.this.pageTitle))  {
                        downloadInfo.fileName = SniffActivity.this.pageTitle + ".mp4";
                    } else {
                        downloadInfo.fileName = "video.mp4";
                    }
                    JSONObject fixedHeaders = data.getJSONObject("headers");
                    if (null != fixedHeaders) {
                        Map<String,String> headers = new HashMap<>();
                        for (String key : fixedHeaders.keySet()) {
                            headers.put(key, fixedHeaders.getString(key));
                        }
                        downloadInfo.headers = headers;
                    }
                    DownloadFragment.addDownloadTask(SniffActivity.this.getActivity(), downloadInfo);
                } else if (id == IdRes.moreButton) {
                    String url = data.getString("url");
                    // The url is read once here, and every menu action works on that value.
                    DialogUtil.PopupMenu menu = DialogUtil.showPopupMenu(SniffActivity.this.getActivity(), view);
                    menu.addItem("Open With", () -> {
                        openUrl(url);
                    });
                    menu.addItem("Share", () -> {
                        shareUrl(url);
                    });
                    menu.addItem("Copy", () -> {
                        copyUrl(url);
                    });
                    menu.show();
                }
            }
        });

        // Builds a feedback email with the page URL, package name, app version and CPU info, and
        // sends it to the support address from PremiumManager.
        this.vm.findView(IdRes.feedbackButton).setOnClickListener(view -> {
            StringBuilder sb = new StringBuilder("I can't extract medias on the page: " + pageUrl + "\n\n\n\n\n");
            sb.append("Package: " + getContext().getPackageName()).append("\n");
            sb.append("VersionCode: " + AppInfo.getVersionCode(getContext())).append("\n");
            sb.append("VersionName: " + AppInfo.getVersionName(getContext())).append("\n");
            sb.append("CPU: " + SystemUtils.getCpuInfo());
            SystemUtils.sendEmail(getContext(), PremiumManager.getSupportEmail(getContext()), "Video Download Extract Feedback", sb.toString());
        });


        JSONObject data = JSON.parseObject(raw);
        // 1.先把 TS 抽取结果过滤
        JSONArray videos = data.getJSONArray("video");
        JSONArray filterVideos = new JSONArray();
        for (int i=0; i<videos.size(); i++) {
            JSONObject item = videos.getJSONObject(i);
            String url = item.getString("url");
            // Matching on the URL path means a query string cannot hide the extension:
            // "/seg/001.ts?t=1" has the path "/seg/001.ts" and is dropped.
            String path = UrlUtil.parseUrl(url).getPath();
            if (StringUtils.isNotEmpty(path) && path.endsWith(".ts")) {
                // pass
            } else {
                filterVideos.add(item);
            }
        }
        data.put("video", filterVideos);
        // 2.渲染
        List<JSONObject> list = new LinkedList<>();
        for (int i=0; i<filterVideos.size(); i++) {
            JSONObject item = filterVideos.getJSONObject(i);
            listView.addItem(item, LayoutRes2.sniffVideoItem, false);
            list.add(item);
        }
        JSONArray fuzzyVideos = data.getJSONArray("fuzzyVideo");
        // Fuzzy entries come after a label row and are shown but never probed.
        if (!fuzzyVideos.isEmpty()) {
            JSONObject item = new JSONObject();
            item.put("label", "the following may be videos");
            listView.addItem(item, LayoutRes2.sniffLabelItem, false);
            listView.addItems(fuzzyVideos, LayoutRes2.sniffVideoItem, false);
        }
        listView.getAdapter().notifyDataSetChanged();

        // Probing starts after the first redraw, so rows appear right away and fill in as results
        // arrive.
        list.forEach(item -> {
            probeMedia(item);
        });
    }


    /**
     * Picks the format from the path extension. m3u8 and mpd start a manifest parse on a new
     * thread. flv is either marked live or has its size fetched. Anything else is tagged MP4 and
     * its response headers are fetched, and a matching Content-Type can later re-tag it. promote
     * is true when the row already has a quality value and decides whether size results move the
     * row up. Exceptions are printed and leave the row as it was.
     */
    private void probeMedia(JSONObject data) {
        try {
            String url = data.getString("url");
            String path = UrlUtil.parseUrl(url).getPath();
            boolean promote = StringUtils.isNotEmpty(data.getString("quality"));
            JSONObject h = data.getJSONObject("headers");
            Map<String,String> headers = new HashMap<>();
            if (null != h) {
                for (String key : h.keySet()) {
                    headers.put(key, h.getString(key));
                }
            }
            // The tag is written directly onto the row data. The notify at the end redraws it
            // before any async result comes back.
            data.put("hasTagType", true);
            if (path.endsWith(".m3u8")) {
                data.put("tagType", "M3U8");
                startHlsParse(url, headers);
            } else if (path.endsWith(".mpd")) {
                data.put("tagType", "MPD");
                startDashParse(url, headers);
            } else if (path.endsWith(".flv")) {
                data.put("tagType", "FLV");
                // Live FLV gets no size probe and is always promoted.
                if (Downloader.getHost().isFlvLive(url)) {
                    updateItem(true, url, (item) -> {
                        item.data.put("isLive", true);
                    });
                } else {
                    FileDownloader.fetchSize(url, headers, (size) -> {
                        applySize(promote, url, size);
                    });
                }
            } else {
                data.put("tagType", "MP4");
                FileDownloader.fetchHeaders(url, headers, (resHeaders) -> {
                    applyResponseInfo(promote, url, data, headers, resHeaders);
                });
            }
            listView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySize(boolean promote, String url, Long size) {
        // Sizes of zero or less are ignored and the row is left unchanged.
        if (size > 0) {
            updateItem(promote, url, (item) -> {
                item.data.put("hasSize", true);
                item.data.put("contentLength", size);
                item.data.put("size", FileSizeUtils.formatSize(size));
            });
        }
    }

    /**
     * Header names are compared case-insensitively. A Content-Length that fails to parse is
     * printed and stays 0. The row is updated only when a positive length or a non-empty type was
     * found.
     */
    private void applyResponseInfo(boolean promote, String url, JSONObject data, Map<String,String> headers, Map<String,String> resHeaders) {
        long contentLength = 0;
        String mimeType = null;
        for (String resHeaderKey : resHeaders.keySet()) {
            try {
                if ("Content-Length".equalsIgnoreCase(resHeaderKey)) {
                    contentLength = Long.parseLong(resHeaders.get(resHeaderKey));
                } else if ("Content-Type".equalsIgnoreCase(resHeaderKey)) {
                    mimeType = resHeaders.get(resHeaderKey);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (contentLength > 0 || StringUtils.isNotEmpty(mimeType)) {
            // Copies held in effectively final locals so the lambda can capture them.
            long finalContentLength = contentLength;
            String finalMimeType = mimeType;
            updateItem(promote, url, (item) -> {
                applyMimeType(finalContentLength, finalMimeType, data, url, headers, item);
            });
        }
    }

    /**
     * Runs on the UI thread inside updateItem. If the Content-Type contains the HLS or DASH media
     * type, the data object from probeMedia is re-tagged and the matching manifest parse starts.
     * This covers manifests served without an .m3u8 or .mpd extension.
     */
    private void applyMimeType(long contentLength, String mimeType, JSONObject data, String url, Map<String, String> headers, JListView.ListItem item) {
        if (contentLength > 0) {
            item.data.put("hasSize", true);
            item.data.put("contentLength", contentLength);
            item.data.put("size", FileSizeUtils.formatSize(contentLength));
        }
        if (StringUtils.isNotEmpty(mimeType)) {
            if (mimeType.toLowerCase().contains("application/x-mpegurl")) {
                data.put("tagType", "M3U8");
                startHlsParse(url, headers);
            }
            if (mimeType.toLowerCase().contains("application/dash")) {
                data.put("tagType", "MPD");
                startDashParse(url, headers);
            }
        }
    }

    private void refreshList() {
        this.listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Downloading the manifest blocks, so each parse gets its own thread. Its results come back
     * through updateItem.
     */
    private void startHlsParse(String url, Map<String, String> headers) {
        new Thread(() -> {
            parseHls(url, headers);
        }).start();
    }

    private void startDashParse(String url, Map<String, String> headers) {
        new Thread(() -> {
            parseDash(url, headers);
        }).start();
    }

    private void parseHls(String url, Map<String, String> headers) {
        // The random name keeps concurrent parses from sharing a file. The finally block deletes
        // the file on every path.
        File tmpFile = this.getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".m3u8");
        try {
            // The URL returned by download, not the one requested, is passed to the parser along
            // with the text.
            String finalUrl = FileDownloader.download(url, headers, tmpFile.getAbsolutePath(), null);
            String raw = FileUtils.readFileToString(tmpFile, "utf-8");
            M3U8 m3u8 = M3U8.parse(finalUrl, raw);
            // Master playlists and live streams are flagged and promoted with no size estimate.
            if (m3u8.isMaster()) {
                updateItem(true, url, (item -> {
                    item.data.put("isPlayList", true);
                }));
                return;
            }
            if (m3u8.isLive()) {
                updateItem(true, url, (item -> {
                    item.data.put("isLive", true);
                }));
                return;
            }
            List<ExtInf> extInfList = m3u8.EXT_INF_LIST;
            // Estimates total size from the middle segment times the segment count. For example,
            // 120 segments with a middle segment of 500000 bytes give 60000000 bytes, shown with a
            // "≈" prefix. An empty segment list makes get throw, which the catch below prints.
            ExtInf extInf = extInfList.get(extInfList.size() / 2);
            if (extInf.getByteRangeLength() > 0) {
                updateItem(false, url, (item -> {
                    long size = extInf.getByteRangeLength() * m3u8.EXT_INF_LIST.size();
                    item.data.put("hasSize", true);
                    item.data.put("size", "≈" + FileSizeUtils.formatSize(size));
                    item.data.put("contentLength", size);
                }));
            } else {
                // The callback may run after the finally block has deleted the temp file. Only the
                // parsed m3u8 object is used there.
                FileDownloader.fetchSize(extInf.url, headers, (mediaLen) -> {
                    applyHlsSize(url, m3u8, mediaLen);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.delete(tmpFile);
        }
    }

    private void applyHlsSize(String url, M3U8 m3u8, Long mediaLen) {
        // HLS size estimates are never promoted, and lengths of zero or less are ignored.
        if (mediaLen > 0) {
            updateItem(false, url, (item -> {
                long size = mediaLen * m3u8.EXT_INF_LIST.size();
                item.data.put("hasSize", true);
                item.data.put("size", "≈" + FileSizeUtils.formatSize(size));
                item.data.put("contentLength", size);
            }));
        }
    }

    /**
     * Every DASH manifest that parses is flagged as a playlist and promoted, and a live one also
     * gets isLive. If the download or parse fails, the row stays unchanged.
     */
    private void parseDash(String url, Map<String, String> headers) {
        File tmpFile = this.getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".mpd");
        try {
            String finalUrl = FileDownloader.download(url, headers, tmpFile.getAbsolutePath(), null);
            String raw = FileUtils.readFileToString(tmpFile, "utf-8");
            Mpd mpd = Mpd.parse(finalUrl, raw);
            updateItem(true, url, (item -> {
                item.data.put("isPlayList", true);
            }));
            if (!mpd.isLive()) {
                return;
            }
            updateItem(true, url, (item -> {
                item.data.put("isLive", true);
            }));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.delete(tmpFile);
        }
    }

    /**
     * The probe callbacks and parser threads run on workers; they hand the change to the UI
     * thread, so the shared item list is changed, sorted and redrawn where it is drawn and cleared.
     */
    private void updateItem(boolean promote, String url, Consumer<JListView.ListItem> consumer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ActivityRunner.run(this.getActivity(), () -> updateItem(promote, url, consumer));
            return;
        }
        // Stays null when onCreate closed early because the handoff file was missing.
        if (null == this.listView) {
            return;
        }
        // Rows are matched by exact url and the first match wins, so with duplicate URLs only the
        // first row changes. With no matching row, the list is still sorted and redrawn.
        JListView.ListItem targetItem = null;
        for (JListView.ListItem listItem : this.listView.getAdapter().getItems()) {
            if (url.equals(listItem.data.getString("url"))) {
                targetItem = listItem;
                break;
            }
        }
        if (targetItem != null) {
            consumer.accept(targetItem);
            if (promote) {
                listView.getAdapter().getItems().remove(targetItem);
                // 添加到合适位置
                int i = 0;
                // The promoted item goes in just after the leading run of playlist entries, so
                // playlists stay at the top.
                for (JListView.ListItem item : listView.getAdapter().getItems()) {
                    if (item.data.getBooleanValue("isPlayList")) {
                        i++;
                    } else {
                        break;
                    }
                }
                // The row is marked as recommended before it is put back at the position counted
                // above.
                targetItem.data.put("isRecommend", true);
                listView.getAdapter().getItems().add(i, targetItem);
            }
        }
        // Sorting runs after every update, including after the promotion insert. The redraw is
        // then handed to ActivityRunner.
        PremiumManager.sortByQuality(this.listView);
        ActivityRunner.run(this.getActivity(), () -> {
            refreshList();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static WebView reference so it is not held after this screen is gone.
        if (null != SniffActivity.sharedWebView) {
            SniffActivity.sharedWebView = null;
        }
    }
}
