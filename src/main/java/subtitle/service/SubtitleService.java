/*
 * Finds and fetches subtitles in background tasks run through AsyncUtils. searchSubtitles first
 * asks the backend for an OpenSubtitles username and password. It then logs in over XML-RPC,
 * searches by query and language, and passes a non-empty result list to the consumer.
 * downloadSubtitle fetches a zip into a freshly emptied subtitle folder, unpacks it and hands the
 * first .srt file found to the consumer. Background failures end in a toast, and the consumer is
 * then not called.
 */
package subtitle.service;

import http.HttpClient;
import http.RequestOptions;
import http.ResponseCallback;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.FileDownloader;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.util.ZipUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import base.BaseActivity;

public class SubtitleService {

    /**
     * cancelable sets whether the progress dialog can be cancelled.
     */
    public static void downloadSubtitle(BaseActivity activity, boolean cancelable, String url, Consumer<File> consumer) {
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.cancelable = cancelable;
        options.message = "Downloading";
        AsyncUtils.execute(activity, options, new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext handle) {
                // Returns a File on success, null when no .srt is present, or the caught
                // Exception. onPostExecute tells these three apart by type.
                try {
                    File downloadDir = AppInfo.getExternalDir(activity, Environment.DIRECTORY_DOWNLOADS);
                    File subtitleDir = new File(downloadDir.getAbsolutePath() + "/subtitle");
                    // The folder is emptied on every download, so a .srt left from an earlier
                    // download cannot be picked up instead of the new one.
                    if (subtitleDir.exists()) {
                        FileUtil.delete(subtitleDir);
                    }
                    subtitleDir.mkdirs();
                    File subtitleZipFile = new File(subtitleDir.getAbsolutePath() + "/subtitle.zip");
                    FileDownloader.download(url, null, subtitleZipFile.getAbsolutePath(), null);
                    ZipUtil.unzip(subtitleZipFile.getAbsolutePath(), subtitleDir.getAbsolutePath());
                    // listFiles returns null when the folder cannot be read, which is treated as
                    // no subtitle found. Only the top level is scanned, and when several files
                    // match, the first in listFiles order wins; that order is not guaranteed to be
                    // sorted.
                    File[] files = subtitleDir.listFiles();
                    if (files != null) {
                        for (File srtFile : files) {
                            // The extension test ignores case, so ".SRT" matches too.
                            if (srtFile.getName().toLowerCase().endsWith(".srt")) {
                                return srtFile;
                            }
                        }
                    }
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                if (result == null) {
                    Toast.makeText(activity, "download failed: no srt subtitle found", Toast.LENGTH_SHORT).show();
                } else if (result instanceof Exception) {
                    Toast.makeText(activity, "download failed: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    // The file stays inside the subtitle folder, which the next call to
                    // downloadSubtitle deletes.
                    consumer.accept((File) result);
                }
            }
        });
    }

    /**
     * showProgress sets both the backend request's progress option and whether the search dialog
     * can be cancelled.
     */
    public static void searchSubtitles(BaseActivity activity, boolean showProgress, String q, String lang, Consumer<List<SubtitleInfo>> consumer) {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.showProgress = showProgress;
        // The OpenSubtitles account is fetched from the backend before searching
        new HttpClient().request(activity, 0, "https://www.appvendor.example/tincat/v1/app/subtitle/account", new JSONObject(), new HashMap<>(), requestOptions, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject data, int code) {
                String username = data.getString("username");
                String password = data.getString("password");
                AsyncUtils.Options options = new AsyncUtils.Options();
                options.cancelable = showProgress;
                // The dialog is indeterminate because the search reports no progress steps.
                options.indeterminate = true;
                options.message = "Searching";
                AsyncUtils.execute(activity, options, new AsyncUtils.Task() {
                    @Override
                    public Object doInBackground(AsyncUtils.TaskContext handle) {
                        try {
                            URL url = new URL("https", "api.opensubtitles.org", 443, "/xml-rpc");
                            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                            config.setServerURL(url);
                            // Connection and reply timeouts of 15000 ms each bound how long the
                            // background task waits on the server.
                            config.setConnectionTimeout(15000);
                            config.setReplyTimeout(15000);
                            OpenSubtitlesClient client = new OpenSubtitlesClientImpl(config);
                            // Login must precede searchSubtitles on the same client. A new client
                            // and login are made on every search, with nothing cached between
                            // calls.
                            client.login(username, password, "en", "TemporaryUserAgent");
                            List<SubtitleInfo> subtitleInfoList = client.searchSubtitles(lang, q, null, null);
                            // The whole result list is pretty-printed to the debug log on each
                            // search.
                            Log.d("字幕", "字幕" + JSON.toJSONString(subtitleInfoList, JSONWriter.Feature.PrettyFormat));
                            return subtitleInfoList;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returned rather than thrown, so onPostExecute can show its message.
                            return e;
                        }
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (result instanceof Exception) {
                            Toast.makeText(activity, "search failed: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // Any non-exception result is the list from searchSubtitles; an empty
                            // list ends in a toast instead of reaching the consumer.
                            List<SubtitleInfo> subtitles = (List<SubtitleInfo>) result;
                            if (subtitles.isEmpty()) {
                                Toast.makeText(activity, "no subtitles found", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            consumer.accept(subtitles);
                        }
                    }
                });
            }
        });
    }
}
