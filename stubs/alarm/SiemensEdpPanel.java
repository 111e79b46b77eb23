// Stand-in for a Siemens intrusion panel speaking EDP v2 to drivers.siemensedp (SiemensEdpServer):
// connects to the events and commands ports on 127.0.0.1, sets the connection up (1/2 -> 1/3),
// polls (1/0 -> 1/1) at the period given in the reply, executes panel commands (4/0, answered 4/1)
// and the refresh request (0x0A/0), and reports changes and states as event records (2/0, acked 2/1):
// EVENT|AREA|1|FULLSET|Area 1, STATE|ZONE|3|NORMAL|Zone 3, ...
// State: zones 1-8 (alarm, inhibit, isolate), areas 1-4 (mode), outputs 1-32.
// Run: java alarm.SiemensEdpPanel [eventsPort=18320] [commandsPort=18321]; stdin "alarm N" / "normal N".
package alarm;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiemensEdpPanel {
    static final int PANEL_ID = 100;

    private final int eventsPort, commandsPort;
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final boolean[][] zones = new boolean[9][3];     // alarm, inhibit, isolate
    private final String[] areas = { null, "UNSET", "UNSET", "UNSET", "UNSET" };
    private final boolean[] outputs = new boolean[33];
    private volatile boolean stop = false;
    private int sequence = 0;

    public SiemensEdpPanel(int eventsPort, int commandsPort) {
        this.eventsPort = eventsPort;
        this.commandsPort = commandsPort;
    }

    public static void main(String[] args) throws Exception {
        SiemensEdpPanel p = new SiemensEdpPanel(args.length > 0 ? Integer.parseInt(args[0]) : 18320,
                args.length > 1 ? Integer.parseInt(args[1]) : 18321);
        p.start();
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = r.readLine()) != null; ) {
            String[] w = l.trim().split("\\s+");
            if (w.length == 2) p.zoneAlarm(Integer.parseInt(w[1]), w[0].equals("alarm"));
        }
        Thread.currentThread().join();
    }

    public void start() {
        for (int port : new int[] { eventsPort, commandsPort }) {
            Thread t = new Thread(() -> connection(port));
            t.setDaemon(true);
            t.start();
        }
    }

    public void stop() { stop = true; }

    public synchronized void zoneAlarm(int zone, boolean alarm) {
        zones[zone][0] = alarm;
        events.add("EVENT|ZONE|" + zone + "|" + (alarm ? "ALARM" : "NORMAL") + "|Zone " + zone + "\n");
    }

    private void connection(int port) {
        int dst = port == eventsPort ? 1 : 2;
        while (!stop) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                send(out, dst, 1, 2, new byte[8]);
                int[] reply = read(in, s, 5000, null);
                if (reply[0] != 1 || reply[1] != 3) throw new Exception("no connection establish reply");
                long period = Math.max(500, reply[2]) / 2, nextPoll = System.currentTimeMillis() + period;
                System.out.println("edp panel: connected to port " + port + ", poll every " + period + " ms");
                while (!stop) {
                    if (System.currentTimeMillis() >= nextPoll) {
                        send(out, dst, 1, 0, new byte[8]);
                        nextPoll = System.currentTimeMillis() + period;
                    }
                    String ev = port == eventsPort ? events.poll() : null;
                    if (ev != null) send(out, dst, 2, 0, ev.getBytes(StandardCharsets.US_ASCII));
                    byte[][] data = new byte[1][];
                    int[] f = read(in, s, 100, data);
                    if (f == null) continue;
                    if (f[0] == 4 && f[1] == 0) send(out, dst, 4, 1, new byte[] { (byte) command(data[0]) });
                    else if (f[0] == 0x0A && f[1] == 0) refresh(new String(data[0], StandardCharsets.US_ASCII));
                }
            } catch (Exception e) {
                if (!stop) System.out.println("edp panel: port " + port + ": " + e.getMessage());
                try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
            }
        }
    }

    // executes [type][number BE]; 0x06 done, 0x15 refused
    private synchronized int command(byte[] d) {
        int type = d[0] & 0xFF, n = ((d[1] & 0xFF) << 8) | (d[2] & 0xFF);
        System.out.println("edp panel: command 0x" + Integer.toHexString(type) + " number " + n);
        if (type <= 0x04 && n >= 1 && n <= 8) {
            zones[n][type <= 2 ? 1 : 2] = (type & 1) == 1;
            events.add("EVENT|ZONE|" + n + "|" + new String[] { "", "INHIBIT", "DE_INHIBIT", "ISOLATE", "DE_ISOLATE" }[type] + "|Zone " + n + "\n");
        } else if (type >= 0x10 && type <= 0x13 && n >= 1 && n <= 4) {
            areas[n] = new String[] { "FULLSET", "PART.SET.A", "PART.SET.B", "UNSET" }[type - 0x10];
            events.add("EVENT|AREA|" + n + "|" + areas[n] + "|Area " + n + "\n");
        } else if ((type == 0x20 || type == 0x21) && n >= 1 && n <= 32) {
            outputs[n] = type == 0x20;
            events.add("EVENT|OUTPUT|" + n + "|" + (outputs[n] ? "ON" : "OFF") + "|Output " + n + "\n");
        } else return 0x15;
        return 0x06;
    }

    private synchronized void refresh(String xml) {
        Matcher m = Pattern.compile("lastzone=\"(\\d+)\"").matcher(xml);
        int last = m.find() ? Math.min(8, Integer.parseInt(m.group(1))) : 8;
        if (xml.contains("<version/>")) {
            events.add("STATE|VERSION|API|2.1\n");
            events.add("STATE|VERSION|PANEL|5.3\n");
        }
        for (int z = 1; z <= last; z++) {
            events.add("STATE|ZONE|" + z + "|" + (zones[z][0] ? "ALARM" : "NORMAL") + "|Zone " + z + "\n");
            events.add("STATE|ZONE|" + z + "|" + (zones[z][1] ? "INHIBIT" : "DE_INHIBIT") + "|Zone " + z + "\n");
        }
        for (int a = 1; a <= 4; a++) events.add("STATE|AREA|" + a + "|" + areas[a] + "|Area " + a + "\n");
        for (int o = 1; o <= 32; o++) events.add("STATE|OUTPUT|" + o + "|" + (outputs[o] ? "ON" : "OFF") + "|Output " + o + "\n");
    }

    private void send(OutputStream out, int dst, int major, int minor, byte[] data) throws Exception {
        int n = data.length;
        byte[] b = new byte[23 + n];
        b[0] = (byte) (21 + n); b[1] = (byte) ((21 + n) >> 8);
        b[2] = 0x45; b[3] = 0x02; b[4] = 0;
        le4(b, 5, ++sequence); le4(b, 9, PANEL_ID); le4(b, 13, dst);
        b[17] = (byte) major; b[18] = (byte) minor;
        b[21] = (byte) n; b[22] = (byte) (n >> 8);
        System.arraycopy(data, 0, b, 23, n);
        int crc = crc(b);
        b[19] = (byte) crc; b[20] = (byte) (crc >> 8);
        synchronized (out) { out.write(b); out.flush(); }
    }

    // reads one frame: {major, minor, first 4 data bytes as LE int}; null on timeout
    private static int[] read(DataInputStream in, Socket s, int timeout, byte[][] dataOut) throws Exception {
        s.setSoTimeout(timeout);
        int b0;
        try { b0 = in.read(); } catch (SocketTimeoutException e) { return null; }
        if (b0 < 0) throw new Exception("closed");
        s.setSoTimeout(5000);
        int len = b0 | in.readUnsignedByte() << 8;
        byte[] b = new byte[2 + len];
        b[0] = (byte) b0; b[1] = (byte) (len >> 8);
        in.readFully(b, 2, len);
        int n = (b[21] & 0xFF) | (b[22] & 0xFF) << 8, crc = crc(b);
        if ((b[19] & 0xFF) != (crc & 0xFF) || (b[20] & 0xFF) != crc >> 8) throw new Exception("bad crc");
        byte[] data = new byte[n];
        System.arraycopy(b, 23, data, 0, n);
        if (dataOut != null) dataOut[0] = data;
        int first = n >= 4 ? (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24 : 0;
        return new int[] { b[17] & 0xFF, b[18] & 0xFF, first };
    }

    // EDP checksum over the frame after the length field, the checksum field itself skipped
    private static int crc(byte[] b) {
        int c1 = 0xFF, c2 = 0xFF;
        for (int i = 2; i < b.length; i++) {
            if (i == 19 || i == 20) continue;
            int s = c2, t = (((c2 << 8) | c1) << 1) & 0xFFFF;
            c2 = (t >> 8) & 0xFF;
            c1 = (t + (b[i] & 0xFF)) & 0xFF;
            if ((s & 0x80) != 0) { c1 ^= 0x97; c2 ^= 0xA0; }
        }
        return (c2 << 8) | c1;
    }

    private static void le4(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i));
    }
}
