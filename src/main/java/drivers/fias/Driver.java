package drivers.fias;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * Driver for FIAS interface.
 * 
 * The following events are emitted:
 *  =connection.online
 *  =connection.offline
 *  =guest.in
 *  =guest.in.dbswap
 *  =guest.change
 *  =guest.change.dbswap
 *  =guest.out
 *  =guest.out.dbswap
 *  =msg
 *  =msg.{msgType.lowercase}
 * 
 */
public class Driver extends driverBase {
	/**
	 * The default port number for the socket communication.
	 */
	public static final int DEFAULTSOCKETPORT = 80;
	/**
	 * The capacity of the commands queue.
	 */
	public static final int COMMANDSQUEUESIZE = 256;
	/**
	 * Immediate shutdown of the driver in slave state.
	 */
	public static final boolean SHUTDOWNWHENSLAVE = true;

	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	private static final String MSG_LD_VN = "2.00";
	private static final String MSG_LD_IF = "MS";
	private static final String MSG_LD_RT = "255";
	private static final String MSG_LD_SUFFIX = "|V#" + MSG_LD_VN + "|IF" + MSG_LD_IF + "|RT" + MSG_LD_RT + "|";

	private String serverName = null;
	
	private boolean rawMessages = false;

	// configuration properties
	private String hostname;
	private int port;

	// internal data
	private Socket clientSocket;
	private BufferedWriter clientOut;
	private BufferedReader clientIn;

	private boolean firstLoop = true;
	private boolean linkStartReceived = false;

	private static final boolean debug = false;

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);

		serverName = name;

		try {
			hostname = config.get("host");
			if (hostname == null || hostname.isEmpty()) {
				throw new Exception("unknown host name");
			}
			try {
				port = Integer.parseInt(config.get("port"));
			} catch (Exception e) {
				throw new Exception("port not specified");
			}
			
			rawMessages = Boolean.parseBoolean(config.get("rawmessages"));
			
			connect();

			firstLoop = true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getMessage());
			end();
			return false;
		}

		return true;
	}

	private void connect() throws IOException {
		// create socket
		messageLog("Connecting to " + hostname + ":" + port);
		try {
			clientSocket.close();
		} catch (Exception e) {
			// ignore
		}
		clientSocket = new Socket();
		clientSocket.connect(new InetSocketAddress(hostname, port), 10000);
		clientSocket.setSoTimeout(3000);
		clientOut = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "ASCII"));
		clientIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ASCII"));

		// set flags
		linkStartReceived = false;
	}

	public boolean end() {
		try {
			clientSocket.close();
		} catch (Exception e) {
		}

		ioWrite("connection", "offline");
		
		return true;
	}

	public boolean loop() {
		try {
			StringBuilder msg = null;

			try {
				for (int c; (c = clientIn.read()) >= 0;) {
					if (c == STX) {
						msg = new StringBuilder();
					} else if (msg != null) {
						if (c == ETX) {
							// received new message
							processMsg(msg.toString().trim());
							return true;
						}
						// skip control characters below 0x20
						if (c >= 0x20) {
							msg.append((char)c);
						}
					}
				}
				// end of stream
				throw new Exception("stream closed");
			} catch (SocketTimeoutException e) {
				// timeout
				String[] date_time = getDateAndTime();
				if (!linkStartReceived) {
					// no Link Connection started by other side, send LS
					write("LS|DA" + date_time[0] + "|TI" + date_time[1] + "|");
				} else {
					// connection started, periodically send LA
					clientSocket.setSoTimeout(30000);
					write("LA|DA" + date_time[0] + "|TI" + date_time[1] + "|");
				}
				return linkStartReceived;
			}
		} catch (Exception e) {
			// exception
			errorLog("Loop exception - " + e.getLocalizedMessage());
			ioWrite("connection", "offline");

			sleep(1000);
			try {
				connect();
			} catch (Exception e1) {
				// ok, just retry after a second...
			}

			if (firstLoop) {
				firstLoop = false;

				return true;
			}

			return false;
		}
	}

	private void processMsg(String msg) throws IOException, JSONException {
		if (isVerboseLog()) {
			messageLog("<<< " + msg);
		}
		// parse record
		Record r = Record.parse(msg);

		if ("LS".equals(r.type)) {
			// Link Start; send Link Data and Link Record to subscribe to device
			linkStartReceived = true;
			String[] date_time = getDateAndTime();
			write("LD|DA" + date_time[0] + "|TI" + date_time[1] + MSG_LD_SUFFIX);
			write("LR|RIGI|FLRNG#GNGLGVGGGSSF|");
			write("LR|RIGC|FLRNG#GNGLGVGGGSRO|");
			write("LR|RIGO|FLRNG#GSSF|");
			write("LA|DA" + date_time[0] + "|TI" + date_time[1] + "|");
				// ...and confirm that we are also alive
		} else if ("LA".equals(r.type)) {
			// Link Alive; mark connection as online
			ioWrite("connection", "online");
		} else if ("GI".equals(r.type)
				|| "GC".equals(r.type)) {
			// GI and GC - Guest Data
			// create a replica of r
			Record rG = Record.parse(msg);

			// rename the fields
			rG.renameField("G#", "reservationNumber")
			  .renameField("RN","room")
			  .renameField("GS", "share")
			  .renameField("CS", "classOfService")
			  .renameField("DA", "date")
			  .renameField("G+", "profileNumber")
			  .renameField("GA", "arrivalDate")
			  .renameField("GD", "departureDate")
			  .renameField("GF", "firstName")
			  .renameField("GG", "groupNumber")
			  .renameField("GL", "language")
			  .renameField("GN", "name")
			  .renameField("GT", "title")
			  .renameField("GV", "vip")
			  .renameField("MR", "minibarRights")
			  .renameField("TI", "time")
			  .renameField("TV", "tvRights")
			  .renameField("VR", "videoRights")
			  .renameField("WS", "workstationId");

			// database swap flag
			boolean swap = rG.has("SF");

			// event name
			String evName = "GI".equals(rG.type) ? "guest.in" : "guest.change";

			// mark events sent during a database swap
			if (swap) {
				evName = evName + ".dbswap";
			}

			// transform "share"
			if (rG.has("share")) {
				String share = rG.getString("share");
					// "Y" for shared guest
					// "N" for non-shared guest
					// "M" for master guest
					// "S" for slave guest
				    // omitted if status is not known
				rG.put("share", share.equalsIgnoreCase("Y"));
			}
 
			// enqueue telegram
			ioWriteForced(evName, rG.toString());
		} else if ("GO".equals(r.type)) {
			// GO - Guest Checkout
			// create a replica of r
			Record rG = Record.parse(msg);

			// rename the fields
			rG.renameField("G#", "reservationNumber")
			  .renameField("RN", "room")
			  .renameField("GS", "share")
			  .renameField("DA", "date")
			  .renameField("TI", "time")
			  .renameField("WS", "workstationId");

			// database swap flag
			boolean swap = rG.has("SF");

			// event name
			String evName = "guest.out";

			// mark events sent during a database swap
			if (swap) {
				evName = evName + ".dbswap";
			}

			// transform "share"
			if (rG.has("share")) {
				String share = rG.getString("share");
					// "Y" for shared guest
					// "N" for non-shared guest
					// "M" for master guest
					// "S" for slave guest
				rG.put("share", share.equalsIgnoreCase("Y"));
			}
 
			// enqueue telegram
			ioWriteForced(evName, rG.toString());
		}

		// add raw or parsed message
		if (rawMessages) {
			ioWriteForced("msg", msg);
		} else {
			ioWriteForced("msg." + r.type.toLowerCase(Locale.ENGLISH), r.toString());
		}
	}

	private void write(String msg) throws IOException {
		if (isVerboseLog()) {
			messageLog(">>> " + msg);
		}
		clientOut.write(STX);
		clientOut.write(msg);
		clientOut.write(ETX);
		clientOut.flush();
	}

	private String[] getDateAndTime() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
		Date d = new Date();
		return new String[] {dateFormat.format(d), timeFormat.format(d)};
	}

	// Logging methods
	@Override
	protected void messageLog(String message) {
		super.messageLog("[" + serverName + "] " + message);
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog("[" + serverName + "] " + message);
	}

	public void command(String name, String value) {
		try {
			// execute command
			if (name.equals("msg")) {
				for (int i = 0; ; i++) {
					try {
						write(value);
						break;
					} catch (IOException e) {
						if (i > 2) {
							throw e;
						}
					}
				}
			}
		} catch (Exception e) {
			errorLog("Error executing command " + name + "=" + value + ": " + e.getLocalizedMessage());
		}
	}
	
  public String user(String session, String user, String id, HashMap<String, String> fields) {
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep + 1);

		command(cmd, value);

		return "";
	}
}
