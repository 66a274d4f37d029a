/*
 * Reads an SRT subtitle file into a list of timed cues and writes it back out as SRT text, with
 * every start and end time moved by one offset in milliseconds. parse builds the instance in one
 * pass over the lines. Each timing line, plus the non-blank lines after it, becomes a Cue when a
 * blank line or the end of the text arrives. setOffset only stores the shift, and toString applies
 * it while rendering. The parsed times therefore stay unchanged, so the offset can be changed and
 * the text rendered again any number of times.
 */
package app.player.ui;

import android.content.Context;
import android.net.Uri;

import com.jalriro.common.util.FileUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SubtitleShifter {

    /**
     * Cues in file order. toString renumbers them from 1 in this order, so the index numbers
     * written in the file are not kept.
     */
    private List<Cue> cues = new LinkedList<>();
    /**
     * Milliseconds added to every time on output; a negative value moves subtitles earlier. It
     * defaults to 0, so toString without setOffset reproduces the parsed timings.
     */
    private long offset = 0;

    public static SubtitleShifter parse(Context context, Uri subtitle) throws IOException {
        SubtitleShifter srt = new SubtitleShifter();
        String subtitleText = FileUtil.readText(context, subtitle);
        // Dropping carriage returns lets Windows line endings split on \n alone, so a \r\n blank
        // line becomes empty and closes a cue.
        subtitleText = subtitleText.replace("\r", "");
        // The HH:mm:ss,SSS pattern matches the SRT timestamp, and toString uses the same pattern,
        // so reading and writing agree.
        DateFormat format = new SimpleDateFormat("HH:mm:ss,SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder subtitleBuilder = new StringBuilder();
        String srtTimeLine = null;
        // A positive limit keeps trailing empty strings, so blank lines at the end of the text
        // still appear in the array.
        String[] lines = subtitleText.split("\n", Integer.MAX_VALUE);
        for (String rawLine : lines) {
            // A blank line closes the current cue
            if (StringUtils.isEmpty(rawLine)) {
                // Repeated blank lines, a blank line before any timing line, and a blank line
                // right after a timing line with no text yet are all skipped without resetting
                // state. In that last case, the text lines that follow still join that timing
                // line.
                if (!StringUtils.isNotEmpty(srtTimeLine) || subtitleBuilder.length() <= 0) {
                    continue;
                }
                try {
                    // items[0] holds the start and items[1] the end. A line such as "00:00:01,000
                    // -->" yields one item, so reading items[1] throws and lands in the catch.
                    String[] items = srtTimeLine.split("-->");
                    Cue cue = new Cue();
                    cue.text = subtitleBuilder.toString();
                    // Times are parsed in UTC, the zone toString formats in, so they count from
                    // 00:00:00,000. "00:01:02,500 --> 00:01:04,000" gives a gap of 1500; with an
                    // offset of 2000 it is written as 00:01:04,500 --> 00:01:06,000.
                    cue.startMillis = format.parse(items[0].trim()).getTime();
                    cue.endMillis = format.parse(items[1].trim()).getTime();
                    srt.cues.add(cue);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A cue whose timing line does not parse is dropped, not merged into the next.
                    srtTimeLine = null;
                    subtitleBuilder.setLength(0);
                }
                continue;
            }
            // A line of only spaces is not empty, so it reaches here, trims to nothing and is
            // appended as text rather than closing the cue.
            String line = rawLine.trim();
            // Any line containing the arrow becomes the timing line and replaces an earlier one;
            // text already gathered stays and is paired with the new timing.
            if (line.contains("-->")) {
                srtTimeLine = line;
            } else if (!StringUtils.isNotEmpty(srtTimeLine)) {
                continue;
            } else if (subtitleBuilder.length() <= 0) {
                subtitleBuilder.append(line);
            } else {
                // Multi-line cue text is rejoined with \n; the first line gets no leading
                // separator.
                subtitleBuilder.append("\n");
                subtitleBuilder.append(line.trim());
            }
        }
        // The last cue has no blank line after it when the file ends without one
        try {
            if (StringUtils.isNotEmpty(srtTimeLine) && subtitleBuilder.length() > 0) {
                String[] items = srtTimeLine.split("-->");
                Cue cue = new Cue();
                cue.text = subtitleBuilder.toString();
                cue.startMillis = format.parse(items[0].trim()).getTime();
                cue.endMillis = format.parse(items[1].trim()).getTime();
                srt.cues.add(cue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parse failures never abort the load. Bad cues are printed and skipped, so the result may
        // hold fewer cues than the file, or none; only an IOException from reading the file
        // reaches the caller.
        return srt;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        // A fresh UTC formatter mirrors parse, so a cue read as 00:01:02,500 prints back unchanged
        // at offset 0.
        DateFormat format = new SimpleDateFormat("HH:mm:ss,SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder stringBuilder = new StringBuilder();
        int i = 1;
        for (Cue cue : cues) {
            stringBuilder.append(i).append("\n");
            // A shift back past the start of the video stops at 00:00:00,000.
            stringBuilder.append(format.format(new Date(Math.max(0, cue.startMillis + offset))));
            stringBuilder.append(" --> ");
            // HH formats the hour of the day, so a shifted time of 24 hours or more wraps back
            // toward 00.
            stringBuilder.append(format.format(new Date(Math.max(0, cue.endMillis + offset))));
            stringBuilder.append("\n");
            // Each cue ends with a blank line, which parse treats as the cue terminator, so this
            // output can be parsed again.
            stringBuilder.append(cue.text).append("\n\n");
            i ++;
        }
        return stringBuilder.toString();
    }

    /**
     * One subtitle entry: start and end in milliseconds from 00:00:00,000 before any offset, and
     * its text lines joined by \n.
     */
    public static class Cue {
        public long startMillis;
        public long endMillis;
        public String text;
    }
}
