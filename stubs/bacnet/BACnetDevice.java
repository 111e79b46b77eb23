/*
 * Stand-in for BACnet/IP controllers (UDP, BVLC Annex J), the peers of com.raldabex.BACnet.
 * Answers Who-Is (I-Am), ReadProperty (segmented when longer than the asker's max APDU),
 * WriteProperty and SubscribeCOV, and sends COV notifications on subscription and on each write.
 * Objects: device, analogvalue.1..N (N from objects=N, default 1), binaryvalue.1, multistatevalue.1.
 * delay=MS makes a device answer confirmed requests MS ms late (a slow controller).
 *
 * Usage: java bacnet.BACnetDevice <port> [objects=N] [delay=MS] <instance>@<ip> ...   (options apply to the devices after them)
 * Each device sends from its own <ip>:<port>; a socket on 0.0.0.0:<port> takes the broadcast Who-Is.
 */
package bacnet;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class BACnetDevice {

	static final int[] MAX_APDU = { 50, 128, 206, 480, 1024, 1476 };

	final int instance;
	final DatagramSocket socket;
	final Map<Integer, Map<Integer, byte[]>> objects = new LinkedHashMap<>(); // object id (type<<22|inst) -> property -> application tags
	final Map<Integer, byte[]> relinquish = new ConcurrentHashMap<>();        // object id -> initial present value
	final Map<Integer, List<Object[]>> subscribers = new ConcurrentHashMap<>(); // object id -> {address, confirmed}
	final Map<Integer, BlockingQueue<Integer>> segmentAcks = new ConcurrentHashMap<>();
	final int delay;
	int invokeId = 0;

	BACnetDevice(int instance, InetAddress ip, int port, int analogValues, int delay) throws Exception {
		this.instance = instance;
		this.delay = delay;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(ip, port));
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		object(8, instance, "stand-in " + instance);
		for (int i = 1; i <= analogValues; i++) {
			Map<Integer, byte[]> av = object(2, i, "av " + i);
			av.put(85, cat(new byte[] { 0x44 }, ByteBuffer.allocate(4).putFloat(20.5f + i).array()));
			av.put(117, new byte[] { (byte) 0x91, 62 });
		}
		object(5, 1, "bv 1").put(85, new byte[] { (byte) 0x91, 0 });
		objects.get(oid(5, 1)).put(81, new byte[] { 0x11 });
		object(19, 1, "msv 1").put(85, new byte[] { 0x21, 1 });
		objects.get(oid(19, 1)).put(74, new byte[] { 0x21, 3 });
		for (int id : objects.keySet()) {
			list.write(cat(new byte[] { (byte) 0xC4 }, ByteBuffer.allocate(4).putInt(id).array()));
			if (objects.get(id).containsKey(85)) relinquish.put(id, objects.get(id).get(85));
		}
		objects.get(oid(8, instance)).put(76, list.toByteArray());
		objects.get(oid(8, instance)).put(120, new byte[] { 0x22, 0x01, 0x04 });
	}

	Map<Integer, byte[]> object(int type, int inst, String name) {
		Map<Integer, byte[]> p = new ConcurrentHashMap<>();
		p.put(75, cat(new byte[] { (byte) 0xC4 }, ByteBuffer.allocate(4).putInt(oid(type, inst)).array()));
		p.put(77, string(name));
		p.put(79, new byte[] { (byte) 0x91, (byte) type });
		if (type != 8) {
			p.put(111, new byte[] { (byte) 0x82, 0x04, 0x00 });
			p.putIfAbsent(81, new byte[] { 0x10 });
		}
		objects.put(oid(type, inst), p);
		return p;
	}

	static int oid(int type, int inst) {
		return (type << 22) | inst;
	}

	static byte[] string(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return cat(new byte[] { 0x75, (byte) (b.length + 1), 0 }, b);
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// length of the application tag at b[o] (header included)
	static int tagLength(byte[] b, int o) {
		int lvt = b[o] & 7;
		if ((b[o] & 0xF0) == 0x10) return 1; // Boolean: value in the header
		if (lvt < 5) return 1 + lvt;
		if ((b[o + 1] & 0xFF) == 254) return 4 + (((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF));
		return 2 + (b[o + 1] & 0xFF);
	}

	// value of the context tag at b[o]
	static int context(byte[] b, int o) {
		int v = 0;
		for (int i = 1; i <= (b[o] & 7); i++) v = (v << 8) | (b[o + i] & 0xFF);
		return v;
	}

	static byte[] contextTag(int number, int value) {
		byte[] v = value < 256 ? new byte[] { (byte) value } : value < 65536 ? new byte[] { (byte) (value >> 8), (byte) value }
				: new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
		return cat(new byte[] { (byte) ((number << 4) | 8 | v.length) }, v);
	}

	void send(SocketAddress to, int npci, byte[] apdu) throws Exception {
		byte[] m = cat(new byte[] { (byte) 0x81, 0x0A, (byte) ((apdu.length + 6) >> 8), (byte) (apdu.length + 6), 1, (byte) npci }, apdu);
		socket.send(new DatagramPacket(m, m.length, to));
	}

	void iAm(SocketAddress to) throws Exception {
		send(to, 0, cat(cat(new byte[] { 0x10, 0x00, (byte) 0xC4 }, ByteBuffer.allocate(4).putInt(oid(8, instance)).array()),
				new byte[] { 0x22, 0x05, (byte) 0xC4, (byte) 0x91, 0x01, 0x22, 0x01, 0x04 }));
	}

	// Who-Is with an optional range, from the broadcast socket or unicast
	void whoIs(SocketAddress from, byte[] b, int o, int len) throws Exception {
		if (o + 2 < len) {
			int low = context(b, o + 2), high = context(b, o + 3 + (b[o + 2] & 7));
			if (instance < low || instance > high) return;
		}
		iAm(from);
	}

	void receive() {
		byte[] b = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(b, b.length);
				socket.receive(p);
				int o = apdu(b);
				if (o > 0) handle(p.getSocketAddress(), b, o, p.getLength());
			} catch (Exception e) {
				if (!socket.isClosed()) System.err.println("BACnetDevice " + instance + ": " + e);
			}
		}
	}

	// offset of the APDU in a BVLC/NPDU datagram, -1 if none
	static int apdu(byte[] b) {
		if ((b[0] & 0xFF) != 0x81 || b[4] != 1 || (b[5] & 0x80) != 0) return -1;
		int o = 6, ctl = b[5];
		if ((ctl & 0x20) != 0) o += 3 + (b[o + 2] & 0xFF);
		if ((ctl & 0x08) != 0) o += 3 + (b[o + 2] & 0xFF);
		if ((ctl & 0x20) != 0) o++;
		return o;
	}

	void handle(SocketAddress from, byte[] b, int o, int len) throws Exception {
		int type = b[o] & 0xF0;
		if (type == 0x10 && b[o + 1] == 8) whoIs(from, b, o, len);
		else if (type == 0x40) {
			BlockingQueue<Integer> q = segmentAcks.get(b[o + 1] & 0xFF);
			if (q != null) q.offer(b[o + 2] & 0xFF);
		} else if (type == 0x00) {
			int inv = b[o + 2] & 0xFF, service = b[o + 3];
			int max = MAX_APDU[Math.min(b[o + 1] & 0x0F, 5)];
			Thread.sleep(delay);
			// Only ReadProperty, WriteProperty and SubscribeCOV get an answer here. Any other
			// confirmed service gets no reply at all in this stub, where a BACnet device answers
			// it with a Reject for an unrecognized service.
			if (service == 12) read(from, inv, b, o + 4, len, max, (b[o] & 0x02) != 0);
			else if (service == 15) write(from, inv, b, o + 4, len);
			else if (service == 5) subscribe(from, inv, b, o + 4, len);
		}
	}

	void error(SocketAddress from, int inv, int service, int errorClass, int code) throws Exception {
		send(from, 0, new byte[] { 0x50, (byte) inv, (byte) service, (byte) 0x91, (byte) errorClass, (byte) 0x91, (byte) code });
	}

	void read(SocketAddress from, int inv, byte[] b, int o, int len, int max, boolean segmentedAccepted) throws Exception {
		int id = ByteBuffer.wrap(b, o + 1, 4).getInt();
		int pos = o + 5, prop = context(b, pos);
		pos += 1 + (b[pos] & 7);
		int index = pos < len && (b[pos] & 0xF8) == 0x28 ? context(b, pos) : -1;
		Map<Integer, byte[]> obj = objects.get(id);
		if (obj == null) { error(from, inv, 12, 1, 31); return; }
		byte[] value = obj.get(prop);
		if (value == null) { error(from, inv, 12, 2, 32); return; }
		// Any property is treated here as a list of its application tags, so an index works on
		// plain values too, and index 0 gives the tag count. A BACnet device answers an array
		// index on a property that is not an array with an error.
		if (index >= 0) {
			List<byte[]> items = new ArrayList<>();
			for (int i = 0; i < value.length; i += tagLength(value, i)) items.add(Arrays.copyOfRange(value, i, i + tagLength(value, i)));
			if (index > items.size()) { error(from, inv, 12, 2, 42); return; }
			value = index == 0 ? new byte[] { 0x22, (byte) (items.size() >> 8), (byte) items.size() } : items.get(index - 1);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0x0C);
		body.write(b, o + 1, 4);
		body.write(Arrays.copyOfRange(b, o + 5, pos + (index >= 0 ? 1 + (b[pos] & 7) : 0)));
		body.write(0x3E);
		body.write(value);
		body.write(0x3F);
		byte[] data = body.toByteArray();
		if (data.length + 3 <= max) {
			send(from, 0, cat(new byte[] { 0x30, (byte) inv, 0x0C }, data));
		} else if (segmentedAccepted) {
			new Thread(() -> segmented(from, inv, data, max - 5)).start();
		} else {
			send(from, 0, new byte[] { 0x70, (byte) inv, 4 }); // Abort: segmentation not supported
		}
	}

	// Complex-ACK in segments, each one sent after the Segment-ACK of the one before
	void segmented(SocketAddress from, int inv, byte[] data, int size) {
		BlockingQueue<Integer> acks = new ArrayBlockingQueue<>(16);
		segmentAcks.put(inv, acks);
		try {
			for (int seq = 0; seq * size < data.length; seq++) {
				boolean more = (seq + 1) * size < data.length;
				byte[] chunk = Arrays.copyOfRange(data, seq * size, Math.min(data.length, (seq + 1) * size));
				// The proposed window size is always 1, and a missing or wrong Segment-ACK ends
				// the transfer after one 2 s wait, with no retry. BACnet lets the window be
				// negotiated and retries timed-out segments.
				send(from, 0, cat(new byte[] { (byte) (more ? 0x3C : 0x38), (byte) inv, (byte) seq, 1, 0x0C }, chunk));
				Integer ack = acks.poll(2, TimeUnit.SECONDS);
				if (ack == null || ack != seq) {
					System.err.println("BACnetDevice " + instance + ": no Segment-ACK for invoke id " + inv + " segment " + seq);
					return;
				}
			}
		} catch (Exception e) {
			System.err.println("BACnetDevice " + instance + ": " + e);
		} finally {
			segmentAcks.remove(inv);
		}
	}

	void write(SocketAddress from, int inv, byte[] b, int o, int len) throws Exception {
		int id = ByteBuffer.wrap(b, o + 1, 4).getInt();
		int pos = o + 5, prop = context(b, pos);
		pos += 1 + (b[pos] & 7);
		if ((b[pos] & 0xF8) == 0x28) pos += 1 + (b[pos] & 7);
		Map<Integer, byte[]> obj = objects.get(id);
		if (obj == null) { error(from, inv, 15, 1, 31); return; }
		int end = pos + 1;
		while (b[end] != 0x3F) end += tagLength(b, end);
		byte[] value = Arrays.copyOfRange(b, pos + 1, end);
		// The write priority is skipped and the value is stored directly, so a Null returns to the
		// value set at construction. A commandable BACnet object keeps a priority array and
		// relinquishes to the next lower priority.
		if (prop == 85 && value.length == 1 && value[0] == 0) value = relinquish.get(id); // Null relinquishes
		if (value == null || !obj.containsKey(prop)) { error(from, inv, 15, 2, 32); return; }
		obj.put(prop, value);
		send(from, 0, new byte[] { 0x20, (byte) inv, 15 });
		notifyCOV(id);
	}

	void subscribe(SocketAddress from, int inv, byte[] b, int o, int len) throws Exception {
		int id = ByteBuffer.wrap(b, o + 3, 4).getInt();
		if (!objects.containsKey(id)) { error(from, inv, 5, 1, 31); return; }
		List<Object[]> list = subscribers.computeIfAbsent(id, k -> new ArrayList<>());
		list.removeIf(s -> s[0].equals(from));
		boolean cancel = o + 7 >= len;
		// Any lifetime that follows is not read, so a subscription lasts until it is cancelled,
		// whereas in BACnet a subscription with a lifetime ends when that lifetime runs out.
		if (!cancel) list.add(new Object[] { from, b[o + 8] == 1 });
		send(from, 0, new byte[] { 0x20, (byte) inv, 5 });
		if (!cancel) notifyCOV(id);
	}

	void notifyCOV(int id) throws Exception {
		Map<Integer, byte[]> obj = objects.get(id);
		if (!obj.containsKey(85)) return;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Subscriber process identifier 0 goes into every notification here, whatever the
		// subscriber sent, where BACnet echoes the identifier from the subscription.
		body.write(new byte[] { 0x09, 0x00, 0x1C });
		body.write(ByteBuffer.allocate(4).putInt(oid(8, instance)).array());
		body.write(0x2C);
		body.write(ByteBuffer.allocate(4).putInt(id).array());
		body.write(new byte[] { 0x39, 0x00, 0x4E, 0x09, 0x55, 0x2E });
		body.write(obj.get(85));
		body.write(new byte[] { 0x2F, 0x09, 0x6F, 0x2E });
		body.write(obj.get(111));
		body.write(new byte[] { 0x2F, 0x4F });
		for (Object[] s : subscribers.getOrDefault(id, List.of())) {
			if ((Boolean) s[1]) send((SocketAddress) s[0], 0x04, cat(new byte[] { 0x00, 0x05, (byte) (invokeId++ & 0xFF), 0x01 }, body.toByteArray()));
			else send((SocketAddress) s[0], 0, cat(new byte[] { 0x10, 0x02 }, body.toByteArray()));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]), analogValues = 1, delay = 0;
		List<BACnetDevice> devices = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] d = args[i].split("[@=]");
			if (d[0].equals("objects")) analogValues = Integer.parseInt(d[1]);
			else if (d[0].equals("delay")) delay = Integer.parseInt(d[1]);
			else devices.add(new BACnetDevice(Integer.parseInt(d[0]), InetAddress.getByName(d[1]), port, analogValues, delay));
		}
		for (BACnetDevice d : devices) new Thread(d::receive).start();
		DatagramSocket broadcast = new DatagramSocket(null);
		broadcast.setReuseAddress(true);
		broadcast.bind(new InetSocketAddress(port));
		System.out.println("BACnetDevice: " + devices.size() + " device(s) on port " + port);
		byte[] b = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			broadcast.receive(p);
			int o = apdu(b);
			if (o > 0 && (b[o] & 0xF0) == 0x10 && b[o + 1] == 8)
				for (BACnetDevice d : devices) d.whoIs(p.getSocketAddress(), b, o, p.getLength());
		}
	}
}
