/*
 * Reads a torrent from a content uri or a file path, decodes its file list and shows each file
 * with its size in a multi-choice dialog, all ticked at first. The ticks live in one array that
 * the item listener updates and the OK handler turns into one libtorrent priority per file, in the
 * torrent's file order. Cancel never calls the callback.
 */
package app.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.libtorrent4j.FileStorage;
import org.libtorrent4j.Priority;
import org.libtorrent4j.TorrentInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import com.jalriro.common.util.FileSizeUtils;

/**
 * Lists the files of a torrent (a path or content uri) for the user to tick; returns a priority
 * per file: 4 (normal) for a ticked file, 0 to skip it.
 */
public final class TorrentDialog {
    private TorrentDialog() {
    }

    public static void show(Activity activity, String torrentUri, Consumer<int[]> callback) {
        FileStorage files;
        try {
            byte[] data;
            // Only a content: scheme goes through the ContentResolver; anything else is taken as a
            // filesystem path.
            if (torrentUri.startsWith("content:")) {
                try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(torrentUri))) {
                    data = IOUtils.toByteArray(in);
                }
            } else {
                data = FileUtils.readFileToByteArray(new File(torrentUri));
            }
            files = TorrentInfo.bdecode(data).files();
        } catch (Throwable e) {
            Toast.makeText(activity, "error torrent file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[files.numFiles()];
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.fileName(i) + "  " + FileSizeUtils.formatSize(files.fileSize(i));
        }
        Arrays.fill(checked, true);
        new AlertDialog.Builder(activity)
                .setTitle("Select Files")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int[] priorities = new int[checked.length];
                    // Index i of the result is file i of the torrent, so the array lines up with
                    // the storage's files.
                    for (int i = 0; i < checked.length; i++) priorities[i] = checked[i] ? Priority.DEFAULT.swig() : Priority.IGNORE.swig();
                    callback.accept(priorities);
                })
                .show();
    }
}
