/*
 * Supplies the download layer with a reduced DownloadHost. Live-stream checks go to the two
 * filters given at construction, while segment decryption, thread-count picking and header editing
 * are blocked. getSettings builds a fresh DownloadSettings on each call, with downloading disabled
 * and concurrency fixed at 2, and reads the live and torrent limits from the key-value store with
 * defaults. setUpHeadersField needs both header views in the activity's current layout, since the
 * results of findViewById are used without a check.
 */
package download;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.m3u8.ExtXKey;

import app.resids.ViewIds;
import app.download.DownloadSettings;
import app.download.DownloadHost;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Function;

public final class FreeDownloadConfig implements DownloadHost {

    /**
     * Each filter decides for one URL whether it is a live stream; the rule comes entirely from
     * the caller, so this class holds no matching logic.
     */
    private Function<String, Boolean> flvLiveFilter;
    private Function<String, Boolean> tsLiveFilter;

    public FreeDownloadConfig(Function<String, Boolean> flvLiveFilter, Function<String, Boolean> tsLiveFilter) {
        this.flvLiveFilter = flvLiveFilter;
        this.tsLiveFilter = tsLiveFilter;
    }

    @Override
    public boolean isFlvLive(String url) {
        return flvLiveFilter.apply(url);
    }

    @Override
    public boolean isTsLive(String url) {
        return tsLiveFilter.apply(url);
    }

    @Override
    public void decryptSegment(File segment, File decrypted, ExtXKey xKey) {
        // This throws on every call, so a caller that reaches it for an encrypted playlist gets an
        // UnsupportedOperationException and no output file.
        throw new UnsupportedOperationException("only pro version available");
    }

    @Override
    public DownloadSettings getSettings() {
        DownloadSettings settings = new DownloadSettings();
        // Reported as disabled, and concurrency stays at 2 whatever is stored under
        // M3U8_Thread_Number.
        settings.enabled = false;
        settings.concurrency = 2;
        settings.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        // The timeout defaults to 1000 * 60 = 60000 ms, one minute; the torrent download limit
        // defaults to 1024 * 10 = 10240 KB.
        settings.timeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 1000 * 60L);
        settings.torrentDownloadLimitKb = KeyValueUtil.getInt("Torrent_DownloadKb_Limit", 1024 * 10);
        settings.torrentUploadLimitKb = KeyValueUtil.getInt("Torrent_UploadKb_Limit", 10);
        return settings;
    }

    @Override
    public void pickThreadCount(final Activity activity, Consumer<Integer> callback) {
        // The callback is never invoked, so the caller keeps whatever count it had before.
        Toast.makeText(activity, "only pro version available", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setUpHeadersField(final Activity activity) {
        EditText headersView = activity.findViewById(ViewIds.headers);
        TextView headersPreviewView = activity.findViewById(ViewIds.headersPreview);
        // This shows the reverse of the pro variant: headersView is hidden and headersPreviewView is
        // shown, and tapping headersPreviewView only shows a toast.
        headersView.setVisibility(View.GONE);
        headersPreviewView.setVisibility(View.VISIBLE);
        headersPreviewView.setOnClickListener(v -> Toast.makeText(activity, "only pro version available", Toast.LENGTH_SHORT).show());
    }
}
