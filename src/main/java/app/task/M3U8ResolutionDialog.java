/*
 * Turns each variant of an M3U8 master playlist into a label of its resolution (when known) and
 * its bandwidth in kbps. It shows the labels in a single-choice dialog and passes the chosen
 * variant to the callback.
 */
package app.task;

import android.app.Activity;

import com.jalriro.common.util.DialogUtil;
import com.jalriro.download.m3u8.M3U8;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;

import java.util.function.Consumer;

/**
 * Lets the user choose one variant of a master playlist.
 */
public final class M3U8ResolutionDialog {
    private M3U8ResolutionDialog() {
    }

    public static void show(Activity activity, M3U8 m3u8, Consumer<M3U8ResolutionInfo> callback) {
        String[] items = new String[m3u8.VARIANT_LIST.size()];
        for (int i = 0; i < items.length; i++) {
            M3U8ResolutionInfo info = m3u8.VARIANT_LIST.get(i);
            // A null resolution leaves only the bandwidth part, and the label's index is the
            // variant's index used on selection.
            items[i] = (info.resolution == null ? "" : info.resolution + "  ") + info.bandwidth / 1000 + " kbps";
        }
        DialogUtil.showSingleChoice(activity, "Select Resolution", items, index -> callback.accept(m3u8.VARIANT_LIST.get(index)));
    }
}
