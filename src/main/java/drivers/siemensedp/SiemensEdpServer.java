/*
 * Serves one panel connection at a time on a single port: run accepts sockets, serve reads
 * length-prefixed frames and passes each parsed frame to handle, which answers connection and poll
 * frames, acknowledges events and hands event records to decodeEvent for datapoint writes. Other
 * threads queue outgoing frames with addCommandToExecutionList, and the commands list they share
 * with this thread is guarded by its own lock. Queued commands leave only on the commands socket,
 * and only after a connection-establish frame has set panelId, since every command is addressed to
 * it. Clearing run stops both loops, which check it on each pass.
 */
package drivers.siemensedp;

import com.raldabex.Configuration;
import com.raldabex.raldabex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Siemens EDP server thread, one for the events socket and one for the commands socket;
 * the panel connects to both.
 *
 * Frames received from the panel (major/minor):
 *   0x01/0x02 connection establish -> 0x01/0x03 reply, 0x01/0x00 poll -> 0x01/0x01 reply;
 *   both replies carry 8 bytes: the polling time in ms (uint32 LE) and 4 reserved bytes.
 *   0x02/0x00 event (events socket) -> 0x02/0x01 ack (one byte 0x06).
 *   Event data: ASCII record KIND|TYPE|NUMBER|STATE|TEXT, KIND EVENT (a change) or STATE (refresh), e.g.
 *   EVENT|ZONE|12|ALARM|Hall, STATE|AREA|1|UNSET|Office, EVENT|OUTPUT|3|ON|Siren, STATE|VERSION|API|2.1
 *   0x04/0x01 command ack (commands socket), one result byte, logged.
 * Frames sent on the commands socket, every commands polling time:
 *   0x04/0x00 panel command [COMMAND_TYPE][number, 2 bytes big-endian];
 *   0x0A/0x00 XML command: at connection, with startupevents, the refresh request
 *   <request><version/><refresh lastzone="N"/></request>; the panel answers with STATE events.
 * A connection silent for 3 polling times is dropped.
 */
public class SiemensEdpServer extends Thread {

	/**
	 * Selects which frame builder sendCommands uses for a queued command: a panel command frame or
	 * an XML command frame.
	 */
	public enum MAJOR_CODE {
		PANEL_COMMAND, XML_COMMAND
	}

	/**
	 * Command codes sent as the first byte of panel command data; the constructor narrows each int
	 * to a byte.
	 */
	public enum COMMAND_TYPE {
		INHIBIT_ZONES(0x01), DE_INHIBIT_ZONES(0x02), ISOLATE_ZONES(0x03), DE_ISOLATE_ZONES(0x04),
		SET_AREA(0x10), PART_SET_A_AREA(0x11), PART_SET_B_AREA(0x12), UNSET_AREA(0x13),
		SET_OUTPUTS(0x20), RESET_OUTPUTS(0x21);

		private final byte value;

		COMMAND_TYPE(int value) {
			this.value = (byte)value;
		}

		public byte getByteValue() {
			return value;
		}
	}

	/**
	 * Cleared from another thread to stop; run checks it after each one-second accept timeout and
	 * serve after each read timeout, so it is volatile to be seen across threads.
	 */
	volatile boolean run = true;

	private final Driver driver;
	private final Driver.SOCKET_TYPE type;
	private final int port;
	/**
	 * Own device address as 4 little-endian bytes, used as the source id of every reply and
	 * command.
	 */
	private final byte[] ownId;
	/**
	 * Sent back in connection and poll replies, and also sets the silence limit (three times this)
	 * and the command send interval.
	 */
	private final int pollingTimeMilli;
	/**
	 * Filled by other threads and drained by this one; every access is synchronized on the list
	 * itself.
	 */
	private final LinkedList<Command> commands = new LinkedList<Command>();
	/**
	 * Sequence number of outgoing commands, incremented before each send; only this thread touches
	 * it.
	 */
	private int sequence = 0;
	private byte[] panelId = null;		//source id of the connected panel

	/**
	 * Picks port, own address and polling time from the driver settings of the given socket type;
	 * as a daemon the thread does not keep the JVM running.
	 */
	public SiemensEdpServer(Driver d, Driver.SOCKET_TYPE t) {
		driver = d;
		type = t;
		port = (t == Driver.SOCKET_TYPE.EVENTS) ? d.eventsSocketPort : d.commandsSocketPort;
		ownId = le4((t == Driver.SOCKET_TYPE.EVENTS) ? d.eventsDeviceAddress : d.commandsDeviceAddress);
		pollingTimeMilli = (t == Driver.SOCKET_TYPE.EVENTS) ? d.eventsPollingTimeMilli : d.commandsPollingTimeMilli;
		setDaemon(true);
		setName(Driver.driverName + "-" + t.name().toLowerCase());
	}

	/**
	 * Can be called from any thread; the command waits for the next send interval of an
	 * established commands connection.
	 */
	void addCommandToExecutionList(MAJOR_CODE m, byte[] data) {
		synchronized (commands) {
			commands.add(new Command(m, data));
		}
	}

	/**
	 * Accept waits at most one second so the run flag is rechecked; a failed bind or other server
	 * error ends the thread after logging.
	 */
	public void run() {
		ServerSocket server = null;
		try {
			server = new ServerSocket();
			server.bind(new InetSocketAddress(port));
			server.setSoTimeout(1000);
			raldabex.messageLog("SiemensEdp: " + type + " server listening on port " + port);
			while (run) {
				Socket s;
				try {
					s = server.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				raldabex.messageLog("SiemensEdp: " + type + " connection from " + s.getInetAddress().getHostAddress());
				try {
					// The next accept happens only after serve returns, and an error there closes
					// just that socket, not the server.
					serve(s);
				} catch (Exception e) {
					raldabex.errorLog("SiemensEdp: " + type + " connection error: " + e);
				} finally {
					try { s.close(); } catch (Exception e) { }
				}
				raldabex.messageLog("SiemensEdp: " + type + " connection closed");
			}
		} catch (Exception e) {
			raldabex.errorLog("SiemensEdp: " + type + " server error on port " + port + ": " + e);
		} finally {
			try { if (server != null) server.close(); } catch (Exception e) { }
		}
	}

	private void serve(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		// Counted from connection start, so a panel that never sends is dropped after three
		// polling times.
		long lastReceived = System.currentTimeMillis();
		// Zero lets the first send check pass as soon as panelId is set.
		long lastCommands = 0;
		// Reset per connection so no command goes to the panel of an earlier connection before
		// this one establishes.
		panelId = null;
		// The short read timeout turns the loop into a tick that also handles the silence check
		// and command sending.
		s.setSoTimeout(250);

		// Queued at every commands connection; it goes out with the first command batch after the
		// establish frame.
		if (type == Driver.SOCKET_TYPE.COMMANDS && driver.startupEvent) {
			String xml = "<request><version/><refresh lastzone=\"" + driver.forcedLastZone + "\"/></request>";
			addCommandToExecutionList(MAJOR_CODE.XML_COMMAND, xml.getBytes(StandardCharsets.US_ASCII));
		}

		while (run) {
			int b0;
			try {
				b0 = in.read();
			} catch (SocketTimeoutException e) {
				// -2 marks a timeout, kept apart from -1, end of stream, which ends the
				// connection.
				b0 = -2;
			}
			if (b0 == -1) return;
			long now = System.currentTimeMillis();
			if (b0 >= 0) {
				// Longer timeout while the rest of the frame arrives, restored to 250 ms
				// afterwards.
				s.setSoTimeout(5000);
				// Two-byte little-endian length, first byte low: 0x10 then 0x00 gives 16, so the
				// buffer is 18 bytes, the two length bytes and 16 more.
				int length = b0 | (in.readUnsignedByte() << 8);
				byte[] frame = new byte[2 + length];
				frame[0] = (byte)b0;
				frame[1] = (byte)(length >> 8);
				in.readFully(frame, 2, length);
				s.setSoTimeout(250);
				lastReceived = now;
				// The parser takes the frame as a hex string, so it is converted first.
				handle(MessageManager.parseMessageFrame(Driver.bytesToHex(frame)), out);
			} else if (now - lastReceived > 3L * pollingTimeMilli) {
				raldabex.errorLog("SiemensEdp: " + type + " connection silent, dropped");
				return;
			}
			// Queued commands are flushed at most once per polling time, and never before the
			// establish frame has given panelId.
			if (type == Driver.SOCKET_TYPE.COMMANDS && panelId != null && now - lastCommands >= pollingTimeMilli) {
				lastCommands = now;
				sendCommands(out);
			}
		}
	}

	private void handle(MessageFrameV2 f, OutputStream out) throws Exception {
		// Masked so codes compare as 0..255 rather than as signed bytes.
		int major = f.getMajorFunctionCode() & 0xFF;
		int minor = f.getMinorFunctionCode() & 0xFF;
		// Reply data: polling time as 4 little-endian bytes, then 4 bytes left zero; 1000 ms gives
		// E8 03 00 00 00 00 00 00.
		byte[] pollData = new byte[8];
		System.arraycopy(le4(pollingTimeMilli), 0, pollData, 0, 4);

		if (major == 0x01 && minor == 0x02) {
			// Stored so sendCommands can address commands; each reply goes to the frame's source
			// id and echoes its sequence number.
			panelId = f.getSourceId();
			send(out, MessageManager.createTcpConnectionEstablishReply((byte)0, f.getSequenceNumber(), ownId, f.getSourceId(), pollData));
		} else if (major == 0x01 && minor == 0x00) {
			send(out, MessageManager.createTcpConnectionPollReply((byte)0, f.getSequenceNumber(), ownId, f.getSourceId(), pollData));
		} else if (major == 0x02 && minor == 0x00) {
			decodeEvent(f.getData());
			send(out, MessageManager.createSiaEventAck((byte)0, f.getSequenceNumber(), ownId, f.getSourceId(), new byte[] { 0x06 }));
		} else if (major == 0x04 && minor == 0x01) {
			if (Configuration.verboseLog) raldabex.messageLog("SiemensEdp: command ack " + Driver.bytesToHex(f.getData()));
		} else {
			raldabex.errorLog("SiemensEdp: " + type + " unexpected frame " + major + "/" + minor);
		}
	}

	private void sendCommands(OutputStream out) throws Exception {
		while (true) {
			Command c;
			synchronized (commands) {
				// The lock is held only for the poll, so socket writes never block threads adding
				// commands.
				c = commands.poll();
			}
			// Drains the whole queue in one call.
			if (c == null) return;
			// Each command gets the next sequence number, sent as 4 little-endian bytes.
			sequence++;
			if (c.getMajorCode() == MAJOR_CODE.PANEL_COMMAND)
				send(out, MessageManager.createCommand((byte)0, le4(sequence), ownId, panelId, c.getCommandData()));
			else
				send(out, MessageManager.createXmlCommand((byte)0, le4(sequence), ownId, panelId, c.getCommandData()));
		}
	}

	//Decode an event record into datapoints
	private void decodeEvent(byte[] data) {
		// Splits the record into fields on the given separators; fewer than four fields is logged
		// and ignored.
		ArrayList<byte[]> parts = Driver.splitByteArrayOnPattern(data, (byte)'|', (byte)'\n');
		if (parts.size() < 4) {
			raldabex.errorLog("SiemensEdp: event not understood: " + new String(data, StandardCharsets.US_ASCII));
			return;
		}
		// Kind is compared upper-case and the other fields lower-case; the text keeps its case for
		// display.
		String kind = new String(parts.get(0), StandardCharsets.US_ASCII).trim().toUpperCase();
		String objType = new String(parts.get(1), StandardCharsets.US_ASCII).trim().toLowerCase();
		String number = new String(parts.get(2), StandardCharsets.US_ASCII).trim().toLowerCase();
		String state = new String(parts.get(3), StandardCharsets.US_ASCII).trim().toLowerCase();
		String text = (parts.size() > 4) ? new String(parts.get(4), StandardCharsets.US_ASCII).trim() : "";
		// Only EVENT records count as changes; STATE refresh records pass change = false to the
		// writes.
		boolean change = kind.equals("EVENT");
		// EVENT|ZONE|12|ALARM|Hall gives prefix zone.12. and writes zone.12.alarm = 1 as a change.
		String prefix = objType + "." + number + ".";

		// Change records are also written whole to the event datapoint.
		if (change) driver.ioWriteInternal("event", new String(data, StandardCharsets.US_ASCII).trim(), true);

		switch (objType) {
			case "zone":
				// Zone states come in pairs, alarm/normal, inhibit/de_inhibit and
				// isolate/de_isolate, mapped to 1/0 on their datapoints; any other zone state
				// writes nothing but still reaches the text step.
				if (state.equals("alarm") || state.equals("normal"))
					driver.ioWriteInternal(prefix + "alarm", state.equals("alarm") ? "1" : "0", change);
				else if (state.equals("inhibit") || state.equals("de_inhibit"))
					driver.ioWriteInternal(prefix + "mode.inhibit", state.equals("inhibit") ? "1" : "0", change);
				else if (state.equals("isolate") || state.equals("de_isolate"))
					driver.ioWriteInternal(prefix + "mode.isolate", state.equals("isolate") ? "1" : "0", change);
				break;
			case "area":
				// Area alarm/normal map to 1/0; any other state, such as unset, is written as is
				// to the mode datapoint.
				if (state.equals("alarm") || state.equals("normal"))
					driver.ioWriteInternal(prefix + "alarm", state.equals("alarm") ? "1" : "0", change);
				else
					driver.ioWriteInternal(prefix + "mode", state, change);
				break;
			case "output":
				// Any output state other than on writes 0.
				driver.ioWriteInternal(prefix + "value", state.equals("on") ? "1" : "0", change);
				break;
			case "version":
				// STATE|VERSION|API|2.1 writes version.api = 2.1 and the driver variable ending in
				// .version.api, then returns so no text is shown.
				driver.ioWriteInternal("version." + number, state, change);
				driver.varSetDriver(Driver.driverName.toLowerCase() + ".version." + number, state);
				return;
			default:
				// Unknown types also return before the text step.
				raldabex.errorLog("SiemensEdp: event type not understood: " + objType);
				return;
		}
		// The record text becomes the value of the UI element named after type and number, such as
		// zone.12, which is made visible.
		if (driver.gui && !text.isEmpty()) {
			driver.uiSetVisible(objType + "." + number, "true");
			driver.uiSetValue(objType + "." + number, text);
		}
	}

	private void send(OutputStream out, MessageFrameV2 f) throws Exception {
		// Flushed per frame so replies and commands are not held in a buffer.
		out.write(f.getBytesForTransmission());
		out.flush();
	}

	private static byte[] le4(int v) {
		// Little-endian, low byte first.
		return new byte[] { (byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24) };
	}
}
