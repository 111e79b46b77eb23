// Stand-in for a Lares 4.0 alarm panel's websocket API (drivers.lares4): ws://127.0.0.1:<port>/KseniaWsock/,
// one JSON frame per message with a CRC-16 it checks (ERROR when wrong). Answers LOGIN (PIN; FAIL when wrong),
// READ (partitions, zones, outputs, scenarios, faults), LOGS (its event log, newest first), REALTIME REGISTER
// (REGISTER_ACK) and CMD_USR (arm/disarm partition, bypass zone, set output, run scenario; checks the PIN),
// and pushes each change as REALTIME CHANGES. openZone() plays a zone going into alarm.
// Run: LaresPanel <port> <pin> [zoneFlipSeconds]
package gpiolares;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class LaresPanel extends WebSocketServer {
    private final String pin;
    private final Map<String, JSONObject> partitions = new LinkedHashMap<>(); // ID -> {ID, DES, ARM, AST, TST}
    private final Map<String, JSONObject> zones = new LinkedHashMap<>();      // ID -> {ID, DES, STA, BYP}
    private final Map<String, JSONObject> outputs = new LinkedHashMap<>();    // ID -> {ID, DES, STA}
    private final Map<String, String> scenarios = new LinkedHashMap<>();      // ID -> DES
    private final List<JSONObject> logs = new ArrayList<>();                  // newest first
    private int logId = 100;
    public final List<String> commands = java.util.Collections.synchronizedList(new ArrayList<>()); // accepted CMD_USR, e.g. "CMD_ARM_PARTITION 1 I"

    public LaresPanel(int port, String pin) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.pin = pin;
        setReuseAddr(true);
        // Partitions, zones, outputs and scenarios are a fixed set built here (three, four, two
        // and two), so READ in this stub always lists the same names, unlike the real panel, which
        // reports the configuration it has been programmed with.
        String[] pd = {"Ground floor", "First floor", "Garage"};
        for (int i = 1; i <= pd.length; i++)
            partitions.put("" + i, new JSONObject().put("ID", "" + i).put("DES", pd[i - 1]).put("ARM", "D").put("AST", "OK").put("TST", "OK"));
        String[] zd = {"Front door", "Hall PIR", "Kitchen window", "Garage door"};
        for (int i = 1; i <= zd.length; i++)
            zones.put("" + i, new JSONObject().put("ID", "" + i).put("DES", zd[i - 1]).put("STA", "R").put("BYP", "NO"));
        outputs.put("1", new JSONObject().put("ID", "1").put("DES", "Siren").put("STA", "OFF"));
        outputs.put("2", new JSONObject().put("ID", "2").put("DES", "Garden lights").put("STA", "OFF"));
        scenarios.put("1", "Night");
        scenarios.put("2", "Away");
        log("Panel started", "");
    }

    static String crc16(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes(StandardCharsets.UTF_8)) {
            for (int bit = 0x80; bit != 0; bit >>= 1) {
                boolean f = (crc & 0x8000) != 0;
                crc <<= 1;
                if ((b & bit) != 0)
                    crc++;
                if (f)
                    crc ^= 0x1021;
            }
        }
        return String.format("0x%04x", crc & 0xFFFF);
    }

    private void send(WebSocket conn, String cmd, String payloadType, JSONObject payload) {
        String body = "{\"SENDER\":\"0\",\"RECEIVER\":\"\",\"CMD\":\"" + cmd + "\",\"ID\":\"0\",\"PAYLOAD_TYPE\":\"" + payloadType
                + "\",\"PAYLOAD\":" + payload + ",\"TIMESTAMP\":\"" + System.currentTimeMillis() + "\",\"CRC_16\"";
        conn.send(body + ":\"" + crc16(body) + "\"}");
    }

    private void log(String ev, String i1) {
        Date now = new Date();
        logs.add(0, new JSONObject().put("ID", "" + (++logId)).put("DATA", new SimpleDateFormat("dd/MM/yyyy").format(now))
                .put("TIME", new SimpleDateFormat("HH:mm:ss").format(now))
                .put("EV", URLEncoder.encode(ev, StandardCharsets.UTF_8)).put("I1", URLEncoder.encode(i1, StandardCharsets.UTF_8)));
        while (logs.size() > 300)
            logs.remove(logs.size() - 1);
    }

    private static JSONArray list(Map<String, ?> m, String... keys) {
        JSONArray a = new JSONArray();
        for (Object o : m.values()) {
            JSONObject src = o instanceof JSONObject j ? j : null, e = new JSONObject();
            for (String k : keys)
                e.put(k, src.getString(k));
            a.put(e);
        }
        return a;
    }

    private JSONObject status(String type) {
        switch (type) {
            case "STATUS_PARTITIONS": return new JSONObject().put(type, list(partitions, "ID", "ARM", "AST", "TST"));
            case "STATUS_ZONES": return new JSONObject().put(type, list(zones, "ID", "STA", "BYP"));
            case "STATUS_OUTPUTS": return new JSONObject().put(type, list(outputs, "ID", "STA"));
            // STATUS_SYSTEM lands here and gets an empty FAULT list, so this stub never reports a
            // fault, unlike the real panel, which lists the faults it actually has.
            default: return new JSONObject().put(type, new JSONArray().put(new JSONObject().put("FAULT", new JSONArray())));
        }
    }

    // pushes one status list to every registered client
    private void push(String type) {
        JSONObject payload = new JSONObject().put("0", status(type));
        for (WebSocket c : getConnections())
            if (Boolean.TRUE.equals(c.getAttachment()))
                send(c, "REALTIME", "CHANGES", payload);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        int tail = message.lastIndexOf(":\"0x");
        if (tail < 0 || !message.substring(tail + 2, tail + 8).equals(crc16(message.substring(0, tail)))) {
            System.out.println("panel: CRC error in " + message);
            send(conn, "ERROR", "ERROR", new JSONObject().put("ERROR_CODE", "CRC"));
            return;
        }
        JSONObject json = new JSONObject(message), p = json.getJSONObject("PAYLOAD");
        String cmd = json.getString("CMD"), type = json.getString("PAYLOAD_TYPE");
        System.out.println("panel: " + cmd + " " + type);
        switch (cmd) {
            case "LOGIN":
                if (pin.equals(p.optString("PIN"))) {
                    log("Login", "User PIN");
                    send(conn, "LOGIN_RES", "USER", new JSONObject().put("RESULT", "OK").put("ID_LOGIN", "1"));
                } else {
                    log("Wrong PIN", "");
                    send(conn, "LOGIN_RES", "USER", new JSONObject().put("RESULT", "FAIL").put("RESULT_DETAIL", "LOGIN_KO"));
                }
                return;
            case "READ": {
                JSONObject r = new JSONObject().put("RESULT", "OK");
                r.put("PARTITIONS", list(partitions, "ID", "DES")).put("ZONES", list(zones, "ID", "DES")).put("OUTPUTS", list(outputs, "ID", "DES"));
                JSONArray sc = new JSONArray();
                scenarios.forEach((id, des) -> sc.put(new JSONObject().put("ID", id).put("DES", des)));
                r.put("SCENARIOS", sc);
                for (String t : new String[] {"STATUS_PARTITIONS", "STATUS_ZONES", "STATUS_OUTPUTS", "STATUS_SYSTEM"})
                    r.put(t, status(t).get(t));
                send(conn, "READ_RES", "ALL", r);
                return;
            }
            case "LOGS": {
                JSONArray a = new JSONArray();
                int n = Integer.parseInt(p.optString("ITEMS_LOG", "50"));
                for (int i = 0; i < logs.size() && i < n; i++)
                    a.put(logs.get(i));
                send(conn, "LOGS_RES", type, new JSONObject().put("RESULT", "OK").put("LOGS", a));
                return;
            }
            case "REALTIME":
                conn.setAttachment(Boolean.TRUE);
                send(conn, "REALTIME_RES", "REGISTER_ACK", new JSONObject().put("RESULT", "OK"));
                return;
            case "CMD_USR":
                String changed = pin.equals(p.optString("PIN")) ? userCommand(type, p) : null;
                send(conn, "CMD_USR_RES", type, new JSONObject().put("RESULT", changed != null ? "OK" : "FAIL"));
                if (changed != null && !changed.isEmpty())
                    push(changed);
                return;
            default:
                send(conn, cmd + "_RES", "ERROR", new JSONObject().put("ERROR_CODE", "UNKNOWN_CMD"));
        }
    }

    // applies a user command; returns the status list it changed ("" for none), null if refused
    private String userCommand(String type, JSONObject p) {
        JSONObject o;
        switch (type) {
            case "CMD_ARM_PARTITION":
                o = partitions.get(p.getJSONObject("PARTITION").getString("ID"));
                if (o == null)
                    return null;
                boolean arm = "I".equals(p.getJSONObject("PARTITION").getString("MOD"));
                o.put("ARM", arm ? "IA" : "D");
                log(arm ? "Partition armed" : "Partition disarmed", o.getString("DES"));
                commands.add(type + " " + o.getString("ID") + " " + (arm ? "I" : "D"));
                return "STATUS_PARTITIONS";
            case "CMD_BYP_ZONE":
                o = zones.get(p.getJSONObject("ZONE").getString("ID"));
                if (o == null)
                    return null;
                boolean byp = "ON".equals(p.getJSONObject("ZONE").getString("BYP"));
                o.put("BYP", byp ? "MAN_M" : "NO");
                log(byp ? "Zone bypassed" : "Zone unbypassed", o.getString("DES"));
                commands.add(type + " " + o.getString("ID") + " " + (byp ? "ON" : "OFF"));
                return "STATUS_ZONES";
            case "CMD_SET_OUTPUT":
                o = outputs.get(p.getJSONObject("OUTPUT").getString("ID"));
                if (o == null)
                    return null;
                o.put("STA", p.getJSONObject("OUTPUT").getString("STA"));
                commands.add(type + " " + o.getString("ID") + " " + o.getString("STA"));
                return "STATUS_OUTPUTS";
            case "CMD_EXE_SCENARIO":
                String id = p.getJSONObject("SCENARIO").getString("ID");
                if (!scenarios.containsKey(id))
                    return null;
                log("Scenario executed", scenarios.get(id));
                commands.add(type + " " + id);
                return "";
            default:
                return null;
        }
    }

    // a zone opens (alarm) or closes; an armed partition with an open zone goes into alarm (zone n in partition n, else 1)
    public synchronized void openZone(String id, boolean open) {
        zones.get(id).put("STA", open ? "A" : "R");
        push("STATUS_ZONES");
        // Zone n is taken to belong to partition n, and zone 4 falls back to partition 1; the real
        // panel ties zones to partitions through its own programming.
        JSONObject part = partitions.getOrDefault(id, partitions.get("1"));
        if (open && !part.getString("ARM").equals("D")) {
            part.put("AST", "AL");
            log("Alarm", zones.get(id).getString("DES"));
            push("STATUS_PARTITIONS");
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("panel: client " + conn.getRemoteSocketAddress() + " " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("panel: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("panel: listening on " + getAddress());
    }

    public static void main(String[] args) throws Exception {
        LaresPanel panel = new LaresPanel(Integer.parseInt(args[0]), args[1]);
        panel.start();
        int flip = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        for (boolean open = true; flip > 0; open = !open) {
            Thread.sleep(flip * 1000L);
            panel.openZone("2", open);
        }
    }
}
