package m3u8;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.m3u8.M3U8MergeData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import transcoder.Transcoder;

/**
 * Merges an M3U8 task's segments on a new thread, the result coming back on the main thread:
 * "without-transcoding" joins them in order, "software" and "hardware" hand them to the
 * transcoder, which logs into the task folder.
 */
public final class M3U8Merger {
    private M3U8Merger() {
    }

    public static void merge(Context context, M3U8MergeData data, String mergeType, String audioCodec, Consumer<MergeResult> result) {
        // Results are posted to the main looper, so the consumer never runs on the merge thread.
        Consumer<MergeResult> callback = r -> new Handler(Looper.getMainLooper()).post(() -> result.accept(r));
        // One file per plan id in the cache directory. Merging the same plan again overwrites it.
        File out = new File(context.getCacheDir(), "merge-" + data.plan.getId() + ".tmp");
        new Thread(() -> {
            // Only this exact string joins bytes. Every other value, including null, goes to the
            // transcoder.
            if ("without-transcoding".equals(mergeType)) {
                try (OutputStream os = new FileOutputStream(out)) {
                    // Segments are appended byte for byte in list order, so the list order is the
                    // playback order.
                    for (File segment : data.segments) {
                        try (InputStream in = new FileInputStream(segment)) {
                            in.transferTo(os);
                        }
                    }
                    callback.accept(new MergeResult(true, out, null));
                } catch (Exception e) {
                    // The message may be null.
                    callback.accept(new MergeResult(false, null, e.getMessage()));
                }
            } else {
                boolean ok = Transcoder.run(mergeType, audioCodec, data.segments, out, new File(data.taskDir, "log"));
                // The transcoder path gives no message; its details are in the task's "log" file.
                callback.accept(new MergeResult(ok, ok ? out : null, null));
            }
        }).start();
    }
}
