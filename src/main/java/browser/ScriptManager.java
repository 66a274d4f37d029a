/*
 * Gives access to the config JSON and the downloaded scripts. The config is the remote copy saved
 * under Global_Config, or the bundled config.json when none is saved, and it is re-read and
 * re-parsed on every lookup. URLs in its script node are saved by downloadScript under their last
 * path segment in app file storage, and readers such as getAdBlockRule and getVidcatScript open
 * that same file. The constant node supplies notice text, the manual URL, extend matchers and
 * wildcard patterns for live FLV and TS streams. Most methods synchronize on the class.
 */
package browser;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.FileDownloader;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.util.KeyValueUtil;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class ScriptManager {
    private static final String logTag = "p";
    static String getLogTag() {
        return logTag;
    }

    /**
     * 读取广告拦截规则
     */
    public static synchronized String getAdBlockRule(Context context) {
        try {
            // Any failure, such as a missing node or a file not yet downloaded, yields empty text,
            // so loadRules then builds an empty tree.
            String url = getScriptConfig(context, "script").getString("adblockRule");
            String rule = readScriptFile(context, url);
            if (!StringUtils.isEmpty(rule)) {
                return rule;
            }
            return "";
        }catch (Exception e) {
            return "";
        }
    }

    /**
     * 读取config.json或远程缓存
     */
    private static synchronized JSONObject loadConfig(Context context) {
        String globalConfig = KeyValueUtil.getString("Global_Config", null);
        // A null or empty stored config falls back to the asset; the two are never merged.
        String content = StringUtils.isEmpty(globalConfig) ? FileUtil.readAsset(context, "config.json") : globalConfig;
        JSONObject configObj = JSON.parseObject(content);
        return configObj;
    }

    /**
     * 读取指定节点数据
     */
    public static synchronized JSONObject getScriptConfig(Context context, String node) {
        JSONObject configObj = loadConfig(context);
        // Returns null when the node is absent, so callers that chain a getter on the result
        // throw, and some catch that.
        return configObj.getJSONObject(node);
    }


    /**
     * 获取下载说明地址
     */
    public static String getDownloadManualUrl(Context context) {
        JSONObject constantObj = getScriptConfig(context, "constant");
        return constantObj.getString("downloadManual");
    }

    /**
     * 获取扩展匹配规则
     */
    public static synchronized JSONArray getExtendMatchers(Context context) {
        JSONObject constantObj = getScriptConfig(context, "constant");
        return constantObj.getJSONArray("extendMatchers");
    }

    /**
     * 获取通知信息
     */
    public static String getNotice(Context context) {
        JSONObject constantObj = getScriptConfig(context, "constant");
        return constantObj.getString("notice");
    }

    private static synchronized String readScriptFile(Context context, String shortUrl) {
        // Only the last path segment names the local file, so a URL ending in /js/rule.txt maps to
        // rule.txt; two URLs that end alike share one file.
        String[] things = shortUrl.split("/");
        String filename = things[things.length - 1];

        File file = context.getFileStreamPath(filename);
        // Returns null when the file has not been downloaded yet; read errors become unchecked
        // exceptions.
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * vidcat脚本
     */
    public static synchronized  String getVidcatScript(Context context, WebView webView, boolean filterads){
        try {
            String url = getScriptConfig(context, "script").getString("vidcat");
            String content = readScriptFile(context, url);
            if (StringUtils.isEmpty(content)) return null;
            // Replaces the literal ${EnableAdBlocker} with true or false before the script is
            // returned.
            content = content.replace("${EnableAdBlocker}", ""+filterads);
            return content;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 判断是否为flv直播地址
     */
    public static synchronized boolean isFlvLiveUrl(Context context, String url) {
        try {
            // Only URLs containing .flv are tested. Each * in a pattern becomes a lazy .*?, other
            // characters keep their regex meaning, and matches() requires the whole URL to fit, so
            // "*.flv" becomes ".*?.flv".
            if (url.contains(".flv")) {
                JSONObject constantObj = getScriptConfig(context, "constant");
                JSONArray jsonArray = constantObj.getJSONArray("flvLiveMatchers");
                for (int i = 0; i < jsonArray.size(); i++) {
                    String matchUrl = jsonArray.getString(i).replace("*", ".*?");
                    Pattern p = Pattern.compile(matchUrl);
                    Matcher m = p.matcher(url);
                    if (m != null && m.matches()) {
                        return true;
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否为ts直播地址
     */
    public static synchronized boolean isTsLiveUrl(Context context, String url) {
        // Uses the same matching as isFlvLiveUrl against tsLiveMatchers, without the .flv
        // pre-check.
        try {
            JSONObject constantObj = getScriptConfig(context, "constant");
            JSONArray jsonArray = constantObj.getJSONArray("tsLiveMatchers");
            for (int i = 0; i < jsonArray.size(); i++) {
                String matchUrl = jsonArray.getString(i).replace("*", ".*?");
                Pattern p = Pattern.compile(matchUrl);
                Matcher m = p.matcher(url);
                if (m != null && m.matches()) {
                    return true;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存全局配置
     */
    public static synchronized void setGlobalConfig(String configJSON) {
        KeyValueUtil.put("Global_Config", configJSON);
    }

    /**
     * 下载脚本，有更新则更新
     */
    public static synchronized void downloadScript(Context context, String url, Consumer<String> callback) {
        // The download runs on a new thread, so the class lock covers only starting it, and the
        // callback also runs on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] things = url.split("/");
                    String filename = things[things.length - 1];
                    File file = context.getFileStreamPath(filename);
                    // A missing file is always fetched; an existing one is fetched again only when
                    // isAutoUpdateAllowed agrees, otherwise the cached copy stays.
                    if (!file.exists()) {
                        FileDownloader.download(url, null, file.getAbsolutePath(), null);
                        Log.d(logTag, "更新脚本成功:" + url);
                    }else if (SystemUtils.isAutoUpdateAllowed(context)){
                        FileDownloader.download(url, null, file.getAbsolutePath(), null);
                        Log.d(logTag, "更新脚本成功:" + url);
                    }
                    // The callback gets the file content even when no new download happened; an
                    // IOException skips it.
                    if (callback != null) {
                        String content = FileUtils.readFileToString(file, "utf-8");
                        callback.accept(content);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(logTag, "更新脚本失败:" + url);
                }
            }
        }).start();
    }
}
