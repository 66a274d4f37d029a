package com.jalriro.common.webview;

import android.net.Uri;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Records the requests a {@link CommonWebView} makes (they arrive on WebView threads) and picks
 * the media among them: by file extension, or by a matcher added with {@link #addMatcher}.
 */
public class RequestMonitor {

    private static final String[] MEDIA_EXTENSIONS = {".m3u8", ".mpd", ".mp4", ".flv", ".webm", ".m4v", ".mov", ".mkv"};

    /**
     * This grows with every request until reset(). It is guarded by this object's lock.
     */
    private final List<RequestInfo> requests = new ArrayList<>();
    /**
     * Each entry is {siteMatcher, ruleMatcher}.
     */
    private final Map<MatcherType, List<String[]>> matchers = new EnumMap<>(MatcherType.class);

    /**
     * Requests whose url matches {@code ruleMatcher}, made by a page whose url matches
     * {@code siteMatcher}, count as {@code type}. Both are patterns where '*' stands for any text;
     * an empty site matcher matches every page.
     */
    public synchronized void addMatcher(MatcherType type, String siteMatcher, String ruleMatcher) {
        // The same pair added twice is kept twice.
        matchers.computeIfAbsent(type, t -> new ArrayList<>()).add(new String[]{siteMatcher, ruleMatcher});
    }

    synchronized void record(String url, Map<String, String> headers) {
        requests.add(new RequestInfo(url, headers));
    }

    /** Copies of the recorded requests whose url contains {@code text}, oldest first. */
    public synchronized List<RequestInfo> findRequests(String text) {
        List<RequestInfo> found = new ArrayList<>();
        for (RequestInfo info : requests) {
            // An empty text matches every request. A null text throws.
            if (info.url.contains(text)) {
                found.add(new RequestInfo(info.url, info.headers));
            }
        }
        return found;
    }

    /** Forgets the recorded requests (matchers stay). */
    public synchronized void reset() {
        requests.clear();
    }

    /**
     * Recorded media of page {@code pageUrl}: with {@code fuzzy} false the requests with a media
     * extension or a video matcher; with {@code fuzzy} true the other requests that only mention
     * a media extension or "video" somewhere in the url. Each url once, oldest first.
     */
    synchronized List<RequestInfo> findMedia(String pageUrl, boolean fuzzy) {
        List<RequestInfo> found = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (RequestInfo info : requests) {
            if (seen.contains(info.url)) {
                continue;
            }
            // Only the path is tested, so "/a/b.m3u8?t=1" counts while "/a?f=b.mp4" does not.
            boolean sure = hasMediaExtension(Uri.parse(info.url).getPath()) || matches(pageUrl, info.url);
            // Fuzzy results exclude the sure ones, so the two lists never share a url.
            boolean maybe = !sure && mentionsMedia(info.url);
            if (fuzzy ? maybe : sure) {
                seen.add(info.url);
                found.add(new RequestInfo(info.url, info.headers));
            }
        }
        return found;
    }

    private boolean matches(String pageUrl, String url) {
        List<String[]> videoMatchers = matchers.get(MatcherType.Video);
        if (videoMatchers == null) {
            return false;
        }
        for (String[] matcher : videoMatchers) {
            // With a null page url, only matchers with an empty or null site pattern apply.
            boolean site = matcher[0] == null || matcher[0].isEmpty() || (pageUrl != null && wildcard(matcher[0], pageUrl));
            if (site && matcher[1] != null && wildcard(matcher[1], url)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wildcard(String pattern, String text) {
        // Characters other than '*' keep their regex meaning, so "." matches any character and an
        // invalid pattern throws PatternSyntaxException. The whole text must match.
        return Pattern.compile(pattern.replace("*", ".*?")).matcher(text).matches();
    }

    private static boolean hasMediaExtension(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        for (String extension : MEDIA_EXTENSIONS) {
            // "/x.mp4" counts, but "/x.mp4/" does not.
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static boolean mentionsMedia(String url) {
        // Locale.ROOT keeps the lower-casing of "VIDEO" independent of the device language.
        String lower = url.toLowerCase(Locale.ROOT);
        for (String extension : MEDIA_EXTENSIONS) {
            // The text may appear anywhere, so "?src=a.mp4" counts, and ".mov" also matches inside
            // ".movie".
            if (lower.contains(extension)) {
                return true;
            }
        }
        return lower.contains("video");
    }
}
