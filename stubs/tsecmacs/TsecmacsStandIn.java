// Stand-in for the perimeter-sensor controller's HTTP/JSON API that drivers.tsecmacs.httpUtils calls:
//  POST /api/login {"User","Password","Mode"} -> {"Result":0|10|11,"Extra":token}
//  GET  /api/Sensors, /api/Zones, /api/Sensors/alarms, /api/Zones/alarms (Authorization: Bearer <token>)
//  POST /api/sensors/<n>/enable?value=0|1 -> {"Result":100} (OK) or {"Result":101} (unknown sensor)
// Test route: POST /test/alarms?type=Sensors|Zones&id=<n>&value=<bitmask>.
// Run: java tsecmacs.TsecmacsStandIn [port] [user] [password]
package tsecmacs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TsecmacsStandIn {
	private final String user, password;
	private HttpServer server;
	private String token = null;

	// sensor id -> {zone, enabled}; zone id -> {output, name}; alarms per "Sensors"/"Zones" id
	private final Map<Integer, int[]> sensors = new LinkedHashMap<>();
	private final Map<Integer, Object[]> zones = new LinkedHashMap<>();
	private final Map<String, Map<Integer, Integer>> alarms = new HashMap<>();

	public TsecmacsStandIn(String user, String password) {
		this.user = user;
		this.password = password;
		sensors.put(1, new int[] { 1, 1 });
		sensors.put(2, new int[] { 1, 1 });
		sensors.put(3, new int[] { 2, 0 });
		zones.put(1, new Object[] { 2, "North fence" });
		zones.put(2, new Object[] { 3, "South gate" });
		alarms.put("Sensors", new LinkedHashMap<>());
		alarms.put("Zones", new LinkedHashMap<>());
		for (int id : sensors.keySet())
			alarms.get("Sensors").put(id, 0);
		for (int id : zones.keySet())
			alarms.get("Zones").put(id, 0);
	}

	public synchronized void setAlarms(String type, int id, int value) {
		alarms.get(type).put(id, value);
	}

	public synchronized int sensorEnabled(int id) {
		return sensors.get(id)[1];
	}

	public void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> q = new HashMap<>();
			if (query != null)
				for (String kv : query.split("&"))
					q.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");

			if (path.equals("/test/alarms")) {
				setAlarms(q.get("type"), Integer.parseInt(q.get("id")), Integer.parseInt(q.get("value")));
				reply(ex, 200, new JSONObject().put("Result", 100));
				return;
			}
			if (path.equals("/api/login") && ex.getRequestMethod().equals("POST")) {
				JSONObject req = new JSONObject(body);
				if (!user.equals(req.optString("User"))) {
					reply(ex, 200, new JSONObject().put("Result", 10));
				} else if (!password.equals(req.optString("Password"))) {
					reply(ex, 200, new JSONObject().put("Result", 11));
				} else {
					token = UUID.randomUUID().toString();
					reply(ex, 200, new JSONObject().put("Result", 0).put("Extra", token));
				}
				return;
			}
			if (token == null || !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, new JSONObject().put("Result", 13));
				return;
			}
			String[] p = path.split("/");
			if (p.length == 3 && (p[2].equals("Sensors") || p[2].equals("Zones"))) {
				JSONArray a = new JSONArray();
				if (p[2].equals("Sensors"))
					for (Map.Entry<Integer, int[]> e : sensors.entrySet())
						a.put(new JSONObject().put("Id", e.getKey()).put("ZoneId", e.getValue()[0]).put("IsEnable", e.getValue()[1]));
				else
					for (Map.Entry<Integer, Object[]> e : zones.entrySet())
						a.put(new JSONObject().put("Id", e.getKey()).put("OutputId", e.getValue()[0]).put("Name", e.getValue()[1]));
				reply(ex, 200, new JSONObject().put(p[2], a));
			} else if (p.length == 4 && p[3].equals("alarms") && alarms.containsKey(p[2])) {
				JSONArray a = new JSONArray();
				for (Map.Entry<Integer, Integer> e : alarms.get(p[2]).entrySet())
					a.put(new JSONObject().put("Id", e.getKey()).put("Alarms", e.getValue()));
				reply(ex, 200, new JSONObject().put(p[2], a));
			} else if (p.length == 5 && p[2].equals("sensors") && p[4].equals("enable") && ex.getRequestMethod().equals("POST")) {
				int[] s = sensors.get(Integer.parseInt(p[3]));
				String v = q.get("value");
				if (s == null || !("0".equals(v) || "1".equals(v))) {
					reply(ex, 200, new JSONObject().put("Result", 101));
				} else {
					s[1] = Integer.parseInt(v);
					reply(ex, 200, new JSONObject().put("Result", 100));
				}
			} else {
				reply(ex, 404, new JSONObject().put("Result", 13));
			}
		} catch (Exception e) {
			try {
				reply(ex, 400, new JSONObject().put("Result", 13));
			} catch (Exception e1) {
			}
		}
	}

	private static void reply(HttpExchange ex, int code, JSONObject o) throws Exception {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18820;
		TsecmacsStandIn t = new TsecmacsStandIn(args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "secret");
		t.start(port);
		System.out.println("tsecmacs stand-in on http://127.0.0.1:" + port + "/api/");
	}
}
