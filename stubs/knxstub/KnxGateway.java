// Stand-in for a KNXnet/IP gateway and the KNX bus behind it (see the class comment below).
package knxstub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a KNXnet/IP gateway (tunnelling server) and the KNX bus behind it,
 * on UDP 127.0.0.1: CONNECT, CONNECTIONSTATE, DISCONNECT, TUNNELLING_REQUEST/ACK
 * with cEMI L_Data.req answered by L_Data.con. It keeps a value per group address:
 * group writes store it, group reads are answered from it by a device (1.1.10),
 * and send() puts a group write of its own on the bus (L_Data.ind).
 * Run: java knxstub.KnxGateway [port]; stdin lines "write 1/1/1 01" or "set 1/1/1 01" (short value: "write 1/1/1 s01").
 */
public class KnxGateway implements Closeable {
	static final int DEVICE = 0x110a;	// 1.1.10, the bus device answering reads and sending telegrams
	static final int TUNNEL = 0x11ff;	// 1.1.255, the address given to the tunnel

	private final DatagramSocket socket;
	private final Map<Integer, byte[]> values = new ConcurrentHashMap<Integer, byte[]>();	// GA -> APDU tail (data, short value in the APCI byte)
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private volatile InetSocketAddress client;
	private int seqOut;

	public KnxGateway(int port) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::serve, "knx-gateway-" + port);
		t.setDaemon(true);
		t.start();
	}

	/** Telegrams received from the tunnel: "write 1/1/1 01", "read 1/1/1". */
	public List<String> received() {
		return received;
	}

	/** The value a group address holds, hex (null if none). */
	public String value(String ga) {
		byte[] v = values.get(ga(ga));
		return v == null ? null : hex(v);
	}

	/** Sets a group address value without a telegram; "s" before the hex marks a short (6-bit) value. */
	public void set(String ga, String hexValue) {
		values.put(ga(ga), apduTail(hexValue));
	}

	/** A device on the bus writes the group address: stored and sent to the tunnel as L_Data.ind. */
	public void send(String ga, String hexValue) throws Exception {
		set(ga, hexValue);
		sendInd(ga(ga), 0x80, values.get(ga(ga)));
	}

	@Override
	public void close() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("knx stand-in: " + e);
			}
		}
	}

	private void handle(byte[] m, InetSocketAddress from) throws Exception {
		if (m.length < 6 || m[0] != 0x06 || m[1] != 0x10) return;
		int service = (m[2] & 0xff) << 8 | (m[3] & 0xff);
		switch (service) {
		case 0x0205: // CONNECT_REQUEST: HPAI control, HPAI data, CRI (tunnel 04 04 02 00; others refused: E_CONNECTION_TYPE)
			if (m.length < 24 || m[23] != 4) {
				send(from, 0x0206, 0, 0x22);
				break;
			}
			int ip = ((m[16] & 0xff) << 24) | ((m[17] & 0xff) << 16) | ((m[18] & 0xff) << 8) | (m[19] & 0xff);
			int port = ((m[20] & 0xff) << 8) | (m[21] & 0xff);
			client = ip == 0 || port == 0 ? from : new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(m, 16, 20)), port);
			seqOut = 0;
			byte[] local = socket.getLocalAddress().getAddress();
			int lp = socket.getLocalPort();
			send(from, 0x0206, 1, 0, 8, 1, local[0], local[1], local[2], local[3], lp >> 8, lp, 4, 4, TUNNEL >> 8, TUNNEL);
			break;
		case 0x0207: // CONNECTIONSTATE_REQUEST
			send(from, 0x0208, m[6], 0);
			break;
		case 0x0209: // DISCONNECT_REQUEST
			send(from, 0x020a, m[6], 0);
			client = null;
			break;
		case 0x0420: // TUNNELLING_REQUEST: 04 channel seq 00 + cEMI
			int ch = m[7], seq = m[8];
			byte[] cemi = Arrays.copyOfRange(m, 10, m.length);
			if ((cemi[0] & 0xff) == 0x29 || (cemi[0] & 0xff) == 0x2e) break;
			send(from, 0x0421, 4, ch, seq, 0);
			if ((cemi[0] & 0xff) == 0x11) request(cemi);
			break;
		default: // TUNNELLING_ACK and others
			break;
		}
	}

	// cEMI L_Data.req: mc, addil, [addinfo], ctrl1, ctrl2, src(2), dst(2), len, TPDU
	private void request(byte[] cemi) throws Exception {
		int o = 2 + (cemi[1] & 0xff);
		boolean group = (cemi[o + 1] & 0x80) != 0;
		int dst = ((cemi[o + 4] & 0xff) << 8) | (cemi[o + 5] & 0xff);
		byte[] tpdu = Arrays.copyOfRange(cemi, o + 7, cemi.length);

		byte[] con = cemi.clone();
		con[0] = 0x2e;
		if (con[o + 2] == 0 && con[o + 3] == 0) {
			con[o + 2] = (byte) (TUNNEL >> 8);
			con[o + 3] = (byte) TUNNEL;
		}
		tunnel(con);
		if (!group || tpdu.length < 2) return;

		int apci = ((tpdu[0] & 3) << 8 | (tpdu[1] & 0xff)) & 0x3c0;
		if (apci == 0x080) {
			byte[] tail = Arrays.copyOfRange(tpdu, 1, tpdu.length);
			tail[0] &= 0x3f;
			values.put(dst, tail);
			received.add("write " + ga(dst) + " " + hex(tail));
		} else if (apci == 0x000) {
			received.add("read " + ga(dst));
			byte[] v = values.get(dst);
			if (v != null) sendInd(dst, 0x40, v);
		}
	}

	private void sendInd(int dst, int apci, byte[] tail) throws Exception {
		byte[] cemi = new byte[10 + tail.length];
		cemi[0] = 0x29;
		cemi[2] = (byte) 0xbc;
		cemi[3] = (byte) 0xe0;
		cemi[4] = (byte) (DEVICE >> 8);
		cemi[5] = (byte) DEVICE;
		cemi[6] = (byte) (dst >> 8);
		cemi[7] = (byte) dst;
		cemi[8] = (byte) tail.length;
		System.arraycopy(tail, 0, cemi, 10, tail.length);
		cemi[10] |= (byte) apci;
		tunnel(cemi);
	}

	private synchronized void tunnel(byte[] cemi) throws Exception {
		InetSocketAddress c = client;
		if (c == null) return;
		byte[] m = new byte[10 + cemi.length];
		System.arraycopy(new byte[] { 0x06, 0x10, 0x04, 0x20, (byte) (m.length >> 8), (byte) m.length, 4, 1, (byte) seqOut++, 0 }, 0, m, 0, 10);
		System.arraycopy(cemi, 0, m, 10, cemi.length);
		socket.send(new DatagramPacket(m, m.length, c));
	}

	private void send(InetSocketAddress to, int service, int... body) throws Exception {
		byte[] m = new byte[6 + body.length];
		m[0] = 0x06;
		m[1] = 0x10;
		m[2] = (byte) (service >> 8);
		m[3] = (byte) service;
		m[4] = (byte) (m.length >> 8);
		m[5] = (byte) m.length;
		for (int i = 0; i < body.length; i++) m[6 + i] = (byte) body[i];
		socket.send(new DatagramPacket(m, m.length, to));
	}

	// "01" -> {00, 01} (data after the APCI byte); "s01" -> {01} (short value in the APCI byte)
	private static byte[] apduTail(String hexValue) {
		boolean shortValue = hexValue.startsWith("s");
		String h = shortValue ? hexValue.substring(1) : hexValue;
		byte[] b = new byte[h.length() / 2 + (shortValue ? 0 : 1)];
		for (int i = 0; i < h.length() / 2; i++) b[i + (shortValue ? 0 : 1)] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static int ga(String ga) {
		String[] p = ga.split("/");
		return Integer.parseInt(p[0]) << 11 | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]);
	}

	static String ga(int a) {
		return (a >> 11) + "/" + ((a >> 8) & 7) + "/" + (a & 255);
	}

	// the value part of an APDU tail: the short value alone, or the data bytes
	private static String hex(byte[] tail) {
		StringBuilder sb = new StringBuilder(tail.length == 1 ? "s" : "");
		for (int i = tail.length == 1 ? 0 : 1; i < tail.length; i++) sb.append(String.format("%02X", tail[i] & 0xff));
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18771;
		KnxGateway gw = new KnxGateway(port);
		System.out.println("KNXnet/IP gateway stand-in on 127.0.0.1:" + port);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("write")) gw.send(w[1], w[2]);
				else if (w[0].equals("set")) gw.set(w[1], w[2]);
				System.out.println(gw.received());
			} catch (Exception e) {
				System.out.println("usage: write|set <x/y/z> <hex>|s<hex> - " + e);
			}
		}
		Thread.currentThread().join();
	}
}
