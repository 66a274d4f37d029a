// Stand-in for a DLNA media renderer (a TV on the local network), written for this project: it answers
// SSDP searches, serves a device description with an AVTransport service, and records what it is told to
// play. It plays nothing itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for SSDP on a UDP address of this machine (point the app's cast.ssdp.address at
 * {@link #getSsdpAddress()}) and answers searches for a MediaRenderer or AVTransport with the
 * location of its description. Its AVTransport control URL takes SetAVTransportURI, Play, Pause and
 * Stop; {@link #uris} holds every URI it was given, {@link #state} the transport state.
 */
public class DlnaRendererStandIn {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final Pattern URI = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL);

    public final String name;
    public final List<String> uris = new CopyOnWriteArrayList<>();
    public volatile String state = "NO_MEDIA_PRESENT";
    private final DatagramSocket ssdp;
    private final HttpServer http;

    public static void main(String[] args) throws Exception {
        DlnaRendererStandIn renderer = new DlnaRendererStandIn(args.length > 0 ? args[0] : "127.0.0.1", "Stand-in TV");
        System.out.println("DLNA renderer stand-in, SSDP at " + renderer.getSsdpAddress());
    }

    public DlnaRendererStandIn(String address, String name) throws IOException {
        this.name = name;
        ssdp = new DatagramSocket(new InetSocketAddress(address, 0));
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/description.xml", this::describe);
        http.createContext("/AVTransport/control", this::control);
        http.start();
        Thread thread = new Thread(this::answerSearches, "ssdp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port of the SSDP socket. */
    public String getSsdpAddress() {
        return ssdp.getLocalAddress().getHostAddress() + ":" + ssdp.getLocalPort();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("M-SEARCH") || !(request.contains(AV_TRANSPORT)
                        || request.contains("MediaRenderer") || request.contains("ssdp:all"))) {
                    continue;
                }
                String location = "http://" + http.getAddress().getAddress().getHostAddress() + ":"
                        + http.getAddress().getPort() + "/description.xml";
                // The answer always carries the AVTransport ST and one fixed USN, whichever target
                // was searched; a UPnP device echoes the searched target in ST.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                        + "\r\nST: " + AV_TRANSPORT + "\r\nUSN: uuid:stand-in-renderer::" + AV_TRANSPORT + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad packet: the loop condition decides
            }
        }
    }

    private void describe(HttpExchange exchange) throws IOException {
        send(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + name
                + "</friendlyName><serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>/AVTransport/control</controlURL>"
                + "</service></serviceList></device></root>");
    }

    private void control(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        action = action == null ? "" : action.replace("\"", "");
        if (!action.startsWith(AV_TRANSPORT + "#")) {
            // Errors here and below are plain-text 500 bodies, where a real AVTransport service
            // returns a SOAP fault holding a UPnPError code.
            send(exchange, 500, "unknown service");
            return;
        }
        action = action.substring(action.indexOf('#') + 1);
        switch (action) {
            case "SetAVTransportURI":
                Matcher m = URI.matcher(body);
                if (!m.find()) {
                    send(exchange, 500, "no CurrentURI");
                    return;
                }
                // Only these three entities are decoded; quote, apostrophe and numeric references
                // stay as written, which an XML parser would resolve.
                uris.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
                state = "STOPPED";
                break;
            case "Play":
                if (uris.isEmpty()) {
                    send(exchange, 500, "no media");
                    return;
                }
                // Play only changes the state, and Pause and Stop are accepted in any state, where
                // a real renderer refuses transitions it cannot make.
                state = "PLAYING";
                break;
            case "Pause":
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                state = "STOPPED";
                break;
            default:
                send(exchange, 500, "unknown action " + action);
                return;
        }
        send(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
