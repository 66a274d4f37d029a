/*
 * Builds one MPDResolutionInfo by asking for a video representation and, only after that answer,
 * for an audio one. The nested callbacks keep that order and share the same info object, which
 * reaches the callback once both ids are set.
 */
package app.task;

import android.app.Activity;

import com.jalriro.common.util.DialogUtil;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.mpd.Mpd;

import java.util.List;
import java.util.function.Consumer;

/**
 * Lets the user choose the video representation, then the audio one; a kind with a single
 * representation is taken without asking.
 */
public final class MpdResolutionDialog {
    private MpdResolutionDialog() {
    }

    public static void show(Activity activity, Mpd mpd, Consumer<MPDResolutionInfo> callback) {
        MPDResolutionInfo info = new MPDResolutionInfo();
        choose(activity, mpd.getRepresentations("video"), "Select Video", id -> {
            info.videoId = id;
            choose(activity, mpd.getRepresentations("audio"), "Select Audio", audioId -> {
                info.audioId = audioId;
                callback.accept(info);
            });
        });
    }

    private static void choose(Activity activity, List<Mpd.Representation> list, String title, Consumer<String> next) {
        // With one representation its id is used and with none the id is null; either way no
        // dialog opens and next runs at once.
        if (list.size() <= 1) {
            next.accept(list.isEmpty() ? null : list.get(0).id);
            return;
        }
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            Mpd.Representation r = list.get(i);
            // Width by height is shown only when height is positive, and the label's index is the
            // list index used on selection.
            items[i] = (r.height > 0 ? r.width + "x" + r.height + "  " : "") + r.bandwidth / 1000 + " kbps";
        }
        DialogUtil.showSingleChoice(activity, title, items, index -> next.accept(list.get(index).id));
    }
}
