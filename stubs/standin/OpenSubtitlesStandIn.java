// Stand-in for the OpenSubtitles XML-RPC API at api.opensubtitles.org (not to be had here), written for this
// project. It runs inside BackendStandIn's HTTPS server, which hands it every request for that host.
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers the XML-RPC methods LogIn, LogOut, NoOperation and SearchSubtitles at /xml-rpc, and
 * serves each subtitle zipped at /download/ID.zip. Its folder (opensubtitles/ beside this file)
 * holds account.json (the one account it accepts, which the backend's subtitle/account call hands
 * out) and one subfolder per language code (eng, spa, ...) of subtitle files; a search lists the
 * files of the asked languages whose names hold every word of the query.
 */
public class OpenSubtitlesStandIn {
    public static final String HOST = "api.opensubtitles.org";
    private final File dir;
    private final JSONObject account;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();

    public OpenSubtitlesStandIn(File dir) throws IOException {
        this.dir = dir;
        account = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "account.json").toPath()), StandardCharsets.UTF_8));
    }

    /** The account the app signs in with: username and password. */
    public JSONObject account() {
        return account;
    }

    /** Answers the exchange when it is for the OpenSubtitles host; false leaves it to the caller. */
    public boolean serve(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        if (!host.startsWith(HOST)) {
            return false;
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "text/xml; charset=utf-8";
        try {
            if (path.equals("/xml-rpc")) {
                body = call(exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/download/") && path.endsWith(".zip")) {
                body = zip(file(path.substring("/download/".length(), path.length() - 4)));
                type = "application/zip";
            } else {
                throw new IOException("not found: " + path);
            }
        } catch (Exception e) {
            status = 404;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return true;
    }

    private String call(byte[] request) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(request)).getDocumentElement();
        String method = root.getElementsByTagName("methodName").item(0).getTextContent().trim();
        List<Object> params = new ArrayList<>();
        for (Element param : children(first(root, "params"), "param")) {
            params.add(value(first(param, "value")));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
            case "LogIn":
                // Only username and password are checked; the real LogIn also takes a language and
                // a user agent, and it refuses user agents it does not know, while this stub
                // accepts any.
                if (account.getString("username").equals(params.get(0)) && account.getString("password").equals(params.get(1))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.add(token);
                    result.put("token", token);
                    result.put("status", "200 OK");
                } else {
                    result.put("token", "");
                    result.put("status", "401 Unauthorized");
                }
                break;
            case "LogOut":
                tokens.remove(params.get(0));
                result.put("status", "200 OK");
                break;
            case "NoOperation":
                result.put("status", tokens.contains(params.get(0)) ? "200 OK" : "406 No session");
                break;
            case "SearchSubtitles":
                if (!tokens.contains(params.get(0))) {
                    result.put("status", "406 No session");
                    result.put("data", new ArrayList<>());
                    break;
                }
                List<Object> found = new ArrayList<>();
                // Each criteria struct is matched only on sublanguageid and query; moviehash,
                // moviebytesize, imdbid, season and episode, which the real SearchSubtitles uses,
                // are ignored.
                for (Object criteria : (List<?>) params.get(1)) {
                    found.addAll(search((Map<?, ?>) criteria));
                }
                result.put("status", "200 OK");
                result.put("data", found);
                break;
            default:
                return "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>1</int>"
                        + "</value></member><member><name>faultString</name><value>unknown method " + method
                        + "</value></member></struct></value></fault></methodResponse>";
        }
        result.put("seconds", "0.01");
        return "<?xml version=\"1.0\"?><methodResponse><params><param>" + xml(result) + "</param></params></methodResponse>";
    }

    private List<Map<String, Object>> search(Map<?, ?> criteria) {
        String languages = String.valueOf(criteria.get("sublanguageid"));
        String[] words = String.valueOf(criteria.containsKey("query") ? criteria.get("query") : "")
                .toLowerCase(Locale.ROOT).split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (String language : languages.split(",")) {
            // Each language code names a folder, so "all", which the real API accepts for every
            // language, finds nothing here unless a folder has that name.
            File[] files = new File(dir, language.trim()).listFiles(File::isFile);
            if (files == null || language.contains("..")) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (Arrays.stream(words).allMatch(name::contains)) {
                    String id = language.trim() + "-" + file.getName().replaceAll("[^A-Za-z0-9]+", "_");
                    String link = "https://" + HOST + "/download/" + id + ".zip";
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("IDSubtitle", String.valueOf(Math.abs(id.hashCode())));
                    info.put("IDSubtitleFile", String.valueOf(Math.abs(file.getName().hashCode())));
                    info.put("SubDownloadsCnt", String.valueOf(downloads.computeIfAbsent(id, k -> new AtomicInteger()).get()));
                    info.put("LanguageName", new Locale(language.trim()).getDisplayLanguage(Locale.ENGLISH));
                    info.put("SubFileName", file.getName());
                    info.put("SubFormat", name.substring(name.lastIndexOf('.') + 1));
                    info.put("SubtitlesLink", link);
                    info.put("SubDownloadLink", link);
                    info.put("ZipDownloadLink", link);
                    info.put("SubEncoding", "UTF-8");
                    found.add(info);
                }
            }
        }
        return found;
    }

    /** The subtitle file a download id names: language folder, then the file name with its punctuation as _. */
    private File file(String id) throws IOException {
        int dash = id.indexOf('-');
        File[] files = dash < 0 ? null : new File(dir, id.substring(0, dash)).listFiles(File::isFile);
        if (files != null && !id.contains("..")) {
            for (File file : files) {
                if (id.substring(dash + 1).equals(file.getName().replaceAll("[^A-Za-z0-9]+", "_"))) {
                    downloads.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
                    return file;
                }
            }
        }
        throw new IOException("no subtitle " + id);
    }

    private static byte[] zip(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static Element first(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                found.add((Element) n);
            }
        }
        return found;
    }

    /** An XML-RPC value: struct as map, array as list, every scalar as its text. */
    private static Object value(Element value) {
        Element typed = null;
        for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                typed = (Element) n;
            }
        }
        if (typed == null) {
            return value.getTextContent();
        }
        if (typed.getTagName().equals("struct")) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Element member : children(typed, "member")) {
                map.put(first(member, "name").getTextContent().trim(), value(first(member, "value")));
            }
            return map;
        }
        if (typed.getTagName().equals("array")) {
            List<Object> list = new ArrayList<>();
            for (Element item : children(first(typed, "data"), "value")) {
                list.add(value(item));
            }
            return list;
        }
        return typed.getTextContent();
    }

    private static String xml(Object value) {
        if (value instanceof Map) {
            StringBuilder s = new StringBuilder("<value><struct>");
            ((Map<?, ?>) value).forEach((k, v) -> s.append("<member><name>").append(k).append("</name>").append(xml(v)).append("</member>"));
            return s.append("</struct></value>").toString();
        }
        if (value instanceof List) {
            StringBuilder s = new StringBuilder("<value><array><data>");
            ((List<?>) value).forEach(v -> s.append(xml(v)));
            return s.append("</data></array></value>").toString();
        }
        // Every scalar goes out as a string, and only & and < are escaped.
        return "<value><string>" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</string></value>";
    }
}
