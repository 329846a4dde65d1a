// Stand-in for the account/licence API and the update host: one small program on 127.0.0.1, not
// the real service. Sign-in checks the accounts file of its data folder and issues a fresh session
// token (a newer sign-in replaces the older session); heartbeat checks the token; every licence
// verify is refused, and no answer carries licence data or a paid tier. The update host serves
// app-version.json and download/app.apk from the same folder.
// Run: java stubs/server/standin/ApiStandIn.java [port, 8080] [data folder, stubs/server/data]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStandIn {

    /** The bodies of the API requests received, oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Path dataDir;
    private final Properties accounts = new Properties();
    private final Map<String, String> currentTokens = new ConcurrentHashMap<>();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    private ApiStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("accounts.properties"))) {
            accounts.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::api);
        server.createContext("/app-version.json", this::file);
        server.createContext("/download/app.apk", this::file);
        server.start();
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public static ApiStandIn start(int port, Path dataDir) throws IOException {
        return new ApiStandIn(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, file.toString().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file));
    }

    private void api(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        received.add(body);
        String action = field(body, "action");
        String username = field(body, "username");
        String answer;
        if ("login".equals(action)) {
            answer = login(username, field(body, "password"));
        } else if ("heartbeat".equals(action)) {
            answer = heartbeat(username, field(body, "session_token"));
        } else if ("verify".equals(action)) {
            answer = refusal("LICENSE_REFUSED", "stand-in: licence verification is not available");
        } else {
            answer = refusal("UNKNOWN_ACTION", "unknown action: " + action);
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    // accounts.properties: username=password[,bound licence key]
    private String login(String username, String password) {
        String[] account = accounts.getProperty(username, "").split(",", 2);
        if (username.isEmpty() || password.isEmpty() || !account[0].equals(password)) {
            return refusal("INVALID_CREDENTIALS", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        currentTokens.put(username, token);
        return "{\"ok\":true,\"code\":\"LOGIN_OK\",\"message\":\"ok\",\"session_token\":\"" + token
                + "\",\"session_version\":1,\"access_level\":\"VIP\",\"license_key\":\""
                + escape(account.length > 1 ? account[1].trim() : "") + "\"}";
    }

    private String heartbeat(String username, String token) {
        if (!token.isEmpty() && token.equals(currentTokens.get(username))) {
            return "{\"ok\":true,\"code\":\"SESSION_OK\",\"message\":\"ok\"}";
        }
        if (issuedTokens.contains(token)) {
            return refusal("SESSION_REPLACED", "บัญชีนี้ถูกเข้าสู่ระบบจากที่อื่น");
        }
        return refusal("SESSION_INVALID", "เซสชันไม่ถูกต้อง");
    }

    private static String refusal(String code, String message) {
        return "{\"ok\":false,\"code\":\"" + code + "\",\"message\":\"" + escape(message) + "\"}";
    }

    // Reads a top-level string or number field of a flat JSON object; "" when absent
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return "";
        }
        return m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        ApiStandIn standIn = start(port, data);
        System.out.println("API: http://127.0.0.1:" + standIn.port() + "/api, update host: http://127.0.0.1:" + standIn.port());
    }
}
