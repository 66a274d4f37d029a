/*
 * Shows the browser menu dialog for a tab and wires up each button that the inflated layout
 * contains. The null checks skip buttons a layout lacks, so different layouts can offer different
 * subsets. Every handler dismisses the dialog first, then acts on the tab, on AppSettings or by
 * opening another activity. The desktop-mode and ad-block toggles show their on state with a
 * highlighted icon and text.
 */
package browser;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.vidcat.browser.BrowserTab;

import org.apache.commons.lang3.StringUtils;

import res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import res.LayoutRes;

import app.browser.BookmarkActivity;
import app.browser.HistoryActivity;
import app.browser.SettingsActivity;
import app.browser.SiteSettingActivity;

import app.core.PremiumManager;

import base.BaseActivity;

public final class BrowserMenu {
    public static void show(BrowserTab browserTab) {
        // The tab's context must be a BaseActivity, or this cast throws ClassCastException.
        BaseActivity activity = (BaseActivity)browserTab.getContext();
        Dialog dialog = DialogUtil.createDialog(activity, LayoutRes.browserMenu);
        DialogUtil.show(dialog);
        View decorView = dialog.getWindow().getDecorView();
        // The icon's presence gates the whole block, so a layout that has it must also have
        // desktopModeText and desktopModeButton; otherwise findViewById returns null and the calls
        // below throw.
        if (decorView.findViewById(IdRes.desktopModeIcon) != null) {
            if (AppSettings.isDesktopMode()) {
                ((ImageView) decorView.findViewById(IdRes.desktopModeIcon)).setImageResource(DrawableRes.desktopModeOn);
                ((TextView) decorView.findViewById(IdRes.desktopModeText)).setTextColor(activity.getColor(ColorRes.highlight));
            }
            decorView.findViewById(IdRes.desktopModeButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                // Flips the stored flag, then resumes and reloads the tab so the page is fetched
                // again under the new mode.
                AppSettings.setDesktopMode(!AppSettings.isDesktopMode());
                browserTab.resume();
                browserTab.reload();
            });
        }

        if (decorView.findViewById(IdRes.bookmarkButton) != null) {
            decorView.findViewById(IdRes.bookmarkButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                BookmarkActivity.startActivity(activity, url -> {
                    browserTab.loadUrl(url);
                });
            });
        }
        if (decorView.findViewById(IdRes.historyButton) != null) {
            decorView.findViewById(IdRes.historyButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                HistoryActivity.startActivity(activity, url -> {
                    browserTab.loadUrl(url);
                });
            });
        }
        if (decorView.findViewById(IdRes.shareButton) != null) {
            decorView.findViewById(IdRes.shareButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                String url = browserTab.getUrl();
                // With a page open its URL is shared; with an empty URL the app's own display name
                // and home URL are shared instead.
                if (StringUtils.isNotEmpty(url)) {
                    SystemUtils.shareText(activity, "Share Site", url);
                    return;
                }
                SystemUtils.shareText(activity, "Share "+ PremiumManager.getAppInfo(activity).displayName, PremiumManager.getAppInfo(activity).homeUrl);
            });
        }
        if (decorView.findViewById(IdRes.settingsButton) != null) {
            decorView.findViewById(IdRes.settingsButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                SettingsActivity.start(activity);
            });
        }
        if (decorView.findViewById(IdRes.siteSettingButton) != null) {
            decorView.findViewById(IdRes.siteSettingButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                String url = browserTab.getUrl();
                // With no URL nothing opens; otherwise only the host part of the URL identifies
                // the site passed to the settings screen.
                if (StringUtils.isEmpty(url)) return;
                SiteSettingActivity.start(activity, Uri.parse(url).getHost());
            });
        }
        if (decorView.findViewById(IdRes.copyUrlButton) != null) {
            decorView.findViewById(IdRes.copyUrlButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                String url = browserTab.getUrl();
                if (StringUtils.isEmpty(url)) return;
                SystemUtils.copyToClipboard(activity, url);
                Toast.makeText(activity, "copy success", Toast.LENGTH_SHORT).show();
            });
        }
        if (decorView.findViewById(IdRes.userAgentButton) != null) {
            decorView.findViewById(IdRes.userAgentButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                // The chosen label itself becomes the stored user-agent setting, for example index
                // 2 stores "iPhone"; "Default" is stored as that word too.
                String[] types = {"Default", "Android", "iPhone", "iPad", "Chrome PC"};
                DialogUtil.showSingleChoice(activity, null, types, i -> {
                    AppSettings.setUserAgent(types[i]);
                    browserTab.resume();
                    browserTab.reload();
                });
            });
        }
        if (decorView.findViewById(IdRes.backButton) != null) {
            decorView.findViewById(IdRes.backButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                browserTab.goBack();
            });
        }
        if (decorView.findViewById(IdRes.forwardButton) != null) {
            decorView.findViewById(IdRes.forwardButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                browserTab.goForward();
            });
        }
        // As with desktop mode, a layout that has the icon must also have adBlockText and
        // adBlockButton.
        if (decorView.findViewById(IdRes.adBlockIcon) != null) {
            if (AppSettings.isAdBlockEnabled()) {
                ((ImageView) decorView.findViewById(IdRes.adBlockIcon)).setImageResource(DrawableRes.adBlockOn);
                ((TextView) decorView.findViewById(IdRes.adBlockText)).setTextColor(activity.getColor(ColorRes.highlight));
            }
            decorView.findViewById(IdRes.adBlockButton).setOnClickListener(v -> {
                DialogUtil.dismiss(dialog);
                // The toast reads the flag back after the toggle, so it reports the new state.
                AppSettings.setAdBlockEnabled(!AppSettings.isAdBlockEnabled());
                browserTab.reload();
                if (AppSettings.isAdBlockEnabled()) {
                    Toast.makeText(activity, "adblocker enabled", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(activity, "adblocker disabled", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
