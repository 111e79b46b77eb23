/*
 * Stand-in for the video-management server's REST API (/mt/api/rest/v1/) as the avigilonweb driver uses it:
 * login (user, password, nonce token checked against the user key), alarms, cameras, alarm ack/trigger,
 * session check (sites), logout. Plain HTTP on loopback only.
 * Run: java lighting.AvigilonWebStandIn [port=18420] [username=admin] [password=secret] [usernonce=nonce] [userkey=key]
 */
package lighting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvigilonWebStandIn {

    private static final String API = "/mt/api/rest/v1/";

    private final HttpServer http;
    private final String username, password, userNonce, userKey;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> alarms = new LinkedHashMap<>(); // id -> {name, state}
    private int logins = 0;

    public AvigilonWebStandIn(int port, String username, String password, String userNonce, String userKey) throws IOException {
        this.username = username;
        this.password = password;
        this.userNonce = userNonce;
        this.userKey = userKey;
        // Only these two alarms exist in this stub, whereas the real server lists the alarms
        // configured on it.
        alarms.put("4001", new String[] { "Door Forced", "ACTIVE" });
        alarms.put("4002", new String[] { "Lobby.Motion", "INACTIVE" });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(API, this::handle);
        http.start();
    }

    public void stop() { http.stop(0); }

    public synchronized String alarmState(String id) { return alarms.get(id)[1]; }

    public synchronized int logins() { return logins; }

    // as after a server restart: every session is gone
    public void dropSessions() { sessions.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String what = ex.getRequestURI().getPath().substring(API.length());
            String method = ex.getRequestMethod();
            String query = ex.getRequestURI().getQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String hdrSession = ex.getRequestHeaders().getFirst("x-avg-session");
            // Apart from login, logout, sites, alarms, cameras and the alarm action, every path
            // answers 404. Cameras always come back as the fixed pair below, and sites as an empty
            // list, unlike the real server, which returns the cameras and sites it actually has.
            if (method.equals("POST") && what.equals("login"))
                login(ex, new JSONObject(body));
            else if (method.equals("POST") && what.equals("logout")) {
                sessions.remove(new JSONObject(body).optString("session"));
                reply(ex, 200, new JSONObject().put("status", "success"));
            } else if (method.equals("GET") && what.equals("sites")) {
                String s = (query != null && query.startsWith("session=")) ? query.substring(8) : null;
                if (s != null && sessions.contains(s))
                    reply(ex, 200, new JSONObject().put("status", "success").put("result", new JSONObject().put("sites", new JSONArray())));
                else
                    reply(ex, 401, new JSONObject().put("status", "error").put("message", "invalid session"));
            } else if (hdrSession == null || !sessions.contains(hdrSession))
                reply(ex, 401, new JSONObject().put("status", "error").put("message", "invalid session"));
            else if (method.equals("GET") && what.equals("alarms"))
                reply(ex, 200, new JSONObject().put("status", "success").put("result", new JSONObject().put("alarms", alarmsJson())));
            else if (method.equals("GET") && what.equals("cameras"))
                reply(ex, 200, new JSONObject().put("status", "success").put("result", new JSONObject().put("cameras", new JSONArray()
                        .put(new JSONObject().put("id", "5001").put("name", "Entrance").put("serial", "CAM0001A").put("ipAddress", "127.0.0.1").put("physicalAddress", "00:18:85:0a:0b:0c"))
                        .put(new JSONObject().put("id", "5002").put("name", "Lobby").put("serial", "CAM0002B").put("ipAddress", "127.0.0.1").put("physicalAddress", "00:18:85:0d:0e:0f")))));
            else if (method.equals("PUT") && what.equals("alarm"))
                alarmAction(ex, new JSONObject(body));
            else
                reply(ex, 404, new JSONObject().put("status", "error"));
        } catch (Exception e) {
            reply(ex, 400, new JSONObject().put("status", "error").put("message", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, JSONObject req) throws Exception {
        String[] token = req.optString("authorizationToken").split(":");
        boolean tokenOk = token.length == 3 && token[0].equals(userNonce) && token[2].equals(sha256Hex(token[1] + userKey))
                && Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(token[1])) < 300;
        if (!tokenOk || !username.equals(req.optString("username")) || !password.equals(req.optString("password"))) {
            reply(ex, 401, new JSONObject().put("status", "error").put("message", "authentication failed"));
            return;
        }
        String s = UUID.randomUUID().toString();
        sessions.add(s);
        synchronized (this) { logins++; }
        reply(ex, 200, new JSONObject().put("status", "success").put("result", new JSONObject().put("session", s)));
    }

    private synchronized JSONArray alarmsJson() {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String[]> e : alarms.entrySet())
            a.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()[0]).put("state", e.getValue()[1]));
        return a;
    }

    private synchronized void alarmAction(HttpExchange ex, JSONObject req) throws IOException {
        String[] alarm = alarms.get(req.optString("id"));
        if (alarm == null || !sessions.contains(req.optString("session"))) {
            reply(ex, 400, new JSONObject().put("status", "error").put("message", "unknown alarm or session"));
            return;
        }
        switch (req.optString("action")) {
            case "ACKNOWLEDGE": alarm[1] = "ACKNOWLEDGED"; break;
            case "TRIGGER": alarm[1] = "ACTIVE"; break;
            default: reply(ex, 400, new JSONObject().put("status", "error")); return;
        }
        reply(ex, 200, new JSONObject().put("status", "success"));
    }

    private static String sha256Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18420;
        new AvigilonWebStandIn(port, args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "secret",
                args.length > 3 ? args[3] : "nonce", args.length > 4 ? args[4] : "key");
        System.out.println("avigilonweb stand-in: http://127.0.0.1:" + port + API);
    }
}
