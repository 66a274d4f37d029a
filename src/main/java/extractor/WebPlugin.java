/*
 * Base for site parsers. selectParser maps a page URL to a fresh parser, and each parse
 * implementation adds entries to the details' "video" array before passing the object to its
 * callback. addVideo is the shared way to put a precise entry at the front of that list.
 * downloadPage fetches a page's HTML off the UI thread with a desktop or mobile User-Agent.
 */
package extractor;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.IdWorker;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.FileDownloader;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.webview.CommonWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class WebPlugin {
    public abstract void parse(CommonWebView webView, String url, JSONObject resultObject, String script, Consumer<JSONObject> callback);

    /**
     * The order of these checks matters because they overlap: a reel URL also matches the general
     * Facebook test, so the reel test comes first. The first match wins, and null means no parser
     * applies.
     */
    public static WebPlugin selectParser(String url) {
        if (GoogleSearchParser.isGoogleSearchUrl(url)) {
            return new GoogleSearchParser();
        }
        if (YoutubeExtractor.isYoutubeUrl(url)) {
            return new YoutubeExtractor();
        }
        if (InstagramReelParser.isInstagramReelUrl(url)) {
            return new InstagramReelParser();
        }
        if (TiktokLiveExtractor.isLiveUrl(url)) {
            return new TiktokLiveExtractor();
        }
        if (FacebookReelParser.isFacebookReelUrl(url)) {
            return new FacebookReelParser();
        }
        if (FacebookParser.isFacebookUrl(url)) {
            return new FacebookParser();
        }
        return null;
    }

    /**
     * An empty URL is ignored, and an empty quality becomes HD. With removeOther, each earlier
     * precise entry loses its preciseVideo and quality keys but stays in the list. The new entry
     * always goes in at index 0: for example, [A(precise)] plus B gives [B(precise, HD),
     * A(plain)].
     */
    protected void addVideo(JSONObject details, String videoUrl, String quality, boolean removeOther) {
        if (StringUtils.isEmpty(videoUrl)) {
            return;
        }
        if (StringUtils.isEmpty(quality)) {
            quality = "HD";
        }
        // details must already contain a "video" array.
        JSONArray videoInfos = details.getJSONArray("video");
        if (removeOther) {
            for (int i = 0; i < videoInfos.size(); i++) {
                JSONObject item = videoInfos.getJSONObject(i);
                if (item.getBooleanValue("preciseVideo")) {
                    item.remove("preciseVideo");
                    item.remove("quality");
                }
            }
        }
        JSONObject videoInfo = new JSONObject();
        videoInfo.put("url", videoUrl);
        videoInfo.put("preciseVideo", true);
        videoInfo.put("quality", quality);
        videoInfos.add(0, videoInfo);
    }

    protected void downloadPage(final Activity activity, String url, final boolean desktopSource, final Consumer<PageResult> callback) {
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.showProgress = true;

        AsyncUtils.execute(activity, options, new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext context) {
                PageResult result;
                // The IdWorker name keeps concurrent downloads from sharing a file. The finally
                // block deletes the file after the read, on success and failure alike.
                File htmlFile = activity.getFileStreamPath(IdWorker.nextIdString() + ".html");
                try {
                    result = new PageResult();
                    Map<String, String> headers = new HashMap<>();
                    if (desktopSource) {
                        headers.put("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");
                    } else {
                        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 15; SM-G981B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Mobile Safari/537.36");
                    }
                    result.filePath = FileDownloader.download(url, headers, htmlFile.getAbsolutePath(), null);
                    // Every "\n" is removed, which joins all lines into one; "\r" characters stay.
                    result.html = FileUtils.readFileToString(htmlFile, "utf-8").replace("\n", StringUtils.EMPTY);
                    return result;
                } catch (Exception e) {
                    // Failures are returned rather than thrown. onPostExecute then shows a toast and
                    // the callback is never called.
                    return e;
                } finally {
                    FileUtil.delete(htmlFile);
                }
            }

            @Override
            public void onPostExecute(Object result) {
                // The two outcomes are told apart by type. On an exception, only a toast is shown.
                if (result instanceof Exception) {
                    Exception exception = (Exception) result;
                    Toast.makeText(activity, "download error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    callback.accept((PageResult) result);
                }
            }
        });
    }

    public static class PageResult {
        public String filePath;
        public String html;
    }
}
