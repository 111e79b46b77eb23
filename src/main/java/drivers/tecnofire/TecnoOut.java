/*
 * Keeps one TCP session to a panel: connect opens the socket and logs in, and every other call
 * goes through request, which frames the payload, sends it, then reads and checks the reply.
 * request, connect and disconnect share the lock on this object, so one request is on the wire at
 * a time. A failed or invalid exchange closes the socket, and requests then return null until
 * connect succeeds again. Status requests return the raw reply frame, command methods reduce it to
 * 6, 21 or 0, and requestLog counts from the index stored by the last requestLogIndex call.
 */
package drivers.tecnofire;

import com.raldabex.raldabex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tecnofire panel client (TCP).
 *
 * Frame, both directions (multi-byte values little-endian):
 *   [0] STX 0x02, [1] function code, [2..3] sequence (echoed in the reply),
 *   [4] status: 0x00 in requests, 0x06 ACK / 0x15 NAK in replies, [5] 0x00,
 *   [6] panel - 1, [7..8] payload length, [9..] payload, 2-byte checksum
 *   (sum of all preceding bytes, modulo 65536).
 * The session opens with LOGIN (16-byte password); commands carry the user code
 * as 8 ASCII bytes, zero-padded, in front of their arguments.
 */
public class TecnoOut {

	//Function codes
	static final int LOGIN = 0x01;
	/**
	 * Function codes go in byte 1 of the frame and must come back unchanged in the reply.
	 */
	static final int LOG_INDEX = 0x10;
	static final int LOG_ENTRY = 0x11;
	static final int SYSTEM_STATUS = 0x20;
	static final int CLOCK_STATUS = 0x21;
	static final int ZONES_STATUS = 0x22;
	static final int SENSORS_STATUS = 0x23;
	static final int MODULES_STATUS = 0x24;
	static final int REPEATERS_STATUS = 0x25;
	static final int SLAVES_STATUS = 0x26;
	static final int EXCLUDE_SENSOR = 0x30;
	static final int EXCLUDE_MODULE = 0x31;
	static final int EXCLUDE_LINE = 0x32;
	static final int EXCLUDE_SLAVE = 0x33;
	static final int EXCLUDE_REPEATER = 0x34;
	static final int EXCLUDE_ZONE = 0x35;
	static final int SET_CLOCK = 0x36;
	static final int SILENCE = 0x40;
	static final int EVACUATION = 0x41;
	static final int SYSTEM_RESET = 0x42;
	static final int SIRENS_SILENCED = 0x43;
	static final int ATTENDED = 0x44;

	/**
	 * Status byte values at index 4 of a reply; command methods return them as is.
	 */
	static final int ACK = 0x06;
	static final int NAK = 0x15;

	/**
	 * Connect and read timeout in ms.
	 */
	private static final int TIMEOUT = 3000;
	/**
	 * Number of entries in the panel's log ring; log indexes wrap modulo this.
	 */
	private static final int LOG_SIZE = 4096;

	private String name;
	private InetSocketAddress address;
	/**
	 * Sent unchanged as the LOGIN payload.
	 */
	private byte[] pass;
	/**
	 * User code placed in front of the exclusion and clock commands.
	 */
	private String userCodeDefault;

	private Socket socket = null;
	private DataInputStream in = null;
	private OutputStream out = null;
	/**
	 * Last sequence sent, kept to 16 bits.
	 */
	private int sequence = 0;
	/**
	 * Set by requestLogIndex and read by requestLog.
	 */
	private int lastLogIndex = 0;

	public TecnoOut(String name, InetSocketAddress address, byte[] pass, String userCodeDefault) {
		this.name = name;
		this.address = address;
		this.pass = pass;
		this.userCodeDefault = userCodeDefault;
	}

	//Open the connection and log in with the password
	public synchronized boolean connect() {
		try {
			socket = new Socket();
			socket.connect(address, TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			// Login is addressed to panel 1, byte 6 = 0, and succeeds only on an ACK status.
			byte[] r = request(LOGIN, 1, pass);
			if (r != null && (r[4] & 0xFF) == ACK) return true;
			raldabex.errorLog(name + " - panel login refused");
		}
		catch (Exception e) {
			raldabex.errorLog(name + " - panel connection failed: " + e.getMessage());
		}
		// Reached on refusal or error, so a failed login does not leave the session open.
		disconnect();
		return false;
	}

	public synchronized void disconnect() {
		try { if (socket != null) socket.close(); } catch (Exception e) { }
		// Null makes request return null at once.
		socket = null;
	}

	//Index of the newest log entry in the panel's ring, <= 0 when none
	public int requestLogIndex() {
		byte[] r = request(LOG_INDEX, 1, new byte[0]);
		// -1 on no reply, a non-ACK status or a payload shorter than 2 bytes.
		if (r == null || (r[4] & 0xFF) != ACK || payloadLength(r) < 2) return -1;
		// Index from the first two payload bytes, little-endian.
		lastLogIndex = (r[9] & 0xFF) | ((r[10] & 0xFF) << 8);
		return lastLogIndex;
	}

	//Log entry i places back from the last index read (1 = newest)
	public byte[] requestLog(int i) {
		// Counts back from the stored index and wraps into 0..4095: with lastLogIndex 5, i = 1
		// gives 5, i = 6 gives 0 and i = 7 gives -1, which the double modulo turns into 4095.
		int index = ((lastLogIndex - i + 1) % LOG_SIZE + LOG_SIZE) % LOG_SIZE;
		return request(LOG_ENTRY, 1, le2(index));
	}

	public byte[] requestSystemStatus(int panel) {
		return request(SYSTEM_STATUS, panel, new byte[0]);
	}

	public byte[] requestClockStatus(int panel) {
		return request(CLOCK_STATUS, panel, new byte[0]);
	}

	public byte[] requestZonesStatus(int panel, int from, int to) {
		// Range bounds, each as 2 little-endian bytes, from first.
		return request(ZONES_STATUS, panel, concat(le2(from), le2(to)));
	}

	public byte[] requestSensorsStatus(int panel, int line, int from, int to) {
		// Line as one byte, then the two bounds.
		return request(SENSORS_STATUS, panel, concat(new byte[] { (byte)line }, le2(from), le2(to)));
	}

	public byte[] requestModulesStatus(int panel, int line, int from, int to) {
		return request(MODULES_STATUS, panel, concat(new byte[] { (byte)line }, le2(from), le2(to)));
	}

	public byte[] requestRepeatersStatus(int panel, int from, int to) {
		return request(REPEATERS_STATUS, panel, concat(le2(from), le2(to)));
	}

	public byte[] requestSlavesStatus(int panel, int from, int to) {
		return request(SLAVES_STATUS, panel, concat(le2(from), le2(to)));
	}

	public int commandSensorExcluded(int panel, int line, int addr, boolean excluded) {
		// Payload after the user code: line, 2-byte address, then 1 for excluded or 0 for
		// included.
		return command(EXCLUDE_SENSOR, panel, userCodeDefault, concat(new byte[] { (byte)line }, le2(addr), flag(excluded)));
	}

	public int commandModuleExcluded(int panel, int line, int addr, boolean excluded) {
		return command(EXCLUDE_MODULE, panel, userCodeDefault, concat(new byte[] { (byte)line }, le2(addr), flag(excluded)));
	}

	public int commandLineExcluded(int panel, int line, boolean excluded) {
		return command(EXCLUDE_LINE, panel, userCodeDefault, concat(new byte[] { (byte)line }, flag(excluded)));
	}

	public int commandSlaveExcluded(int panel, int n, boolean excluded) {
		return command(EXCLUDE_SLAVE, panel, userCodeDefault, concat(le2(n), flag(excluded)));
	}

	public int commandRepeaterExcluded(int panel, int n, boolean excluded) {
		return command(EXCLUDE_REPEATER, panel, userCodeDefault, concat(le2(n), flag(excluded)));
	}

	public int commandZoneExcluded(int panel, int n, boolean excluded) {
		return command(EXCLUDE_ZONE, panel, userCodeDefault, concat(le2(n), flag(excluded)));
	}

	public int commandClock(int panel, int year, int month, int day, int hour, int minute, int second) {
		// Six one-byte fields in this order after the user code.
		return command(SET_CLOCK, panel, userCodeDefault, new byte[] { (byte)year, (byte)month, (byte)day, (byte)hour, (byte)minute, (byte)second });
	}

	//Returns the kind silenced (1..5, from the reply), 0 no answer, 21 NAK
	public int commandSilence(int panel, String code) {
		// Sent without the command helper so the reply payload can be read.
		byte[] r = request(SILENCE, panel, code(code));
		if (r == null) return 0;
		if ((r[4] & 0xFF) != ACK) return NAK;
		// An ACK with an empty payload also gives 0.
		return (payloadLength(r) > 0) ? (r[9] & 0xFF) : 0;
	}

	public int commandEvacuation(int panel, String code) {
		return command(EVACUATION, panel, code, new byte[0]);
	}

	public int commandSystemReset(int panel, String code) {
		return command(SYSTEM_RESET, panel, code, new byte[0]);
	}

	public int commandSirensSilenced(int panel, String code, boolean silenced) {
		return command(SIRENS_SILENCED, panel, code, flag(silenced));
	}

	public int commandAttended(int panel, String code, boolean attended) {
		return command(ATTENDED, panel, code, flag(attended));
	}

	//Command with user code: 6 ACK, 21 NAK, 0 no answer
	private int command(int function, int panel, String code, byte[] args) {
		byte[] r = request(function, panel, concat(code(code), args));
		if (r == null) return 0;
		// Any status other than ACK is reported as NAK.
		return ((r[4] & 0xFF) == ACK) ? ACK : NAK;
	}

	//Send one request and read its reply; null on no/invalid answer
	private synchronized byte[] request(int function, int panel, byte[] payload) {
		if (socket == null) return null;
		try {
			// Wraps at 16 bits: after 65535 comes 0.
			sequence = (sequence + 1) & 0xFFFF;
			// 9 header bytes, the payload and 2 checksum bytes; bytes 4 and 5 stay 0, as requests
			// carry.
			byte[] f = new byte[9 + payload.length + 2];
			f[0] = 0x02;
			f[1] = (byte)function;
			f[2] = (byte)sequence;
			f[3] = (byte)(sequence >> 8);
			// Panels numbered from 1 go on the wire numbered from 0: panel 1 gives 0.
			f[6] = (byte)(panel - 1);
			f[7] = (byte)payload.length;
			f[8] = (byte)(payload.length >> 8);
			System.arraycopy(payload, 0, f, 9, payload.length);
			// LOG_INDEX with sequence 1, panel 1 and no payload gives 02 10 01 00 00 00 00 00 00,
			// which sums to 19, so the checksum bytes are 13 00.
			checksum(f);
			out.write(f);
			out.flush();

			byte[] head = new byte[9];
			// The reply length comes from header bytes 7..8, so the header is read first.
			in.readFully(head);
			byte[] r = new byte[9 + ((head[7] & 0xFF) | ((head[8] & 0xFF) << 8)) + 2];
			System.arraycopy(head, 0, r, 0, 9);
			in.readFully(r, 9, r.length - 9);
			int sum = sum(r, r.length - 2);
			// A reply must echo STX, function and sequence and carry a matching checksum;
			// otherwise the session is closed, since later bytes could no longer be matched to
			// requests.
			if (r[0] != 0x02 || r[1] != f[1] || r[2] != f[2] || r[3] != f[3]
					|| (r[r.length - 2] & 0xFF) != (sum & 0xFF) || (r[r.length - 1] & 0xFF) != (sum >> 8)) {
				raldabex.errorLog(name + " - invalid reply to function " + function);
				disconnect();
				return null;
			}
			return r;
		}
		catch (Exception e) {
			// Timeouts and I/O errors also close the session.
			raldabex.errorLog(name + " - no reply to function " + function + ": " + e.getMessage());
			disconnect();
			return null;
		}
	}

	private static int payloadLength(byte[] r) {
		return (r[7] & 0xFF) | ((r[8] & 0xFF) << 8);
	}

	private static int sum(byte[] f, int len) {
		int s = 0;
		for (int i = 0; i < len; i++) s += f[i] & 0xFF;
		// Modulo 65536.
		return s & 0xFFFF;
	}

	private static void checksum(byte[] f) {
		int s = sum(f, f.length - 2);
		// Low byte first.
		f[f.length - 2] = (byte)s;
		f[f.length - 1] = (byte)(s >> 8);
	}

	private static byte[] le2(int v) {
		// Low byte first: 300 gives 2C 01.
		return new byte[] { (byte)v, (byte)(v >> 8) };
	}

	private static byte[] flag(boolean b) {
		return new byte[] { (byte)(b ? 1 : 0) };
	}

	private static byte[] code(String code) {
		byte[] c = new byte[8];
		// Low byte of each character, padded with zero bytes to 8 and cut after 8: 1234 gives 31
		// 32 33 34 00 00 00 00.
		for (int i = 0; code != null && i < c.length && i < code.length(); i++) c[i] = (byte)code.charAt(i);
		return c;
	}

	/**
	 * Joins the parts in argument order.
	 */
	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p.length;
		byte[] r = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
