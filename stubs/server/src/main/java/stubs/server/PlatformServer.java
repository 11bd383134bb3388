package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ordering platform's server, which the app talks to and which cannot be had
 * here. It serves the REST calls the app makes (config, key, stores, account, wait times, head
 * office, sales, store status, orders, update check and download), the socket.io channel that
 * pushes orders and commands to the devices, and a small admin surface for runs and tests.
 * State is held in memory, seeded from a JSON data file.
 *
 * Usage: java stubs.server.PlatformServer <restPort> <socketPort> <dataFile>
 */
public class PlatformServer {

    /** The app's SolreTiaConstants.ENCRYPTION_KEY: the device serial arrives encrypted with it. */
    private static final String ENCRYPTION_KEY = "S0lr3T1aS3r1alK3";
    private static final Pattern LOCATION_PATH = Pattern.compile("/api/1/headoffice/(\\d+)/locations/(\\d+)(/.*)?");
    /** How long a queued order handed out by the long poll stays hidden before it is handed out again. */
    private static final long QUEUE_HIDDEN_MILLIS = 3000;

    private final JSONObject account, user, device, headOffice, update;
    private final Map<Integer, JSONObject> locations = new LinkedHashMap<>();
    private final File updateFile;
    private final String base;
    private final SocketIOServer socket;

    /** Orders given per store, each with the day it was given, for the orders list and sales. */
    private final Map<Integer, List<JSONObject>> orders = new HashMap<>();
    /** Messages for stores with no device connected, sent when one connects. */
    private final Map<Integer, List<Map<String, Object>>> kept = new HashMap<>();
    private final JSONArray acks = new JSONArray();
    private int sequence;

    public static void main(String[] args) {
        try {
            new PlatformServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        } catch (Exception e) {
            // The socket.io threads would keep a half-started server alive.
            e.printStackTrace();
            System.exit(1);
        }
    }

    PlatformServer(int restPort, int socketPort, File dataFile) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        account = data.getJSONObject("account");
        user = data.getJSONObject("user");
        device = data.getJSONObject("device");
        headOffice = data.getJSONObject("headoffice");
        update = data.getJSONObject("update");
        updateFile = new File(dataFile.getAbsoluteFile().getParentFile(), update.getString("file"));
        base = "http://127.0.0.1:" + restPort;
        JSONArray list = data.getJSONArray("locations");
        for (int i = 0; i < list.length(); i++) {
            JSONObject location = list.getJSONObject(i);
            int id = location.getInt("id");
            location.put("headoffice_id", headOffice.getInt("id"));
            location.put("href", base + "/api/1/headoffice/" + headOffice.getInt("id") + "/locations/" + id);
            locations.put(id, location);
            orders.put(id, new ArrayList<JSONObject>());
            kept.put(id, new ArrayList<Map<String, Object>>());
        }

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        // A run straight after another may find the port's old connections still closing.
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        socket.addConnectListener(this::onConnect);
        socket.addEventListener("dispatch_message_ack", Map.class, (client, ack, request) -> {
            synchronized (this) {
                acks.put(new JSONObject(ack));
            }
        });
        socket.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        http.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().endsWith("/orders/queued")) hold(exchange);
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, new JSONObject().put("error", String.valueOf(e)));
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("PlatformServer: REST " + base + ", socket.io http://127.0.0.1:" + socketPort);
    }

    // ---- socket.io ----

    /** A device with a known key joins its stores' rooms and gets what was kept for them. */
    private synchronized void onConnect(SocketIOClient client) {
        String key = client.getHandshakeData().getSingleUrlParam("api_key");
        if (!account.getString("api_key").equals(key)) {
            client.disconnect();
            return;
        }
        String ids = client.getHandshakeData().getSingleUrlParam("location_ids");
        Matcher m = Pattern.compile("\\d+").matcher(ids == null ? "" : ids);
        while (m.find()) {
            int id = Integer.parseInt(m.group());
            if (!locations.containsKey(id)) continue;
            client.joinRoom(String.valueOf(id));
            for (Map<String, Object> message : kept.get(id)) client.sendEvent("dispatch_message", message);
            kept.get(id).clear();
        }
    }

    /** Sends to the store's connected devices, or keeps the message until one connects. */
    private synchronized String dispatch(int location, String type, JSONObject data) {
        String sequenceId = "s-" + (++sequence);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("sequence_id", sequenceId);
        message.put("data", readTree(data));
        if (socket.getRoomOperations(String.valueOf(location)).getClients().isEmpty()) {
            kept.get(location).add(message);
        } else {
            socket.getRoomOperations(String.valueOf(location)).sendEvent("dispatch_message", message);
        }
        return sequenceId;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);

        if (path.startsWith("/admin/")) {
            admin(ex, path, query, body);
        } else if (path.equals("/api/1/config")) {
            JSONObject result = new JSONObject();
            if (device.getString("serial").equals(decrypt(query.get("serial")))) {
                result.put("account_key", account.getString("api_key")).put("device_id", device.getString("device_id"));
            }
            send(ex, 200, result);
        } else if (path.equals("/downloads/" + updateFile.getName())) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            byte[] bytes = Files.readAllBytes(updateFile.toPath());
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        } else if (path.equals("/api/1/key")) {
            String[] creds = credentials(ex);
            boolean byUser = user.getString("username").equals(creds[0]) && user.getString("password").equals(creds[1]);
            if (byUser || isKey(creds)) send(ex, 200, new JSONObject().put("key", account.getString("api_key")));
            else unauthorised(ex);
        } else if (!isKey(credentials(ex))) {
            unauthorised(ex);
        } else if (path.equals("/api/1/locations")) {
            JSONArray result = new JSONArray();
            for (JSONObject l : locations.values()) result.put(pick(l, "id", "headoffice_id", "name", "display_name", "href"));
            send(ex, 200, result);
        } else if (path.equals("/api/1/account")) {
            send(ex, 200, pick(account, "id", "name", "email_address"));
        } else if (path.equals("/api/1/headoffice/" + headOffice.getInt("id"))) {
            send(ex, 200, headOffice);
        } else if (path.equals("/api/1/update")) {
            send(ex, 200, checkUpdate(query));
        } else {
            Matcher m = LOCATION_PATH.matcher(path);
            JSONObject location = m.matches() && Integer.parseInt(m.group(1)) == headOffice.getInt("id")
                    ? locations.get(Integer.parseInt(m.group(2))) : null;
            if (location == null) send(ex, 404, new JSONObject().put("error", "not found"));
            else location(ex, method, location, m.group(3) == null ? "" : m.group(3), query, body);
        }
    }

    private void location(HttpExchange ex, String method, JSONObject location, String rest,
                          Map<String, String> query, String body) throws IOException {
        List<JSONObject> given = orders.get(location.getInt("id"));
        if (rest.isEmpty() || rest.equals("/")) {
            if (method.equals("PUT")) {
                JSONObject changes = new JSONObject(body);
                for (String key : new String[]{"status", "offline_message"}) {
                    if (changes.has(key)) location.put(key, changes.get(key));
                }
                JSONObject waits = changes.optJSONObject("wait_times");
                if (waits != null) {
                    for (String key : waits.keySet()) location.getJSONObject("wait_times").put(key, waits.get(key));
                }
            }
            String fields = query.get("fields");
            send(ex, 200, fields == null ? location : pick(location, fields.split(",")));
        } else if (rest.equals("/metrics/sales")) {
            double total = 0;
            int count = 0;
            for (JSONObject g : given) {
                if (!g.getString("given_on").equals(LocalDate.now().toString())) continue;
                total += g.getJSONObject("order").optDouble("total", 0);
                count++;
            }
            send(ex, 200, new JSONArray().put(new JSONObject().put("total", total).put("count", count)));
        } else if (rest.equals("/orders") || rest.equals("/orders/")) {
            JSONArray result = new JSONArray();
            for (JSONObject g : given) result.put(g.getJSONObject("order"));
            send(ex, 200, result);
        } else if (rest.equals("/orders/unacknowledged")) {
            // The HTTP poll transport: orders given that no device has acknowledged or printed.
            JSONArray result = new JSONArray();
            for (JSONObject g : given) {
                if (g.has("answered")) continue;
                JSONObject order = g.getJSONObject("order");
                result.put(new JSONObject().put("id", order.get("id")).put("order", order)
                        .put("href", location.getString("href") + "/orders/" + order.get("id"))
                        .put("receipt", order.optString("receipt", "")));
            }
            ex.getResponseHeaders().set("X-Poll-Time", "10");
            send(ex, 200, result);
        } else if (rest.equals("/orders/queued")) {
            // The long-poll transport, a message queue: each order given stays queued until a
            // device acknowledges it with the receipt handle of its latest hand-out.
            JSONArray result = new JSONArray();
            for (JSONObject g : given) {
                if (!visible(g)) continue;
                String handle = "rh-" + (++sequence);
                g.put("receipt_handle", handle).put("hidden_until", System.currentTimeMillis() + QUEUE_HIDDEN_MILLIS);
                result.put(new JSONObject().put("order", g.getJSONObject("order")).put("receipt_handle", handle));
            }
            send(ex, 200, result);
        } else if (rest.equals("/orders/queued/acknowledge") && method.equals("POST")) {
            JSONObject ack = new JSONObject(body);
            for (JSONObject g : given) {
                if (String.valueOf(g.getJSONObject("order").get("id")).equals(String.valueOf(ack.get("order_id")))
                        && ack.getString("receipt_handle").equals(g.optString("receipt_handle"))) g.remove("queued");
            }
            acks.put(ack.put("content_type", ex.getRequestHeaders().getFirst("Content-Type")));
            send(ex, 200, new JSONObject().put("success", true));
        } else if (rest.startsWith("/orders/") && rest.endsWith("/print_response")) {
            String id = rest.substring("/orders/".length(), rest.length() - "/print_response".length());
            for (JSONObject g : given) {
                if (String.valueOf(g.getJSONObject("order").get("id")).equals(id)) g.put("answered", true);
            }
            acks.put(new JSONObject().put("order_href", location.getString("href") + "/orders/" + id).put("print_response", body));
            send(ex, 200, new JSONObject().put("success", true));
        } else {
            send(ex, 404, new JSONObject().put("error", "not found"));
        }
    }

    private JSONObject checkUpdate(Map<String, String> query) throws Exception {
        int current = Integer.parseInt(query.getOrDefault("version", "0"));
        int offered = update.getInt("version");
        if (current >= offered) return new JSONObject().put("is_up_to_date", true).put("version", current).put("bytes", 0);
        byte[] bytes = Files.readAllBytes(updateFile.toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", b));
        JSONObject asset = new JSONObject().put("url", base + "/downloads/" + updateFile.getName())
                .put("md5", update.has("md5") ? update.getString("md5") : md5.toString());
        return new JSONObject().put("is_up_to_date", false).put("version", offered).put("bytes", bytes.length)
                .put("update", new JSONObject().put("version", offered).put("changelog", update.getString("changelog"))
                        .put("force_update", update.getBoolean("force_update")).put("asset", asset));
    }

    private void admin(HttpExchange ex, String path, Map<String, String> query, String body) throws IOException {
        JSONObject data = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        Integer location = query.containsKey("location") ? Integer.valueOf(query.get("location")) : null;
        if (path.equals("/admin/acks")) {
            send(ex, 200, acks);
        } else if (path.equals("/admin/locations")) {
            JSONArray result = new JSONArray();
            for (JSONObject l : locations.values()) result.put(pick(l, "id", "name", "status", "offline_message", "wait_times"));
            send(ex, 200, result);
        } else if (path.equals("/admin/stop")) {
            send(ex, 200, new JSONObject().put("stopping", true));
            new Thread(() -> System.exit(0)).start();
        } else if (path.equals("/admin/update")) {
            // Changes the offered update's fields (version, force_update, md5); a null drops one.
            for (String key : data.keySet()) {
                if (data.isNull(key)) update.remove(key);
                else update.put(key, data.get(key));
            }
            send(ex, 200, update);
        } else if (location == null || !locations.containsKey(location)) {
            send(ex, 404, new JSONObject().put("error", "unknown location"));
        } else if (path.equals("/admin/orders")) {
            orders.get(location).add(new JSONObject().put("order", data).put("given_on", LocalDate.now().toString()).put("queued", true));
            send(ex, 200, new JSONObject().put("sequence_id", dispatch(location, "order", data)));
        } else if (path.equals("/admin/commands")) {
            send(ex, 200, new JSONObject().put("sequence_id", dispatch(location, query.get("type"), data)));
        } else {
            send(ex, 404, new JSONObject().put("error", "not found"));
        }
    }

    // ---- helpers ----

    /** A long poll waits, outside the lock, until its store has a queued order to hand out or its wait time is up. */
    private void hold(HttpExchange ex) throws Exception {
        Matcher m = LOCATION_PATH.matcher(ex.getRequestURI().getRawPath());
        List<JSONObject> given = m.matches() ? orders.get(Integer.parseInt(m.group(2))) : null;
        String seconds = query(ex.getRequestURI().getRawQuery()).get("wait_time_seconds");
        long end = System.currentTimeMillis() + 1000L * (seconds == null ? 0 : Integer.parseInt(seconds));
        while (given != null && System.currentTimeMillis() < end) {
            synchronized (this) {
                for (JSONObject g : given) if (visible(g)) return;
            }
            Thread.sleep(100);
        }
    }

    private static boolean visible(JSONObject given) {
        return given.has("queued") && given.optLong("hidden_until") <= System.currentTimeMillis();
    }

    /** Reverses the app's Encryption: Base64 of AES/ECB/PKCS5Padding with the shared key. */
    private static String decrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The user and password of a Basic Authorization header; empty strings when there is none. */
    private static String[] credentials(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        try {
            // A value without the Basic scheme carries no credentials, as on the platform.
            if (!header.startsWith("Basic ")) return new String[]{"", ""};
            String decoded = new String(Base64.getDecoder().decode(header.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? new String[]{decoded, ""} : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    /** As a Jackson tree, which the socket.io server sends with its nulls and empty arrays. */
    private static JsonNode readTree(JSONObject data) {
        try {
            return new ObjectMapper().readTree(data.toString());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isKey(String[] creds) {
        return account.getString("api_key").equals(creds[0]) && creds[1].isEmpty();
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject result = new JSONObject();
        for (String key : keys) if (from.has(key)) result.put(key, from.get(key));
        return result;
    }

    /** Query parameters, percent-decoded; a '+' stays a '+' as in the Base64 of the serial. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void unauthorised(HttpExchange ex) throws IOException {
        send(ex, 401, new JSONObject().put("error", "unauthorised"));
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
