/*
 * Serves a small HTTP/1.1 API: one listening thread hands each connection to a new thread. handle
 * reads the request line, headers and body, checks Basic credentials against access.ini, and
 * merges query and form parameters. It then either forwards /tools/ and /fxpxt/ requests to driver
 * objects registered as hooks, or passes the request to route, whose JSONObject or HTML result
 * becomes the reply. route draws on SystemState, SystemTime, the plug-ins and the ioMonitor
 * drivers, and keeps each session's current page in the static pages table. Every response closes
 * the connection.
 */
package com.raldabex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

// The HTTP API: datapoints, commands, user clicks and submits, UI state, time, and the duelux tools proxy
class HTTPServer extends Thread {
    /**
     * The running instance, set by start and cleared by shutdown.
     */
    private static HTTPServer server = null;
    /**
     * Objects registered by drivers under a key; tools looks up /tools/<key>/ here and calls their
     * methods by reflection, so only the method signatures matter, not the class.
     */
    private static final Hashtable<String, Object> dueluxHooks = new Hashtable<String, Object>();
    /**
     * Same as dueluxHooks for /fxpxt/<key>/ requests; the key in the path is URL-decoded before
     * lookup.
     */
    private static final Hashtable<String, Object> dueluxFxpXtHooks = new Hashtable<String, Object>();
    /**
     * Filled when a click or submit returns "!page:<name>", read by state and emptied by shutdown;
     * it gains one entry for each new session value that sets a page.
     */
    private static final Hashtable<String, String> pages = new Hashtable<String, String>(); // session -> current page
    private final ServerSocket socket;
    /**
     * user=password pairs from access.ini; when empty, authorized accepts every request.
     */
    private final Properties access = new Properties();

    private HTTPServer(String bind, int port) throws Exception {
        socket = new ServerSocket(port, 50, InetAddress.getByName(bind));
        File f = new File(Configuration.home, "access.ini");
        if (f.exists())
            try (FileInputStream in = new FileInputStream(f)) {
                access.load(in);
            }
        setName("HTTPServer");
        // Daemon, so the listener alone does not keep the JVM running.
        setDaemon(true);
    }

    static synchronized void start(String bind, int port) throws Exception {
        server = new HTTPServer(bind, port);
        server.start();
        raldabex.messageLog("HTTP server listening on " + bind + ":" + port);
    }

    /**
     * Closing the socket makes the blocking accept throw, after which run sees isClosed and ends;
     * join waits at most 5 s. Client threads already handling requests run on.
     */
    static synchronized void shutdown() {
        try {
            if (server != null) {
                server.socket.close();
                server.join(5000);
            }
        } catch (Exception e) {
        }
        server = null;
        pages.clear();
    }

    static void registerDueluxHook(String key, Object driver) {
        dueluxHooks.put(key, driver);
    }

    static void unregisterDueluxHook(String key) {
        dueluxHooks.remove(key);
    }

    static void registerDueluxFxpXtHook(String key, Object driver) {
        dueluxFxpXtHooks.put(key, driver);
    }

    /**
     * One new thread per accepted connection, with no limit on how many run at once. Exceptions
     * from accept, including the one raised when shutdown closes the socket, are swallowed and the
     * loop condition decides whether to go on.
     */
    public void run() {
        while (!socket.isClosed())
            try {
                final Socket s = socket.accept();
                new Thread(() -> handle(s), "HTTPClient").start();
            } catch (Exception e) {
            }
    }

    /**
     * Reads bytes up to '\n', dropping every '\r', and decodes them as ISO-8859-1 so each byte
     * maps to one char. Returns null only when the stream ends before any byte; a last line
     * without '\n' is still returned.
     */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                b.write(c);
        return (c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1));
    }

    /**
     * Splits on '&' and then on the first '=': "a=1&b&c=x%3Dy" gives a→1, b→"" and c→"x=y". Keys
     * are kept sorted; a repeated key keeps its last value; null input gives an empty map.
     */
    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new TreeMap<String, String>();
        if (s != null)
            for (String p : s.split("&"))
                if (!p.isEmpty())
                    m.put(URLDecoder.decode(p.split("=", 2)[0], "UTF-8"), p.contains("=") ? URLDecoder.decode(p.split("=", 2)[1], "UTF-8") : "");
        return (m);
    }

    private void handle(Socket s) {
        try (Socket sock = s) {
            // A silent client times out after 30 s with an exception, which is logged and frees
            // the thread.
            sock.setSoTimeout(30000);
            InputStream in = sock.getInputStream();
            OutputStream raw = new BufferedOutputStream(sock.getOutputStream());
            String request = line(in);
            if (request == null)
                return;
            String[] rl = request.split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            String h;
            while ((h = line(in)) != null && !h.isEmpty())
                if (h.indexOf(':') > 0)
                    headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
            // The body is read by Content-Length before anything else, 0 bytes when the header is
            // missing; a non-numeric length throws and the request is only logged.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String path = rl[1], query = null;
            if (path.contains("?")) {
                query = path.substring(path.indexOf('?') + 1);
                path = path.substring(0, path.indexOf('?'));
            }
            // An empty user means no access.ini exists; route is then given null as the user.
            String user = authorized(headers.get("authorization"));
            if (user == null) {
                raldabex.securityLog("HTTP unauthorized request from " + sock.getInetAddress().getHostAddress() + ": " + path);
                respond(raw, 401, "text/plain", "unauthorized", "WWW-Authenticate: Basic realm=\"raldabex\"\r\n");
                return;
            }
            Map<String, String> p = form(query);
            // Body fields are added after query fields, so a body value replaces the query value
            // of the same key.
            if (rl[0].equals("POST") && headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded"))
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            if (path.startsWith("/tools/") || path.startsWith("/fxpxt/")) {
                // tools gets the raw path with its query string and the body bytes unparsed.
                tools(raw, rl[0], rl[1], headers, body);
                return;
            }
            Object r = route(rl[0], path, p, user.isEmpty() ? null : user);
            if (r == null)
                respond(raw, 404, "application/json", new JSONObject().put("error", "not found").toString(), "");
            else if (r instanceof JSONObject)
                respond(raw, 200, "application/json", r.toString(), "");
            else
                respond(raw, 200, "text/html; charset=utf-8", r.toString(), "");
        } catch (Exception e) {
            raldabex.errorLog("HTTP request failed - " + e);
        }
    }

    // "" when no access.ini exists, the user name when the Basic credentials match, else null
    private String authorized(String authorization) {
        if (access.isEmpty())
            return ("");
        try {
            String[] up = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            return (up[1].equals(access.getProperty(up[0])) ? up[0] : null);
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * The status text is "OK" only for 200 and "Error" for every other code. Content-Length counts
     * UTF-8 bytes, not chars, so multibyte text is framed correctly. extra goes before the blank
     * line, so it must be empty or end with CRLF.
     */
    private static void respond(OutputStream raw, int code, String type, String content, String extra) throws Exception {
        byte[] b = content.getBytes(StandardCharsets.UTF_8);
        raw.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n" + extra + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        raw.write(b);
        raw.flush();
    }

    static Object route(String method, String path, Map<String, String> p, String user) throws Exception {
        // Clients that send no session all share the "default" session, and with it its UI state
        // and page.
        String session = p.getOrDefault("session", "default");
        if (path.equals("/api/state"))
            return (state(session));
        if (path.equals("/api/io") && method.equals("GET"))
            return (new JSONObject().put("name", p.get("name")).put("value", SystemState.ioGet(p.get("name"))));
        if (path.equals("/api/io") && method.equals("POST"))
            return (new JSONObject().put("result", SystemState.ioSet(p.get("name"), p.get("value"))));
        // A click passes fields as null; a submit passes every parameter except session and id,
        // plus the k=v pairs of a "fields" parameter. fields="a=1&b" adds a→1 and b→"" without a
        // second URL decode, and "value" stays among the fields.
        if ((path.equals("/api/command") || path.equals("/api/submit")) && method.equals("POST")) {
            HashMap<String, String> fields = null;
            if (path.equals("/api/submit")) {
                fields = new HashMap<String, String>(p);
                fields.remove("session");
                fields.remove("id");
                if (fields.containsKey("fields"))
                    for (String kv : fields.remove("fields").split("&"))
                        if (!kv.isEmpty())
                            fields.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");
            }
            String result = userRequest(session, user, p.get("id"), p.get("value"), fields);
            // "!page:" is 6 characters, so "!page:lights" stores "lights" as the session's page;
            // the reply always carries the current page, changed or not.
            if (result != null && result.startsWith("!page:"))
                pages.put(session, result.substring(6));
            return (new JSONObject().put("result", result == null ? JSONObject.NULL : result).put("page", pages.getOrDefault(session, "")));
        }
        if (path.equals("/api/time")) {
            // The clock is set only when time keys are configured; otherwise a POST gets the
            // current time, like a GET.
            if (method.equals("POST") && Configuration.timeConfigured)
                return (new JSONObject().put("result", SystemTime.execDate(p.get("date"))));
            return (new JSONObject(SystemTime.reqCurrentLocalTime()));
        }
        if (path.equals("/"))
            return (page(session));
        // Any other path yields null, which handle turns into a 404.
        return (null);
    }

    // a click (fields == null) or a submit: the I/O server the id names, else the plug-ins, else the user chain
    static String userRequest(String session, String user, String id, String value, HashMap<String, String> fields) {
        int dot = id.indexOf('.');
        if (dot > 0)
            for (ioMonitor m : raldabex.monitors)
                if (m.name.equals(id.substring(0, dot)) && m.driver != null) {
                    String r = m.driver.user(session, user, id.substring(dot + 1), fields);
                    if (r != null && !r.isEmpty())
                        return (r);
                }
        String r = PluginsWrapper.interceptUserKeys(session, user, id, value, fields);
        if (r != null)
            return (r);
        new driverBase().user(id, value);
        return ("");
    }

    /**
     * Built from the parallel Configuration vectors at the same index; "initialized" is true only
     * when SystemState holds Boolean.TRUE at that index, so a missing entry reads as false. io is
     * a sorted copy, ui is the global UI state, session the per-session one.
     */
    static JSONObject state(String session) {
        JSONArray servers = new JSONArray();
        for (int i = 0; i < Configuration.ioServersName.size(); i++)
            servers.put(new JSONObject().put("name", Configuration.ioServersName.elementAt(i)).put("type", Configuration.ioServersType.elementAt(i))
                    .put("initialized", Boolean.TRUE.equals(SystemState.ioServersInitialized.get(i))));
        return (new JSONObject().put("servers", servers).put("io", new JSONObject(new TreeMap<String, String>(SystemState.io)))
                .put("ui", new JSONObject(SystemState.uiState(null))).put("session", new JSONObject(SystemState.uiState(session)))
                .put("page", pages.getOrDefault(session, "")).put("sun", new JSONObject().put("azimuth", SystemState.sunAzimuth).put("elevation", SystemState.sunElevation)));
    }

    private static String esc(String s) {
        // '&' is replaced first so the entities added after it are not escaped again; null becomes
        // "".
        return (s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
    }

    /**
     * Renders state as HTML: servers with running or stopped, sorted datapoints, then global and
     * session UI values. Plug-in classes are listed by their lowercased simple names with the
     * __raldabex__ prefix, followed by forms that post to the click, submit and datapoint APIs.
     */
    static String page(String session) {
        JSONObject st = state(session);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><title>raldabex</title></head><body><h1>raldabex</h1>");
        b.append("<p>Session: ").append(esc(session)).append(" &mdash; page: ").append(esc(st.getString("page"))).append("</p><h2>I/O servers</h2><ul>");
        for (Object o : st.getJSONArray("servers"))
            b.append("<li>").append(esc(((JSONObject) o).getString("name"))).append(" (").append(esc(((JSONObject) o).getString("type"))).append(") ")
                    .append(((JSONObject) o).getBoolean("initialized") ? "running" : "stopped").append("</li>");
        b.append("</ul><h2>Datapoints</h2><table>");
        for (String k : new TreeMap<String, Object>(st.getJSONObject("io").toMap()).keySet())
            b.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(st.getJSONObject("io").getString(k))).append("</td></tr>");
        b.append("</table><h2>UI</h2><table>");
        for (String scope : new String[] { "ui", "session" })
            for (String k : new TreeMap<String, Object>(st.getJSONObject(scope).toMap()).keySet())
                b.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(st.getJSONObject(scope).getString(k))).append("</td></tr>");
        b.append("</table><h2>Plug-ins</h2><ul>");
        for (Class<?> c : PluginsWrapper.plugins)
            b.append("<li>__raldabex__").append(esc(c.getSimpleName().toLowerCase())).append(".</li>");
        b.append("</ul><h2>Click</h2><form method=post action=/api/command><input type=hidden name=session value=\"").append(esc(session))
                .append("\">id <input name=id> value <input name=value> <button>Send</button></form>");
        b.append("<h2>Submit</h2><form method=post action=/api/submit><input type=hidden name=session value=\"").append(esc(session))
                .append("\">id <input name=id> fields (k=v&amp;...) <input name=fields> <button>Submit</button></form>");
        b.append("<h2>Write a datapoint</h2><form method=post action=/api/io>name <input name=name> value <input name=value> <button>Write</button></form></body></html>");
        return (b.toString());
    }

    // duelux tools proxy and raw mode, by the keys the driver registered
    private static void tools(OutputStream raw, String method, String path, Map<String, String> headers, byte[] body) throws Exception {
        // A writer on the same stream, for drivers that send text; it is flushed before raw so its
        // buffered chars reach the socket.
        Writer out = new OutputStreamWriter(raw, StandardCharsets.ISO_8859_1);
        String[] parts = path.split("/", 4); // "", tools|fxpxt, key, rest
        String cookie = null;
        for (String c : headers.getOrDefault("cookie", "").split(";"))
            if (c.trim().startsWith("login="))
                cookie = c.trim().substring(6);
        Object driver;
        if (parts[1].equals("fxpxt") && (driver = dueluxFxpXtHooks.get(URLDecoder.decode(parts[2], "UTF-8"))) != null) {
            // getMethod finds only public methods; if the driver lacks one, the exception reaches
            // handle and is logged with no reply sent.
            byte[] r = (byte[]) driver.getClass().getMethod("writeRawMessage", byte[].class).invoke(driver, (Object) body);
            if (r == null)
                respond(raw, 502, "text/plain", "no answer", "");
            else {
                raw.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + r.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                raw.write(r);
                raw.flush();
            }
        } else if (parts[1].equals("tools") && (driver = dueluxHooks.get(parts[2])) != null) {
            String file = "/" + (parts.length > 3 ? parts[3] : "");
            if (method.equals("POST"))
                driver.getClass().getMethod("toolsProxyPost", OutputStream.class, Writer.class, String.class, String.class, String.class, byte[].class)
                        .invoke(driver, raw, out, file, cookie, headers.getOrDefault("content-type", "application/octet-stream"), body);
            else
                driver.getClass().getMethod("toolsProxyGet", OutputStream.class, Writer.class, String.class, String.class).invoke(driver, raw, out, file, cookie);
            out.flush();
            raw.flush();
        } else
            respond(raw, 404, "text/plain", "no such gateway", "");
    }
}
