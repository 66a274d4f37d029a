/*
 * Parses a DASH manifest with a namespace-aware DOM, walking Period, AdaptationSet and
 * Representation in order. BaseURL is carried down through these levels, each level resolving its
 * own BaseURL against its parent's. Each Representation's segment urls come from a SegmentTemplate
 * (its own, else its AdaptationSet's), else from its SegmentList, else from its base url as one
 * whole file. writeToDir stores the raw text and the source url in the task folder, and
 * readMpdFromFile reparses them so links resolve as they did when the manifest was first read.
 */
package com.jalriro.download.mpd;

import com.jalriro.download.m3u8.M3U8;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A parsed DASH manifest: its representations with their initialization and media segment urls
 * (SegmentTemplate with $Number$ or $Time$, SegmentList, or a single BaseURL file), resolved
 * against the url it was read from.
 */
public final class Mpd {
    public final String url;
    public final String raw;
    public final List<Representation> representations = new ArrayList<>();
    private boolean live;
    /**
     * Used when the manifest has no minimumUpdatePeriod.
     */
    public long minimumUpdateMillis = 2000;

    /** One stream of the manifest. type is "video" or "audio". */
    public static final class Representation {
        public String id;
        public String type;
        public long bandwidth;
        public int width;
        public int height;
        public String initUrl;
        public final List<String> segments = new ArrayList<>();
    }

    private Mpd(String url, String raw) {
        this.url = url;
        this.raw = raw;
    }

    public boolean isLive() {
        return live;
    }

    public List<Representation> getRepresentations(String type) {
        List<Representation> list = new ArrayList<>();
        for (Representation r : representations) {
            if (type.equals(r.type)) list.add(r);
        }
        return list;
    }

    public Representation getRepresentation(String id) {
        for (Representation r : representations) {
            if (r.id.equals(id)) return r;
        }
        return null;
    }

    /** Reads the manifest a task stored in its folder (see writeToDir). */
    public static Mpd readMpdFromFile(String taskDir, String url) throws IOException {
        // Without a stored index.url the url passed in serves as the base.
        File base = new File(taskDir, "index.url");
        String text = FileUtils.readFileToString(new File(taskDir, "index.mpd"), "utf-8");
        return parse(base.exists() ? FileUtils.readFileToString(base, "utf-8") : url, text);
    }

    public static void writeToDir(String taskDir, Mpd mpd) throws IOException {
        FileUtils.writeStringToFile(new File(taskDir, "index.mpd"), mpd.raw, "utf-8");
        FileUtils.writeStringToFile(new File(taskDir, "index.url"), mpd.url, "utf-8");
    }

    public static Mpd parse(String url, String text) throws IOException {
        Mpd mpd = new Mpd(url, text);
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("error mpd: " + e.getMessage(), e);
        }
        // With namespace awareness the local name is checked, so any prefix on the root is
        // accepted.
        if (!"MPD".equals(root.getLocalName())) throw new IOException("not an mpd manifest");
        mpd.live = "dynamic".equals(root.getAttribute("type"));
        if (!root.getAttribute("minimumUpdatePeriod").isEmpty()) {
            mpd.minimumUpdateMillis = (long) (seconds(root.getAttribute("minimumUpdatePeriod")) * 1000);
        }
        // The total is 0 when mediaPresentationDuration is absent; a template without a timeline
        // then yields no segments unless the Period has its own duration.
        double total = seconds(root.getAttribute("mediaPresentationDuration"));
        String mpdBase = baseUrl(root, url);
        for (Element period : children(root, "Period")) {
            String periodBase = baseUrl(period, mpdBase);
            // A Period's own duration takes the place of the manifest total.
            double duration = period.hasAttribute("duration") ? seconds(period.getAttribute("duration")) : total;
            for (Element set : children(period, "AdaptationSet")) {
                String setBase = baseUrl(set, periodBase);
                for (Element rep : children(set, "Representation")) {
                    Representation r = new Representation();
                    r.id = rep.getAttribute("id");
                    // Three attributes are joined and searched for "audio"; every other stream,
                    // whatever its kind, becomes "video".
                    String mime = rep.getAttribute("mimeType") + set.getAttribute("mimeType") + set.getAttribute("contentType");
                    r.type = mime.contains("audio") ? "audio" : "video";
                    // Missing attributes give 0 through number().
                    r.bandwidth = number(rep.getAttribute("bandwidth"));
                    r.width = (int) number(rep.getAttribute("width"));
                    r.height = (int) number(rep.getAttribute("height"));
                    String repBase = baseUrl(rep, setBase);
                    // A Representation's own template comes before its AdaptationSet's, while a
                    // SegmentList is looked for only on the Representation.
                    Element template = first(rep, "SegmentTemplate");
                    if (template == null) template = first(set, "SegmentTemplate");
                    Element list = first(rep, "SegmentList");
                    if (template != null) {
                        readTemplate(r, template, repBase, duration);
                    } else if (list != null) {
                        Element init = first(list, "Initialization");
                        if (init != null) r.initUrl = M3U8.resolve(repBase, init.getAttribute("sourceURL"));
                        for (Element seg : children(list, "SegmentURL")) {
                            r.segments.add(M3U8.resolve(repBase, seg.getAttribute("media")));
                        }
                    } else {
                        // With neither a template nor a list, the base url is the single segment
                        // and initUrl stays null.
                        r.segments.add(repBase);
                    }
                    mpd.representations.add(r);
                }
            }
        }
        return mpd;
    }

    private static void readTemplate(Representation r, Element t, String base, double duration) {
        // startNumber and timescale default to 1.
        long number = t.hasAttribute("startNumber") ? number(t.getAttribute("startNumber")) : 1;
        long timescale = t.hasAttribute("timescale") ? number(t.getAttribute("timescale")) : 1;
        String media = t.getAttribute("media");
        if (t.hasAttribute("initialization")) {
            // The initialization template is filled with number 0 and time 0.
            r.initUrl = M3U8.resolve(base, fill(t.getAttribute("initialization"), r, 0, 0));
        }
        Element timeline = first(t, "SegmentTimeline");
        if (timeline != null) {
            long time = 0;
            for (Element s : children(timeline, "S")) {
                // An S with t resets the time; without one, time continues from the end of the
                // previous segment.
                if (s.hasAttribute("t")) time = number(s.getAttribute("t"));
                long d = number(s.getAttribute("d"));
                long repeat = s.hasAttribute("r") ? number(s.getAttribute("r")) : 0;
                // r repeats the entry r more times: t=0, d=90000, r=2 with startNumber 1 give
                // numbers 1, 2, 3 at times 0, 90000 and 180000.
                for (long i = 0; i <= repeat; i++) {
                    r.segments.add(M3U8.resolve(base, fill(media, r, number++, time)));
                    time += d;
                }
            }
        } else {
            long d = number(t.getAttribute("duration"));
            // The count is ceil(duration * timescale / d): 60 s at timescale 90000 with d 540000
            // gives 10, and 61 s gives ceil(10.17) = 11.
            long count = d > 0 ? (long) Math.ceil(duration * timescale / d) : 0;
            for (long i = 0; i < count; i++) {
                // Times start at 0 and step by d, whatever startNumber is.
                r.segments.add(M3U8.resolve(base, fill(media, r, number + i, i * d)));
            }
        }
    }

    /** Fills $RepresentationID$, $Bandwidth$, $Number$ and $Time$ (with an optional %0Nd width). */
    private static String fill(String template, Representation r, long number, long time) {
        Matcher m = Pattern.compile("\\$(RepresentationID|Bandwidth|Number|Time)(%0(\\d+)d)?\\$").matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.equals("RepresentationID")) {
                value = r.id;
            } else {
                long v = name.equals("Bandwidth") ? r.bandwidth : name.equals("Number") ? number : time;
                // A width such as $Number%05d$ pads 42 to "00042"; a value without a width is
                // written plainly.
                value = m.group(3) != null ? String.format("%0" + m.group(3) + "d", v) : String.valueOf(v);
            }
            // quoteReplacement keeps '$' or '\' in a value literal.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        // After substitution each "$$" escape becomes a single "$".
        return out.toString().replace("$$", "$");
    }

    private static String baseUrl(Element parent, String base) {
        Element element = first(parent, "BaseURL");
        // A relative BaseURL is resolved against the parent's base, and an absolute one replaces
        // it.
        return element == null ? base : M3U8.resolve(base, element.getTextContent());
    }

    private static Element first(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        // Only direct children are matched, not deeper descendants.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) list.add((Element) n);
        }
        return list;
    }

    private static long number(String text) {
        // An empty attribute gives 0; text that is not a whole number throws
        // NumberFormatException.
        return text.isEmpty() ? 0 : Long.parseLong(text.trim());
    }

    /** Seconds of an ISO 8601 duration such as PT1H2M3.5S; 0 when empty. */
    static double seconds(String text) {
        // Only days, hours, minutes and seconds are matched; text with years, months or weeks does
        // not match and gives 0. Example: P1DT30M gives 86400 + 1800 = 88200.
        Matcher m = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?").matcher(text.trim());
        if (!m.matches()) return 0;
        double s = 0;
        // Seconds per unit, in the order of the pattern's groups.
        double[] unit = {86400, 3600, 60, 1};
        for (int i = 0; i < 4; i++) {
            if (m.group(i + 1) != null) s += Double.parseDouble(m.group(i + 1)) * unit[i];
        }
        return s;
    }
}
