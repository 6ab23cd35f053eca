// Stand-in for the servers the SDK talks to: the maker's config server (files under a folder),
// the user-data backup server, the AdMob mediation-config server (googleads.g.doubleclick.net)
// and the real-name ID verification API (idenauthen.market.alicloudapi.com). One HTTPS server
// on 127.0.0.1; the hosts are pointed at it with the JVM's jdk.net.hosts.file.
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings: "server.port" (default 443), "server.root" (default "server/www"),
 * "server.keystore" (default "server/localhost.p12", password "changeit").
 */
public class LocalServer {

    private static final String TAG = "LocalServer";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CHARS = "10X98765432";

    private static LocalServer instance;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File root;
    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();

    private LocalServer() throws Exception {
        root = new File(System.getProperty("server.root", "server/www")).getCanonicalFile();
        int port = Integer.parseInt(System.getProperty("server.port", "443"));
        String keystorePath = System.getProperty("server.keystore", "server/localhost.p12");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        log("serving " + root + " on https://127.0.0.1:" + port);
    }

    /**
     * Starts the server unless it already runs in this JVM. Returns null when another process
     * already listens on the port: that server is used.
     */
    public static synchronized LocalServer start() {
        if (instance == null) {
            try {
                instance = new LocalServer();
            } catch (java.net.BindException e) {
                log("port in use, using the server that listens there");
                return null;
            } catch (Exception e) {
                throw new IllegalStateException("local server failed to start: " + e, e);
            }
        }
        return instance;
    }

    public void stop() {
        synchronized (LocalServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
        log("stopped");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            log(method + " " + exchange.getRequestURI());
            if (path.equals("/idenAuthentication")) {
                handleIdentity(exchange);
            } else if (path.startsWith("/backup/")) {
                handleBackup(exchange, method, path);
            } else if ("GET".equals(method)) {
                handleFile(exchange, path);
            } else {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void handleBackup(HttpExchange exchange, String method, String path) throws IOException {
        if ("PUT".equals(method) || "POST".equals(method)) {
            byte[] body = readAll(exchange.getRequestBody());
            backups.put(path, body);
            log("stored " + body.length + " bytes at " + path);
            send(exchange, 200, "text/plain", new byte[0]);
        } else if ("GET".equals(method)) {
            byte[] body = backups.get(path);
            if (body == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(path), body);
            }
        } else {
            send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Checks idNo and name (query string or form body) against the registry identities.json. */
    private void handleIdentity(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty APPCODE is accepted; the Alibaba Cloud API gateway checks the code against
        // a paid subscription and refuses unknown ones.
        if (auth == null || !auth.startsWith("APPCODE ") || auth.substring(8).trim().isEmpty()) {
            send(exchange, 401, "text/plain", "missing APPCODE".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        String idNo = params.get("idNo");
        String name = params.get("name");

        JsonObject result = new JsonObject();
        result.addProperty("name", name);
        result.addProperty("idNo", idNo);
        LocalDate birthday = parseIdNumber(idNo);
        if (birthday == null) {
            result.addProperty("respCode", "0004");
            result.addProperty("respMessage", "身份证号码格式错误");
        } else {
            // Names are looked up in identities.json under server.root instead of official
            // records; when that file is absent, every well-formed number gets 0009.
            JsonObject registry = readRegistry();
            String registeredName = registry.has(idNo) ? registry.get(idNo).getAsString() : null;
            if (registeredName == null) {
                result.addProperty("respCode", "0009");
                result.addProperty("respMessage", "无此身份证号码");
            } else if (!registeredName.equals(name)) {
                result.addProperty("respCode", "0008");
                result.addProperty("respMessage", "身份证信息不匹配");
            } else {
                result.addProperty("respCode", "0000");
                result.addProperty("respMessage", "身份证信息匹配");
                result.addProperty("birthday", birthday.format(DateTimeFormatter.BASIC_ISO_DATE));
                result.addProperty("sex", (idNo.charAt(16) - '0') % 2 == 1 ? "M" : "F");
                result.addProperty("age", String.valueOf(Period.between(birthday, LocalDate.now()).getYears()));
            }
        }
        String json = new Gson().toJson(result);
        log("idenAuthentication -> " + json);
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject readRegistry() throws IOException {
        File file = new File(root, "identities.json");
        if (!file.isFile()) {
            return new JsonObject();
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Returns the birth date of a valid 18-digit resident ID number (GB 11643 check digit,
     * a real date not in the future), or null when the number is invalid.
     */
    static LocalDate parseIdNumber(String idNo) {
        if (idNo == null || !idNo.matches("[0-9]{17}[0-9X]")) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (ID_CHECK_CHARS.charAt(sum % 11) != idNo.charAt(17)) {
            return null;
        }
        try {
            LocalDate birthday = LocalDate.parse(idNo.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birthday.isAfter(LocalDate.now()) ? null : birthday;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void log(String message) {
        System.out.println(TAG + ": " + message);
    }
}
