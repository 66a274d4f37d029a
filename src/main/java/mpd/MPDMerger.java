package mpd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalriro.download.api.MergeResult;
import com.jalriro.download.mpd.MPDMergeData;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import transcoder.Transcoder;

/**
 * Merges an MPD task's video and audio into one MP4: mux() with mp4parser, merge() through the
 * transcoder in the chosen mode on a new thread (the result comes back on the main thread),
 * logging into the task folder.
 */
public final class MPDMerger {
    private MPDMerger() {
    }

    /** Puts the tracks of video and audio (each an MP4, fragmented or not) into out. */
    public static void mux(File video, File audio, File out) throws IOException {
        Movie movie = new Movie();
        // Video tracks are added before audio tracks, which fixes the track order in the output.
        for (File file : new File[]{video, audio}) {
            for (Track track : MovieCreator.build(file.getAbsolutePath()).getTracks()) {
                movie.addTrack(track);
            }
        }
        try (FileOutputStream os = new FileOutputStream(out)) {
            // Writing goes through the stream's channel and replaces any existing file at out.
            new DefaultMp4Builder().build(movie).writeContainer(os.getChannel());
        }
    }

    public static void merge(Context context, MPDMergeData data, String mergeType, String audioCodec, Consumer<MergeResult> result) {
        Consumer<MergeResult> callback = r -> new Handler(Looper.getMainLooper()).post(() -> result.accept(r));
        File out = new File(context.getCacheDir(), "merge-" + data.plan.getId() + ".tmp");
        // Inputs are collected on the calling thread before the merge thread starts.
        List<File> inputs = new ArrayList<>();
        // A missing stream is left out, so a video-only or audio-only task passes a single input.
        // With both missing, the list is empty.
        if (data.videoFile != null) inputs.add(data.videoFile);
        if (data.audioFile != null) inputs.add(data.audioFile);
        new Thread(() -> {
            // The transcoder writes its output to out and its log to the task folder's "log" file.
            // Only its boolean is reported.
            boolean ok = Transcoder.run(mergeType, audioCodec, inputs, out, new File(data.taskDir, "log"));
            callback.accept(new MergeResult(ok, ok ? out : null, null));
        }).start();
    }
}
