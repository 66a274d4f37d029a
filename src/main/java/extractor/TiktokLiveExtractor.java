package extractor;

import android.app.Activity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONPath;
import com.jalriro.common.webview.CommonWebView;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TiktokLiveExtractor extends WebPlugin {

    private void parseStreamData(Consumer<JSONObject> extractListener, JSONObject stream, PageResult result) {
        // the page state is embedded as JSON in the SIGI_STATE script tag
        Matcher matcher = Pattern.compile("<script .*?id=\"SIGI_STATE\".*?>(.*?)</script>").matcher(result.html);
        // With no SIGI_STATE tag the listener still gets the stream unchanged, so the caller is
        // always answered.
        if (!matcher.find()) {
            extractListener.accept(stream);
            return;
        }
        JSONObject liveRoomJson = JSON.parseObject(matcher.group(1)).getJSONObject("LiveRoom");
        JSONObject streamDataJson = (JSONObject) JSONPath.eval(liveRoomJson, "$.liveRoomUserInfo.liveRoom.streamData");

        // A page without the room, or a room that is not live, has no streamData; the stream is
        // handed back as is.
        if (streamDataJson == null) {
            extractListener.accept(stream);
            return;
        }
        JSONObject pullData = streamDataJson.getJSONObject("pull_data");
        JSONObject streamData = JSON.parseObject(pullData.getString("stream_data"));

        JSONObject data = streamData.getJSONObject("data");
        // Each key of data is one quality level, and each level may add up to two streams, flv and
        // hls.
        for (String key : data.keySet()) {
            // The "ao" entry is skipped by the case-insensitive check on its key.
            if (StringUtils.equalsIgnoreCase("ao", key)) {
                continue;
            }
            JSONObject main = data.getJSONObject(key).getJSONObject("main");

            String flvUrl = main.getString("flv");
            String hlsUrl = main.getString("hls");

            // "HD" stays as the label when sdk_params is absent or is not JSON, because the parse
            // failure is swallowed.
            String resolution = "HD";
            try {
                JSONObject sdkParams = JSON.parseObject(main.getString("sdk_params"));
                resolution = sdkParams.getString("resolution");
            } catch (Exception ignore) {

            }

            // Empty URLs are skipped, so a level with neither flv nor hls adds nothing.
            if (StringUtils.isNotEmpty(flvUrl)) {
                addVideo(stream, flvUrl, resolution, false);
            }
            if (StringUtils.isNotEmpty(hlsUrl)) {
                addVideo(stream, hlsUrl, resolution, false);
            }
        }

        extractListener.accept(stream);
    }

    /**
     * The check is a plain substring test. Any URL with ".tiktok.com/" and "/live" anywhere in it
     * matches, query strings included.
     */
    public static boolean isLiveUrl(String url) {
        return url.contains(".tiktok.com/") && url.contains("/live");
    }

    @Override
    public void parse(CommonWebView webView, String url, JSONObject stream, String script, Consumer<JSONObject> extractListener) {
        Activity activity = (Activity) webView.getContext();
        // The boolean passed to downloadPage is the same for every call here. The page HTML arrives
        // later in the callback, and parsing happens there.
        downloadPage(activity, url,true, result -> parseStreamData(extractListener, stream, result));
    }
}
