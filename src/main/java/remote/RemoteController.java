package remote;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.widget.Toast;

import com.jalriro.common.util.DialogUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.Supplier;

import app.server.VideoServer;
import app.server.VideoSource;

/**
 * Remote play: serves the current media over HTTP on this device's network address and shows the
 * address to open on another device. A local file or content URI goes through VideoServer; a URL
 * is shown as it is.
 */
public class RemoteController {
    private final Context context;
    private final Supplier<String> mediaProvider;
    private VideoServer server;
    private String servedUri;

    public RemoteController(Context context, Supplier<String> mediaProvider) {
        this.context = context;
        this.mediaProvider = mediaProvider;
    }

    public void startRemote() {
        String media = mediaProvider.get();
        // With nothing to play, no dialog is shown and no server is started.
        if (media == null) {
            return;
        }
        try {
            String url = getMediaUrl(media, getLanAddress());
            // The context must be an Activity here, or the cast fails.
            DialogUtil.showMessage((Activity) context, "Open this address on a device in the same network:\n" + url);
        } catch (IOException e) {
            Toast.makeText(context, "cannot share the video: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void release() {
        // After release, the next local media starts a new server on a new port.
        if (server != null) {
            server.stop();
            server = null;
            servedUri = null;
        }
    }

    /**
     * A URL the other device can open for the media: the URL itself, or this device's server at
     * host for local media (started once per media).
     */
    public String getMediaUrl(String media, String host) throws IOException {
        // Web URLs are returned as they are, and no server runs for them.
        if (media.startsWith("http://") || media.startsWith("https://")) {
            return media;
        }
        // The same media reuses the running server and its port. Other media stops it first.
        if (!media.equals(servedUri)) {
            // If startServer throws, server and servedUri stay null, so the next call tries again.
            release();
            server = startServer(context, Uri.parse(media));
            servedUri = media;
        }
        String name = Uri.parse(media).getLastPathSegment();
        // For example, media ending in "My clip.mp4" gives a path of "/My%20clip.mp4". A URI
        // without a last segment gives "/video".
        return "http://" + host + ":" + server.getListeningPort() + "/" + Uri.encode(name != null ? name : "video");
    }

    /**
     * Starts a VideoServer on a free port for a file or content URI.
     */
    public static VideoServer startServer(Context context, Uri uri) throws IOException {
        VideoSource source = new VideoSource();
        source.uri = uri;
        source.name = uri.getLastPathSegment();
        // This may be null for URIs the resolver has no type for.
        source.mimeType = context.getContentResolver().getType(uri);
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (fd == null) {
                throw new IOException("cannot open " + uri);
            }
            // AssetFileDescriptor reports an unknown length (-1) when it covers the whole file. In
            // that case the size comes from the file's stat.
            source.size = fd.getLength() >= 0 ? fd.getLength() : fd.getParcelFileDescriptor().getStatSize();
        }
        // Port 0 lets the system pick a free port, which getListeningPort() returns afterwards.
        VideoServer server = new VideoServer(context, 0, source);
        server.start();
        return server;
    }

    /**
     * This device's IPv4 address on the local network, else the loopback address.
     */
    private static String getLanAddress() throws IOException {
        // The first up, non-loopback interface with an IPv4 address wins, so enumeration order
        // decides when several exist.
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!face.isUp() || face.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        // Other devices cannot reach the loopback address. This is the result on IPv6-only or
        // offline devices.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
