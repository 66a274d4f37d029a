// Stand-in for the media transcoder that the mergers' "software" and "hardware" modes hand their
// work to (no served package gives one): it copies the streams as they are and writes a log.
package transcoder;

import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

public final class Transcoder {
    private Transcoder() {
    }

    /**
     * Copies the inputs' streams into output: MP4 inputs (".mp4") become the tracks of one MP4,
     * other inputs (transport stream segments) are joined in order. Appends what it did, or the
     * error, to log. True on success.
     */
    public static boolean run(String mode, String audioCodec, List<File> inputs, File output, File log) {
        StringBuilder text = new StringBuilder("transcode mode=" + mode + " audio=" + audioCodec
                + " (stand-in: stream copy)\n");
        boolean ok;
        try {
            for (File input : inputs) text.append("input ").append(input.getName()).append(' ').append(input.length()).append('\n');
            if (inputs.get(0).getName().endsWith(".mp4")) {
                Movie movie = new Movie();
                for (File input : inputs) {
                    for (Track track : MovieCreator.build(input.getAbsolutePath()).getTracks()) {
                        movie.addTrack(track);
                        text.append("stream ").append(track.getHandler()).append(" copy\n");
                    }
                }
                try (FileOutputStream out = new FileOutputStream(output)) {
                    new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
                }
            } else {
                try (OutputStream out = new FileOutputStream(output)) {
                    for (File input : inputs) {
                        try (InputStream in = new FileInputStream(input)) {
                            in.transferTo(out);
                        }
                    }
                }
            }
            text.append("output ").append(output.getName()).append(' ').append(output.length()).append("\nsuccess\n");
            ok = true;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            text.append("failed: ").append(trace).append('\n');
            ok = false;
        }
        try {
            Files.write(log.toPath(), text.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }
}
