// Stand-in for a Tecnofire fire panel (TCP server), as spoken by drivers.tecnofire.TecnoOut:
// frame [0] 0x02, [1] function, [2..3] sequence, [4] status (0x06 ACK / 0x15 NAK), [5] 0,
// [6] panel-1, [7..8] payload length LE, payload, 2-byte sum checksum LE.
// One panel (model TFA1-298: 1 loop, 5 repeaters, 150 zones, no slaves) keeping state:
// log ring, zones, sensors, modules, repeaters, exclusions, alarm / silence / reset.
// Run: java alarm.TecnofirePanel [port=18310] [password=1234] [usercode=12345]
package alarm;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TecnofirePanel extends Thread {
    static final int ACK = 0x06, NAK = 0x15;

    private final ServerSocket server;
    private final String password, userCode;
    private volatile boolean stop = false;

    // state (2 status bytes per item, as the panel reports them)
    private final int[][] zones = new int[301][2];
    private final int[][] sensors = new int[200][2];   // loop 1
    private final int[][] modules = new int[100][2];   // loop 1
    private final int[][] repeaters = new int[6][2];
    private final int[] status = new int[8];           // system status bytes 1-8
    private final String[] log = new String[4096];
    private int logCount = 0;
    private long clockOffsetSeconds = 0;
    private boolean buzzerSilenced = false;

    public TecnofirePanel(int port, String password, String userCode) throws Exception {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        this.password = password;
        this.userCode = userCode;
        setDaemon(true);
        for (int a = 1; a <= 3; a++) sensors[a][1] = 0x10;     // smoke detectors 1.1-1.3 present
        modules[1][1] = 0x10;                                 // input module 1.1
        modules[2][1] = 0x90;                                 // output module 1.2
        repeaters[1][1] = 0x10;
        addLog("SYSTEM START");
        fireAlarm(2, 2);                                      // detector 1.2 in zone 2 in fire alarm
    }

    public static void main(String[] args) throws Exception {
        TecnofirePanel p = new TecnofirePanel(args.length > 0 ? Integer.parseInt(args[0]) : 18310,
                args.length > 1 ? args[1] : "1234", args.length > 2 ? args[2] : "12345");
        System.out.println("tecnofire panel on 127.0.0.1:" + p.server.getLocalPort());
        p.run();
    }

    public void close() {
        stop = true;
        try { server.close(); } catch (Exception e) { }
    }

    public void run() {
        while (!stop) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (Exception e) {
                if (!stop) System.err.println("tecnofire panel: " + e);
            }
        }
    }

    private void serve(Socket s) {
        boolean logged = false;
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] h = new byte[9];
                in.readFully(h);
                int len = (h[7] & 0xFF) | (h[8] & 0xFF) << 8;
                byte[] f = new byte[9 + len + 2];
                System.arraycopy(h, 0, f, 0, 9);
                in.readFully(f, 9, len + 2);
                int sum = sum(f, f.length - 2);
                if (f[0] != 2 || (f[f.length - 2] & 0xFF) != (sum & 0xFF) || (f[f.length - 1] & 0xFF) != sum >> 8)
                    return;
                byte[] p = new byte[len];
                System.arraycopy(f, 9, p, 0, len);
                int fn = f[1] & 0xFF;
                byte[] reply;
                if (fn == 0x01) {
                    logged = new String(p, "ISO-8859-1").replace("\0", "").equals(password);
                    reply = logged ? new byte[0] : null;
                } else if (!logged || f[6] != 0) {
                    reply = null;                               // not logged in, or no such panel
                } else {
                    synchronized (this) { reply = handle(fn, p); }
                }
                out.write(frame(f, reply));
                out.flush();
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    // payload of the ACK reply, or null for NAK
    private byte[] handle(int fn, byte[] p) {
        switch (fn) {
            case 0x10: return le2(logCount % 4096);
            case 0x11: {
                String e = log[u16(p, 0) % 4096];
                return e == null ? new byte[0] : e.getBytes();
            }
            case 0x20: {
                updateSystemStatus();
                byte[] r = new byte[18];
                r[0] = 0x25; r[1] = 1; r[2] = 3; r[3] = 2; r[4] = 1;
                // The supply and battery readings are fixed in this stub and stay the same
                // whatever the alarm or exclusion state, whereas a real panel reports the voltages
                // it measures.
                r[7] = (byte) 138; r[8] = (byte) 135;        // 27.6 V supply, 27.0 V battery
                for (int i = 0; i < 8; i++) r[10 + i] = (byte) status[i];
                return r;
            }
            case 0x21: {
                LocalDateTime t = LocalDateTime.now().plusSeconds(clockOffsetSeconds);
                return new byte[] { (byte) t.getSecond(), (byte) t.getMinute(), (byte) t.getHour(),
                        (byte) t.getDayOfMonth(), (byte) t.getMonthValue(), (byte) (t.getYear() - 2000) };
            }
            case 0x22: return items(zones, u16(p, 0), u16(p, 2));
            case 0x23: return p[0] == 1 ? items(sensors, u16(p, 1), u16(p, 3)) : null;
            case 0x24: return p[0] == 1 ? items(modules, u16(p, 1), u16(p, 3)) : null;
            case 0x25: return items(repeaters, u16(p, 0), u16(p, 2));
            case 0x26: return null;                           // no slaves
            default: break;
        }
        // commands: user code first (8 bytes), then the arguments
        if (p.length < 8 || !new String(p, 0, 8).replace("\0", "").equals(userCode)) return null;
        switch (fn) {
            case 0x30: return exclude(sensors, p[8] == 1 ? u16(p, 9) : -1, p[11], "DETECTOR 1." + u16(p, 9), 0x02);
            case 0x31: return exclude(modules, p[8] == 1 ? u16(p, 9) : -1, p[11], "MODULE 1." + u16(p, 9), 0x02);
            case 0x32:
                if (p[8] != 1) return null;
                status[7] = p[9] == 1 ? status[7] | 1 : status[7] & ~1;
                addLog("LOOP 1 " + (p[9] == 1 ? "EXCLUDED" : "INCLUDED"));
                return new byte[0];
            case 0x33: return null;
            case 0x34: return exclude(repeaters, u16(p, 8), p[10], "REPEATER " + u16(p, 8), 0x02);
            case 0x35: return exclude(zones, u16(p, 8) <= 150 ? u16(p, 8) : -1, p[10], "ZONE " + u16(p, 8), 0x01);
            case 0x36: {
                LocalDateTime t = LocalDateTime.of(2000 + p[8], p[9], p[10], p[11], p[12], p[13]);
                clockOffsetSeconds = java.time.Duration.between(LocalDateTime.now(), t).getSeconds();
                addLog("CLOCK SET");
                return new byte[0];
            }
            case 0x40: {
                int kind = 0;
                for (int z = 0; z <= 150 && kind == 0; z++) if ((zones[z][0] & 0x01) != 0) kind = 1;
                if (kind != 0 && !buzzerSilenced) { buzzerSilenced = true; addLog("SILENCE FIRE ALARM"); }
                return new byte[] { (byte) kind };
            }
            case 0x41: status[0] |= 0x80; addLog("EVACUATION"); return new byte[0];
            case 0x42:
                for (int[] z : zones) z[0] = 0;
                for (int[] d : sensors) d[0] = 0;
                status[0] &= ~0x80; status[5] &= ~0x20; buzzerSilenced = false;
                addLog("SYSTEM RESET");
                return new byte[0];
            case 0x43:
                status[5] = p[8] == 1 ? status[5] | 0x20 : status[5] & ~0x20;
                addLog("SIRENS " + (p[8] == 1 ? "SILENCED" : "ENABLED"));
                return new byte[0];
            case 0x44:
                status[5] = p[8] == 1 ? status[5] | 0x40 : status[5] & ~0x40;
                addLog("ATTENDED MODE " + (p[8] == 1 ? "ON" : "OFF"));
                return new byte[0];
            default: return null;
        }
    }

    public synchronized void fireAlarm(int detector, int zone) {
        sensors[detector][0] |= 0x01;
        zones[zone][0] |= 0x01;
        addLog("FIRE ALARM ZONE " + zone + " DETECTOR 1." + detector);
    }

    // count more log entries (a busy panel)
    public synchronized void logEvents(int count) {
        for (int i = 0; i < count; i++) addLog("TEST EVENT " + (logCount + 1));
    }

    private byte[] exclude(int[][] items, int n, int on, String what, int bit) {
        if (n < 0 || n >= items.length) return null;
        items[n][1] = on == 1 ? items[n][1] | bit : items[n][1] & ~bit;
        addLog(what + (on == 1 ? " EXCLUDED" : " INCLUDED"));
        return new byte[0];
    }

    private void updateSystemStatus() {
        boolean alarm = false, excluded = (status[7] & 1) != 0;
        for (int[] z : zones) { alarm |= (z[0] & 1) != 0; excluded |= (z[1] & 1) != 0; }
        for (int[][] t : new int[][][] { sensors, modules, repeaters })
            for (int[] d : t) excluded |= (d[1] & 0x02) != 0;
        status[0] = alarm ? status[0] | 0x01 : status[0] & ~0x01;
        status[4] = excluded ? status[4] | 0x01 : status[4] & ~0x01;
        status[5] = alarm ? status[5] & ~0x04 : status[5] | 0x04;       // system ok
        status[6] = buzzerSilenced ? status[6] | 0x40 : status[6] & ~0x40;
    }

    private byte[] items(int[][] items, int from, int to) {
        if (from < 0 || to >= items.length || to < from) return null;
        byte[] r = new byte[(to - from + 1) * 2];
        for (int i = from; i <= to; i++) { r[(i - from) * 2] = (byte) items[i][0]; r[(i - from) * 2 + 1] = (byte) items[i][1]; }
        return r;
    }

    private void addLog(String text) {
        logCount++;
        log[logCount % 4096] = LocalDateTime.now().plusSeconds(clockOffsetSeconds).format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm")) + " " + text;
    }

    private static byte[] frame(byte[] req, byte[] payload) {
        byte[] p = payload == null ? new byte[0] : payload;
        byte[] r = new byte[9 + p.length + 2];
        System.arraycopy(req, 0, r, 0, 4);
        r[4] = (byte) (payload == null ? NAK : ACK);
        r[6] = req[6];
        r[7] = (byte) p.length; r[8] = (byte) (p.length >> 8);
        System.arraycopy(p, 0, r, 9, p.length);
        int s = sum(r, r.length - 2);
        r[r.length - 2] = (byte) s; r[r.length - 1] = (byte) (s >> 8);
        return r;
    }

    private static int sum(byte[] f, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += f[i] & 0xFF;
        return s & 0xFFFF;
    }

    private static int u16(byte[] p, int o) { return (p[o] & 0xFF) | (p[o + 1] & 0xFF) << 8; }

    private static byte[] le2(int v) { return new byte[] { (byte) v, (byte) (v >> 8) }; }
}
