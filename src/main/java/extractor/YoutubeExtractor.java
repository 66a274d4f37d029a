/*
 * Handles watch and shorts URLs without fetching the page: parse adds the page URL itself as one
 * video entry labelled "Resolution", flag true, and returns the stream at once.
 */
package extractor;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.webview.CommonWebView;

import java.util.function.Consumer;

public class YoutubeExtractor extends WebPlugin {

    public static boolean isYoutubeUrl(String url) {
        return url.contains(".youtube.com/watch") || url.contains(".youtube.com/shorts");
    }

    @Override
    public void parse(CommonWebView webView, String url, JSONObject stream, String script, Consumer<JSONObject> extractListener) {
        addVideo(stream, url, "Resolution", true);

        extractListener.accept(stream);
    }

}
