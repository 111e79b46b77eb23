/*
 * Stand-in for the Modbus TCP panels the drivers teledata (fire panel), inimprevidia (fire panel)
 * and inimprime (intrusion panel) poll: a Modbus TCP server on 127.0.0.1 holding each panel's
 * register map, answering FC03/04 reads and FC05/06 writes; the writes change what later reads
 * return, as the panel would. Run: java -cp target/test-classes modbus.ModbusPanel <kind> <port>
 */
package modbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModbusPanel {
    public final String kind;
    public final int port;
    public final int[] holding = new int[65536], input = new int[65536];
    public final boolean[] coils = new boolean[65536];
    private ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();

    public ModbusPanel(String kind, int port) {
        this.kind = kind;
        this.port = port;
        if (kind.equals("teledata")) {
            holding[61001] = 1;             // panel 1 loop 1: fire
            holding[61002] = 2;             // panel 1 loop 2: fault
            holding[9000] = 1;              // panel 1 loop 1 sensor 1: fire alarm
            holding[9001] = 3;              // sensor 2: lost
            holding[9000 + 240 + 4] = 9;    // loop 2 sensor 5: alarm
        } else if (kind.equals("inimprevidia")) {
            input[0] = 0x0101;              // night mode; alarm
            input[1] = 0x0001;              // battery fault
            input[100] = 0x0801;            // zone 1 alarm, zone 2 fault
            input[600] = 0x0002;            // group 1 prealarm
            input[1001] = 0x2001;           // loop 1 device 1 alarm, device 2 out
        } else if (kind.equals("inimprime")) {
            for (int p = 3; p <= 30; p++)
                holding[p] = 0x0200;        // partitions 3-30 not configured
            holding[1] = 0x0104;            // partition 1 disarmed, ready
            holding[2] = 0x0028;            // partition 2 away, alarm memory
            for (int z = 11; z <= 1004; z++)
                holding[149 + z] = 0x40;    // zones past 10 not configured
            holding[150] = 0x01;            // zone 1 alarm
            holding[151] = 0x04;            // zone 2 ready
            holding[2500] = 0x0001;         // output 1 on
            holding[3700] = 0x0001;         // panel relay on
            holding[4100] = 0x0004;         // low battery
        }
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerSocket s = server;
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    connections.add(c);
                    Thread ct = new Thread(() -> serve(c));
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // stops answering: closes the listener and every open connection
    public synchronized void stop() {
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
        }
        for (Socket c : connections)
            try {
                c.close();
            } catch (IOException e) {
            }
        connections.clear();
    }

    private void serve(Socket c) {
        try (c) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                byte[] head = new byte[7];
                in.readFully(head);
                byte[] pdu = new byte[(((head[4] & 0xFF) << 8) | (head[5] & 0xFF)) - 1];
                in.readFully(pdu);
                byte[] reply = answer(pdu);
                byte[] frame = new byte[7 + reply.length];
                System.arraycopy(head, 0, frame, 0, 4);
                frame[4] = (byte) ((reply.length + 1) >> 8);
                frame[5] = (byte) (reply.length + 1);
                frame[6] = head[6];
                System.arraycopy(reply, 0, frame, 7, reply.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
        } finally {
            connections.remove(c);
        }
    }

    synchronized byte[] answer(byte[] pdu) {
        int fc = pdu[0] & 0xFF;
        if (pdu.length != 5 || fc < 3 || fc > 6)
            return new byte[]{(byte) (fc | 0x80), 1};
        int address = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
        int value = ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
        if (fc == 3 || fc == 4) {
            int[] table = fc == 3 ? holding : input;
            if (value < 1 || value > 125 || address + value > 65536)
                return new byte[]{(byte) (fc | 0x80), 2};
            byte[] r = new byte[2 + 2 * value];
            r[0] = (byte) fc;
            r[1] = (byte) (2 * value);
            for (int i = 0; i < value; i++) {
                r[2 + 2 * i] = (byte) (table[address + i] >> 8);
                r[3 + 2 * i] = (byte) table[address + i];
            }
            return r;
        }
        if (fc == 5) {
            if (value != 0xFF00 && value != 0)
                return new byte[]{(byte) (fc | 0x80), 3};
            coils[address] = value == 0xFF00;
            coil(address, coils[address]);
        } else {
            holding[address] = value;
            register(address, value);
        }
        return pdu.clone(); // FC05/06 echo the request
    }

    private void coil(int a, boolean on) {
        if (kind.equals("inimprime")) {
            if (a >= 10000 && a <= 11003)
                bit(holding, 150 + a - 10000, 0x20, on);          // zone bypass
            else if (a >= 11200 && a <= 12203)
                bit(holding, 1300 + a - 11200, 0x20, on);         // double zone bypass
            else if (a >= 13000 && a <= 13499)
                holding[2500 + a - 13000] = (holding[2500 + a - 13000] & 0xFF00) | (on ? 1 : 0); // output
        } else if (kind.equals("inimprevidia")) {
            if (a >= 100 && a <= 1099)
                packed(100, a - 100, 0x10, on);                   // zone disable
            else if (a >= 5700 && a < 5700 + 16 * 240)
                packed(1001 + 120 * ((a - 5700) / 240), (a - 5700) % 240, 0x10, on); // device disable
            else if (a == 21001)
                bit(input, 0, 0x0800, on);                        // buzzer off
            else if (a == 21002)
                bit(input, 0, 0x0200, !on);                       // silence (mute coil written reversed)
            else if (a == 21003)
                bit(input, 0, 0x0400, on);                        // patrol
            else if (a == 21005 && on) {                          // reset: clear alarm, prealarm, notice
                input[0] &= ~0x0007;
                for (int r = 100; r < 3000; r++)                  // zones, groups, devices
                    input[r] &= ~0x0707;
            }
        }
    }

    private void register(int a, int v) {
        if (kind.equals("inimprime") && a >= 20000 && a <= 20029) {
            int p = a - 19999;
            if (v >= 1 && v <= 3)
                holding[p] = (holding[p] & ~0x01E0) | (0x10 << v); // away/stay/instant, not disarmed
            else if (v == 4)
                holding[p] = (holding[p] & ~0x00E0) | 0x0100;    // disarmed
            else if (v == 5)
                holding[p] &= ~0x0018;                           // clear memories
        } else if (kind.equals("teledata") && a == 13 && (v >> 4) >= 1 && (v >> 4) <= 12) {
            int p = v >> 4;                                      // reset panel p: back to normal
            for (int r = 0; r < 16; r++)
                holding[61001 + 16 * (p - 1) + r] = 0;
            int base = p == 1 ? 9000 : 17000 + 4000 * (p - 2);
            for (int r = 0; r < 16 * 240; r++)
                holding[base + r] = 0;
        }
    }

    private static void bit(int[] table, int r, int mask, boolean on) {
        table[r] = on ? table[r] | mask : table[r] & ~mask;
    }

    // packed tables: item n (0-based) in register base + n/2, even n in the low byte
    private void packed(int base, int n, int mask, boolean on) {
        bit(input, base + n / 2, n % 2 == 0 ? mask : mask << 8, on);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ModbusPanel p = new ModbusPanel(args[0], Integer.parseInt(args[1]));
        p.start();
        System.out.println(args[0] + " panel on 127.0.0.1:" + args[1]);
        Thread.currentThread().join();
    }
}
