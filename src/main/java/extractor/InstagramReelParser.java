/*
 * Sends the URLs of the entries already marked precise to the extraction service, and on a usable
 * reply makes the single returned URL the only precise HD entry. The PUT shows a progress
 * indicator. The consumer is called once, either from the response or from the network-error path,
 * with resultObject changed or unchanged.
 */
package extractor;

import android.app.Activity;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.webview.CommonWebView;

import app.core.RequestSender;
import http.RequestOptions;
import http.ResponseCallback;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class InstagramReelParser extends WebPlugin {

    public static boolean isInstagramReelUrl(String url) {
        return url.contains(".instagram.com/reel/");
    }

    @Override
    public void parse(CommonWebView webView, String url, JSONObject resultObject, String script, final Consumer<JSONObject> consumer) {
        List<String> urlList = new LinkedList<>();
        // resultObject must already hold a "video" array. Only entries flagged preciseVideo are
        // collected: for example, two flagged among five entries give a two-item urlList.
        JSONArray videos = resultObject.getJSONArray("video");
        for (int i = 0; i < videos.size(); i++) {
            JSONObject item = videos.getJSONObject(i);
            if (item.getBooleanValue("preciseVideo")) {
                urlList.add(item.getString("url"));
            }
        }
        JSONObject data = new JSONObject();
        data.put("urlList", urlList);
        Activity activity = (Activity) webView.getContext();
        // Every answer, a server error too, and a failed connection reach the consumer, which
        // then gets the details unchanged.
        RequestOptions options = new RequestOptions();
        options.showProgress = true;
        options.handleAllCodes = true;
        RequestSender.sendPut(activity,
                "https://service.example/v1/app/extractInstagram",
                data,
                options,
                new ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject json, int statusCode) {
                        // A non-empty reply URL becomes the only precise entry. The consumer runs
                        // even when the reply carries no URL.
                        String videoUrl = json.getString("url");
                        if (StringUtils.isNotEmpty(videoUrl)) {
                            addVideo(resultObject, videoUrl, "HD", true);
                        }
                        consumer.accept(resultObject);
                    }

                    @Override
                    public boolean onNetworkError() {
                        consumer.accept(resultObject);
                        return true;
                    }
                });
    }
}
