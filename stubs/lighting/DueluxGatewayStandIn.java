/*
 * Stand-in for the duelux lighting-bus gateway (models "DLCP 4CH", "DLCP 1CH" and "DLCP    ") as the duelux
 * driver uses it: one TCP port on loopback that speaks the binary frames (model id, RAM/FLASH read, write)
 * on a kept-open connection and HTTP (the gateway's tools pages) on connections starting with GET/POST.
 * RAM and FLASH are plain memories, filled at start with a small installation: configuration file,
 * input table, lamps and levels. Writes land in memory and are read back by the driver's polling.
 * Run: java lighting.DueluxGatewayStandIn [port=18410] [model: 4ch|1ch|0 = 4ch]
 */
package lighting;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class DueluxGatewayStandIn {

    private final String model;
    private final byte[] ram = new byte[0x1000000];
    private final byte[] flash = new byte[0x100000];
    private final ServerSocket server;
    private volatile String lastHttpRequest = null;

    public DueluxGatewayStandIn(int port, String model) throws IOException {
        this.model = model.equals("0") ? "DLCP    " : model.equals("1ch") ? "DLCP 1CH" : "DLCP 4CH";
        if (this.model.equals("DLCP    "))
            fillModel0();
        else
            fillModel1();
        Calendar cal = Calendar.getInstance();
        int clock = this.model.equals("DLCP    ") ? 0x2F00 : 0x5F00;
        int[] v = { cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.DAY_OF_WEEK) - 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) - 2000 };
        for (int i = 0; i < v.length; i++)
            ram[clock + 2 * i + 1] = (byte) (((v[i] / 10) << 4) | (v[i] % 10));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "duelux-standin");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException { server.close(); }

    public synchronized int ram(int address) { return ram[address] & 0xFF; }

    public synchronized void ram(int address, int value) { ram[address] = (byte) value; }

    public String lastHttpRequest() { return lastHttpRequest; }

    // model 0: equation file in RAM at 0xF10000, input table, lamps 1 and 2 on the field
    private void fillModel0() {
        configFile(ram, 0xF10000, "G1=O1+O2\r\nE1=I1.1\r\nA1S1=G1\r\n");
        word(0x2F40, 0x3000);            // input table pointer
        ram[0x3000] = 2;                 // module 1 input 1: switch
        ram[0x3001] = 4;                 // module 1 input 2: light sensor
        ram[0x2F10] = 0x03;              // lamps o1, o2
        ram[0x2201] = 50;                // o1 at 50 %
        ram[0x2281] = 50;                // g1 at 50 %
        word(0x2080, 321);               // ai1 light level
        ram[0x2F50] = 0x01;              // a1.s1 automatic
    }

    // model 1: JSON configuration in FLASH; channel 1: sensor, three control gears, a group, a command, an area scenario
    private void fillModel1() {
        configFile(flash, 0, "{"
                + "\"CD1:1\":{\"name\":\"Hall sensor\"},"
                + "\"I1:1.0\":{\"name\":\"Presence\",\"type\":3,\"enable\":1},"
                + "\"I1:1.1\":{\"name\":\"Light\",\"type\":4,\"enable\":1},"
                + "\"CG1:1\":{\"name\":\"Hall light\",\"type\":0},"
                + "\"CG2:1\":{\"name\":\"Hall colour\",\"type\":256,\"option\":98},"
                + "\"CG3:1\":{\"name\":\"Hall fan\",\"type\":128},"
                + "\"G1:1\":{\"name\":\"Hall\",\"cglist\":\"CG1, CG2\",\"busfail\":100,\"poweron\":100,\"min\":1,\"max\":100},"
                + "\"C1\":{\"name\":\"All off\"},"
                + "\"A1G\":{\"name\":\"Ground floor\"},"
                + "\"A1S1\":{\"name\":\"Day\"},"
                + "\"A1S1G1\":{\"group\":\"G1:1\"}}");
        word(0x4400, 40);                // 1.o1 at 40 %
        word(0x4A00, 40);                // 1.g1 at 40 %
        word(0x0080, 250);               // 1.ai1.1 light level
        ram[0x15840] = 0x01;             // a1.s1 automatic
    }

    private void word(int address, int v) {
        ram[address] = (byte) (v >> 8);
        ram[address + 1] = (byte) v;
    }

    // configuration file: LE32 length, 6-byte timestamp, magic, then the text
    private static void configFile(byte[] mem, int address, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        long ts = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++)
            mem[address + i] = (byte) (b.length >> (8 * i));
        for (int i = 0; i < 6; i++)
            mem[address + 4 + i] = (byte) (ts >> (8 * i));
        byte[] magic = { 0x55, (byte) 0xAA, 0x3C, (byte) 0xC3, 0x0F, (byte) 0xF0 };
        System.arraycopy(magic, 0, mem, address + 10, 6);
        System.arraycopy(b, 0, mem, address + 16, b.length);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "duelux-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(1);
            int first = in.read();
            in.reset();
            if (first == 'G' || first == 'P')
                http(in, out);
            else
                frames(new DataInputStream(in), out);
        } catch (IOException e) {
            // connection closed
        }
    }

    private void frames(DataInputStream in, OutputStream out) throws IOException {
        for (;;) {
            int addr, code, n;
            try {
                addr = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            code = in.readUnsignedByte();
            n = in.readUnsignedByte();
            byte[] p = new byte[n == 0 ? 256 : n];
            in.readFully(p);
            int ck = in.readUnsignedShort();
            int sum = addr + code + n;
            for (byte b : p)
                sum += b & 0xFF;
            if ((~sum & 0xFFFF) != ck)
                continue; // bad checksum: no answer
            out.write(frame(code, answer(code, p)));
            out.flush();
        }
    }

    private synchronized byte[] answer(int code, byte[] p) {
        int a = p.length >= 3 ? ((p[0] & 0xFF) << 16) | ((p[1] & 0xFF) << 8) | (p[2] & 0xFF) : 0;
        switch (code) {
            case 0x73: // aux id
                return model.getBytes(StandardCharsets.US_ASCII);
            case 0x7F: // read RAM
            case 0x6F: { // read FLASH
                byte[] mem = code == 0x7F ? ram : flash;
                int len = (p[3] & 0xFF) == 0 ? 256 : p[3] & 0xFF;
                byte[] r = new byte[len];
                if (a + len <= mem.length)
                    System.arraycopy(mem, a, r, 0, len);
                return r;
            }
            case 0x7E: { // write: A2 A1 A0 CNT data
                int cnt = p[3] & 0xFF;
                if (p.length != cnt + 4 || a + cnt > ram.length)
                    return new byte[] { 0 };
                System.arraycopy(p, 4, ram, a, cnt);
                return new byte[] { (byte) 0xFF };
            }
            default: // raw mode frames: acknowledged
                return new byte[] { (byte) 0xFF };
        }
    }

    private static byte[] frame(int code, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x01;
        f[1] = (byte) code;
        f[2] = (byte) payload.length; // 256 -> 0
        System.arraycopy(payload, 0, f, 3, payload.length);
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++)
            sum += f[i] & 0xFF;
        f[f.length - 2] = (byte) (~sum >> 8);
        f[f.length - 1] = (byte) ~sum;
        return f;
    }

    // the gateway's tools pages: one page naming the model, the request and the login cookie
    private void http(BufferedInputStream in, OutputStream out) throws IOException {
        String requestLine = line(in), l, cookie = "none";
        int length = 0;
        while ((l = line(in)) != null && !l.isEmpty()) {
            String lc = l.toLowerCase();
            if (lc.startsWith("content-length:"))
                length = Integer.parseInt(l.substring(15).trim());
            else if ((lc.startsWith("cookie:") || lc.startsWith("set-cookie:")) && l.contains("login="))
                cookie = l.substring(l.indexOf("login=") + 6).split(";")[0].trim();
        }
        if (requestLine == null)
            return;
        byte[] body = in.readNBytes(length);
        lastHttpRequest = requestLine;
        String[] r = requestLine.split(" ");
        byte[] page = ("<html><head><title>" + model.trim() + " tools</title></head><body><h1>" + model.trim() + "</h1>"
                + "<p>" + r[0] + " " + (r.length > 1 ? r[1] : "") + "</p><p>login: " + cookie + "</p>"
                + (r[0].equals("POST") ? "<p>received " + body.length + " bytes</p>" : "") + "</body></html>").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(page);
        out.flush();
    }

    private static String line(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                b.write(c);
        return (c == -1 && b.size() == 0) ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18410;
        DueluxGatewayStandIn g = new DueluxGatewayStandIn(port, args.length > 1 ? args[1] : "4ch");
        System.out.println("duelux stand-in \"" + g.model + "\" on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
