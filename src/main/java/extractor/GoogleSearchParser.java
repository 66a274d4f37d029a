/*
 * Turns a search URL carrying a vid: marker into a watch URL and makes it the only precise entry;
 * if the pattern does not match, the consumer is never called.
 */
package extractor;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.webview.CommonWebView;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSearchParser extends WebPlugin {

    /**
     * All three substrings must appear, in any order.
     */
    public static boolean isGoogleSearchUrl(String url) {
        return url.contains(".google.com") && url.contains("/search?") && url.contains("vid:");
    }

    @Override
    public void parse(CommonWebView webView, String url, JSONObject details, String script, Consumer<JSONObject> consumer) {
        // Captures the text between "vid:" and the next comma or the end, e.g. "...vid:abc123,..."
        // gives "abc123".
        Pattern pattern = Pattern.compile(".*?vid:(.*?)(,.*)?");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            // The captured id is appended after v= exactly as captured, with no encoding; for
            // example, abc123 gives a watch URL ending in v=abc123.
            String videoUrl = "https://www.youtube.com/watch?v=" + matcher.group(1);
            addVideo(details, videoUrl, "Resolution", true);
            consumer.accept(details);
        }
    }
}
