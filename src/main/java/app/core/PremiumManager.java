/*
 * Static helpers for premium status, app updates, web actions and download choices. The premium
 * checks first need a stored user from UserStore. They then send a PUT through RequestSender to a
 * path ending in the app name that getAppInfo derives from the package name. Only checkPremium
 * caches the outcome under the "isPremium" key that isPremium reads. checkAppUpdate fetches the
 * remote config and may offer or force an update, and loginCallback is the one mutable static
 * field, shared by its setter, invokeLoginCallback and any code that assigns it directly.
 */
package app.core;

import http.RequestOptions;
import http.ResponseCallback;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.FeatureItem;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.webview.CommonWebView;
import com.jalriro.juicer.view.JListView;

import extractor.WebPlugin;

import feature.FeatureGroup;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import premium.PremiumStrings;

import app.purchase.PremiumActivity;

public class PremiumManager {

    /**
     * Null means no login handler, and invokeLoginCallback then does nothing.
     */
    public static Consumer<Activity> loginCallback;

    /**
     * Returns false whenever no user is stored, even if a true flag is still cached; otherwise it
     * returns the last value checkPremium stored, or false if that never ran.
     */
    public static boolean isPremium() {
        if (UserStore.getCurrentUser() == null) {
            return false;
        }
        return KeyValueUtil.getBoolean("isPremium", false);
    }

    public static void invokeLoginCallback(Activity activity) {
        // Reading the field once keeps the null check and the call on the same reference, so a
        // setLoginCallback(null) between them cannot cause a NullPointerException.
        Consumer<Activity> callback = loginCallback;
        if (callback != null) {
            callback.accept(activity);
        }
    }

    public static void setLoginCallback(Consumer<Activity> callback) {
        loginCallback = callback;
    }

    /**
     * Runs premiumRunnable only after the server answers 200; any other code, or no stored user,
     * shows a toast and opens the purchase screen, and with no user nothing is sent. Unlike
     * checkPremium it never updates the cached flag.
     */
    public static void checkPremiumThen(Activity context, Runnable premiumRunnable) {
        if (UserStore.getCurrentUser() == null) {
            Toast.makeText(context, "only premium user allow", Toast.LENGTH_SHORT).show();
            PremiumActivity.start(context);
            return;
        }
        RequestOptions opts = new RequestOptions();
        opts.showProgress = true;
        // Both premium checks set handleAllCodes, and their callbacks branch on codes other than
        // 200.
        opts.handleAllCodes = true;
        // For the com.jalriro.download package the path ends in /checkPremium/Vidcat; for a
        // package getAppInfo does not know, the null group is dereferenced and a
        // NullPointerException is thrown.
        RequestSender.sendPut(context, "https://www.vendor.example/tincat/v1/account/checkPremium/" + getAppInfo(context).name, null, opts, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                if (code == 200) {
                    premiumRunnable.run();
                } else {
                    Toast.makeText(context, "only premium user allow", Toast.LENGTH_SHORT).show();
                    PremiumActivity.start(context);
                }
            }
        });
    }

    /**
     * Reports premium state to callback with no progress UI; with no stored user it reports false
     * and leaves the cached flag untouched.
     */
    public static void checkPremium(Activity context, Consumer<Boolean> callback) {
        if (UserStore.getCurrentUser() == null) {
            callback.accept(false);
            return;
        }
        RequestOptions opts = new RequestOptions();
        opts.showProgress = false;
        opts.handleAllCodes = true;
        RequestSender.sendPut(context, "https://www.vendor.example/tincat/v1/account/checkPremium/" + getAppInfo(context).name, null, opts, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                // Only 200 counts as premium, and the value is cached before callback runs, so
                // isPremium inside the callback already sees it while the user is stored.
                boolean isPremium = 200 == code;
                KeyValueUtil.put("isPremium", isPremium);
                callback.accept(isPremium);
            }
        });
    }

    /**
     * Fetches the remote config, hands it to callback, then may show an update dialog; errors stay
     * silent except a network error, whose dialog ends the process whatever the user answers.
     */
    public static void checkAppUpdate(Activity context, Consumer<JSONObject> callback) {
        RequestOptions opts = new RequestOptions();
        opts.showProgress = false;
        opts.silentErrors = true;
        RequestSender.sendPut(context, "https://www.vendor.example/tincat/v1/app/config", null, opts, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response, int code) {
                // The "config" field holds JSON as a string, so it is parsed again here, and
                // callback gets the parsed object before any dialog appears.
                JSONObject config = JSON.parseObject(response.getString("config"));
                callback.accept(config);
                JSONObject version = config.getJSONObject("version");
                if (version.getBooleanValue("canUpdate")) {
                    String remark = version.getString("remark");
                    DialogUtil.showConfirm(context, remark, result -> {
                        if (result) {
                            String url = version.getString("url");
                            // A Play Store details link yields its id query parameter, for example
                            // id=app.pkg gives app.pkg, and the store opens for that package; any
                            // other link opens as a plain URL.
                            if (url.startsWith("https://play.google.com/store/apps/details")) {
                                Uri uri = Uri.parse(url);
                                String packageName = uri.getQueryParameter("id");
                                SystemUtils.openPlayStore(context, packageName);
                            } else {
                                SystemUtils.openUrl(context, url);
                            }
                        } else {
                            // getBooleanValue treats a missing key as false; declining a forced
                            // update ends the process with System.exit(0), while declining an
                            // optional one just closes the dialog.
                            if (version.getBooleanValue("forceUpdate")) {
                                Toast.makeText(context, "this version not support anymore", Toast.LENGTH_SHORT).show();
                                System.exit(0);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean onNetworkError() {
                DialogUtil.showConfirm(context, "Network error. Please make sure the network is ok!", result -> {
                    System.exit(0);
                });
                return false;
            }
        });
    }

    /**
     * Hands the action to the WebPlugin that selectParser picks; when none matches or the plugin
     * throws, finalCallback receives the original data unchanged.
     */
    public static void dispatchWebAction(CommonWebView webView, String action, JSONObject data, String callback, Consumer<JSONObject> finalCallback) {
        WebPlugin plugin = WebPlugin.selectParser(action);
        if (plugin == null) {
            finalCallback.accept(data);
            return;
        }

        try {
            plugin.parse(webView, action, data, callback, finalCallback);
        } catch (Exception e) {
            e.printStackTrace();
            finalCallback.accept(data);
        }
    }

    /**
     * Builds a new group on every call from the package name; every known case sets name,
     * displayName, policyUrl and homeUrl, only the browser case replaces the default English
     * description with a localised one, and an unknown package returns null.
     */
    public static FeatureGroup getAppInfo(Context context) {
        FeatureGroup group = new FeatureGroup();
        group.description = "The Premium version is bound to your account and supports multiple device logins.";
        // Feature lists differ: com.jalriro.tube adds six fixed English items, the browser and
        // download cases read six and five from PremiumStrings, tikcap adds two and player none.
        switch (context.getPackageName()) {
            case "com.jalriro.player": {
                group.name = "Player";
                group.displayName = "Tincat Player";
                group.policyUrl = "https://www.vendor.example/app/player/policy.html";
                group.homeUrl = "https://www.vendor.example/app/player/index.html";
                break;
            }
            case "com.jalriro.browser": {
                group.name = "Tincat";
                group.displayName = "Tincat Browser";
                group.policyUrl = "https://www.vendor.example/app/tincat/policy.html";
                group.homeUrl = "https://www.vendor.example/app/tincat/index.html";
                group.description = context.getString(PremiumStrings.premiumDescription);
                group.features.add(new FeatureItem(context.getString(PremiumStrings.browserFeatureTitle1), context.getString(PremiumStrings.browserFeatureDesc1)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.browserFeatureTitle2), context.getString(PremiumStrings.browserFeatureDesc2)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.browserFeatureTitle3), context.getString(PremiumStrings.browserFeatureDesc3)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.browserFeatureTitle4), context.getString(PremiumStrings.browserFeatureDesc4)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.browserFeatureTitle5), context.getString(PremiumStrings.browserFeatureDesc5)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.browserFeatureTitle6), context.getString(PremiumStrings.browserFeatureDesc6)));
                break;
            }
            case "com.jalriro.tube": {
                group.name = "Tube";
                group.displayName = "Tincat Tube";
                group.policyUrl = "https://www.vendor.example/app/tube/policy.html";
                group.homeUrl = "https://www.vendor.example/app/tube/index.html";
                group.features.add(new FeatureItem("Youtube Ad Block", "Pro version support block youtube ads."));
                group.features.add(new FeatureItem("Download Support", "Pro version allow to download youtube videos."));
                group.features.add(new FeatureItem("Night Mode", "Pro version support Night Mode to protect your eyes but need android Q or higher."));
                group.features.add(new FeatureItem("Picture-In-Picture", "Pro version support PIP Mode to enhance experience."));
                group.features.add(new FeatureItem("Background Playing", "Retreat to the background without stopping playback"));
                group.features.add(new FeatureItem("Music Support", "Pro version support youtube music."));
                break;
            }
            case "com.jalriro.tikcap": {
                group.name = "Tikcap";
                group.displayName = "Tincat Live";
                group.policyUrl = "https://www.vendor.example/app/tikcap/policy.html";
                group.homeUrl = "https://www.vendor.example/app/tikcap/index.html";
                group.features.add(new FeatureItem("Follow Live Streamers", "Pro version can follow streamers and listen to their status."));
                group.features.add(new FeatureItem("Live Video Download", "Pro version allow download live videos if avaliable."));
                break;
            }
            case "com.jalriro.download": {
                group.name = "Vidcat";
                group.displayName = "Video Download";
                group.policyUrl = "https://www.vendor.example/app/vidcat/policy.html";
                group.homeUrl = "https://www.vendor.example/app/vidcat/index.html";
                group.features.add(new FeatureItem(context.getString(PremiumStrings.downloadFeatureTitle1), context.getString(PremiumStrings.downloadFeatureDesc1)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.downloadFeatureTitle2), context.getString(PremiumStrings.downloadFeatureDesc2)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.downloadFeatureTitle3), context.getString(PremiumStrings.downloadFeatureDesc3)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.downloadFeatureTitle4), context.getString(PremiumStrings.downloadFeatureDesc4)));
                group.features.add(new FeatureItem(context.getString(PremiumStrings.downloadFeatureTitle5), context.getString(PremiumStrings.downloadFeatureDesc5)));
                break;
            }
            default:
                group = null;
        }
        return group;
    }

    /**
     * The context is not used; every call returns the same fixed address.
     */
    public static String getSupportEmail(Context context) {
        return "support@vendor.example";
    }

    /**
     * Opens the link's "url", except on devices whose manufacturer name contains "samsung" in any
     * letter case, where a non-empty "galaxyUrl" replaces it; a missing or empty galaxyUrl keeps
     * "url".
     */
    public static void openDownloadUrl(Context context, JSONObject link) {
        String url = link.getString("url");
        boolean isSamsung = Build.MANUFACTURER.toLowerCase().contains("samsung");
        if (isSamsung) {
            String galaxyUrl = link.getString("galaxyUrl");
            if (StringUtils.isNotEmpty(galaxyUrl)) {
                url = galaxyUrl;
            }
        }
        SystemUtils.openUrl(context, url);
    }

    /**
     * Turns a quality label into a sort number: "1920x1080" gives the part before the first x,
     * 1920, and "720P" gives 720. Labels of neither form, such as "720p" or "4K", non-numeric
     * parts, and null, whose contains call throws, all give 0.
     */
    public static int parseResolution(String value) {
        try {
            if (value.contains("x")) {
                return Integer.parseInt(value.split("x")[0]);
            }
            if (value.endsWith("P")) {
                return Integer.parseInt(value.replace("P", ""));
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Sorts the list getItems returns in place, best first: recommended items, then items with a
     * quality, then higher parseResolution values, then larger contentLength, with ties on all
     * four keys comparing as 0.
     */
    public static void sortByQuality(JListView listView) {
        listView.getAdapter().getItems().sort((o1, o2) -> {
            boolean m1 = o1.data.getBooleanValue("isRecommend");
            boolean m2 = o2.data.getBooleanValue("isRecommend");
            // Each step returns 1 when o2 should come first, so every key sorts in descending
            // order; for "720P" against "1080P", pixel2 1080 exceeds pixel1 720 and o2 goes first.
            if (m2 && !m1) return 1;
            if (!m2 && m1) return -1;
            String res1 = o1.data.getString("quality");
            String res2 = o2.data.getString("quality");

            // When only one side has a quality it decides here; when both are null,
            // parseResolution gives 0 for each and the length decides.
            if (res2 != null && res1 == null) return 1;
            if (res2 == null && res1 != null) return -1;

            int pixel1 = parseResolution(res1);
            int pixel2 = parseResolution(res2);

            if (pixel2 > pixel1) return 1;
            if (pixel2 < pixel1) return -1;

            // getLongValue gives 0 for a missing contentLength, so an item of unknown size goes
            // after a sized one at the same resolution.
            long len1 = o1.data.getLongValue("contentLength");
            long len2 = o2.data.getLongValue("contentLength");

            if (len2 > len1) return 1;
            if (len2 < len1) return -1;

            return 0;
        });
    }
}
