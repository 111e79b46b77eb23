/*
 * Stand-in for a LoRaWAN gateway running the Semtech UDP packet forwarder (protocol v2) with
 * LoRaWAN 1.0 end devices in its range, as the lorawan driver (network server) sees them.
 * Gateway: PUSH_DATA (rxpk + stat) / PULL_DATA to the driver's port from one UDP socket on
 * 127.0.0.1, takes PUSH_ACK / PULL_ACK, answers each PULL_RESP with TX_ACK echoing its token.
 * Devices: ABP (DevAddr, NwkSKey, AppSKey) or OTAA (DevEUI, JoinEUI, AppKey): they build real
 * uplinks (FRMPayload encrypted, AES-CMAC MIC) and join-requests, decrypt and check the
 * join-accepts (deriving the session keys) and data downlinks they get.
 * Run: java -cp target/test-classes:target/classes:target/lib/* lorawan.PacketForwarder
 *        <driver port> <local port> <gateway EUI> abp <DevAddr> <NwkSKey> <AppSKey>
 *      | ... otaa <DevEUI> <JoinEUI> <AppKey>
 * (keys as 32 hex digits, DevAddr/EUIs MSB first); it then pulls every 5 s and sends a Cayenne
 * temperature uplink (channel 1) every 10 s (an OTAA device joins first), printing what comes down.
 */
package lorawan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONObject;

public class PacketForwarder implements AutoCloseable {

    public final byte[] eui;
    private final DatagramSocket socket;
    private final InetSocketAddress server;
    private final BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
    public final BlockingQueue<Downlink> downlinks = new LinkedBlockingQueue<>();
    public final List<EndDevice> devices = new CopyOnWriteArrayList<>();
    private volatile String txAckError = "NONE";
    private int token;
    private final Thread receiver;

    public PacketForwarder(int serverPort, int localPort, String euiHex) throws Exception {
        eui = hex(euiHex);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
        server = new InetSocketAddress(InetAddress.getLoopbackAddress(), serverPort);
        receiver = new Thread(this::receive, "packet-forwarder");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** error the next TX_ACKs report ("NONE" = sent) */
    public void setTxAckError(String error) {
        txAckError = error;
    }

    private byte[] header(int id, int t) {
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.put((byte) 2).put((byte) t).put((byte) (t >> 8)).put((byte) id).put(eui);
        return bb.array();
    }

    private synchronized boolean send(int id, String json, int ackId) throws Exception {
        int t = ++token & 0xFFFF;
        byte[] h = header(id, t);
        byte[] j = json == null ? new byte[0] : json.getBytes("UTF-8");
        byte[] p = Arrays.copyOf(h, h.length + j.length);
        System.arraycopy(j, 0, p, h.length, j.length);
        acks.clear();
        socket.send(new DatagramPacket(p, p.length, server));
        if (ackId < 0)
            return true;
        Integer a = acks.poll(3, TimeUnit.SECONDS);
        return a != null && a == ((t << 8) | ackId);
    }

    /** PULL_DATA; true when PULL_ACK came back */
    public boolean pull() throws Exception {
        return send(2, null, 4);
    }

    /** PUSH_DATA with one received packet (and gateway stats); true when PUSH_ACK came back */
    public boolean push(byte[] phyPayload, double lsnr) throws Exception {
        JSONObject rx = new JSONObject();
        rx.put("tmst", (System.nanoTime() / 1000) & 0xFFFFFFFFL);
        rx.put("freq", 868.1).put("chan", 0).put("rfch", 0).put("stat", 1).put("modu", "LORA");
        rx.put("datr", "SF7BW125").put("codr", "4/5").put("rssi", -40).put("lsnr", lsnr);
        rx.put("size", phyPayload.length).put("data", Base64.getEncoder().encodeToString(phyPayload));
        JSONObject stat = new JSONObject();
        stat.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'").format(new java.util.Date()));
        stat.put("rxnb", 1).put("rxok", 1).put("rxfw", 1).put("ackr", 100.0).put("dwnb", 0).put("txnb", 0);
        JSONObject o = new JSONObject().put("rxpk", new JSONArray().put(rx)).put("stat", stat);
        return send(0, o.toString(), 1);
    }

    private void receive() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() < 4 || buf[0] != 2)
                    continue;
                int t = (buf[1] & 0xFF) | ((buf[2] & 0xFF) << 8);
                int id = buf[3];
                if (id == 1 || id == 4) {
                    acks.add((t << 8) | id);
                } else if (id == 3) {
                    JSONObject txpk = new JSONObject(new String(buf, 4, p.getLength() - 4, "UTF-8")).getJSONObject("txpk");
                    byte[] phy = Base64.getDecoder().decode(txpk.getString("data"));
                    Downlink d = null;
                    for (EndDevice dev : devices) {
                        d = dev.receive(phy);
                        if (d != null)
                            break;
                    }
                    if (d == null)
                        d = new Downlink(null, phy);
                    d.txpk = txpk;
                    downlinks.add(d);
                    // TX_ACK echoes the PULL_RESP token
                    byte[] h = header(5, t);
                    byte[] j = new JSONObject().put("txpk_ack", new JSONObject().put("error", txAckError)).toString().getBytes("UTF-8");
                    byte[] a = Arrays.copyOf(h, h.length + j.length);
                    System.arraycopy(j, 0, a, h.length, j.length);
                    socket.send(new DatagramPacket(a, a.length, server));
                }
            } catch (Exception e) {
                if (!socket.isClosed())
                    System.err.println("packet forwarder: " + e);
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    /** a frame that came down, as the device that took it read it */
    public static class Downlink {
        public final EndDevice device;
        public final byte[] phy;
        public JSONObject txpk;
        public boolean joinAccept, micOk, ack;
        public int fCnt, fPort = -1;
        public byte[] data;

        Downlink(EndDevice device, byte[] phy) {
            this.device = device;
            this.phy = phy;
        }

        @Override
        public String toString() {
            return (joinAccept ? "join-accept" : "data fCnt=" + fCnt + " port=" + fPort + " ack=" + ack + " data=" + (data == null ? "-" : toHex(data)))
                    + " mic=" + (micOk ? "ok" : "WRONG") + (device == null ? " (no device)" : " for " + toHex(device.devAddrMsb()));
        }
    }

    /** a LoRaWAN 1.0 class A end device */
    public static class EndDevice {
        public byte[] devAddr;      // little endian, as on air
        public byte[] nwkSKey, appSKey, devEui, joinEui, appKey;
        public int fCntUp, devNonce;
        public boolean joined;

        public static EndDevice abp(String devAddrHex, String nwkSKeyHex, String appSKeyHex) {
            EndDevice d = new EndDevice();
            d.devAddr = reverse(hex(devAddrHex));
            d.nwkSKey = hex(nwkSKeyHex);
            d.appSKey = hex(appSKeyHex);
            d.joined = true;
            return d;
        }

        public static EndDevice otaa(String devEuiHex, String joinEuiHex, String appKeyHex) {
            EndDevice d = new EndDevice();
            d.devEui = reverse(hex(devEuiHex));
            d.joinEui = reverse(hex(joinEuiHex));
            d.appKey = hex(appKeyHex);
            return d;
        }

        byte[] devAddrMsb() {
            return devAddr == null ? new byte[0] : reverse(devAddr);
        }

        /** join-request: MHDR 00 | JoinEUI | DevEUI | DevNonce | MIC (AppKey), next DevNonce */
        public byte[] joinRequest() throws Exception {
            devNonce++;
            ByteBuffer bb = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) 0x00).put(joinEui).put(devEui).putShort((short) devNonce);
            bb.put(cmac(appKey, Arrays.copyOf(bb.array(), 19)), 0, 4);
            return bb.array();
        }

        /** data uplink on fPort, FRMPayload encrypted with AppSKey, then FCntUp + 1 */
        public byte[] uplink(int fPort, byte[] data, boolean confirmed) throws Exception {
            byte[] enc = crypt(appSKey, 0, devAddr, fCntUp, data);
            ByteBuffer bb = ByteBuffer.allocate(1 + 7 + 1 + enc.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) (confirmed ? 0x80 : 0x40)).put(devAddr).put((byte) 0).putShort((short) fCntUp).put((byte) fPort).put(enc);
            byte[] msg = Arrays.copyOf(bb.array(), bb.position());
            bb.put(micB0(nwkSKey, 0, devAddr, fCntUp, msg));
            fCntUp++;
            return bb.array();
        }

        /** the downlink read by this device, or null if not addressed to it */
        Downlink receive(byte[] phy) throws Exception {
            int mtype = (phy[0] >> 5) & 7;
            if (mtype == 1 && appKey != null && !joined) {
                // join-accept: the network server AES-decrypted it, the device AES-encrypts
                byte[] clear = aes(Cipher.ENCRYPT_MODE, appKey, Arrays.copyOfRange(phy, 1, phy.length));
                byte[] msg = new byte[clear.length - 4 + 1];
                msg[0] = phy[0];
                System.arraycopy(clear, 0, msg, 1, clear.length - 4);
                Downlink d = new Downlink(this, phy);
                d.joinAccept = true;
                d.micOk = Arrays.equals(Arrays.copyOf(cmac(appKey, msg), 4), Arrays.copyOfRange(clear, clear.length - 4, clear.length));
                if (d.micOk) {
                    byte[] appNonce = Arrays.copyOfRange(clear, 0, 3), netId = Arrays.copyOfRange(clear, 3, 6);
                    devAddr = Arrays.copyOfRange(clear, 6, 10);
                    nwkSKey = sessionKey(1, appNonce, netId);
                    appSKey = sessionKey(2, appNonce, netId);
                    fCntUp = 0;
                    joined = true;
                }
                return d;
            }
            if ((mtype == 3 || mtype == 5) && devAddr != null && Arrays.equals(devAddr, Arrays.copyOfRange(phy, 1, 5))) {
                Downlink d = new Downlink(this, phy);
                ByteBuffer bb = ByteBuffer.wrap(phy).order(ByteOrder.LITTLE_ENDIAN);
                int fCtrl = phy[5] & 0xFF;
                d.ack = (fCtrl & 0x20) != 0;
                d.fCnt = bb.getShort(6) & 0xFFFF;
                int pos = 8 + (fCtrl & 0x0F);
                byte[] msg = Arrays.copyOf(phy, phy.length - 4);
                d.micOk = Arrays.equals(micB0(nwkSKey, 1, devAddr, d.fCnt, msg), Arrays.copyOfRange(phy, phy.length - 4, phy.length));
                if (pos < msg.length) {
                    d.fPort = phy[pos] & 0xFF;
                    d.data = crypt(d.fPort == 0 ? nwkSKey : appSKey, 1, devAddr, d.fCnt, Arrays.copyOfRange(msg, pos + 1, msg.length));
                }
                return d;
            }
            return null;
        }

        private byte[] sessionKey(int kind, byte[] appNonce, byte[] netId) throws Exception {
            ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) kind).put(appNonce).put(netId).putShort((short) devNonce);
            return aes(Cipher.ENCRYPT_MODE, appKey, bb.array());
        }
    }

    static byte[] cmac(byte[] key, byte[] msg) {
        CMac m = new CMac(AESEngine.newInstance());
        m.init(new KeyParameter(key));
        m.update(msg, 0, msg.length);
        byte[] out = new byte[16];
        m.doFinal(out, 0);
        return out;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    static byte[] block(int first, int dir, byte[] devAddr, int fCnt, int last) {
        ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) first).putInt(0).put((byte) dir).put(devAddr).putInt(fCnt).put((byte) 0).put((byte) last);
        return bb.array();
    }

    static byte[] micB0(byte[] key, int dir, byte[] devAddr, int fCnt, byte[] msg) {
        byte[] all = Arrays.copyOf(block(0x49, dir, devAddr, fCnt, msg.length), 16 + msg.length);
        System.arraycopy(msg, 0, all, 16, msg.length);
        return Arrays.copyOf(cmac(key, all), 4);
    }

    static byte[] crypt(byte[] key, int dir, byte[] devAddr, int fCnt, byte[] data) throws Exception {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            byte[] s = aes(Cipher.ENCRYPT_MODE, key, block(0x01, dir, devAddr, fCnt, i / 16 + 1));
            for (int j = i; j < Math.min(i + 16, data.length); j++)
                out[j] = (byte) (data[j] ^ s[j - i]);
        }
        return out;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = b[b.length - 1 - i];
        return r;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("usage: <driver port> <local port> <gateway EUI> abp <DevAddr> <NwkSKey> <AppSKey> | otaa <DevEUI> <JoinEUI> <AppKey>");
            System.exit(2);
        }
        try (PacketForwarder gw = new PacketForwarder(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2])) {
            EndDevice dev = "abp".equals(args[3]) ? EndDevice.abp(args[4], args[5], args[6]) : EndDevice.otaa(args[4], args[5], args[6]);
            gw.devices.add(dev);
            double temp = 22.5;
            for (int n = 0; ; n++) {
                System.out.println("PULL_DATA " + (gw.pull() ? "acked" : "not acked"));
                if (n % 2 == 0) {
                    byte[] up;
                    if (!dev.joined) {
                        up = dev.joinRequest();
                        System.out.println("join-request devNonce=" + dev.devNonce);
                    } else {
                        int t = (int) Math.round(temp * 10);
                        up = dev.uplink(1, new byte[] { 1, 103, (byte) (t >> 8), (byte) t }, false);
                        System.out.println("uplink fCnt=" + (dev.fCntUp - 1) + " ch1 temperature " + temp);
                        temp += 0.5;
                    }
                    System.out.println("PUSH_DATA " + (gw.push(up, 9.5) ? "acked" : "not acked"));
                }
                Downlink d;
                while ((d = gw.downlinks.poll(5, TimeUnit.SECONDS)) != null)
                    System.out.println("PULL_RESP " + d + " txpk=" + d.txpk);
            }
        }
    }
}
