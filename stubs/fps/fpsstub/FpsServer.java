/*
 * Stand-in for the FPS search web service, which can't be had. It answers the app's FPS client
 * (the HTTP POST binding of an .asmx service: POST /fps/fps.asmx/{Method} with form fields, an XML
 * answer, binary as base64) and serves /fpsresults/fpsresults.aspx, from the small data set in
 * stubs/fps/data (fps.properties). New searches and device registrations are kept in memory.
 *
 * Start (as root, for ports 80 and 443): java stubs/fps/fpsstub/FpsServer.java [data folder]
 * Settings: fps.httpPort (80), fps.httpsPort (443), fps.keystore (target/fps-stub.p12; made with
 * keytool, for search.example and trial.example, when missing).
 */
package fpsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FpsServer {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final File m_dataDir;
    private final Properties m_data = new Properties();
    /** Reference id to the records hit, in order. */
    private final Map<String, List<String>> m_searches = new ConcurrentHashMap<>();
    /** The fields of each DeviceRegistration, in arrival order. */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());
    private final List<HttpServer> m_servers = new ArrayList<>();

    public FpsServer(File dataDir) throws IOException {
        m_dataDir = dataDir;
        try (InputStream in = new FileInputStream(new File(dataDir, "fps.properties"))) {
            m_data.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String key : m_data.stringPropertyNames()) {
            if (key.startsWith("search.")) {
                m_searches.put(key.substring("search.".length()), Arrays.asList(m_data.getProperty(key).split(",")));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        FpsServer server = new FpsServer(new File(args.length > 0 ? args[0] : System.getProperty("fps.data", "stubs/fps/data")));
        server.start(Integer.getInteger("fps.httpPort", 80), Integer.getInteger("fps.httpsPort", 443),
                new File(System.getProperty("fps.keystore", "target/fps-stub.p12")));
        System.out.println("FPS stand-in: http on " + Integer.getInteger("fps.httpPort", 80) + ", https on " + Integer.getInteger("fps.httpsPort", 443));
    }

    public void start(int httpPort, int httpsPort, File keystore) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        for (HttpServer server : Arrays.asList(HttpServer.create(new InetSocketAddress(httpPort), 0), https)) {
            server.createContext("/fps/fps.asmx/", this::service);
            server.createContext("/fpsresults/fpsresults.aspx", this::resultsPage);
            server.start();
            m_servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : m_servers) {
            server.stop(0);
        }
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "fps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=search.example", "-ext", "SAN=dns:search.example,dns:trial.example,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", new String(KEYSTORE_PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** POST /fps/fps.asmx/{Method}: answers Success, ErrorStr and the method's own values. */
    private void service(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/fps/fps.asmx/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String values;
        String error = "";
        try {
            switch (method) {
                case "UserLogon": values = userLogon(form); break;
                case "DeviceRegistration": registrations.add(form); values = ""; break;
                case "Search": values = search(form); break;
                case "SearchResults": values = "<NumberOfHits>" + hits(form.get("ReferenceId")).size() + "</NumberOfHits>"; break;
                case "SearchResultDataReturn": values = dataReturn(form); break;
                case "SearchResultThumbnailReturn": values = thumbnailReturn(form); break;
                default:
                    // An unknown method gets a plain-text 404 in this stub, whereas an ASP.NET
                    // .asmx service answers a request for a method it does not have with HTTP 500
                    // ("Request format is unrecognized").
                    send(exchange, 404, "text/plain", "Unknown method " + method);
                    return;
            }
        } catch (RuntimeException e) {
            values = "";
            error = e.getMessage();
        }
        send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + method
                + "Result xmlns=\"http://tempuri.org/\"><Success>" + error.isEmpty() + "</Success><ErrorStr>" + xml(error)
                + "</ErrorStr>" + values + "</" + method + "Result>");
    }

    private String userLogon(Map<String, String> form) {
        String password = m_data.getProperty("user." + form.get("Username"));
        if (password == null || !password.equals(form.get("Password"))) {
            throw new IllegalArgumentException("Invalid username or password");
        }
        return "";
    }

    /** A record is hit when one of the probes equals its enrolled print at the same finger position. */
    private String search(Map<String, String> form) {
        List<String> hits = new ArrayList<>();
        for (String record : m_data.getProperty("records").split(",")) {
            for (String n : new String[] {"1", "2"}) {
                String enrolled = m_data.getProperty(record + ".print." + required(form, "Finger" + n));
                byte[] probe = Base64.getDecoder().decode(required(form, "FP" + n));
                if (enrolled != null && Arrays.equals(probe, read(enrolled))) {
                    hits.add(record);
                    break;
                }
            }
        }
        String referenceId = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        m_searches.put(referenceId, hits);
        return "<ReferenceId>" + referenceId + "</ReferenceId>";
    }

    private String dataReturn(Map<String, String> form) {
        String record = hit(form.get("ReferenceId"), form.get("HitId"));
        String[] prompts = list(record, "prompts");
        String[] values = list(record, "values");
        StringBuilder xml = new StringBuilder("<NumDataItems>" + prompts.length + "</NumDataItems><DataItems>");
        for (int i = 0; i < prompts.length; i++) {
            xml.append("<DataItem><Prompt>").append(xml(prompts[i])).append("</Prompt><Value>").append(xml(values[i])).append("</Value></DataItem>");
        }
        return xml.append("</DataItems>").toString();
    }

    private String thumbnailReturn(Map<String, String> form) {
        String record = hit(form.get("ReferenceId"), form.get("HitId"));
        return "<Image>" + Base64.getEncoder().encodeToString(read(m_data.getProperty(record + ".thumbnail"))) + "</Image>";
    }

    /** GET /fpsresults/fpsresults.aspx?client=android&refid=..&hitid=..: the hit as a page. */
    private void resultsPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String record;
        try {
            record = hit(query.get("refid"), query.get("hitid"));
        } catch (RuntimeException e) {
            send(exchange, 404, "text/plain; charset=utf-8", e.getMessage());
            return;
        }
        String[] prompts = list(record, "prompts");
        String[] values = list(record, "values");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Hit</title></head><body>\n");
        String name = "";
        for (int i = 0; i < prompts.length; i++) {
            if (prompts[i].replace(":", "").equalsIgnoreCase("Name")) {
                name = values[i];
            }
            html.append("<p><b>").append(xml(prompts[i])).append("</b><br>").append(xml(values[i]).replace("\n", "<br>")).append("</p>\n");
        }
        html.append("<script>AndroidFunction.getNameToAndroid(\"")
                .append(name.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c"))
                .append("\");</script>\n</body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }

    private List<String> hits(String referenceId) {
        List<String> hits = m_searches.get(referenceId);
        if (hits == null) {
            throw new IllegalArgumentException("Unknown reference id " + referenceId);
        }
        return hits;
    }

    /** The record of a 1-based hit id. */
    private String hit(String referenceId, String hitId) {
        List<String> hits = hits(referenceId);
        try {
            return hits.get(Integer.parseInt(hitId) - 1);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Unknown hit id " + hitId + " of reference id " + referenceId);
        }
    }

    /** A record's prompts or values, which the data set separates by |. */
    private String[] list(String record, String field) {
        return m_data.getProperty(record + "." + field).split("\\|");
    }

    private static String required(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            // A missing or empty field gives an HTTP 200 answer here, with Success false and the
            // message in ErrorStr. An ASP.NET .asmx service, by contrast, turns away a POST that
            // lacks a parameter with HTTP 500 ("Missing parameter") before the method runs.
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }

    private byte[] read(String dataFile) {
        try {
            return Files.readAllBytes(new File(m_dataDir, dataFile).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dataFile, e);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
