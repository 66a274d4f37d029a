/*
 * Parses the player response JSON embedded in a saved watch page and offers three kinds of
 * choices: each format that already has sound, each video-only adaptive format paired with the
 * highest-bitrate audio stream, and that audio stream alone. Labels and YtResolutionInfo objects
 * are built in two parallel lists by add, so the index the dialog returns picks the matching info.
 * Any failure while reading or parsing shows a toast instead of a dialog.
 */
package app.task;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.download.yt.YtResolutionInfo;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Lists the formats of a saved watch page (its player response's streamingData) and returns the
 * chosen streams: a format with sound, a video-only one with the best audio, or audio only.
 */
public final class YtResolutionDialog {
    private YtResolutionDialog() {
    }

    public static void show(Activity activity, File page, String url, Consumer<YtResolutionInfo> callback) {
        List<String> items = new ArrayList<>();
        List<YtResolutionInfo> infos = new ArrayList<>();
        try {
            JSONObject player = playerResponse(FileUtils.readFileToString(page, "utf-8"));
            String title = player.getJSONObject("videoDetails").getString("title");
            JSONObject streaming = player.getJSONObject("streamingData");
            // Found in a first pass so every video-only entry below can be paired with it; on
            // equal bitrates the earlier format stays, since only a strictly higher bitrate
            // replaces it.
            JSONObject bestAudio = null;
            JSONArray adaptive = streaming.getJSONArray("adaptiveFormats");
            for (int i = 0; adaptive != null && i < adaptive.size(); i++) {
                JSONObject f = adaptive.getJSONObject(i);
                if (f.getString("mimeType").startsWith("audio") && (bestAudio == null || f.getLongValue("bitrate") > bestAudio.getLongValue("bitrate"))) {
                    bestAudio = f;
                }
            }
            JSONArray formats = streaming.getJSONArray("formats");
            for (int i = 0; formats != null && i < formats.size(); i++) {
                JSONObject f = formats.getJSONObject(i);
                // Entries of formats already carry sound, so they get no separate audio URL.
                add(items, infos, title, f.getString("qualityLabel") + " " + f.getString("mimeType"), f.getString("url"), null);
            }
            for (int i = 0; adaptive != null && i < adaptive.size(); i++) {
                JSONObject f = adaptive.getJSONObject(i);
                if (f.getString("mimeType").startsWith("video")) {
                    add(items, infos, title, f.getString("qualityLabel") + " " + f.getString("mimeType") + " + audio",
                            f.getString("url"), bestAudio == null ? null : bestAudio.getString("url"));
                }
            }
            // The audio-only entry has a null video URL.
            if (bestAudio != null) add(items, infos, title, "audio " + bestAudio.getString("mimeType"), null, bestAudio.getString("url"));
        } catch (Exception e) {
            Toast.makeText(activity, "error video page " + url, Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.showSingleChoice(activity, "Select Resolution", items.toArray(new String[0]), index -> callback.accept(infos.get(index)));
    }

    private static void add(List<String> items, List<YtResolutionInfo> infos, String title, String label, String videoUrl, String audioUrl) {
        YtResolutionInfo info = new YtResolutionInfo();
        info.title = title;
        info.videoUrl = videoUrl;
        info.audioUrl = audioUrl;
        items.add(label);
        infos.add(info);
    }

    /** The JSON object assigned to ytInitialPlayerResponse in the page. */
    private static JSONObject playerResponse(String html) {
        // Starts at the first opening brace after the marker name.
        int start = html.indexOf('{', html.indexOf("ytInitialPlayerResponse"));
        int depth = 0;
        boolean quoted = false;
        // Counts brace depth outside string literals and returns once it drops back to zero. A
        // backslash inside a string skips the next character, so an escaped quote does not end the
        // string. For {"a":"}"} the brace inside quotes is ignored and the whole text is parsed.
        for (int i = start; i < html.length(); i++) {
            char c = html.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return JSON.parseObject(html.substring(start, i + 1));
            }
        }
        // Reached when the braces never balance before the end of the page.
        throw new IllegalArgumentException("no player response");
    }
}
