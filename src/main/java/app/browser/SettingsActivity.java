/*
 * Settings screen that shows and edits download, browser, language and account options. onCreate
 * must look up every view field before calling refreshUi, because refreshUi writes the current
 * values from the downloader host settings, StorageHelper, AppSettings, LanguageActivity and
 * UserStore straight into those views. The public methods that take a View act as click handlers.
 * Each picker callback either redraws the whole screen through refreshUi or, for the numeric
 * inputs, stores a checked value and updates only its own view. The two switches save their value
 * on every change.
 */
package app.browser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.activity.LanguageActivity;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.common.util.WindowUtils;
import com.jalriro.juicer.view.JShapeableImageView;

import app.purchase.AboutDialog;
import app.core.ProxyActivity;
import app.core.UserStore;
import app.resids.MiscIds;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import browser.AppSettings;
import browser.BookmarkHelper;

import app.download.Downloader;
import app.download.StorageHelper;

public final class SettingsActivity extends ProxyActivity {
    private TextView maxConnectionsView;
    private TextView downloadPathView;
    private SwitchCompat m3u8Switch;
    private SwitchCompat blockPopupSwitch;
    private TextView languageView;
    private TextView liveTimeoutView;
    private TextView torrentDownloadView;
    private TextView torrentUploadView;
    private TextView userAgentView;
    private TextView nameView;
    private TextView accountView;
    private JShapeableImageView avatarView;

    /**
     * The name, account and avatar are first reset to signed-out defaults, so a refresh after
     * sign-out does not keep old details. A present user then overwrites them, and the avatar
     * loads from photoUrl with a 200 ms cross-fade. Because the load is given the application
     * context, Glide ties it to the application's lifecycle rather than to this activity's.
     */
    private void refreshUi() {
        UserInfo user = UserStore.getCurrentUser();
        nameView.setText("Sign in");
        accountView.setText("Purchasing Premium version you need login first");
        avatarView.setImageResource(Drawables.defaultAvatar);
        if (user != null) {
            nameView.setText(user.name);
            accountView.setText(user.account);
            Glide.with(getContext().getApplicationContext()).load(user.photoUrl).transition(new DrawableTransitionOptions().crossFade(200)).into(avatarView);
        }
        // Numbers are joined to "" so that setText gets text; setText(int) would read an int as a
        // string resource id.
        maxConnectionsView.setText("" + Downloader.getHost().getSettings().concurrency);
        DocumentFile downloadDirectory = StorageHelper.getDownloadDir(getContext());
        downloadPathView.setText(StorageHelper.getDirName(downloadDirectory));
        m3u8Switch.setChecked(Downloader.getHost().getSettings().liveAutoEnd);
        blockPopupSwitch.setChecked(AppSettings.isAdBlockEnabled());
        languageView.setText(LanguageActivity.getCurrentLanguage().name);
        // Stored in milliseconds, shown in seconds
        liveTimeoutView.setText(String.valueOf(Downloader.getHost().getSettings().timeoutMillis / 1000L));
        userAgentView.setText(AppSettings.getUserAgent());
        torrentDownloadView.setText("" + Downloader.getHost().getSettings().torrentDownloadLimitKb);
        torrentUploadView.setText("" + Downloader.getHost().getSettings().torrentUploadLimitKb);
    }

    /**
     * The picked directory is not used here; refreshUi reads the download directory again from
     * StorageHelper.
     */
    private void onDownloadPathPicked(DocumentFile directoryFile) {
        refreshUi();
    }

    private void exportData() {
        BookmarkHelper.exportBookmarks(getActivity());
    }

    private void importData() {
        BookmarkHelper.importBookmarks(getActivity(), null);
    }

    /**
     * The chosen count is not used here; the view shows whatever concurrency the host settings
     * hold when refreshUi runs.
     */
    private void onThreadCountPicked(Integer count) {
        refreshUi();
    }

    /**
     * The index points into the same array the dialog showed, so the label itself is stored; for
     * example, index 2 stores "iPhone", which refreshUi then shows.
     */
    private void onUserAgentPicked(String[] options, Integer index) {
        AppSettings.setUserAgent(options[index]);
        refreshUi();
    }

    public static void start(Context context) {
        context.startActivity(ProxyComponent.createIntent(context, SettingsActivity.class));
    }

    public void about(View view) {
        AboutDialog.launch(getContext());
    }

    public void clearCache(View view) {
        ClearDataActivity.start(getActivity());
    }

    public void downloadLocation(View view) {
        StorageHelper.pickDownloadDir(getActivity(), true, directoryFile -> SettingsActivity.this.onDownloadPathPicked(directoryFile));
    }

    public void exportImport(View view) {
        // The popup menu is anchored to the tapped view, and each item runs a bookmark export or
        // import against this activity.
        DialogUtil.PopupMenu menu = DialogUtil.showPopupMenu(getActivity(), view);
        menu.addItem(getString(Strings.exportItem), () -> SettingsActivity.this.exportData());
        menu.addItem(getString(Strings.importItem), () -> SettingsActivity.this.importData());
        menu.show();
    }

    public void language(View view) {
        LanguageActivity.start(getActivity());
    }

    public void liveTimeout(View view) {
        // The dialog is pre-filled with the shown seconds. Only positive whole numbers are saved:
        // "30" stores 30000 ms and shows 30. Text that is not a number, and zero or negative
        // values, show the same "error value" toast and save nothing.
        DialogUtil.showInputDialog(getActivity(), "timeout seconds", liveTimeoutView.getText().toString(), new DialogUtil.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String responseText) {
                if (confirmed) {
                    try {
                        long seconds = Long.parseLong(responseText);
                        if (seconds <= 0L) {
                            Toast.makeText(SettingsActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                        } else {
                            Downloader.setLiveTimeoutMillis(seconds * 1000L);
                            // Only this view is updated, without a full refreshUi.
                            liveTimeoutView.setText("" + seconds);
                        }
                    } catch (Exception e) {
                        Toast.makeText(SettingsActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activitySettings);
        WindowUtils.applyTheme(getActivity(), MiscIds.statusBarColor);
        maxConnectionsView = getView(Ids.maxConnections, TextView.class);
        downloadPathView = getView(Ids.downloadPath, TextView.class);
        m3u8Switch = getView(Ids.m3u8Switch, SwitchCompat.class);
        blockPopupSwitch = getView(Ids.blockPopupSwitch, SwitchCompat.class);
        languageView = getView(Ids.language, TextView.class);
        liveTimeoutView = getView(Ids.liveTimeout, TextView.class);
        torrentDownloadView = getView(Ids.torrentDownloadLimit, TextView.class);
        torrentUploadView = getView(Ids.torrentUploadLimit, TextView.class);
        userAgentView = getView(Ids.userAgent, TextView.class);
        nameView = getView(Ids.name, TextView.class);
        accountView = getView(Ids.account, TextView.class);
        avatarView = getView(Ids.avatar, JShapeableImageView.class);
        // The views are filled before the switch listeners are attached, so setting the switches'
        // starting state does not fire the listeners and write the same values back.
        refreshUi();
        m3u8Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean switchValue) {
                Downloader.setM3u8AutoEnd(switchValue);
            }
        });
        blockPopupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean switchValue) {
                AppSettings.setAdBlockEnabled(switchValue);
            }
        });
    }

    public void setM3U8Thread(View view) {
        // The chosen count comes back through the callback, which only redraws the screen.
        Downloader.getHost().pickThreadCount(
                getActivity(), selectedChoice -> SettingsActivity.this.onThreadCountPicked(selectedChoice));
    }

    public void showLiveTimeoutTip(View view) {
        DialogUtil.showMessage(getActivity(), getString(Strings.liveTimeoutTip));
    }

    public void showThreadTip(View view) {
        DialogUtil.showMessage(getActivity(), getString(Strings.threadTip));
    }

    public void signin(View view) {
        BookmarkHelper.checkLogin(getActivity());
    }

    public void siteSetting(View view) {
        SiteSettingsActivity.start(getActivity());
    }

    public void torrentDownloadLimit(View view) {
        // Uses the same checks as liveTimeout, but parses an int in kilobytes with no unit change:
        // "512" is stored as 512, while "0", "abc" or a value beyond int range shows the error
        // toast.
        DialogUtil.showInputDialog(getActivity(), "torrent download kb limit", torrentDownloadView.getText().toString(), new DialogUtil.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String responseText) {
                if (confirmed) {
                    try {
                        int limitKb = Integer.parseInt(responseText);
                        if (limitKb <= 0) {
                            Toast.makeText(SettingsActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                        } else {
                            Downloader.setTorrentDownloadLimitKb(limitKb);
                            torrentDownloadView.setText("" + limitKb);
                        }
                    } catch (Exception e) {
                        Toast.makeText(SettingsActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void torrentUploadLimit(View view) {
        // Mirrors torrentDownloadLimit for the upload limit, with the same positive-int check and
        // the same error toast.
        DialogUtil.showInputDialog(getActivity(), "torrent upload kb limit", torrentUploadView.getText().toString(), new DialogUtil.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String responseText) {
                if (confirmed) {
                    try {
                        int limitKb = Integer.parseInt(responseText);
                        if (limitKb <= 0) {
                            Toast.makeText(SettingsActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                        } else {
                            Downloader.setTorrentUploadLimitKb(limitKb);
                            torrentUploadView.setText("" + limitKb);
                        }
                    } catch (Exception e) {
                        Toast.makeText(SettingsActivity.this.getActivity(), "error value", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void userAgent(View view) {
        // The label text itself is what gets stored, so renaming an entry here changes the saved
        // user-agent value.
        String[] options = new String[]{"Default", "Android", "iPhone", "iPad", "Chrome PC"};
        DialogUtil.showSingleChoice(getActivity(), null, options, selectedIndex -> SettingsActivity.this.onUserAgentPicked(options, selectedIndex));
    }
}
