/*
 * Groups app-level helpers: exporting and importing bookmarks as HTML, startup wiring of request
 * headers, login and download configs, and refreshing the remote config and scripts. Export fills
 * a bundled template with escaped A entries. Import reads a picked .html file in an async task,
 * rewrites it into XML that dom4j can parse, and walks the tree for A elements. injectScripts
 * picks the premium or free download config, and it runs again after login, purchase and premium
 * checks so the choice follows the user's status.
 */
package browser;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.activity.LanguageActivity;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.DocumentPicker;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.util.NotificationUtil;
import com.jalriro.vidcat.entity.Bookmark;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import app.core.PremiumManager;
import app.core.RequestSender;
import app.core.UserStore;

import app.purchase.GoogleSignInActivity;
import app.purchase.OrdersActivity;

import app.download.Downloader;

import download.FreeDownloadConfig;
import download.ProDownloadConfig;

import base.ActivityHelper;
import base.BaseActivity;

public class BookmarkHelper {
    static List parseBookmarks(String content) throws DocumentException {
        return parseBookmarkHtml(content);
    }

    public static void exportBookmarks(BaseActivity activity) {
        // The work happens in the picker callback once a target is chosen; IOExceptions from
        // reading the template or writing the file end in a toast instead of propagating.
        DocumentPicker.createDocument(activity, "text/html", "vidcat-bookmark.html", uri -> {
            try {
                List<Bookmark> list = Bookmark.getBookmarkList();
                String template = FileUtil.readAsset(activity, "tpl-chrome-bookmark.html");
                StringBuilder sb = new StringBuilder();
                for (Bookmark bookmark: list) {
                    sb.append("\n\t\t<A ");
                    sb.append("HREF=\"");
                    // URL and title are XML-escaped so an & or < in them keeps the file parseable
                    // by the import path; the icon value is written unescaped.
                    sb.append(StringEscapeUtils.escapeXml10(bookmark.url));
                    sb.append("\" ");
                    if (StringUtils.isNotEmpty(bookmark.icon)) {
                        sb.append("ICON=\"");
                        sb.append(bookmark.icon);
                        sb.append("\" ");
                    }
                    sb.append(">");
                    sb.append(StringEscapeUtils.escapeXml10(bookmark.title));
                    sb.append("</A>");
                }
                // The template must contain the literal ${Bookmark} placeholder, otherwise the
                // output is the template unchanged.
                String result = template.replace("${Bookmark}", sb.toString());
                FileUtil.writeToUri(activity, result, uri);
                Toast.makeText(activity, "export finish", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, "save error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    public static void importBookmarks(BaseActivity activity, Runnable run) {
        DocumentPicker.openDocument(activity, null, new DocumentPicker.DocumentCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onPicked(Uri uri, String name, long size) {
                // The match is case-sensitive, so "list.HTML" is rejected before anything is read.
                if (!name.endsWith(".html")) {
                    Toast.makeText(activity, "error file", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reading, parsing and storing run in the task's doInBackground step behind a
                // cancelable "importing" message.
                AsyncUtils.Options config = new AsyncUtils.Options();
                config.cancelable =true;
                config.message = "importing";
                AsyncUtils.execute(activity, config, new AsyncUtils.Task() {
                    @Override
                    public Object doInBackground(AsyncUtils.TaskContext ctx) {
                        try {
                            String html = FileUtil.readText(activity, uri);
                            List<Bookmark> list = parseBookmarks(html);
                            Bookmark.importBookmark(list);
                            return null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning the exception instead of throwing lets onPostExecute
                            // report it; null means success.
                            return e;
                        }
                    }

                    @Override
                    public void onPostExecute(Object obj) {
                        // An Exception result stops with an error toast; on success the caller's
                        // optional callback runs after the finish toast.
                        if (obj != null && obj instanceof Exception e) {
                            Toast.makeText(activity, "import error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(activity, "Import finish", Toast.LENGTH_SHORT).show();
                        if (run != null) {
                            run.run();
                        }
                    }
                });
            }
        });
    }


    /**
     * Depth-first walk: an A element becomes one Bookmark from HREF, ICON and its trimmed text,
     * and its children are not searched; any other element recurses into each child. Absent
     * attributes leave null fields.
     */
    private static void collectBookmarks(Element element, List<Bookmark> bookmarks) {
        if ("A".equals(element.getName())) {
            Bookmark b = new Bookmark();
            b.url = element.attributeValue("HREF");
            b.icon = element.attributeValue("ICON");
            b.title = element.getTextTrim();
            bookmarks.add(b);
            return;
        }
        if (element.elements() != null) {
            for (Element e: (List<Element>)element.elements()) {
                collectBookmarks(e, bookmarks);
            }
        }
    }

    /**
     * Fetches the remote config through checkAppUpdate and saves it. It then downloads every URL
     * under its script node; only the adblockRule download reloads the ad-block rules when it
     * finishes. Last, it re-runs injectScripts after the premium check.
     */
    public static void loadRemoteConfig(Activity activity) {
        PremiumManager.checkAppUpdate(activity, configObj -> {
            // Saved first so the getScriptConfig call below reads the fresh remote copy instead of
            // the bundled config.json.
            ScriptManager.setGlobalConfig(configObj.toJSONString());
            JSONObject jsonObject = ScriptManager.getScriptConfig(activity, "script");
            for(String key: jsonObject.keySet()) {
                if ("adblockRule".equals(key)) {
                    //广告快规则
                    ScriptManager.downloadScript(activity, jsonObject.getString(key), script -> {
                        AdBlockFilter.loadRules(activity);
                    });
                }else {
                    //其他脚本
                    ScriptManager.downloadScript(activity, jsonObject.getString(key), null);
                }
            }
            //检查会员状态后重新设置下载监听
            PremiumManager.checkPremium(activity, isPremium -> {
                injectScripts(activity);
            });
        });
    }

    /**
     * Header and auth hooks and the download config are set on every call; rule loading,
     * notification-channel cleanup, locale and the login callback are set only when init is true.
     */
    public static void initialize(ActivityHelper activityHelper, boolean init) {
        Context context = activityHelper.getApplicationContext();
        // Each request gets a Sid header while a user is stored; with no user no header is added.
        RequestSender.setHeadersProvider(headers -> {
            UserInfo userInfo = UserStore.getCurrentUser();
            if (userInfo != null) {
                headers.put("Sid", userInfo.sid);
            }
        });
        RequestSender.setAuthHandler((activity) -> {
            PremiumManager.invokeLoginCallback((BaseActivity) activity);
        });
        injectScripts(context);
        if (!init) return;
        AdBlockFilter.loadRules(context);
        NotificationUtil.deleteChannelsExcept(context, new String[]{
                "DownloadContent",
                "DownloadComplete"});

        activityHelper.setLocale(LanguageActivity.getLocale());

        // Login first clears the stored user, then starts sign-in and re-runs injectScripts after
        // it so the download config matches the new status.
        PremiumManager.setLoginCallback(activity -> {
            UserStore.saveUser(null);
            GoogleSignInActivity.requestSignIn((BaseActivity) activity, ()-> injectScripts(activity));
        });
    }


    /**
     * With no stored user the login flow runs instead of the orders screen; otherwise orders open
     * and injectScripts runs on their result.
     */
    public static void checkLogin(BaseActivity activity) {
        UserInfo currentUser = UserStore.getCurrentUser();
        if (currentUser == null) {
            PremiumManager.invokeLoginCallback(activity);
            return;
        }
        OrdersActivity.launchForResult(activity, () -> {
            injectScripts(activity);
        });
    }

    /**
     * Rewrites bookmark HTML into XML that dom4j accepts. It drops newlines, <p> and <DT> tags,
     * anything starting with "<!", META, TITLE and H1 blocks, and date attributes. Any & that does
     * not start an entity is escaped, so "a&b" becomes "a&amp;b" while "&lt;" is kept.
     */
    private static List<Bookmark> parseBookmarkHtml(String html) throws DocumentException {
        // Newlines are removed first because the later .*? patterns do not match across line
        // breaks.
        html = html.replace("\n", "")
                .replace("<p>", "")
                .replace("<DT>", "")
                .replace("<DT>", "")
                .replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x\\p{XDigit}+);)", "&amp;")
                .replaceAll("<!.*?>", "")//注释
                .replaceAll("<META .*?>", "")
                .replaceAll("<TITLE>.*?/TITLE>", "")
                .replaceAll("<H1>.*?/H1>", "")
                .replaceAll("ADD_DATE=\".*?\"", "")
                .replaceAll("LAST_MODIFIED=\".*?\"", "");
        SAXReader reader = new SAXReader();
        //不解析外部实体
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = reader.read(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        List<Bookmark> bookmarks = new LinkedList<>();
        collectBookmarks(document.getRootElement(), bookmarks);
        return bookmarks;
    }

    /**
     * Premium users get ProDownloadConfig and everyone else gets FreeDownloadConfig; both take the
     * same FLV and TS live-URL checks, bound to this context.
     */
    public static void injectScripts(Context context) {
        if (PremiumManager.isPremium()) {
            Downloader.setHost(new ProDownloadConfig(s -> {
                return ScriptManager.isFlvLiveUrl(context, s);
            }, s -> {
                return ScriptManager.isTsLiveUrl(context, s);
            }));
            return;
        }
        Downloader.setHost(new FreeDownloadConfig(s -> {
            return ScriptManager.isFlvLiveUrl(context, s);
        }, s -> {
            return ScriptManager.isTsLiveUrl(context, s);
        }));

    }
}
