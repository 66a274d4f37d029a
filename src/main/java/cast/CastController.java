/*
 * Casts the current media to a DLNA renderer. startCast reads the URL from the supplier, runs
 * discovery in an AsyncUtils task, lists the found renderers by name and hands the picked one to
 * send. send asks the RemoteController for a URL reachable from the renderer, then posts
 * SetAVTransportURI and Play as SOAP requests to the renderer's AVTransport control URL. Only a
 * successful send stores the renderer, sets casting and selects the view, so a later startCast
 * skips the search and resends to that renderer until release clears the flag. Background failures
 * come back as the task result and end in a toast.
 */
package cast;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.DialogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import remote.RemoteController;

/**
 * Casts the current media to a DLNA renderer (a TV) on the local network: finds renderers with an
 * SSDP search, lets the user pick one, and hands it the media URL through UPnP AVTransport
 * (SetAVTransportURI, then Play). Local media is served to the renderer through VideoServer.
 * The SSDP address is the system property cast.ssdp.address (host:port), by default the UPnP
 * multicast group.
 */
public class CastController {
    /**
     * Used as the SSDP search target, to pick the service in a device description, and as the SOAP
     * action namespace.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * Total listening time for search answers; it is longer than the MX of 2 seconds within which
     * the search asks devices to answer.
     */
    private static final long SEARCH_MILLIS = 3000;

    private final Context context;
    private final View view;
    private final RemoteController media;
    private final Supplier<String> mediaProvider;
    /**
     * Set together with casting only after a send succeeded.
     */
    private Renderer renderer;
    private boolean casting;

    public CastController(Context context, View view, Supplier<String> mediaProvider) {
        this.context = context;
        this.view = view;
        this.mediaProvider = mediaProvider;
        this.media = new RemoteController(context, mediaProvider);
    }

    /**
     * While casting, sends the current media to the same renderer; otherwise searches and asks
     * which renderer to use.
     */
    public void startCast() {
        String url = mediaProvider.get();
        // Without media there is nothing to cast, so no search starts.
        if (url == null) {
            return;
        }
        if (casting) {
            send(renderer, url);
            return;
        }
        Activity activity = (Activity) context;
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.message = "Searching for TVs";
        options.indeterminate = true;
        AsyncUtils.execute(activity, options, new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext task) {
                try {
                    return discover();
                } catch (IOException e) {
                    // The exception is returned rather than thrown so that onPostExecute can
                    // report it.
                    return e;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    Toast.makeText(context, "search failed: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                List<Renderer> renderers = (List<Renderer>) result;
                if (renderers.isEmpty()) {
                    Toast.makeText(context, "no TV found on this network", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] names = new String[renderers.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = renderers.get(i).name;
                }
                DialogUtil.showSingleChoice(activity, "Cast to", names, i -> send(renderers.get(i), url));
            }
        });
    }

    public boolean isCasting() {
        return casting;
    }

    /**
     * Clears casting so the next startCast searches again, and releases the RemoteController.
     */
    public void release() {
        casting = false;
        media.release();
    }

    private void send(Renderer target, String url) {
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.message = "Connecting to " + target.name;
        AsyncUtils.execute((Activity) context, options, new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext task) {
                try {
                    // The local address passed in is the one on the route toward the renderer's
                    // host, so the URL names an interface the renderer can reach.
                    String mediaUrl = media.getMediaUrl(url, localAddressToward(target.controlUrl.getHost()));
                    // The URL goes inside the XML body, so ampersands and less-than signs are
                    // escaped first.
                    soap(target, "SetAVTransportURI", "<CurrentURI>" + mediaUrl.replace("&", "&amp;").replace("<", "&lt;")
                            + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
                    // Play is sent only after SetAVTransportURI returned HTTP 200, since soap
                    // throws otherwise and the catch skips it.
                    soap(target, "Play", "<Speed>1</Speed>");
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    Toast.makeText(context, "cast failed: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // State changes only after success, so a failed attempt leaves the previous
                // renderer and casting flag untouched.
                renderer = target;
                casting = true;
                view.setSelected(true);
                Toast.makeText(context, "Casting to " + target.name, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends an SSDP search for AVTransport services and reads each answering device's
     * description; a device is listed once.
     */
    private List<Renderer> discover() throws IOException {
        // Expected as host:port; the two parts become the datagram's destination below.
        String[] address = System.getProperty("cast.ssdp.address", "239.255.255.250:1900").split(":");
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                + "ST: " + AV_TRANSPORT + "\r\n\r\n";
        byte[] data = search.getBytes(StandardCharsets.US_ASCII);
        List<Renderer> renderers = new ArrayList<>();
        // Remembers LOCATION values already seen, so a device that answers more than once is
        // described only once; a location whose description failed is not retried.
        Set<String> locations = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
            long deadline = System.currentTimeMillis() + SEARCH_MILLIS;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < deadline) {
                // The timeout is the time left to the deadline but at least 1 ms, because a
                // timeout of 0 would make receive wait forever; for example, 0 ms left becomes 1
                // ms and the next receive times out.
                socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    // A timeout means no answer came before the deadline, so the search ends.
                    break;
                }
                // Only the received length is decoded, since the buffer is reused across packets;
                // answers longer than 2048 bytes are cut.
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII), "LOCATION");
                if (location != null && locations.add(location)) {
                    try {
                        // A description that cannot be read or parsed, or that lacks an
                        // AVTransport service, is skipped without ending the search.
                        renderers.add(describe(new URL(location)));
                    } catch (Exception e) {
                        // not a renderer this player can use
                    }
                }
            }
        }
        return renderers;
    }

    private static String header(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            // The name is compared without case and the value is split at the first colon only, so
            // a value containing colons, such as a URL with a port, stays whole.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        // Null when no line carries the header.
        return null;
    }

    /**
     * Reads the device description: its friendly name and the AVTransport control URL.
     */
    private static Renderer describe(URL location) throws Exception {
        Document doc;
        try (InputStream in = location.openStream()) {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(IOUtils.toByteArray(in)));
        }
        NodeList services = doc.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            // The first service whose type is AVTransport wins; its controlURL is resolved against
            // the description's URL, so a relative path such as /ctl keeps the location's scheme,
            // host and port.
            if (AV_TRANSPORT.equals(text(service, "serviceType"))) {
                Renderer renderer = new Renderer();
                // friendlyName is the first such element anywhere in the document and is null when
                // there is none.
                renderer.name = text(doc.getDocumentElement(), "friendlyName");
                renderer.controlUrl = new URL(location, text(service, "controlURL"));
                return renderer;
            }
        }
        throw new IOException("no AVTransport service at " + location);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Searches all descendants, not just direct children, and trims the first match.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static void soap(Renderer renderer, String action, String arguments) throws IOException {
        // InstanceID is fixed at 0 and arguments are inserted as given, so callers escape them.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) renderer.controlUrl.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION header names the service type and the action joined by #, in quotes.
        connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request; only HTTP 200 counts as success.
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException(renderer.name + " refused " + action + " (HTTP " + code + ")");
        }
    }

    /**
     * The address of this device on the route to host, which the renderer can reach it at.
     */
    private static String localAddressToward(String host) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting a datagram socket sends nothing; it only fixes the route, whose local end
            // gives this device's address on that network.
            socket.connect(InetAddress.getByName(host), 9);
            return socket.getLocalAddress().getHostAddress();
        }
    }

    private static class Renderer {
        String name;
        URL controlUrl;
    }
}
