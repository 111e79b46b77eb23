// Stand-in for the Mews hotel PMS connector API (JSON over HTTPS POST), served as
// plain HTTP on 127.0.0.1 for the mews driver's "apiurl" option.
// Endpoints (under /api/connector/v1/): configuration/get, services/getAll,
// departments/getAll, resources/getAll, customers/search, customers/getAll,
// companies/getAll, reservations/getAll/2023-06-06, tasks/add.
// Test routes: POST /test/reservation and /test/resource (JSON object, added or
// replaced by Id, UpdatedUtc set to now), GET /test/tasks (tasks received).
// Run: java mews.MewsStandIn [port] [clienttoken] [accesstoken]
package mews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MewsStandIn {
	public static final String BASE = "/api/connector/v1/";

	private final String clientToken, accessToken;
	private HttpServer server;

	// entities by Id, each with its "UpdatedUtc"
	private final Map<String, JSONObject> services = new LinkedHashMap<>();
	private final Map<String, JSONObject> departments = new LinkedHashMap<>();
	private final Map<String, JSONObject> resources = new LinkedHashMap<>();
	private final Map<String, JSONObject> customers = new LinkedHashMap<>();
	private final Map<String, JSONObject> companies = new LinkedHashMap<>();
	private final Map<String, JSONObject> reservations = new LinkedHashMap<>();
	private final List<JSONObject> tasks = new ArrayList<>();

	public MewsStandIn(String clientToken, String accessToken) {
		this.clientToken = clientToken;
		this.accessToken = accessToken;
		// a small hotel: two rooms, a guest booked in room 101 from today to tomorrow
		Instant today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant();
		put(services, new JSONObject().put("Id", "svc-1").put("IsActive", true)
				.put("Names", new JSONObject().put("en-US", "Accommodation")));
		put(departments, new JSONObject().put("Id", "dep-1").put("Name", "Housekeeping").put("IsActive", true));
		put(resources, room("res-101", "Room 101", "Clean"));
		put(resources, room("res-102", "Room 102", "Dirty"));
		put(customers, new JSONObject().put("Id", "cus-1").put("FirstName", "John").put("LastName", "Smith")
				.put("Title", "Mister").put("Sex", "Male"));
		put(companies, new JSONObject().put("Id", "com-1").put("Name", "Acme Travel"));
		put(reservations, new JSONObject().put("Id", "rsv-1").put("AssignedResourceId", "res-101")
				.put("State", "Confirmed").put("AccountId", "cus-1").put("AccountType", "Customer")
				.put("ScheduledStartUtc", today.plusSeconds(14 * 3600).toString())
				.put("ScheduledEndUtc", today.plusSeconds(34 * 3600).toString()));
	}

	public static JSONObject room(String id, String name, String state) {
		return new JSONObject().put("Id", id).put("Name", name).put("State", state).put("IsActive", true)
				.put("Data", new JSONObject().put("Discriminator", "Space"));
	}

	public synchronized void putReservation(JSONObject r) {
		put(reservations, r);
	}

	public synchronized void putResource(JSONObject r) {
		put(resources, r);
	}

	public synchronized JSONObject reservation(String id) {
		return new JSONObject(reservations.get(id).toString());
	}

	public synchronized List<JSONObject> tasks() {
		return new ArrayList<>(tasks);
	}

	private static void put(Map<String, JSONObject> m, JSONObject o) {
		o.put("UpdatedUtc", Instant.now().toString());
		m.put(o.getString("Id"), o);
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

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/test/")) {
				test(ex, path, body);
				return;
			}
			JSONObject req = new JSONObject(body.isEmpty() ? "{}" : body);
			if (!clientToken.equals(req.optString("ClientToken")) || !accessToken.equals(req.optString("AccessToken"))) {
				reply(ex, 401, new JSONObject().put("Message", "Invalid ClientToken or AccessToken."));
				return;
			}
			if (!path.startsWith(BASE)) {
				reply(ex, 404, new JSONObject().put("Message", "Not found."));
				return;
			}
			JSONObject r = answer(path.substring(BASE.length()), req);
			if (r == null)
				reply(ex, 400, new JSONObject().put("Message", "Invalid request."));
			else
				reply(ex, 200, r);
		} catch (Exception e) {
			try {
				reply(ex, 400, new JSONObject().put("Message", String.valueOf(e.getMessage())));
			} catch (Exception e1) {
			}
		}
	}

	private synchronized JSONObject answer(String endpoint, JSONObject req) {
		JSONObject updated = req.optJSONObject("UpdatedUtc");
		switch (endpoint) {
		case "configuration/get":
			return new JSONObject().put("Enterprise", new JSONObject().put("Id", "ent-1").put("Name", "Stand-in Hotel")
					.put("LegalEnvironmentCode", "IT").put("TaxEnvironmentCode", "IT-2021")
					.put("DefaultLanguageCode", "en-US").put("Pricing", "Gross")
					.put("Address", new JSONObject().put("Id", "adr-1").put("Line1", "Via Roma 1").put("City", "Rome")
							.put("PostalCode", "00100").put("CountryCode", "IT"))
					.put("Currencies", new JSONArray().put(new JSONObject().put("Currency", "EUR").put("IsEnabled", true))
							.put(new JSONObject().put("Currency", "USD").put("IsEnabled", false))));
		case "services/getAll":
			return new JSONObject().put("Services", updatedIn(services, updated));
		case "departments/getAll":
			return new JSONObject().put("Departments", updatedIn(departments, updated));
		case "resources/getAll":
			return new JSONObject().put("Resources", updatedIn(resources, updated));
		case "customers/search":
			return new JSONObject().put("Customers", updatedIn(customers, null));
		case "customers/getAll":
			return new JSONObject().put("Customers", updatedIn(customers, updated));
		case "companies/getAll":
			return new JSONObject().put("Companies", updatedIn(companies, updated));
		case "reservations/getAll/2023-06-06": {
			JSONObject c = req.getJSONObject("CollidingUtc");
			Instant s = Instant.parse(c.getString("StartUtc")), e = Instant.parse(c.getString("EndUtc"));
			JSONArray a = new JSONArray();
			// Stops adding reservations once Limitation.Count is reached and never returns a
			// Cursor, unlike the Mews connector API, whose paged responses carry a Cursor that the
			// client sends back to fetch the next page; so a driver here always sees a single
			// page.
			for (JSONObject r : reservations.values())
				if (Instant.parse(r.getString("ScheduledStartUtc")).isBefore(e)
						&& Instant.parse(r.getString("ScheduledEndUtc")).isAfter(s)
						&& a.length() < req.getJSONObject("Limitation").getInt("Count"))
					a.put(r);
			return new JSONObject().put("Reservations", a);
		}
		case "tasks/add": {
			JSONObject t = new JSONObject();
			for (String k : new String[] { "Name", "Description", "DeadlineUtc", "DepartmentId" })
				t.put(k, req.getString(k));
			if (!departments.containsKey(t.getString("DepartmentId")))
				return null;
			tasks.add(t);
			return new JSONObject().put("TaskId", UUID.randomUUID().toString());
		}
		}
		return null;
	}

	/**
	 * Reads no Limitation from the request and returns every matching entity with no Cursor,
	 * unlike the Mews getAll endpoints, which return results in pages limited by Limitation.Count.
	 */
	private static JSONArray updatedIn(Map<String, JSONObject> m, JSONObject interval) {
		JSONArray a = new JSONArray();
		for (JSONObject o : m.values()) {
			if (interval != null) {
				Instant u = Instant.parse(o.getString("UpdatedUtc"));
				if (u.isBefore(Instant.parse(interval.getString("StartUtc")))
						|| u.isAfter(Instant.parse(interval.getString("EndUtc"))))
					continue;
			}
			a.put(o);
		}
		return a;
	}

	private void test(HttpExchange ex, String path, String body) throws Exception {
		if (path.equals("/test/tasks")) {
			reply(ex, 200, new JSONObject().put("Tasks", new JSONArray(tasks())));
		} else if (path.equals("/test/reservation")) {
			putReservation(new JSONObject(body));
			reply(ex, 200, new JSONObject());
		} else if (path.equals("/test/resource")) {
			putResource(new JSONObject(body));
			reply(ex, 200, new JSONObject());
		} else {
			reply(ex, 404, new JSONObject().put("Message", "Not found."));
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
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18801;
		MewsStandIn m = new MewsStandIn(args.length > 1 ? args[1] : "client-token", args.length > 2 ? args[2] : "access-token");
		m.start(port);
		System.out.println("mews stand-in on http://127.0.0.1:" + port + BASE);
	}
}
