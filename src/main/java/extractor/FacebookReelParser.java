/*
 * Builds entries for a reel from requests the page web view has already made, without loading
 * anything. Each monitored request containing bytestart=0 loses its bytestart and byteend
 * parameters and is added as a non-exclusive HD entry, so later matches end up first. The consumer
 * is called right away, even when nothing matched.
 */
package extractor;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.common.webview.RequestInfo;

import java.util.List;
import java.util.function.Consumer;

public class FacebookReelParser extends WebPlugin {

    public static boolean isFacebookReelUrl(String url) {
        return url.contains(".facebook.com/reel/");
    }

    @Override
    public void parse(CommonWebView webView, String url, JSONObject details, String script, Consumer<JSONObject> consumer) {
        final List<RequestInfo> requests = webView.getRequestMonitor().findRequests("bytestart=0");
        for (RequestInfo item : requests) {
            item.url = FileSizeUtils.removeQueryParam(item.url, "bytestart");
            item.url = FileSizeUtils.removeQueryParam(item.url, "byteend");
            addVideo(details, item.url, "HD", false);
        }
        consumer.accept(details);
    }
}
