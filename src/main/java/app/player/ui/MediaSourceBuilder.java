/*
 * Turns a MediaItem into an ExoPlayer MediaSource, picking the loader from the URI. File and
 * content URIs are read progressively from local storage. Other URIs go through an HTTP data
 * source that carries the playlist item's headers and any WebView cookie. Those are routed to HLS,
 * DASH, RTSP or progressive playback by path extension or scheme. If the item has subtitle
 * configurations, the first is merged in as a side-loaded track.
 */
package app.player.ui;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.jalriro.player.dto.VideoPlayListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MediaSourceBuilder implements MediaSourceFactory {

    private Context context;

    public MediaSourceBuilder(Context context) {
        this.context = context;
    }

    @Override
    public int[] getSupportedTypes() {
        // Advertises no content types; createMediaSource decides the type itself from the URI.
        return new int[0];
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        MediaItem.LocalConfiguration config = mediaItem.localConfiguration;
        // The tag must be a VideoPlayListItem attached when the MediaItem was built, or this cast
        // throws ClassCastException. For network URIs it must also be non-null, because the header
        // factory reads its headers.
        VideoPlayListItem playListItem = (VideoPlayListItem) config.tag;
        Uri uri = config.uri;
        List<MediaItem.SubtitleConfiguration> subtitles = config.subtitleConfigurations;
        BaseMediaSource mediaSource;
        if (uri.toString().startsWith("file://")) {
            mediaSource = new ProgressiveMediaSource.Factory(new FileDataSource.Factory()).createMediaSource(mediaItem);
        } else if (uri.toString().startsWith("content://")) {
            mediaSource = new ProgressiveMediaSource.Factory(new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new ContentDataSource(context);
                }
            }).createMediaSource(mediaItem);
        } else {
            // Headers and the cookie are gathered each time createDataSource is called, not once
            // when the factory is built.
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    String ua = null;
                    Map<String, String> headers = new HashMap<>();
                    if (playListItem.headers != null) {
                        for (String key : playListItem.headers.keySet()) {
                            // User-Agent goes through setUserAgent rather than the
                            // request-property map. The match is case-sensitive, so a key spelled
                            // "user-agent" stays in the map.
                            if (key.equals("User-Agent")) {
                                ua = playListItem.headers.get(key);
                            } else {
                                headers.put(key, playListItem.headers.get(key));
                            }
                        }
                    }
                    try {
                        // Asks the WebView cookie store for cookies matching this URI. Any failure
                        // is only printed, and the request goes on without a Cookie header.
                        String cookie = CookieManager.getInstance().getCookie(uri.toString());
                        if (StringUtils.isNotEmpty(cookie)) {
                            headers.put("Cookie", cookie);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                    dataSourceFactory.setUserAgent(ua);
                    dataSourceFactory.setDefaultRequestProperties(headers);
                    // Redirects between http and https are followed; connecting and reading each
                    // time out after 30 s.
                    dataSourceFactory.setAllowCrossProtocolRedirects(true);
                    dataSourceFactory.setConnectTimeoutMs(30000);
                    dataSourceFactory.setReadTimeoutMs(30000);
                    return dataSourceFactory.createDataSource();
                }
            };
            // Only the path is checked, so a query string does not hide the extension; a URI with
            // no path has none.
            String path = StringUtils.defaultString(uri.getPath()).toLowerCase();
            if (path.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(mediaItem);
            } else if (path.endsWith(".mpd")) {
                mediaSource = new DashMediaSource.Factory(factory).createMediaSource(mediaItem);
            } else if (uri.toString().startsWith("rtsp://")) {
                // The RTSP factory uses its own transport, not the header factory above.
                mediaSource = new RtspMediaSource.Factory().createMediaSource(mediaItem);
            } else {
                // Anything else, such as an https MP4 link, is streamed progressively with the
                // headers above.
                mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(mediaItem);
            }
        }
        // Only subtitles.get(0) is used. It is read through a plain FileDataSource with a duration
        // of 0.
        if (subtitles != null && !subtitles.isEmpty()) {
            SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource.Factory(new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new FileDataSource();
                }
            }).createMediaSource(subtitles.get(0), 0L);
            // Plays the video and the subtitle source together as one merged source.
            return new MergingMediaSource(mediaSource, subtitleSource);
        }
        return mediaSource;
    }

    @Override
    public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmProvider) {
        return null;
    }

    @Override
    public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return null;
    }
}
