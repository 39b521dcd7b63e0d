/*
 * Stand-in for the company's server that MapCEL talks to (the real one can't be had here).
 * Plain JDK (com.sun.net.httpserver), listens on 127.0.0.1 only, answers from the files of its data
 * directory (read on every request, so a test may change them between calls) and records what the
 * app sends. Every format is written in stubs/server/README.md.
 *
 * Run:  java stubs/server/src/fenmetor/stubs/server/CompanyServer.java <port> <dataDir>
 * In-process: CompanyServer.start(0, dataDir) ... getBaseUrl() ... stop().
 */
package fenmetor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Routes each request in handle by path and method. Login checks users.txt, and device calls look
 * up the token in devices.txt: an unknown token gets 404, and any call but status gets 403 unless
 * the device is both available and active. Most answers are data files with {BASE} replaced by the
 * base URL, with 404 when a file is missing and 500 on an exception. Posted bodies go to a
 * per-kind list and to received.log. Pending form updates live only in formsupdated.xml, which
 * addFormUpdate and confirm each read, change and rewrite under the server's lock; confirm drops
 * the updates named by each quoted string in its body.
 */
public class CompanyServer {

    private static final Pattern DEVICE_PATH = Pattern.compile("^/api/v(\\d\\.\\d)/devices/([^/]+)/(.+)$");
    private static final Pattern UPDATE = Pattern.compile("<update\\s+record=\"([^\"]*)\"\\s*>(.*?)</update>", Pattern.DOTALL);
    private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final File _dataDir;
    private final HttpServer _server;
    private final ExecutorService _executor;
    private final String _baseUrl;
    private final Map<String, List<String>> _received = new HashMap<>();

    private CompanyServer(int port, File dataDir) throws IOException {
        _dataDir = dataDir;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
        for (String kind : new String[]{"events", "forms", "positions", "logins", "syncs", "confirms"}) {
            _received.put(kind, new ArrayList<String>());
        }
        _server.createContext("/", this::handle);
        _executor = Executors.newCachedThreadPool();
        _server.setExecutor(_executor);
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) with the given data directory. */
    public static CompanyServer start(int port, File dataDir) throws IOException {
        CompanyServer server = new CompanyServer(port, dataDir);
        server._server.start();
        return server;
    }

    public String getBaseUrl() {
        return _baseUrl;
    }

    public File getDataDir() {
        return _dataDir;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /** JSON bodies received, oldest first; kind: events|forms|positions|logins|syncs|confirms. */
    public synchronized List<String> received(String kind) {
        List<String> list = _received.get(kind);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Adds a pending external-data update for the form record recordId (FormHolder id). */
    public synchronized void addFormUpdate(String recordId, String text) throws IOException {
        Map<String, String> updates = readUpdates();
        updates.put(recordId, text);
        writeUpdates(updates);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java CompanyServer.java <port> <dataDir>");
            System.exit(2);
        }
        CompanyServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CompanyServer listening on " + server.getBaseUrl() + " data " + args[1]);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m = DEVICE_PATH.matcher(path);
            if (path.equals("/api/v1.0/login") && method.equals("POST")) {
                login(ex);
            } else if (m.matches()) {
                device(ex, method, m.group(1), m.group(2), m.group(3));
            } else if (path.equals("/logo.png") && method.equals("GET")) {
                sendFile(ex, "logo.png", "image/png");
            } else if (path.equals("/download/app.apk") && method.equals("GET")) {
                sendFile(ex, "app.apk", "application/vnd.android.package-archive");
            } else if (path.equals("/") && method.equals("GET")) {
                send(ex, 200, "text/html; charset=utf-8",
                        "<html><body><h1>MapCEL</h1><p>Servidor de prueba</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "404");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "500 " + e);
        } finally {
            ex.close();
        }
    }

    private void device(HttpExchange ex, String method, String ver, String token, String rest) throws IOException {
        boolean[] flags = deviceFlags(token);
        if (flags == null) {
            send(ex, 404, "text/plain", "404");
            return;
        }
        String call = ver + " " + method + " " + rest;
        if (call.equals("1.0 GET status")) {
            send(ex, 200, "application/json", "{\"response\":200,\"available\":" + flags[0] + ",\"active\":" + flags[1] + "}");
            return;
        }
        if (!flags[0] || !flags[1]) {
            send(ex, 403, "text/plain", "403");
            return;
        }
        switch (call) {
            case "1.0 GET preferences": sendText(ex, "preferences.xml", "text/xml"); break;
            case "1.0 GET sucursales": sendText(ex, "Sucursales.xml", "text/xml"); break;
            case "1.0 GET estatuslist": sendText(ex, "Status.xml", "text/xml"); break;
            case "1.0 GET dependency": sendText(ex, "DependencyRules.xml", "text/xml"); break;
            case "1.0 GET profile": sendText(ex, "Profile.json", "application/json"); break;
            case "1.0 GET forms": sendFormList(ex); break;
            case "1.0 GET folios": sendFolioList(ex); break;
            case "1.0 GET formsupdated": sendText(ex, "formsupdated.xml", "text/xml"); break;
            case "1.0 POST confirmformsupdated": confirm(ex); break;
            case "1.0 POST events": record(ex, "events", token); break;
            case "1.0 POST formsdata": record(ex, "forms", token); break;
            case "1.0 POST positions": record(ex, "positions", token); break;
            case "3.0 GET pdis": sendGzip(ex, "pdis.json"); break;
            case "2.0 GET version/1": sendText(ex, "version.json", "application/json"); break;
            case "2.0 GET updatesync":
                remember("syncs", token, "{\"token\":" + quote(token) + "}");
                send(ex, 200, "application/json", "{\"code\":200,\"message\":\"OK\"}");
                break;
            default:
                if (call.startsWith("1.0 GET forms/")) {
                    sendForm(ex, rest.substring(6));
                } else if (call.startsWith("1.0 GET folios/")) {
                    sendText(ex, "folios/" + rest.substring(7).replaceAll("[^0-9]", "") + ".xml", "text/xml");
                } else {
                    send(ex, 404, "text/plain", "404");
                }
        }
    }

    // ---- handlers ----

    private void login(HttpExchange ex) throws IOException {
        String body = body(ex);
        remember("logins", "-", body);
        String user = jsonField(body, "user");
        String password = jsonField(body, "password");
        for (String[] row : rows("users.txt")) {
            if (row.length >= 3 && row[0].equals(user) && row[1].equals(password)) {
                send(ex, 200, "application/json", "{\"token\":" + quote(row[2]) + ",\"serverBase\":" + quote(_baseUrl)
                        + ",\"serverAux1\":" + quote(_baseUrl) + ",\"serverAux2\":" + quote(_baseUrl) + "}");
                return;
            }
        }
        send(ex, 401, "text/plain", "401");
    }

    private void record(HttpExchange ex, String kind, String token) throws IOException {
        remember(kind, token, body(ex));
        send(ex, 200, "text/plain", "200");
    }

    private void confirm(HttpExchange ex) throws IOException {
        String body = body(ex);
        synchronized (this) {
            remember("confirms", "-", body);
            Map<String, String> updates = readUpdates();
            Matcher m = JSON_STRING.matcher(body);
            while (m.find()) {
                updates.remove(m.group(1));
            }
            writeUpdates(updates);
        }
        send(ex, 200, "text/plain", "200");
    }

    private void sendFormList(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<Integer, String[]> form : forms().entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(form.getKey())
                    .append(",\"ver\":").append(quote(form.getValue()[0])).append("}");
        }
        send(ex, 200, "application/json", sb.append("]").toString());
    }

    private void sendForm(HttpExchange ex, String id) throws IOException {
        String[] form = null;
        try {
            form = forms().get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // not a form id
        }
        if (form == null) {
            send(ex, 404, "text/plain", "404");
        } else {
            sendText(ex, "forms/" + form[1], "text/xml");
        }
    }

    /** form id → {ver, file name}, read from the root element of each forms/*.xml. */
    private Map<Integer, String[]> forms() throws IOException {
        Map<Integer, String[]> forms = new TreeMap<>();
        File[] files = new File(_dataDir, "forms").listFiles();
        if (files == null) {
            return forms;
        }
        Arrays.sort(files);
        Pattern root = Pattern.compile("<form\\s[^>]*?\\bid=\"(\\d+)\"[^>]*?\\bver=\"([^\"]*)\"");
        for (File f : files) {
            if (!f.getName().endsWith(".xml")) {
                continue;
            }
            Matcher m = root.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (m.find()) {
                forms.put(Integer.parseInt(m.group(1)), new String[]{m.group(2), f.getName()});
            }
        }
        return forms;
    }

    private void sendFolioList(HttpExchange ex) throws IOException {
        List<Long> ids = new ArrayList<>();
        File[] files = new File(_dataDir, "folios").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().matches("\\d+\\.xml")) {
                    ids.add(Long.parseLong(f.getName().replace(".xml", "")));
                }
            }
        }
        ids.sort(null);
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        send(ex, 200, "text/plain", sb.toString());
    }

    // ---- data files ----

    private String readText(String name) throws IOException {
        File f = new File(_dataDir, name);
        if (!f.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{BASE}", _baseUrl);
    }

    /** Non-empty lines of a data file that are not # comments, split on ':'. */
    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        String text = readText(name);
        if (text != null) {
            for (String line : text.split("\n")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split(":"));
                }
            }
        }
        return rows;
    }

    /** {available, active} of a token in devices.txt, or null if the token is unknown. */
    private boolean[] deviceFlags(String token) throws IOException {
        for (String[] row : rows("devices.txt")) {
            if (row.length >= 3 && row[0].equals(token)) {
                return new boolean[]{Boolean.parseBoolean(row[1]), Boolean.parseBoolean(row[2])};
            }
        }
        return null;
    }

    private Map<String, String> readUpdates() throws IOException {
        Map<String, String> updates = new LinkedHashMap<>();
        String text = readText("formsupdated.xml");
        if (text != null) {
            Matcher m = UPDATE.matcher(text);
            while (m.find()) {
                updates.put(unescapeXml(m.group(1)), unescapeXml(m.group(2)));
            }
        }
        return updates;
    }

    private void writeUpdates(Map<String, String> updates) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<updates>\n");
        for (Map.Entry<String, String> u : updates.entrySet()) {
            sb.append("  <update record=\"").append(escapeXml(u.getKey())).append("\">")
                    .append(escapeXml(u.getValue())).append("</update>\n");
        }
        sb.append("</updates>\n");
        Files.write(new File(_dataDir, "formsupdated.xml").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void remember(String kind, String token, String body) throws IOException {
        _received.get(kind).add(body);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(_dataDir, "received.log"), true), StandardCharsets.UTF_8)) {
            w.write(System.currentTimeMillis() + " " + kind + " " + token + " " + body.replace("\n", " ") + "\n");
        }
    }

    // ---- HTTP and text helpers ----

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void sendText(HttpExchange ex, String name, String type) throws IOException {
        String text = readText(name);
        if (text == null) {
            send(ex, 404, "text/plain", "404");
        } else {
            send(ex, 200, type + "; charset=utf-8", text);
        }
    }

    private void sendGzip(HttpExchange ex, String name) throws IOException {
        String text = readText(name);
        if (text == null) {
            send(ex, 404, "text/plain", "404");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Encoding", "gzip");
        send(ex, 200, "application/json; charset=utf-8", out.toByteArray());
    }

    private void sendFile(HttpExchange ex, String name, String type) throws IOException {
        File f = new File(_dataDir, name);
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "404");
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }

    /** The string value of a top-level key of a flat JSON object, or null. */
    private static String jsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescapeXml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
