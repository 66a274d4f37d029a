/*
 * Lets the user choose which kinds of browser data to wipe, then wipes them. cleanData reads five
 * check boxes into a ClearOptions. clearWebData acts on each set flag in turn, using a temporary
 * WebView together with the process-wide CookieManager and WebStorage instances. start opens the
 * screen through ProxyComponent, and onCreate only inflates the layout.
 */
package app.browser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.FileUtil;
import com.jalriro.vidcat.entity.History;

import java.io.File;

import app.res.IdRes;
import app.res.LayoutRes2;

import app.core.ProxyActivity;

public final class ClearDataActivity extends ProxyActivity {

    /**
     * Plain flag holder. Every field defaults to false, so a fresh instance clears nothing until
     * flags are set.
     */
    public static class ClearOptions {
        public boolean clearHistory;
        public boolean clearCookies;
        public boolean clearFormData;
        public boolean clearStorage;
        public boolean clearCache;
    }

    /**
     * Runs on the caller's thread. A temporary WebView is built because clearHistory,
     * clearFormData and clearCache are WebView instance methods. Each flag is checked on its own,
     * so any combination of flags works.
     */
    public static void clearWebData(Context context, ClearOptions options) {
        WebView webView = new WebView(context);
        if (options.clearHistory) {
            History.clear();
            webView.clearHistory();
        }
        if (options.clearCookies) {
            // With a null callback the outcome of the removal is not reported back. The WebView
            // API performs this removal asynchronously.
            CookieManager.getInstance().removeAllCookies(null);
        }
        if (options.clearFormData) {
            webView.clearFormData();
        }
        if (options.clearStorage) {
            WebStorage.getInstance().deleteAllData();
        }
        if (options.clearCache) {
            // Passing true also removes disk cache files, not only the in-memory cache.
            webView.clearCache(true);
            // 清除Service Worker缓存-同时清除普通缓存、Service Worker缓存
            try {
                // Failures while building these paths or deleting them are caught and printed.
                // That lets the method carry on to destroy the temporary WebView.
                File webviewDir = context.getDir("webview", Context.MODE_PRIVATE);
                String scriptCachePath = webviewDir.getAbsolutePath() + "/Default/Service Worker/ScriptCache";
                String cacheStoragePath = webviewDir.getAbsolutePath() + "/Default/Service Worker/CacheStorage";
                FileUtil.delete(new File(scriptCachePath));
                FileUtil.delete(new File(cacheStoragePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Releases the WebView that was created only for the calls above.
        webView.destroy();
    }

    public static void start(Context context) {
        context.startActivity(ProxyComponent.createIntent(context, ClearDataActivity.class));
    }

    /**
     * Takes a View as a click handler does, but never reads it. The toast appears once
     * clearWebData returns, even though cookie removal may still be in progress.
     */
    public void cleanData(View view) {
        ClearOptions options = new ClearOptions();
        options.clearHistory = getView(IdRes.historyCheckBox, CheckBox.class).isChecked();
        options.clearCookies = getView(IdRes.cookiesCheckBox, CheckBox.class).isChecked();
        options.clearFormData = getView(IdRes.formDataCheckBox, CheckBox.class).isChecked();
        options.clearStorage = getView(IdRes.storageCheckBox, CheckBox.class).isChecked();
        options.clearCache = getView(IdRes.cacheCheckBox, CheckBox.class).isChecked();
        clearWebData(this.getContext(), options);
        Toast.makeText(this.getContext(), "clean finish", Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.clearDataActivity);
    }

}
