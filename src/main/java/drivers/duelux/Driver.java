/*
 * Drives a lighting gateway over a TCP socket using a small framed request/reply protocol in two
 * dialects, chosen in init from the id string the gateway reports (gatewayModel 0 or 1). init
 * reads the configuration, checks the connection, reserves a share of the shared I/O limit, loads
 * the gateway's configuration file and runs one poll. The host then calls loop repeatedly; each
 * call re-reads that file when its timestamp changes and polls memory blocks, publishing a value
 * through ioWrite and deviceSet only when it differs from the copy cached in the state arrays or
 * the per-object maps. user and command turn data-point writes into memory writes at computed
 * addresses. All device traffic goes through the synchronized readRAM, readFLASH and writeRAM
 * methods, which build a checksummed frame, send it, check the reply, and drop the socket on
 * failure so the next call reconnects.
 */
package drivers.duelux;

import com.raldabex.driverBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds one gateway connection plus two sets of state: flat byte caches for model 0, and
 * hashtables of parsed objects with per-channel address ranges for model 1. Which set is used
 * depends only on gatewayModel, which init sets once.
 */
public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 80;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	
	public static final String[] WEBOBJECTS = new String[] { "button", "buttonicon", "buttonimage", "dimmer", "rgb" };	
		
	/**
	 * Indexed by the input type code read from the gateway. Codes 1 to 3 are treated as digital
	 * and 4 as analog, and the same index gives the text used in log lines and detected events.
	 */
	private static final String[] INPUT_TYPE_NAME = new String[] { "generic", "push-button", "switch", "occupancy sensor", "light sensor" };		
	
	/**
	 * Target spacing between loop calls. loop sleeps off whatever is left of this period since the
	 * previous call.
	 */
	private static final int POLL_INTERVAL_MILLIS = 100;	
	/**
	 * These three intervals are compared against the millisecond timestamp loop passes to the
	 * polling methods. Slower data is only read when its own timer has run out, and commands reset
	 * a timer to 0 to force a re-read on the next poll.
	 */
	private static final int SETPOINT_DELAY_FADE_LOOP_INTERVAL_MILLIS = 10000;
	private static final int CONTROL_GEAR_ON_TIME_LOOP_INTERVAL_MILLIS = 60000;
	private static final int DIAGNOSTIC_STATE_LOOP_INTERVAL_MILLIS = 4000;
	
	private String name = null;
	/**
	 * Built in init from the host and port settings. It also serves as the lock object for socket
	 * setup and byte transfer in readCommBytes and writeCommBytes.
	 */
	private InetSocketAddress address = null;	
	/**
	 * Opened lazily by whichever comm method runs first. closeComm sets it back to null, and null
	 * is the only signal that a reconnect is needed.
	 */
	private Socket socket = null;
	private BufferedInputStream bin;
	private BufferedOutputStream bout;
	
	private boolean online = false;
	/**
	 * Stays false until the first loop call completes. The ioWrite override and every deviceSet
	 * call read it: before then, writes carry no events unless startupEvents is set, and deviceSet
	 * also gets a display label.
	 */
	private boolean initialized = false;
	private boolean startupEvents = false;
	
	/**
	 * -1 until init matches the gateway id string; afterwards 0 or 1 selects the polling and
	 * command dialect. Any other value makes the switches in loop and command do nothing.
	 */
	private int gatewayModel = -1;

	private boolean pollAreasSetpointAndDelayConfiguration = false;
	private boolean groupSystemtopoDiscovery = true;
	private boolean outputSystemtopoDiscovery = true;	
	/**
	 * Upper bound on how many command slots model 0 polls. The commands setting can only lower it,
	 * to a value from 0 up to the current 64.
	 */
	private int commandsLimit = 64;
	private boolean detectEvents = false;
	private boolean toolsProxy = false;
	/**
	 * Set in init only if the matching log file already exists and is writable. Each comm method
	 * clears its flag for good the first time the file is no longer writable.
	 */
	private boolean readCommDump = false;
	private boolean writeCommDump = false;
			
	/**
	 * Start of the current poll period, advanced by loop's pacing logic.
	 */
	private long loopTimemillis = 0;
	private long controlGearOnTimeLoopTimemillis = 0;
	private long setpointDelayFadeLoopTimemillis = 0;	
	private long diagnosticStateLoopTimemillis = 0;	

	
	/**
	 * Model 0 input table: 64 modules of 9 type bytes, copied from gateway memory by
	 * inputDiscovery. Byte j gives the type of sub-input j+1; only the first 8 are reported, but
	 * all 9 are scanned in the diagnostic pass.
	 */
	private byte[][] inputType = new byte[64][9]; 
	/**
	 * Marks which of the 64 model 0 outputs the gateway reported as present. Outputs not marked
	 * are neither polled nor accepted as command targets.
	 */
	private boolean[] lampsOnField = new boolean[64];
	
	/**
	 * Last raw bytes seen per model 0 block, compared byte by byte on each poll so that only
	 * changes are published. resetConfigAndStateDlcp fills them with -1, so the first poll reports
	 * every value that does not read as 0xFF.
	 */
	private byte[] aiState = new byte[128];
	private byte[] diState = new byte[128];
	private byte[] cState = new byte[128];
	private byte[] oState = new byte[128];
	private byte[] gState = new byte[128];
	/**
	 * Last two lock bytes read for model 0 groups.
	 */
	private byte[] gStop = new byte[2];	
	/**
	 * Four bytes per output: the last on-time counter read for each of 64 outputs.
	 */
	private byte[] toState = new byte[256];
	/**
	 * Two bytes per area scenario, 16 areas times 8 scenarios, laid out like the gateway block
	 * they mirror.
	 */
	private byte[] setpointState = new byte[256];
	private byte[] delayState = new byte[256];
	private byte[] autoState = new byte[16];
	private byte[] presenceState = new byte[16];
	
	/**
	 * Only the first two bytes of the 4-byte broadcast block are cached here; the fade bytes go
	 * into fadeState.
	 */
	private byte[] broadcastState = new byte[2];
	/**
	 * Bytes 0 and 1 hold the broadcast fade time. Bytes 2 to 33 hold the fade times of the 16
	 * groups, two bytes each, which is why group code adds 2 to its index.
	 */
	private byte[] fadeState = new byte[34];
		
	private byte[] iFault = new byte[128];
	private byte[] oFault = new byte[128];
	
	/**
	 * Last non-zero percentage level seen per group and output. A plain "on" command restores this
	 * level and falls back to 100 when it is null.
	 */
	private Integer[] gValue = new Integer[64];
	private Integer[] oValue = new Integer[64];	
	private Integer broadcastValue = null;
	

	
	/**
	 * Timestamp from the header of the last configuration file that was parsed. The file is only
	 * downloaded again when the header carries a different value.
	 */
	private long equFileTs = 0;
	/**
	 * System.nanoTime of the last header check. It limits checks to once a minute for model 0 and
	 * once every four seconds for model 1.
	 */
	private long equPollTs = 0;
	/**
	 * Zero-based sets filled from the model 0 configuration file. Polling skips groups, areas and
	 * commands not listed. definedAreasScenarios uses bit area*8+scenario.
	 */
	private BitSet definedGroups = new BitSet();
	private BitSet definedAreas = new BitSet();
	private BitSet definedAreasScenarios = new BitSet();
	private BitSet definedCommands = new BitSet();

	
	// DLCP4 fields
	
	private Hashtable<String, ControlDevice> controlDevicesDlcp4 = new Hashtable<String, ControlDevice>();
	/**
	 * Hashtable entry sets are live views, so these sets stay valid across the clear-and-reload in
	 * resetConfigAndStateDlcp4. Polling iterates them directly.
	 */
	private Set<Entry<String, ControlDevice>> controlDevicesSetDlcp4 = controlDevicesDlcp4.entrySet();
	private Hashtable<String, ControlDeviceInstance> controlDeviceInstancesDlcp4 = new Hashtable<String, ControlDeviceInstance>();
	private Set<Entry<String, ControlDeviceInstance>> controlDeviceInstancesSetDlcp4 = controlDeviceInstancesDlcp4.entrySet();
	/**
	 * Per-channel highest control-device address found in the configuration. Polling uses these
	 * maxima to size each block read, so devices above them are never read.
	 */
	private byte[] cdRangeDlcp4 = new byte[4];
	/**
	 * Highest device address per channel and per analog instance slot, up to 32 slots. Each
	 * nonzero entry causes one block read.
	 */
	private byte[][] aiRangeDlcp4 = new byte[4][32];
	private byte[] diRangeDlcp4 = new byte[4];
	
	private Hashtable<String, ControlGear> controlGearsDlcp4 = new Hashtable<String, ControlGear>();
	private Set<Entry<String, ControlGear>> controlGearsSetDlcp4 = controlGearsDlcp4.entrySet();	
	/**
	 * Highest control-gear address per channel, and the highest one that also carries colour data.
	 * The colour maximum sizes the separate colour block read.
	 */
	private byte[] cgRangeDlcp4 = new byte[4];
	private byte[] cgColorRangeDlcp4 = new byte[4];
		
	private Hashtable<String, Group> groupsDlcp4 = new Hashtable<String, Group>();
	private Set<Entry<String, Group>> groupsSetDlcp4 = groupsDlcp4.entrySet();
	private byte[] groupRangeDlcp4 = new byte[4];	
	private byte[] groupColorRangeDlcp4 = new byte[4];
	
	private Hashtable<String, Command> commandsDlcp4 = new Hashtable<String, Command>();
	private Set<Entry<String, Command>> commandsSetDlcp4 = commandsDlcp4.entrySet();
	/**
	 * Highest command number found; it sets how many bytes polling reads from the command block.
	 */
	private int commandRangeDlcp4;
	/**
	 * One broadcast object per channel. Entries are rebuilt with channel numbers 1 to 4 whenever
	 * the configuration is reloaded.
	 */
	private Broadcast[] broadcastsDlcp4 = new Broadcast[4];
	
	private  Hashtable<String, AreaScenario> areaScenariosDlcp4 = new  Hashtable<String, AreaScenario>();
	private  Set<Entry<String, AreaScenario>> areaScenariosSetDlcp4 = areaScenariosDlcp4.entrySet();	
	private  Hashtable<String, AreaScenarioGroup> areaScenarioGroupsDlcp4 = new  Hashtable<String, AreaScenarioGroup>();
	private  Set<Entry<String, AreaScenarioGroup>> areaScenarioGroupsSetDlcp4 = areaScenarioGroupsDlcp4.entrySet();	
	/**
	 * Highest area number found. Zero skips area polling altogether.
	 */
	private int areaRangeDlcp4;
	
	/**
	 * Shared by every driver instance in the process. It holds the number of whole I/O units
	 * reserved from the base so far, plus the share each loaded gateway claims in hundredths.
	 */
	private static int ioLimitsReserved = 0;
	private static HashMap<String, Integer> ioLimitsPercentilesPerGateway = new HashMap<String, Integer>();
	

	/**
	 DESCRIPTION: Driver loader and initialization method.
	     CONTEXT: Called by the _io_ or _admin_ applications.
	 PARAMETERS: <name> is the driver loaded name, <config> is the HashMap with configuration parameters.
	    RETURNS: true if the driver identifies a real device and the configuration allows its correct functioning.
	*/
	
	public boolean init(String name, HashMap<String, String> config)
	{
		// The base class is initialised first, so logging and I/O writes are available for the
		// rest of init.
		super.init(name);
		this.name = name;

		try {

			// Each boolean setting keeps its field default when absent. Boolean.parseBoolean turns
			// anything other than "true" (any case) into false.
			String s;
			
			// Read configuration parameters, start polling
			
			if ((s = config.get("startupevents")) != null) 
				startupEvents = Boolean.parseBoolean(s);
			
			if ((s = config.get("detectevents")) != null) 
				detectEvents = Boolean.parseBoolean(s);
			
			if ((s = config.get("areasconfiguration")) != null) 
				pollAreasSetpointAndDelayConfiguration = Boolean.parseBoolean(s);
			
			if ((s = config.get("groupdiscovery")) != null) 
				groupSystemtopoDiscovery = Boolean.parseBoolean(s);
			
			if ((s = config.get("outputdiscovery")) != null) 
				outputSystemtopoDiscovery = Boolean.parseBoolean(s);
						
			// A non-numeric or out-of-range value leaves commandsLimit at 64. The check means the
			// setting can only lower the limit.
			if ((s = config.get("commands")) != null) {
				try {
					int i = Integer.parseInt(s);
					if ((i >= 0) && (i <= commandsLimit)) commandsLimit = i;					
				} catch (Exception e) { ; }
			}
			
			// Registers this instance as the tools proxy under its name. end unregisters it with
			// the same name.
			if (((s = config.get("toolsproxy")) != null) && (Boolean.parseBoolean(s) == true)) {
				toolsProxy = true;
				registerDueluxHook(name, this, true);
			}

			if ((s = config.get("toolspassword")) != null) {
				// Registers under a key made of the driver name, a colon and the password, for
				// example "gw1:secret" for name "gw1".
				registerDueluxFxpXtHook(new StringBuilder().append(name).append(":").append(s).toString(), this);
			}

			// Both host and port are required. A missing or non-numeric port throws, which the
			// catch below turns into an offline result.
			address = new InetSocketAddress(config.get("host"), Integer.parseInt(config.get("port")));
			
			// readCommBytes(0) opens the socket and discards pending input. A null result means
			// the gateway could not be reached, and init fails without any further traffic.
			if (readCommBytes(0) != null) {
				
				// Dumping is only enabled when the log file already exists and is writable,
				// because File.canWrite returns false for a missing file.
				if (new File("logs", new StringBuilder().append(name).append(".readcomm.log").toString()).canWrite())
					readCommDump = true;

				if (new File("logs", new StringBuilder().append(name).append(".writecomm.log").toString()).canWrite())
					writeCommDump = true;
								
				if (groupSystemtopoDiscovery || outputSystemtopoDiscovery)
					enableSystemtopoDiscovery();										
				
				// Verify sufficient license limits to start up
				
				synchronized(ioLimitsPercentilesPerGateway) {
					
					int licensePercentileCounter = 0; 
					int licenseCounter = 0;
				
					// The id reply is compared as text. An unrecognised id, or a null reply that
					// makes this constructor throw, fails init.
					String sid = new String(readAuxId());				
				
					if (sid.equals("DLCP 4CH")) {
						gatewayModel = 1;
						// A gateway claims a share in hundredths of one I/O unit: 100 for this id
						// and 25 for the others.
						ioLimitsPercentilesPerGateway.put(name, 100);
					} else if (sid.equals("DLCP 1CH")) {
						gatewayModel = 1;
						ioLimitsPercentilesPerGateway.put(name, 25);
					} else if (sid.equals("DLCP    ")) {
						gatewayModel = 0;
						ioLimitsPercentilesPerGateway.put(name, 25);					
					} else {
						errorLog("DLCP model not supported");
						throw new Exception("DLCP model not supported");				
					}		
				
					for (Entry<String, Integer> entry : ioLimitsPercentilesPerGateway.entrySet())
						licensePercentileCounter += entry.getValue();
					
					// Shares are summed over every loaded gateway and rounded up to whole units.
					// For example, three gateways at 25 and one at 100 give 175, so two units are
					// needed.
					licenseCounter = (int)Math.ceil(licensePercentileCounter / 100.0);
				
					// Only the shortfall is requested. If the base grants less than that, the
					// error point is set and init fails. The gateway's share stays in the map
					// either way.
					if (licenseCounter > ioLimitsReserved) {
						ioLimitsReserved += ioLimitsReservationRequest(licenseCounter - ioLimitsReserved);
						if (licenseCounter > ioLimitsReserved) {
							ioWrite("error.iolimit", "1");
							throw new Exception("I/O license limit exceeded");
						}
					}
				}

				
				switch (gatewayModel) {
				
					// Model 0 starts from -1 caches, then reads the input and output tables and
					// the configuration file. All must succeed before the first poll; readEqu in
					// particular needs a valid header whose timestamp differs from the initial 0.
					case 0:		resetConfigAndStateDlcp();
								if (inputDiscovery() && outputDiscovery() && readEqu() && loop()) {
									online = true;
									ioWrite("connection", "online");
									return true;
								}
								break;
								
					// Model 1 needs its configuration file to parse before polling. The file
					// defines every object that polling and commands address.
					case 1:		if (readEquDlcp4() && loop()) {
									online = true;
									ioWrite("connection", "online");
									return true;
								}
								break;		
				}
							
			}

		} catch(Exception e) {
			// Any failure above falls through to the offline path below, which also closes the
			// socket.
			errorLog(new StringBuilder().append("Init exception: ").append(e).toString());
		}
		online = false;
		ioWrite("connection", "offline");
		closeComm();
		return false;
	}
	
	
	/**
	DESCRIPTION: Loop method.
	     CONTEXT: Called periodically by I/O or Admin applications only if the <init> method returned <true>.
	 PARAMETERS: None
	    RETURNS: false in case of abort or error, else true.
	*/

	public boolean loop()
	{
		
		// Taken before the sleep, so the polling timers compare against the start of this call.
		long now = System.currentTimeMillis();
				
		{
			// Sleeps until one poll interval has passed since the previous period start. For
			// example, if the period started at 1000 and now is 1030, it sleeps 70 ms and the next
			// period starts at 1100. After an overrun the period restarts at now.
			long sleepTime = loopTimemillis + POLL_INTERVAL_MILLIS - now;
			if (sleepTime > 0) {
				sleep(sleepTime);
				loopTimemillis += POLL_INTERVAL_MILLIS;
			} else 
				loopTimemillis = now;
		}

		try {
						
			switch (gatewayModel) {
			
				// readEqu returns at once unless a minute has passed since the last header check,
				// and it reloads only when the file timestamp changed. The poll then runs against
				// the current defined-object sets.
				case 0:		readEqu();
							pollingDlcp(now);
							break;
							
				// Same as above with a four-second check interval. A changed file clears and
				// rebuilds every model 1 object, so their cached states reset and are published
				// again by this same poll.
				case 1:		readEquDlcp4();
							pollingDlcp4(now);
		}
					
				
			// After the first complete poll, later writes raise events and deviceSet calls stop
			// passing labels.
			if (!initialized)
				initialized = true;

			return true;

		} catch(Exception e) {
			// Any I/O or parse failure aborts this poll. The host sees false, and the socket state
			// is left to the comm methods.
			if (isVerboseLog()) errorLog(new StringBuilder().append("Polling exception: ").append(e).toString());
			return false;
		} 
	}
	
	
	/**
	DESCRIPTION: Driver unloader and cleanup method.
	     CONTEXT: Called by the _io_ or _admin_ applications.
	 PARAMETERS: None
	    RETURNS: true if no error occurs.
	*/
		
	public boolean end()
	{
		// Unregisters the tools proxy hook whether or not the gateway is online.
		if (toolsProxy) 
			registerDueluxHook(name, this, false);
		
		// Only an online driver writes the offline state and closes the socket. After a failed
		// init, init has already done both.
		if (online) {
			online = false;
			ioWrite("connection", "offline");	
			closeComm();		
		}
		
		return true;
	}
	

	/**
	DESCRIPTION: Driver commands processing method
	     CONTEXT: Called by the _io_ or _admin_ applications.
	 PARAMETERS: <session> is the user interface session identifier/handler, <user> is the authenticated 
	             logged-in user name, <id> is the name to write to, <fields> is the HashMap with <key>,
	             <value> pairs from the user interface.	     
	    RETURNS: <null> in case of error, "" to continue propagating the command to the field devices or
	             a string with the result to stop ioMonitor from propagating the command and return the string
	             as a result of the user interface command. 
	*/
	
	public String user(String session, String user, String id, HashMap<String, String> fields) 
	{
		// The value follows the last dot of the id. For example, "g3.50%" becomes name "g3" and
		// value "50%", and "1.o2.time.5" becomes name "1.o2.time" and value "5". An id with no
		// dot, or with the dot first, returns null.
		int i = id.lastIndexOf('.');
		if (i > 0) {
			try {
				command(id.substring(0, i), id.substring(i+1));			
				// command logs its own failures instead of throwing, so this branch returns ""
				// even when the gateway write failed.
				return "";
			} catch(Exception e) {
				return null;
			}
		}
		return null;
	}
	

		
	/**
	DESCRIPTION: I/O driver command execution
	 PARAMETERS: name and value
	    RETURNS: nothing
	*/	
	
	public void command(String name, String value)
	{
		try {
			// Without a known model neither case matches and the command is silently ignored.
			switch (gatewayModel) {
					case 0:		commandDlcp(name, value); break;
					case 1:		commandDlcp4(name, value);
			}
		} catch (Exception e) { 
			// Range, parse and I/O errors from both dialects end here. The command is logged with
			// its name and value and then dropped.
			errorLog(new StringBuilder().append("Command error: ").append(name).append(" = ").append(value).append(": ").append(e.getMessage()).toString());
		}		
	}
	
	
	/**
	 * Proxy GET
	 */

	public void toolsProxyGet(OutputStream raw, Writer out, String file, String loginCookie)
	{
		InputStream instream = null;
		
		try
		{
			// Forwards the requested path to the gateway's own HTTP server on the socket host and
			// port.
			URL url = new URL("http", address.getHostString(), address.getPort(), file);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(600000);
			if (loginCookie != null)
				uc.setRequestProperty("Set-Cookie", new StringBuilder().append("login=").append(loginCookie).toString());
			
			// HttpURLConnection gives the status line as the value at index 0 with a null key.
			// Each header is copied as "key: value", and the first index where both key and value
			// are null ends the header block.
			for (int i = 0; ; i++) {
				String k = uc.getHeaderFieldKey(i), v = uc.getHeaderField(i);
				if (k != null)
					out.write(new StringBuilder().append(k).append(": ").append(v).append("\r\n").toString());
				else if (v != null)
					out.write(new StringBuilder().append(v).append("\r\n").toString());
				else {
					// The blank line that ends the header block is flushed before any body bytes
					// go to the raw stream.
					out.write("\r\n");
					out.flush();
					break;
				}
			}
			
			int code = uc.getResponseCode();
			// Error responses still forward their body, read from the error stream instead of the
			// input stream.
			instream = (code >= 200) && (code < 300) ? uc.getInputStream() : uc.getErrorStream();
			// Copies the body one byte at a time until end of stream. The caller's streams are
			// flushed but not closed here.
			for (;;) {
				int b = instream.read();
				if (b != -1)
					raw.write(b);
				else
					break;
			}
			raw.flush();
		} catch (Exception e) {
		} finally {
			// Exceptions are swallowed, so the client simply gets whatever was written before the
			// failure.
			try { instream.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Proxy POST
	 */
	
	public void toolsProxyPost(OutputStream raw, Writer out, String file, String loginCookie, String contentType, byte[] data)
	{
		InputStream instream = null;
		OutputStream outstream = null;
		
		try
		{
			URL url = new URL("http", address.getHostString(), address.getPort(), file);
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so a redirect reply and its Location header reach the
			// client unchanged.
			uc.setInstanceFollowRedirects(false);
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(600000);
			uc.setRequestMethod("POST");
			uc.setDoOutput(true);
			if (loginCookie != null)
				uc.setRequestProperty("Set-Cookie", new StringBuilder().append("login=").append(loginCookie).toString());
			uc.setRequestProperty("Content-Type", contentType);
			// The length is set from the buffered data, so the whole request body is sent in one
			// write below.
			uc.setRequestProperty("Content-Length", Integer.toString(data.length));
			
			outstream = uc.getOutputStream();
			outstream.write(data);
			outstream.flush();
						
			// Same header copy as in the GET proxy, except the blank line is written later, after
			// the response code has been read.
			for (int i = 0; ; i++) {
				String k = uc.getHeaderFieldKey(i), v = uc.getHeaderField(i);
				if (k != null)
					out.write(new StringBuilder().append(k).append(": ").append(v).append("\r\n").toString());
				else if (v != null)
					out.write(new StringBuilder().append(v).append("\r\n").toString());
				else 
					break;
			}
			
			int code = uc.getResponseCode();
			// Non-2xx replies forward the error stream's body, as in the GET proxy.
			instream = (code >= 200) && (code < 300) ? uc.getInputStream() : uc.getErrorStream();
			
			out.write("\r\n");
			out.flush();
						
			for (;;) {
				int b = instream.read();
				if (b != -1)
					raw.write(b);
				else
					break;
			}
			raw.flush();
			
		} catch (Exception e) {
		} finally {
			try { instream.close(); } catch (Exception e) { }
			try { outstream.close(); } catch (Exception e) { }
		}
	}

	
	
	private boolean inputDiscovery() 
	{
		// The two bytes here are not the table but a big-endian pointer to it. For example, bytes
		// 0x30 0x00 point to 0x3000.
		int address = 0x2F40;
		
		try {
			
			byte[] p = readRAM(address, 2);
			address = ((p[0] & 0xFF) << 8) + (p[1] & 0xFF);

			for (int i=0; i<4; i++) {
			
				// Reads four 256-byte blocks covering 64 modules. Each module has a 16-byte record
				// of which only the first 9 bytes are kept.
				byte[] b = readRAM(address + i * 256, 256);
				for (int k=0; k<16; k++) {
					for (int j=0; j<9; j++) {
						// Module number i*16+k+1 and sub-input j+1 name the point. For example,
						// block 1, record 2, byte 0 holding 4 is reported as ai19.1.
						byte v = b[k * 16 + j];	
						inputType[i*16+k][j] = v;
						// 0 and -1 (0xFF) mean no input. The ninth byte is stored in inputType but
						// never reported as a device.
						if ((j < 8) && (v != 0) && (v != -1)) {
							switch (v) {
								case 1:
								case 2:
								case 3: messageLog(new StringBuilder().append("ioMonitor - detected input device: di").append(i*16+k+1).append(".").append(j+1).append(" = ").append(INPUT_TYPE_NAME[v]).toString());
										if (detectEvents)
											ioWriteForced(new StringBuilder().append("detected.input.di").append(i * 16 + k + 1).append(".").append(j + 1).toString(), INPUT_TYPE_NAME[v]);
										break;
								case 4: messageLog(new StringBuilder().append("ioMonitor - detected input device: ai").append(i*16+k+1).append(".").append(j+1).append(" = ").append(INPUT_TYPE_NAME[v]).toString());
										if (detectEvents)
											ioWriteForced(new StringBuilder().append("detected.input.ai").append(i * 16 + k + 1).append(".").append(j + 1).toString(), INPUT_TYPE_NAME[v]);
										break;

							}
						}
					}
				}		
			}			
			return true;

		} catch(Exception e) {
			// Any read failure makes init fail, because init chains this call with &&.
			return false;
		}
	}
	
	
	private boolean outputDiscovery() 
	{
		int address = 0x2F10;
		
		try {

			// Eight bytes of presence bits: bit j of byte i marks output i*8+j+1. For example,
			// byte 1 equal to 0x05 marks o9 and o11.
			byte[] b = readRAM(address, 8);
			for (int i=0; i<8; i++) 
				for (int j=0; j<8; j++)
					if ((b[i] & (1 << j)) != 0) {
						lampsOnField[i*8+j] = true;
						messageLog(new StringBuilder().append("ioMonitor - detected output device: o").append(i*8+j+1).toString());
						if (detectEvents)
							ioWriteForced(new StringBuilder().append("detected.output.o").append(i * 8 + j + 1).toString(), "lamp");
					}
						
			return true;

		} catch(Exception e) {
			return false;
		}
	}
	
	
	private void resetConfigAndStateDlcp() 
	{
		// -1 is the value no fresh read is compared against at first, so every block read on the
		// first poll is published unless it reads as 0xFF.
		for (int i=0; i<aiState.length; i++)
			aiState[i] = -1;

		for (int i=0; i<diState.length; i++)
			diState[i] = -1;

		for (int i=0; i<cState.length; i++)
			cState[i] = -1;
		
		for (int i=0; i<oState.length; i++)
			oState[i] = -1;

		for (int i=0; i<gState.length; i++)
			gState[i] = -1;
			
		for (int i=0; i<gStop.length; i++)
			gStop[i] = -1;
		
		for (int i=0; i<toState.length; i++)
			toState[i] = -1;
		
		for (int i=0; i<setpointState.length; i++)
			setpointState[i] = -1;	
		
		for (int i=0; i<delayState.length; i++)
			delayState[i] = -1;
		
		for (int i=0; i<autoState.length; i++)
			autoState[i] = -1;

		for (int i=0; i<presenceState.length; i++)
			presenceState[i] = -1;

		for (int i=0; i<broadcastState.length; i++)
			broadcastState[i] = -1;

		for (int i=0; i<fadeState.length; i++)
			fadeState[i] = -1;
		
		for (int i=0; i<iFault.length; i++)
			iFault[i] = -1;

		for (int i=0; i<oFault.length; i++)
			oFault[i] = -1;
	}
	
	
	private void resetConfigAndStateDlcp4() 
	{
		// Clearing the maps here keeps the live entry-set views valid, since they are bound to
		// these same map instances.
		controlDevicesDlcp4.clear();
		controlDeviceInstancesDlcp4.clear();
		controlGearsDlcp4.clear();
		groupsDlcp4.clear();
		commandsDlcp4.clear();
		areaScenariosDlcp4.clear();
		areaScenarioGroupsDlcp4.clear();
		
		for (int i=0; i<broadcastsDlcp4.length; i++)
			broadcastsDlcp4[i] = new Broadcast(i+1);
		
		for (int i=0; i<cdRangeDlcp4.length; i++)
			cdRangeDlcp4[i] = 0;
		
		// Zeroing every range means channels or instances missing from the new file are not read
		// at all.
		for (int i=0; i<aiRangeDlcp4.length; i++)
			for (int j=0; j<aiRangeDlcp4[i].length; j++)
				aiRangeDlcp4[i][j] = 0;
		
		for (int i=0; i<diRangeDlcp4.length; i++)
			diRangeDlcp4[i] = 0;
		
		for (int i=0; i<cgRangeDlcp4.length; i++)
			cgRangeDlcp4[i] = 0;
		
		for (int i=0; i<cgColorRangeDlcp4.length; i++)
			cgColorRangeDlcp4[i] = 0;
		
		for (int i=0; i<groupRangeDlcp4.length; i++)
			groupRangeDlcp4[i] = 0;
		
		for (int i=0; i<groupColorRangeDlcp4.length; i++)
			groupColorRangeDlcp4[i] = 0;
		
		commandRangeDlcp4 = 0;
		
		areaRangeDlcp4 = 0;
	}
	

	private boolean readEqu() 
	{
		int counter = 0;
		long ts = 0;
		byte[] ba;
		
		long now = System.nanoTime();		
		
		try {
	
			// Checks the header at most once a minute. Returning false here only skips the reload,
			// although during init it also fails init.
			if (equPollTs + 60000000000L >= now) return false;
			equPollTs = now;
			// 16-byte header: bytes 0 to 3 are the body length, little-endian; bytes 4 to 9 a
			// 48-bit little-endian timestamp; bytes 10 to 15 a fixed marker that must match
			// exactly.
			ba = readRAM(0xF10000, 16);
			int length = ((ba[3] & 0xFF) << 24) | ((ba[2] & 0xFF) << 16) | ((ba[1] & 0xFF) << 8) | (ba[0] & 0xFF);
	        for (int i=0; i<6; i++)
	                ts += ((long)(ba[i+4] & 0xFF) << (i * 8));
	        
	        // Reloads only when the timestamp changed and the marker is intact, so a half-written
	        // or absent file keeps the previous sets.
	        if ((equFileTs != ts) && (ba[10] == 0x55) && (ba[11] == (byte)0xAA) && (ba[12] == 0x3C) && (ba[13] == (byte)0xC3) && (ba[14] == 0x0F) && (ba[15] == (byte)0xF0)) {
	        	
				ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
	        	for (; counter < length; ) {
	        		// Reads in chunks of at most 256 bytes, the most one frame carries. For
	        		// example, a length of 600 gives reads of 256, 256 and 88 bytes starting at
	        		// 0xF10010.
	        		int bytesToRead = (length - counter <= 0x100) ? (length - counter) : 0x100;  
	        		ba = readRAM(0xF10010 + counter, bytesToRead);		
	        		counter += bytesToRead;
					baos.write(ba);
				}
	        	// The timestamp is stored before the text is parsed, so the same file is not
	        	// downloaded again even if some lines fail to parse.
	        	equFileTs = ts;
	        	
				// The file is split into lines on any line break, and the sets are rebuilt from
				// scratch so entries removed from the file disappear.
				String[] lines = baos.toString().split("\\R");	
				definedAreas.clear();
				definedAreasScenarios.clear();
				definedGroups.clear();
				definedCommands.clear();
				for (int i=0; i<lines.length; i++) {
					String line = lines[i];
					if (line.startsWith("G")) {
						int eqIdx = line.indexOf('=');
						// "G5=..." sets group bit 4. Lines without '=' after the prefix, or with a
						// non-numeric number, are skipped.
						if (eqIdx > 0) try { definedGroups.set(Integer.parseInt(line.substring(1, eqIdx))-1); } catch (Exception e) { ; }
					} else if (line.startsWith("E")) {
						int eqIdx = line.indexOf('=');
						if (eqIdx > 0) try { definedCommands.set(Integer.parseInt(line.substring(1, eqIdx))-1); } catch (Exception e) { ; }
					} else if (line.startsWith("A")) {
						int eqIdx = line.indexOf('=');
						if (eqIdx > 0) {
							// Area lines have the form "A<area>S<scenario>=". For example,
							// "A3S2=..." sets area bit 2 and scenario bit 2*8+1 = 17.
							int sIdx = line.indexOf('S');
							try {
								int a = Integer.parseInt(line.substring(1, sIdx))-1;
								int s = Integer.parseInt(line.substring(sIdx+1, eqIdx))-1;
								definedAreas.set(a);
								definedAreasScenarios.set(a*8+s);
							} catch (Exception e) { ; }
						}
					}
				}
				return true;				
	        }
	        return false;
		} catch(Exception e) {
			return false;
		}
	}
	

	private boolean readEquDlcp4() 
	{
		int counter = 0;
		long ts = 0;
		byte[] ba;
		
		long now = System.nanoTime();		
		
		try {
			
			// Checks the header every four seconds. The header is read from flash offset 0, with
			// the same layout and marker as the model 0 file.
			if (equPollTs + 4000000000L >= now) return false;
			equPollTs = now;
			ba = readFLASH(0, 16);
			int length = ((ba[3] & 0xFF) << 24) | ((ba[2] & 0xFF) << 16) | ((ba[1] & 0xFF) << 8) | (ba[0] & 0xFF);
	        for (int i=0; i<6; i++)
	                ts += ((long)(ba[i+4] & 0xFF) << (i * 8));
	        
	        if ((equFileTs != ts) && (ba[10] == 0x55) && (ba[11] == (byte)0xAA) && (ba[12] == 0x3C) && (ba[13] == (byte)0xC3) && (ba[14] == 0x0F) && (ba[15] == (byte)0xF0)) {
	        	
				ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
	        	for (; counter < length; ) {
	        		int bytesToRead = (length - counter <= 0x100) ? (length - counter) : 0x100;  
	        		// The body starts right after the 16-byte header and is read in chunks of at
	        		// most 256 bytes.
	        		ba = readFLASH(0x10 + counter, bytesToRead);		
	        		counter += bytesToRead;
					baos.write(ba);
				}
	        	equFileTs = ts;
	        	
	        	// Every model 1 object and range is dropped before parsing, so a changed file
	        	// fully replaces the old configuration.
	        	resetConfigAndStateDlcp4();
	        	
	        	// The body is a JSON object whose keys encode the object kind, address and
	        	// channel. Each value is an object holding at least a name.
	        	JSONObject config = new JSONObject(baos.toString());
	        	
			    Iterator<String> keys = config.keys();
			    Pattern areaScenarioPattern = Pattern.compile("A\\d+S\\d+");
			    Pattern areaScenarioGroupPattern = Pattern.compile("A\\d+S\\d+G\\d+");
	        	
			    while(keys.hasNext()) {
			    	
			    	String key = keys.next();			    	
			    	
			        JSONObject equ = config.getJSONObject(key);
			        
			        // Keys are shaped like "I<cd>:<channel>.<instance>". Keys with no ':' give -1
			        // here, and the search for '.' then starts at index 0.
			        int channelSep = key.indexOf(':');		        
			        int instanceSep = key.indexOf('.', channelSep+1);

			        // An input instance key. Its display name comes from the matching
			        // "CD<cd>:<channel>" entry, which must exist or getJSONObject throws and the
			        // whole parse fails.
			        if ((key.charAt(0) == 'I') && (channelSep > 0) && (instanceSep > 0)) {
			        	
			        	int cd = Integer.parseInt(key.substring(1, channelSep));
			        	int channel = Integer.parseInt(key.substring(channelSep+1, instanceSep));
			        	int instance = Integer.parseInt(key.substring(instanceSep+1));
		        		String controlDeviceName = config.getJSONObject(new StringBuilder("CD").append(cd).append(":").append(channel).toString()).getString("name");
		        		String instanceDeviceName = equ.getString("name");
		        		int type = equ.getInt("type");
		        		boolean enabled = (equ.getInt("enable") == 1);
		        		int scalefactor = equ.optInt("scalefactor");
			        	switch (type) {
		        			case 1:
		        			case 2:
		        			case 3: ControlDeviceInstance instanceObject = new ControlDeviceInstance(controlDeviceName, instanceDeviceName, channel, cd, instance, type, enabled, scalefactor);
		        					controlDeviceInstancesDlcp4.put(key, instanceObject);
				        			// Digital instances 1 to 3 only raise the channel's device
				        			// maximum. Their state is read from one shared
				        			// 4-byte-per-device block.
				        			if (diRangeDlcp4[channel-1] < cd)
				        				diRangeDlcp4[channel-1] = (byte)cd;	
				        			messageLog(new StringBuilder().append("ioMonitor - detected input device: ").append(instanceObject.dataPointName).append(" = ").append(controlDeviceName).append(" ").append(instanceDeviceName).append(", Type: ").append(INPUT_TYPE_NAME[type]).append(", Enabled: ").append(enabled).toString());
				        			if (detectEvents) {
				        				ioWriteForced(new StringBuilder().append("detected.input.").append(instanceObject.dataPointName).append(".type").toString(), INPUT_TYPE_NAME[type]);
				        				ioWriteForced(new StringBuilder().append("detected.input.").append(instanceObject.dataPointName).append(".enabled").toString(), Boolean.toString(enabled));
				        			}
		        					break;        					
		        			// Any other type is treated as analog. The maximum is kept per channel
		        			// and per instance slot, because each instance has its own block in
		        			// gateway memory.
		        			default: instanceObject = new ControlDeviceInstance(controlDeviceName, instanceDeviceName, channel, cd, instance, type, enabled, scalefactor);
		        					 controlDeviceInstancesDlcp4.put(key, instanceObject);
		        					 if (aiRangeDlcp4[channel-1][instance] < cd)
		        						 aiRangeDlcp4[channel-1][instance] = (byte)cd;	
				        			 messageLog(new StringBuilder().append("ioMonitor - detected input device: ").append(instanceObject.dataPointName).append(" = ").append(controlDeviceName).append(" ").append(instanceDeviceName).append(", Type: ").append(INPUT_TYPE_NAME[type]).append(", Enabled: ").append(enabled).toString());
				        			 if (detectEvents) {
				        				 ioWriteForced(new StringBuilder().append("detected.input.").append(instanceObject.dataPointName).append(".type").toString(), INPUT_TYPE_NAME[type]);
				        				 ioWriteForced(new StringBuilder().append("detected.input.").append(instanceObject.dataPointName).append(".enabled").toString(), Boolean.toString(enabled));
				        			 }
		        					 break;        					
		        		}        		
			        	
			        } else if (key.startsWith("CD") && (channelSep > 0) && (instanceSep == -1)) {	        	
	        	
				        	int cd = Integer.parseInt(key.substring(2, channelSep));
						    int channel = Integer.parseInt(key.substring(channelSep+1));				        	
						    String controlDeviceName = equ.getString("name");			        	
				      	   	
						    ControlDevice controlDeviceObject = new ControlDevice(controlDeviceName, channel, cd);
				      	    controlDevicesDlcp4.put(key, controlDeviceObject);
				      	    if (cdRangeDlcp4[channel-1] < cd)
				      	    	cdRangeDlcp4[channel-1] = (byte)cd;	        
				      	    
			        } else if (key.startsWith("CG") && (channelSep > 0) && (instanceSep == -1)) {
		        	
				        	int cg = Integer.parseInt(key.substring(2, channelSep));
						    int channel = Integer.parseInt(key.substring(channelSep+1));				        	
						    String controlGearName = equ.getString("name");
			        		int type = equ.getInt("type");
			        		int option = equ.optInt("option");
			        		// A negative type is logged and the gear is skipped. Type 0 is stored
			        		// as 1 and marked "(default)" in the log.
			        		if (type >= 0) {
			        			boolean defaultType = false;
			        			if (type == 0) {
			        				defaultType = true;
			        				type = 1;
			        			}
				        		ControlGear controlGearObject = new ControlGear(controlGearName, channel, cg, type, option);
						      	controlGearsDlcp4.put(key, controlGearObject);
						      	if (cgRangeDlcp4[channel-1] < cg)
						      		cgRangeDlcp4[channel-1] = (byte)cg;
						    	// A gear with bit 8 of its types set and an option above 1 raises
						    	// the channel's colour range. It also flags the channel broadcast
						    	// so broadcast colour is polled and accepted.
						    	if ((controlGearObject.types.get(8)) && (option > 1) && (cgColorRangeDlcp4[channel-1] < cg)) {		      	    	
						    		cgColorRangeDlcp4[channel-1] = (byte)cg;
						    		broadcastsDlcp4[channel-1].hasControlGearsWithColorInformation = true;
						      	}
						    	messageLog(new StringBuilder().append("ioMonitor - detected output device: ").append(controlGearObject.dataPointName).append(" = ").append(controlGearName).append(", Type: ").append(controlGearObject.typesString).append(defaultType ? " (default)" : "").append(", Option: ").append(option).toString());
							    if (detectEvents) {
							    	ioWriteForced(new StringBuilder().append("detected.output.").append(controlGearObject.dataPointName).append(".type").toString(), controlGearObject.typesString);
							    	ioWriteForced(new StringBuilder().append("detected.output.").append(controlGearObject.dataPointName).append(".option").toString(), Integer.toString(option));
							    }
			        		} else {
			        			errorLog(new StringBuilder().append("ioMonitor - output device type detection error: ").append(controlGearName).append(", Channel: ").append(channel).append(", Address: ").append(cg).toString());
			        		}

	        	
			        } else if (key.startsWith("G") && (channelSep > 0) && (instanceSep == -1)) {
		        	
				        	int g = Integer.parseInt(key.substring(1, channelSep));
						    int channel = Integer.parseInt(key.substring(channelSep+1));
						    String groupName = equ.getString("name");
						    String cgList = equ.getString("cglist");
						    int busFailLevel = equ.getInt("busfail");
						    int powerOnLevel = equ.getInt("poweron");
						    int minLevel = equ.getInt("min");
						    int maxLevel = equ.getInt("max");
						      	   
						    Group groupObject = new Group(groupName, channel, g, cgList, busFailLevel, powerOnLevel, minLevel, maxLevel);
				      	    groupsDlcp4.put(key, groupObject);			      	    
				      	    if (groupRangeDlcp4[channel-1] < g)
				      	    	groupRangeDlcp4[channel-1] = (byte)g;
						    messageLog(new StringBuilder().append("ioMonitor - detected group: ").append(groupObject.dataPointName).append(" = ").append(groupName).append(", Control Gears: ").append(cgList).toString());			      	    
						    if (detectEvents) {
						    	ioWriteForced(new StringBuilder().append("detected.group.").append(groupObject.dataPointName).append(".cg").toString(), cgList);
						    	ioWriteForced(new StringBuilder().append("detected.group.").append(groupObject.dataPointName).append(".busfail").toString(), Integer.toString(busFailLevel));
						    	ioWriteForced(new StringBuilder().append("detected.group.").append(groupObject.dataPointName).append(".poweron").toString(), Integer.toString(powerOnLevel));
							    ioWriteForced(new StringBuilder().append("detected.group.").append(groupObject.dataPointName).append(".min").toString(), Integer.toString(minLevel));
							    ioWriteForced(new StringBuilder().append("detected.group.").append(groupObject.dataPointName).append(".max").toString(), Integer.toString(maxLevel));
						    }
				
	        	
			        } else if (key.startsWith("C") && (channelSep == -1) && (instanceSep == -1)) {
		        	
				        	int c = Integer.parseInt(key.substring(1));
						    String commandName = equ.getString("name");
						    // A command whose entry has an "equ" field is computed by the gateway,
						    // and commandDlcp4 refuses to write it.
						    boolean equation = equ.has("equ");
			    	
						    Command commandObject = new Command(commandName, c, equation);
				      	    commandsDlcp4.put(key, commandObject);			      	    
				      	    if (commandRangeDlcp4 < c)
				      	    	commandRangeDlcp4 = c;
						    messageLog(new StringBuilder().append("ioMonitor - detected command: ").append(commandObject.dataPointName).append(" = ").append(commandName).append(", Equation: ").append(equation).toString());		
						    if (detectEvents) {
						    	ioWriteForced(new StringBuilder().append("detected.command.").append(commandObject.dataPointName).append(".equation").toString(), Boolean.toString(equation));
						    }
				        	
			        } else {
		        	
			        	// "A<area>S<scenario>". The name is the area's "A<area>G" entry name
			        	// joined to the scenario name with " - ".
			        	if (areaScenarioPattern.matcher(key).matches()) {
		        		
						        int si = key.indexOf('S');
						        int area = Integer.parseInt(key.substring(1, si));
						        int scenario = Integer.parseInt(key.substring(si+1));
						        String areaScenarioName = new StringBuilder().append(config.getJSONObject(new StringBuilder().append("A").append(area).append("G").toString()).getString("name")).append(" - ").append(equ.getString("name")).toString();
			        
								AreaScenario o = new AreaScenario(areaScenarioName, area, scenario);								
								areaScenariosDlcp4.put(key, o);
								if (areaRangeDlcp4 < area)
									areaRangeDlcp4 = area;
			        		
			        	} else if (areaScenarioGroupPattern.matcher(key).matches()) {
		        		
							    String controlGearGroupName = equ.getString("group");
							    int si = key.indexOf('S');
							    int gi = key.indexOf('G');
							    int area = Integer.parseInt(key.substring(1, si));					    					    					    
							    int scenario = Integer.parseInt(key.substring(si+1, gi));
							    int gri = controlGearGroupName.indexOf(':');
							    int group = Integer.parseInt(controlGearGroupName.substring(1, gri));
							    int controlGearGroupChannel = Integer.parseInt(controlGearGroupName.substring(gri+1));
			        		
					      	    AreaScenarioGroup o = new AreaScenarioGroup(area, scenario, group, controlGearGroupChannel);
					      	    areaScenarioGroupsDlcp4.put(new StringBuilder().append("A").append(area).append("S").append(scenario).append(controlGearGroupName).toString(), o);
		        			    
			        	}
			        }
			    
			    }
			    
	        	// Done as a second pass because hashtable iteration order does not ensure gears
	        	// are loaded before the groups that list them.
	        	Iterator<Entry<String, Group>> groupsIterator = groupsSetDlcp4.iterator();
			    
			    while(groupsIterator.hasNext()) {
			    			    	
			    	Entry<String, Group> entry = groupsIterator.next();
					Group group = entry.getValue();
					if (group.controlGearList != null) {
						// The gear list is split on commas and spaces. Each "CG<n>" is looked up
						// on the group's own channel, and any colour-capable gear marks the group
						// and raises the channel's group colour range.
						String[] a = group.controlGearList.split("[, ]+");
						for (int i=0; i<a.length; i++)
				        	if (a[i].startsWith("CG")) {
				        		int n = Integer.parseInt(a[i].substring(2));
				        		ControlGear controlGearObject = controlGearsDlcp4.get(new StringBuilder().append("CG").append(n).append(":").append(group.channel).toString());
				        		if ((controlGearObject != null) && (controlGearObject.types.get(8)) && (controlGearObject.option > 1)) {
				        			group.hasControlGearsWithColorInformation = true;
				        			if (groupColorRangeDlcp4[group.channel-1] < group.g)
				        				groupColorRangeDlcp4[group.channel-1] = (byte)group.g;
				        		}
				        	}					
					}
			    }

			    return true;
			    
			}
			return false;
			
		} catch(Exception e) {
			// Any malformed key or missing field drops the rest of the parse. The maps then hold
			// only the entries read so far, because the timestamp was already stored.
			if (isVerboseLog()) errorLog(new StringBuilder().append("Equation parser exception: ").append(e).toString());
			return false;
		}
	}
		

	private void pollingDlcp(long now) 
				throws Exception
	{		
		{ byte[] di = readRAM(0x2000, 128);
			for (int i=0; i<64; i++) {
				int idx = i * 2 + 1;
				if (di[idx] != diState[idx]) {
						diState[idx] = di[idx];
						for (int j=0; j<8; j++)
							switch (inputType[i][j]) {
								case 1:						
								case 2: ioWrite(new StringBuilder().append("di").append(i+1).append(".").append(j+1).toString(), ((di[idx] & (1 << j)) != 0 ? "1" : "0"));
										break;
								// Type 3 reports only bit 0 as sub-input 1, repeated once for each
								// byte of the module typed 3.
								case 3: ioWrite(new StringBuilder().append("di").append(i+1).append(".1").toString(), ((di[idx] & 1) != 0 ? "1" : "0"));
										break;
							}
				}
			}
		}

		{ byte[] ai = readRAM(0x2080, 128);
			for (int i=0; i<64; i++) {
				int idx = i * 2;
				if ((ai[idx] != aiState[idx]) || (ai[idx + 1] != aiState[idx + 1])) {
					aiState[idx] = ai[idx];
					aiState[idx + 1] = ai[idx + 1];					
					switch (inputType[i][0]) {
						case 4: ioWrite(new StringBuilder().append("ai").append(i + 1).append(".1").toString(), Integer.toString(256 * (ai[idx] & 0xFF) + (ai[idx + 1] & 0xFF)));
								break;
					}
				}
			}
		}
		
		// Skipped entirely when commands are disabled or none are defined. Bit 0 of each odd byte
		// is the command state.
		if ((commandsLimit > 0) && (!definedCommands.isEmpty())) { byte[] c = readRAM(0x2100, 128);
			for (int i=0; i<commandsLimit; i++)
				if (definedCommands.get(i)) {
					int idx = i * 2 + 1;
					if (c[idx] != cState[idx]) {
						cState[idx] = c[idx];
						ioWrite(new StringBuilder().append("c").append(i + 1).toString(), ((c[idx] & 1) != 0 ? "1" : "0"));
					}
				}
		}
		
 		{ byte[] ao = readRAM(0x2200, 128);
			for (int i=0; i<64; i++) {
				if (lampsOnField[i]) {
					int idx = i * 2;
					if ((ao[idx] != oState[idx]) || (ao[idx + 1] != oState[idx + 1])) {				
						oState[idx] = ao[idx];
						oState[idx + 1] = ao[idx + 1];
						int v = (ao[idx + 1] & 0xFF);
						// 1 to 100 is published as a percentage and remembered for "on". Above 100
						// the raw number is published and passed to deviceSet as a fraction of
						// 255, for example "254" and "254/255". 0 is published as off.
						if ((v > 0) && (v <= 100)) {
							oValue[i] = v;
							ioWrite(new StringBuilder().append("o").append(i + 1).toString(), new StringBuilder().append(v).append("%").toString());
							if (outputSystemtopoDiscovery)
								deviceSet(DIMMER, new StringBuilder().append("o").append(i+1).toString(), new StringBuilder().append(v).append("%").toString(), initialized ? null : new StringBuilder().append("O").append(i+1).toString());
						} else if (v > 100) {
							oValue[i] = v;
							ioWrite(new StringBuilder().append("o").append(i + 1).toString(), Integer.toString(v));
							if (outputSystemtopoDiscovery)
								deviceSet(DIMMER, new StringBuilder().append("o").append(i+1).toString(), new StringBuilder().append(v).append("/255").toString(), initialized ? null : new StringBuilder().append("O").append(i+1).toString());
						} else {
							ioWrite(new StringBuilder().append("o").append(i + 1).toString(), "off");
							if (outputSystemtopoDiscovery)
								deviceSet(DIMMER, new StringBuilder().append("o").append(i+1).toString(), "off", initialized ? null : new StringBuilder().append("O").append(i+1).toString());
						}
					}
				}
			}
		}
 			
       	// Diagnostics run at most every four seconds, using the timestamp loop passed in.
       	if (now > diagnosticStateLoopTimemillis + DIAGNOSTIC_STATE_LOOP_INTERVAL_MILLIS) {
    		diagnosticStateLoopTimemillis = now;
 			{
 				byte[] aos = readRAM(0x2840, 64);
 				for (int i=0; i<64; i++)
 					if (lampsOnField[i]) {
 						if (aos[i] != oFault[i]) {
 							oFault[i] = aos[i];
 							// Bit 1 of an output's fault byte is published as lf and bit 0 as cgf.
 							boolean lf = (aos[i] & 0x02) > 0;
 							boolean cgf = (aos[i] & 0x01) > 0;		 					
 							ioWrite(new StringBuilder().append("o").append(i+1).append(".lf").toString(), (lf ? "1" : "0"));
 							ioWrite(new StringBuilder().append("o").append(i+1).append(".cgf").toString(), (cgf ? "1" : "0"));
 						}
 					}
 			}
 			{
 				byte[] ais = readRAM(0x2800, 64);
 				for (int i=0; i<64; i++) {
 					// A module counts as analog or digital if any of its nine type bytes says so,
 					// so one module can report both.
 					boolean analog = false, digital = false;
 					for (int j=0; j<9; j++)
 						switch (inputType[i][j]) {
 							case 1:						
 							case 2:
 							case 3: digital = true; break;						
 							case 4: analog = true;
 						}
 					if (analog || digital) {
 						// Unlike other values, the ide flags are written on every diagnostic pass
 						// whether or not the byte changed.
 						if (ais[i] != iFault[i]) {
 							iFault[i] = ais[i];
 						}
 						if (analog) {
 							boolean ide = (ais[i] & 0x01) > 0;
 							ioWrite(new StringBuilder().append("ai").append(i+1).append(".ide").toString(), (ide ? "1" : "0"));
 						}
 						if (digital) {
 							boolean ide = (ais[i] & 0x01) > 0;
 							ioWrite(new StringBuilder().append("di").append(i+1).append(".ide").toString(), (ide ? "1" : "0"));
 						}
 					}
 				}
 			}
 		}

		// Reads 16 groups of two bytes only when the configuration defines any group. As with
		// outputs, the second byte is the level.
		if (!definedGroups.isEmpty()) { byte[] g = readRAM(0x2280, 32);
			for (int i=0; i<16; i++)
				if (definedGroups.get(i)) {
					int idx = i * 2;				
					if ((g[idx] != gState[idx]) || (g[idx + 1] != gState[idx + 1])) {					
						gState[idx] = g[idx];
						gState[idx + 1] = g[idx + 1];
						String valueString;											
						int v = (g[idx + 1] & 0xFF);
						if ((v > 0) && (v <= 100)) {
							// Only percentage levels update gValue, so "on" restores the last
							// percentage rather than a raw level.
							gValue[i] = v;
							valueString = new StringBuilder().append(v).append("%").toString();
							ioWrite(new StringBuilder().append("g").append(i + 1).toString(), valueString);
						} else if (v > 100) {
							valueString = new StringBuilder().append(v).append("/255").toString();
							ioWrite(new StringBuilder().append("g").append(i + 1).toString(), Integer.toString(v));
						} else {
							valueString = "off";
							ioWrite(new StringBuilder().append("g").append(i + 1).toString(), valueString);
						}
						if (groupSystemtopoDiscovery)
							deviceSet(DIMMER, new StringBuilder().append("g").append(i+1).toString(), valueString, initialized ? null : new StringBuilder().append("G").append(i+1).toString());	
					}
				}
		
			// BitSet.valueOf numbers the bits of byte 0 as 0 to 7 and of byte 1 as 8 to 15. Groups
			// 1 to 8 read bits 8 to 15 and groups 9 to 16 read bits 0 to 7, so group 3 uses bit
			// 10, which is bit 2 of the second byte.
			byte[] gs = readRAM(0x22A2, 2);
			if ((gs != null) && (gs.length == 2) && ((gs[0] != gStop[0]) || (gs[1] != gStop[1]))) {
				gStop[0] = gs[0];
				gStop[1] = gs[1];
				BitSet b = BitSet.valueOf(gs);
				for (int i=1; i<=8; i++)
					if (definedGroups.get(i-1))
						ioWrite(new StringBuilder().append("g").append(i).append(".lock").toString(), (b.get(i + 7) ? "1" : "0"));
				for (int i=9; i<=16; i++)
					if (definedGroups.get(i-1))
						ioWrite(new StringBuilder().append("g").append(i).append(".lock").toString(), (b.get(i - 9) ? "1" : "0"));
			}		
		}

		{ byte[] broadcast = readRAM(0x22C0, 4);
			if ((broadcast[0] != broadcastState[0]) || (broadcast[1] != broadcastState[1])) {
				broadcastState[0] = broadcast[0];
				broadcastState[1] = broadcast[1];
				String valueString;											
				int v = (broadcastState[1] & 0xFF);
				if ((v > 0) && (v <= 100)) {
					broadcastValue = v;
					valueString = new StringBuilder().append(v).append("%").toString();
					ioWrite("broadcast", valueString);
				} else if (v > 100) { 
					valueString = new StringBuilder().append(v).append("/255").toString();
					ioWrite("broadcast", Integer.toString(v));
				} else {
					valueString = "off";
					ioWrite("broadcast", valueString);
				}
	    		if (groupSystemtopoDiscovery)
	    			deviceSet(DIMMER, "broadcast", valueString, initialized ? null : "BROADCAST");
			}	
			if ((broadcast[2] != fadeState[0]) || (broadcast[3] != fadeState[1])) {
				fadeState[0] = broadcast[2];
				fadeState[1] = broadcast[3];
				ioWrite("broadcast.fadetime", Integer.toString(((broadcast[2] & 0xFF) << 8) + (broadcast[3] & 0xFF)));
			}
		}				
		
		if (!definedAreasScenarios.isEmpty()) {		
			// One byte per area. Bit j gives the state of scenario j+1, published only for
			// scenarios defined in the configuration.
			byte[] auto = readRAM(0x2F50, 16);
			byte[] presence = readRAM(0x2BF0, 16);					 			
 			for (int i=0; i<16; i++)
 				if (definedAreas.get(i)) {
 					if (auto[i] != autoState[i]) {
 						autoState[i] = auto[i];
 						for (int j=0; j<8; j++)
 							if (definedAreasScenarios.get(i * 8 + j))
 								ioWrite(new StringBuilder().append("a").append(i+1).append(".s").append(j+1).append(".auto").toString(), ((auto[i] & (1 << j)) != 0 ? "1" : "0"));
 					}
 					if (presence[i] != presenceState[i]) {
 						presenceState[i] = presence[i];
 						for (int j=0; j<8; j++)
 							if (definedAreasScenarios.get(i * 8 + j))
 								ioWrite(new StringBuilder().append("a").append(i+1).append(".s").append(j+1).append(".presence").toString(), ((presence[i] & (1 << j)) != 0 ? "1" : "0"));
 					}
 				}
		}
		
    	// Output on-time counters are read every minute as four big-endian bytes per detected
    	// output.
    	if (now > controlGearOnTimeLoopTimemillis + CONTROL_GEAR_ON_TIME_LOOP_INTERVAL_MILLIS) {
    		controlGearOnTimeLoopTimemillis = now;		
    		{ byte[] to = readRAM(0x2E00, 256);
    			for (int i=0; i<64; i++) {
    				if (lampsOnField[i]) {
    			               int idx = i * 4;
    			               if ((to[idx] != toState[idx]) || (to[idx + 1] != toState[idx + 1]) || (to[idx + 2] != toState[idx + 2]) 
    			                          || (to[idx + 3] != toState[idx + 3])) { 
    			            	   	  toState[idx] = to[idx];
    			            	   	  toState[idx + 1] = to[idx + 1];
    			            	   	  toState[idx + 2] = to[idx + 2];
    			            	   	  toState[idx + 3] = to[idx + 3];
    			            	   	  ioWrite(new StringBuilder().append("o").append(i+1).append(".time").toString(), 
    		            	   			  	Integer.toString(((to[idx] & 0xFF) << 24) + ((to[idx + 1] & 0xFF) << 16) 
    		            	   			  		+ ((to[idx + 2] & 0xFF) << 8) + (to[idx + 3] & 0xFF)));
    			               }
    			    }
    			}
    		}
    	}
    	
    	// Group fade, setpoint and delay values are read every ten seconds. Commands that change
    	// them reset this timer so the new value appears on the next poll.
    	if (now > setpointDelayFadeLoopTimemillis + SETPOINT_DELAY_FADE_LOOP_INTERVAL_MILLIS) {
    		setpointDelayFadeLoopTimemillis = now;
    		if (!definedGroups.isEmpty()) { byte[] fade = readRAM(0x22B0, 32);
    			for (int i=0; i<16; i++)
    				if (definedGroups.get(i)) {
    			               int idx = i * 2;        
    			               // Group i's fade cache starts at fadeState index 2+i*2, after the
    			               // two broadcast fade bytes.
    			               if ((fade[idx] != fadeState[idx + 2]) || (fade[idx + 1] != fadeState[idx + 3])) {    			            	   
    			            	   	  fadeState[idx + 2] = fade[idx];
    			            	   	  fadeState[idx + 3] = fade[idx + 1];		              
    			            	   	  ioWrite(new StringBuilder().append("g").append(i+1).append(".fadetime").toString(), 
    			            	   			  	Integer.toString(((fade[idx] & 0xFF) << 8) + (fade[idx + 1] & 0xFF)));
    			               }
    			    }
    		}			
    		if (pollAreasSetpointAndDelayConfiguration && (!definedAreasScenarios.isEmpty())) {
	    		{ byte[] sp = readRAM(0x13E00, 256);
	    			for (int i=0; i<16; i++)
	    				for (int j=0; j<8; j++)
	    					if (definedAreasScenarios.get(i * 8 + j)) {
	    						// Sixteen bytes per area and two per scenario. For example, area 2
	    						// scenario 3 reads bytes 20 and 21.
	    						int idx = i * 16 + j * 2;
	    		               if ((sp[idx] != setpointState[idx]) || (sp[idx + 1] != setpointState[idx + 1])) {
		    		               	  setpointState[idx] = sp[idx];
		    		               	  setpointState[idx + 1] = sp[idx + 1];
		    		               	  ioWrite(new StringBuilder().append("a").append(i+1).append(".s").append(j+1).append(".setpoint").toString(), 
		    		               			  	Integer.toString(((sp[idx] & 0xFF) << 8) + (sp[idx + 1] & 0xFF)));
	    		               }
	    					}
	    		}
	    		{ byte[] delay = readRAM(0x13F00, 256);
	    			for (int i=0; i<16; i++)
	    				for (int j=0; j<8; j++)
	    					if (definedAreasScenarios.get(i * 8 + j)) {
	    						int idx = i * 16 + j * 2;
	    		               if ((delay[idx] != delayState[idx]) || (delay[idx + 1] != delayState[idx + 1])) {
		    		               	  delayState[idx] = delay[idx];
		    		               	  delayState[idx + 1] = delay[idx + 1];
		    		               	  ioWrite(new StringBuilder().append("a").append(i+1).append(".s").append(j+1).append(".delay").toString(),
		    		               			  	Integer.toString(((delay[idx] & 0xFF) << 8) + (delay[idx + 1] & 0xFF)));
	    		               }
	    					}
	    		}	    	
	    	}
    	}
	}
	
	
	private void pollingDlcp4(long now) 
				throws Exception
	{
		// Holds one block per channel for this poll only. The cg and g arrays are reused for
		// several different reads further down.
		byte[][] cd = new byte[cdRangeDlcp4.length][];
		byte[][] di = new byte[diRangeDlcp4.length][];
		byte[][][] ai = new byte[aiRangeDlcp4.length][aiRangeDlcp4[0].length][];
		byte[][] cg = new byte[cgRangeDlcp4.length][];
		byte[][] cgc = new byte[cgRangeDlcp4.length][];
		byte[][] g = new byte[groupRangeDlcp4.length][];
		byte[][] gc = new byte[groupRangeDlcp4.length][];		
		
		boolean pollDiagnostic = false;
		
		//////////////
		// Inputs   //
		//////////////
		
		for (int c=0; c<aiRangeDlcp4.length; c++) {
            // Each instance slot of a channel is read from c*0x1000 + i*0x80, two bytes per device
            // up to the slot's maximum. For example, channel 2, slot 3, max device 5 reads 10
            // bytes at 0x1180.
            for (int i=0; i<aiRangeDlcp4[0].length; i++) {
            	if (aiRangeDlcp4[c][i] > 0)
            		ai[c][i] = readRAM(c * 0x1000 + i * 0x80, aiRangeDlcp4[c][i] * 2);
            }
		}
					
		for (int c=0; c<diRangeDlcp4.length; c++) {
	    	if (diRangeDlcp4[c] > 0)
	    		di[c] = readRAM(0x4000 + c * 0x100, diRangeDlcp4[c] * 4);
		}		
		
		Iterator<Entry<String, ControlDeviceInstance>> controlDeviceInstancesIterator = controlDeviceInstancesSetDlcp4.iterator();
	    	    
		while(controlDeviceInstancesIterator.hasNext()) {
			
		    Entry<String, ControlDeviceInstance> entry = controlDeviceInstancesIterator.next();
			ControlDeviceInstance value = entry.getValue();		  

		    switch(value.type) {				      	    					      	    					      	   		                					
		    	case 1:
		    	case 2:
		    	// Instances 0 to 7 sit in the device's last byte, 8 to 15 in the byte before it,
		    	// and so on. For example, device 2, instance 10 reads byte 4+3-1 = 6, bit 2.
		    	case 3: int v = (di[value.channel-1][(value.cd-1) * 4 + 3 - value.instance / 8] & (1 << (value.instance % 8))) != 0 ? 1 : 0;
		    			if ((value.state == null) || (value.state != v)) {
		    				value.state = v;                                
		    				ioWrite(value.dataPointName, Integer.toString(v));				                                      	    								      	   		                                  	   		                                      	    								        
		    			}
		    			break;				                                  	    								        
		    	
		    	case 0:
		    	// Analog value: two big-endian bytes of the instance block at the device's slot.
		    	case 4: v = ((ai[value.channel-1][value.instance][(value.cd-1) * 2] & 0xFF) << 8) + (ai[value.channel-1][value.instance][(value.cd-1) * 2 + 1] & 0xFF);
		    			if ((value.state == null) || (value.state != v)) {
		    				value.state = v;				                                
		    				ioWrite(value.dataPointName, Integer.toString(v));				                         				        	     	                                      	    								      	   		                                  	   		                                      	    								        
		    			}
		    			break;				                                  	    								        
		    }

		}
		
		//////////////
		// Outputs  //
		//////////////
		
		for (int c=0; c<cgRangeDlcp4.length; c++) {	            	              
        	// Gear levels: two bytes per gear, channel blocks 0x80 apart from 0x4400.
        	if (cgRangeDlcp4[c] > 0)
        		cg[c] = readRAM(0x4400 + c * 0x80, cgRangeDlcp4[c] * 2);
		}
		
		for (int c=0; c<cgColorRangeDlcp4.length; c++) {
        	if (cgColorRangeDlcp4[c] > 0)
        		cgc[c] = readRAMLarge(0x14000 + c * 0x400, cgColorRangeDlcp4[c] * 16);           	
		}
		
    	if (now > diagnosticStateLoopTimemillis + DIAGNOSTIC_STATE_LOOP_INTERVAL_MILLIS) {
    		diagnosticStateLoopTimemillis = now;
    		// The same timer as the model 0 diagnostics. The flag lets the gear loop below and the
    		// device pass further down share one decision.
    		pollDiagnostic = true;
    	}
		
		Iterator<Entry<String, ControlGear>> controlGearsIterator = controlGearsSetDlcp4.iterator();
	    	    
		while(controlGearsIterator.hasNext()) {
			
			Entry<String, ControlGear> entry = controlGearsIterator.next();
			ControlGear value = entry.getValue();
			
			int v = ((cg[value.channel-1][(value.cg-1) * 2] & 0xFF) << 8) + (cg[value.channel-1][(value.cg-1) * 2 + 1] & 0xFF);
			if ((value.state == null) || (value.state != v)) {	                 				                                 	    						       
	                value.state = v;
	                // Gears with the binaryType flag publish "on" for levels 1 to 100 and keep no
	                // onValue. Other gears use the percentage formatting and remember the level
	                // for "on".
	                if (value.binaryType) {
	                	String valueString;
	                	if (v > 100) {
	                		valueString = new StringBuilder().append(v).append("/255").toString();
	                		ioWrite(value.dataPointName, Integer.toString(v));
	                	} else
	                		if (v == 0) { 
	                			valueString = "off";
	                			ioWrite(value.dataPointName, valueString);
	                		} else { 
	                			valueString = "on";
	                			ioWrite(value.dataPointName, valueString);
	                			}
	                	if (outputSystemtopoDiscovery)
	                		deviceSet(BINARY, value.dataPointName, valueString, initialized ? null : value.controlGearName);	                		                			
	                } else {
		                String valueString;
		                if ((v > 0) && (v <= 100)) {
		                  value.onValue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
		                  valueString = new StringBuilder().append(v).append("%").toString();                                      
		                  ioWrite(value.dataPointName, valueString);
		                } else if (v > 100) {
		                	valueString = new StringBuilder().append(v).append("/255").toString();				                                         					    				                                	    				                                      	  								      	        			                                   
		                	ioWrite(value.dataPointName, Integer.toString(v)); 		                	
		                } else { 
		                	valueString = "off";
		                	ioWrite(value.dataPointName, valueString);
		                }
	                	if (outputSystemtopoDiscovery)
	                		deviceSet(DIMMER, value.dataPointName, valueString, initialized ? null : value.controlGearName);	                			                	
	                }
	        }
			
			if (value.types.get(8) == true) {
				// Option bit 1 enables colour temperature, read from bytes 8 and 9 of the gear's
				// colour record.
				if ((value.option & 0x02) > 0) {
		            v = ((cgc[value.channel-1][(value.cg-1) * 16 + 8] & 0xFF) << 8) + (cgc[value.channel-1][(value.cg-1) * 16 + 9] & 0xFF);
		            if ((value.colorTc == null) || (value.colorTc != v)) {
		                value.colorTc = v;
		                String valueString = Integer.toString(v);
		                ioWrite(new StringBuilder().append(value.dataPointName).append(".color.temperature").toString(), valueString);
						if (outputSystemtopoDiscovery)
							deviceSet(DIMMER, new StringBuilder().append(value.dataPointName).append(".color.temperature").toString(), valueString, initialized ? null : new StringBuilder().append(value.controlGearName).append("(Tc)").toString());
				    }
				}			    
				// Options whose value shifted right by 5 is at least 3 carry RGB in bytes 2, 3 and
				// 4. The value goes to ioWrite comma-separated and to deviceSet star-separated,
				// the form parseRGB also accepts.
				if ((value.option >> 5) >= 3) {  
					int red = (cgc[value.channel-1][(value.cg-1) * 16 + 2] & 0xFF);
					int green = (cgc[value.channel-1][(value.cg-1) * 16 + 3] & 0xFF);
					int blue = (cgc[value.channel-1][(value.cg-1) * 16 + 4] & 0xFF);
		            if ((value.colorR == null) || (value.colorR != red) || (value.colorG == null) || (value.colorG != green) || (value.colorB == null) || (value.colorB != blue)) {
		                value.colorR = red;
				        value.colorG = green;
				        value.colorB = blue;
		                ioWrite(new StringBuilder().append(value.dataPointName).append(".color.rgb").toString(), new StringBuilder().append(red).append(",").append(green).append(",").append(blue).toString());
						if (outputSystemtopoDiscovery)
							deviceSet(DIMMER, new StringBuilder().append(value.dataPointName).append(".color.rgb").toString(), new StringBuilder().append(red).append("*").append(green).append("*").append(blue).toString(), initialized ? null : new StringBuilder().append(value.controlGearName).append("(RGB)").toString());
				    }						
				}							
			}
			
			// Only gears with bit 1 of their types set get the extra diagnostic reads, and only on
			// a diagnostic pass.
			if (pollDiagnostic && ((value.types.get(1) == true))) {
				byte[] data1 = readRAM(0x5000 + (value.channel-1) * 0x80 + (value.cg-1) * 2, 2);
				byte[] data2 = readRAM(0x5303 + (value.channel-1) * 0x100 + (value.cg-1) * 4, 1);
				// The three bytes are joined into one number only to detect a change. When it
				// changes, every bit is published as its own point.
				v = ((data1[0] & 0xFF) << 16) + ((data1[1] & 0xFF) << 8) + (data2[0] & 0xFF);
				if ((value.diag == null) || (value.diag != v)) {
					value.diag = v;					
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.inhib").toString(), (data1[0] & 0x01) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.ftdon").toString(), (data1[0] & 0x02) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.dtdon").toString(), (data1[0] & 0x04) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.btch").toString(), (data1[0] & 0x08) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.ftpnd").toString(), (data1[0] & 0x10) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.dtpnd").toString(), (data1[0] & 0x20) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.id").toString(), (data1[0] & 0x40) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.phsel").toString(), (data1[0] & 0x80) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.crcf").toString(), (data1[1] & 0x01) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.durf").toString(), (data1[1] & 0x02) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.batf").toString(), (data1[1] & 0x04) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.emlf").toString(), (data1[1] & 0x08) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.ftex").toString(), (data1[1] & 0x10) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.dtex").toString(), (data1[1] & 0x20) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.ftf").toString(), (data1[1] & 0x40) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.dtf").toString(), (data1[1] & 0x80) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.rest").toString(), (data2[0] & 0x01) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.nm").toString(), (data2[0] & 0x02) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.em").toString(), (data2[0] & 0x04) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.xem").toString(), (data2[0] & 0x08) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.fncon").toString(), (data2[0] & 0x10) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.duron").toString(), (data2[0] & 0x20) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.hiact").toString(), (data2[0] & 0x40) > 0 ? "1" : "0");
					ioWrite(new StringBuilder().append(value.dataPointName).append(".diag.emergency.hson").toString(), (data2[0] & 0x80) > 0 ? "1" : "0");					
				}		
			}
			
		}
		
		// On-time counters are read every minute as four bytes per gear, and overwrite the level
		// blocks already used above.
		if (now > controlGearOnTimeLoopTimemillis + CONTROL_GEAR_ON_TIME_LOOP_INTERVAL_MILLIS) {
    		controlGearOnTimeLoopTimemillis = now;
    		for (int c=0; c<cgRangeDlcp4.length; c++) {	            	              
            	if (cgRangeDlcp4[c] > 0)
            		cg[c] = readRAM(0x4600 + c * 0x100, cgRangeDlcp4[c] * 4);
    		}				
    		
    		controlGearsIterator = controlGearsSetDlcp4.iterator();	 
    			    
    		while(controlGearsIterator.hasNext()) {
    			
    			Entry<String, ControlGear> entry = controlGearsIterator.next();
    			ControlGear value = entry.getValue();
    			
    			// The bytes are widened to long before shifting, so counters with the top bit set
    			// stay positive.
    			long v = ((long)(cg[value.channel-1][(value.cg-1) * 4] & 0xFF) << 24) | ((long)(cg[value.channel-1][(value.cg-1) * 4 + 1] & 0xFF) << 16) 
    					| ((long)(cg[value.channel-1][(value.cg-1) * 4 + 2] & 0xFF) << 8) | ((long)(cg[value.channel-1][(value.cg-1) * 4 + 3] & 0xFF));
    			if ((value.onTime == null) || (value.onTime != v)) {	                 				                                 	    						       
    			                value.onTime = v;
    			                ioWrite(new StringBuilder().append(value.dataPointName).append(".time").toString(), Long.toString(v));			                                
    			}
    		}
		}
		
		if (pollDiagnostic) {
			
			// Device and gear diagnostic blocks, two bytes per address, with the flags in the
			// second byte.
			for (int c=0; c<cdRangeDlcp4.length; c++) {	            	              
            	if (cdRangeDlcp4[c] > 0)
            		cd[c] = readRAM(0x4C00 + c * 0x80, cdRangeDlcp4[c] * 2);
    		}
	        for (int c=0; c<cgRangeDlcp4.length; c++) {	            	              
            	if (cgRangeDlcp4[c] > 0)
            		cg[c] = readRAM(0x4E00 + c * 0x80, cgRangeDlcp4[c] * 2);
    		}					

    		Iterator<Entry<String, ControlDevice>> controlDevicesIterator = controlDevicesSetDlcp4.iterator();
    			    
    		while(controlDevicesIterator.hasNext()) {
    			
    		    Entry<String, ControlDevice> entry = controlDevicesIterator.next();
    			ControlDevice value = entry.getValue();
				boolean v = (cd[value.channel-1][(value.cd-1)*2+1] & 0x01) > 0;
				if ((value.diagDerr == null) || (value.diagDerr != v)) {
					value.diagDerr = v;					
					ioWrite(new StringBuilder().append(value.dataPointName).append(".derr").toString(), (v ? "1" : "0"));
				}
    		}
    		
    		controlGearsIterator = controlGearsSetDlcp4.iterator();	 
    			    
    		while(controlGearsIterator.hasNext()) {
    			Entry<String, ControlGear> entry = controlGearsIterator.next();
    			ControlGear value = entry.getValue();
				boolean v = (cg[value.channel-1][(value.cg-1)*2+1] & 0x01) > 0;					
				if ((value.diagGfail == null) || (value.diagGfail != v)) {
					value.diagGfail = v;					
					ioWrite(new StringBuilder().append(value.dataPointName).append(".gfail").toString(), (v ? "1" : "0"));
				}
				v = (cg[value.channel-1][(value.cg-1)*2+1] & 0x02) > 0;					
				if ((value.diagLfail == null) || (value.diagLfail != v)) {
					value.diagLfail = v;					
					ioWrite(new StringBuilder().append(value.dataPointName).append(".lfail").toString(), (v ? "1" : "0"));
				}
    		}
    		
		}
		
		//////////////
		// Groups   //
		//////////////

		for (int c=0; c<groupRangeDlcp4.length; c++) {
        	// Group levels: two bytes per group, channel blocks 0x20 apart.
        	if (groupRangeDlcp4[c] > 0)
        		g[c] = readRAM(0x4A00 + c * 0x20, groupRangeDlcp4[c] * 2);
        
		}

		for (int c=0; c<groupColorRangeDlcp4.length; c++) {
        	if (groupColorRangeDlcp4[c] > 0)
        		gc[c] = readRAM(0x15000 + c * 0x100, groupColorRangeDlcp4[c] * 16);
		}		
		
		Iterator<Entry<String, Group>> groupsIterator = groupsSetDlcp4.iterator();
	    	    
		while(groupsIterator.hasNext()) {
				    		
			Entry<String, Group> entry = groupsIterator.next();
			Group value = entry.getValue();		                  						    			   				                                            
			
			int v = ((g[value.channel-1][(value.g-1)*2] & 0xFF) << 8) + (g[value.channel-1][(value.g-1)*2+1] & 0xFF);
			String valueString;
			if ((value.state == null) || (value.state != v)) {					    				                                 	    						       
			                value.state = v;
			                if ((v > 0) && (v <= 100)) {
			                	value.onValue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
			                	valueString = new StringBuilder().append(v).append("%").toString();                                      
			                	ioWrite(value.dataPointName, valueString);
			                } else 
			                		if (v > 100) {
			                			valueString = new StringBuilder().append(v).append("/255").toString();				                                         					    				                                	    				                                      	  								      	        			                                   
			                			ioWrite(value.dataPointName, Integer.toString(v)); 		 		                	 		                	 
			                		} else { 
			                			valueString = "off";
			                			ioWrite(value.dataPointName, valueString);
			                		}				                                  	    				                                          						                 				                                   
			                if (groupSystemtopoDiscovery)
			                		deviceSet(DIMMER, value.dataPointName, valueString, initialized ? null : value.groupName);	                			                        				                                          					    				                             	    								      	           
			}
			
			if (value.hasControlGearsWithColorInformation == true) {
				v = ((gc[value.channel-1][(value.g-1)*16 + 8] & 0xFF) << 8) + (gc[value.channel-1][(value.g-1)*16 + 9] & 0xFF);
				int red = (gc[value.channel-1][(value.g-1)*16 + 2] & 0xFF);
				int green = (gc[value.channel-1][(value.g-1)*16 + 3] & 0xFF);
				int blue = (gc[value.channel-1][(value.g-1)*16 + 4] & 0xFF);
		            if ((value.colorTc == null) || (value.colorTc != v)) {
		                value.colorTc = v;
		                valueString = Integer.toString(v);
		                ioWrite(new StringBuilder().append(value.dataPointName).append(".color.temperature").toString(), valueString);
						if (outputSystemtopoDiscovery)
							deviceSet(DIMMER, new StringBuilder().append(value.dataPointName).append(".color.temperature").toString(), valueString, initialized ? null : new StringBuilder().append(value.groupName).append("(Tc)").toString());
				    }
		            if ((value.colorR == null) || (value.colorR != red) || (value.colorG == null) || (value.colorG != green) || (value.colorB == null) || (value.colorB != blue)) {
		                value.colorR = red;
				        value.colorG = green;
				        value.colorB = blue;
				        valueString = new StringBuilder().append(red).append(",").append(green).append(",").append(blue).toString();
		                ioWrite(new StringBuilder().append(value.dataPointName).append(".color.rgb").toString(), valueString);
						if (outputSystemtopoDiscovery)
							deviceSet(DIMMER, new StringBuilder().append(value.dataPointName).append(".color.rgb").toString(), new StringBuilder().append(red).append("*").append(green).append("*").append(blue).toString(), initialized ? null : new StringBuilder().append(value.groupName).append("(RGB)").toString());
				    }						
			}						
		}
		
		for (int c=0; c<groupRangeDlcp4.length; c++) {
        	// Eight bytes per group per channel; bit 1 of the first byte is the lock state.
        	if (groupRangeDlcp4[c] > 0)
        		g[c] = readRAM(0x5B00 + c * 0x80, groupRangeDlcp4[c] * 8);
        
		}		

		groupsIterator = groupsSetDlcp4.iterator();
    	    
		while(groupsIterator.hasNext()) {

			Entry<String, Group> entry = groupsIterator.next();
			Group value = entry.getValue();

	    	boolean v = (g[value.channel-1][(value.g-1)*8] & 0x02) > 0;
			if ((value.lock == null) || (value.lock != v)) {	                 				                                 	    						       
	                value.lock = v;				                          
	                String valueString = v ? "1" : "0";
	                ioWrite(new StringBuilder().append(value.dataPointName).append(".lock").toString(), valueString);
	        }								
		}
		

		// Broadcast levels are two bytes per channel. Broadcast colour records are 16 bytes per
		// channel, indexed by the broadcast's channel.
		byte[] ba = readRAM(0x4B10, 8);
		byte[] bac = readRAM(0x15800, 0x40);
		for (int i=0; i<cgRangeDlcp4.length; i++) {               
			// Only channels with at least one configured gear publish broadcast values.
			if (cgRangeDlcp4[i] > 0) {
				int v = ((ba[i*2] & 0xFF) << 8) + (ba[i*2+1] & 0xFF);
				Broadcast value = broadcastsDlcp4[i];
				String valueString;
				if ((value.state == null) || (value.state != v)) {	                                 	    						       
	                value.state = v;				                
	                if ((v > 0) && (v <= 100)) {
	                  value.onValue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
	                  valueString = new StringBuilder().append(v).append("%").toString();                                      
	                  ioWrite(value.dataPointName, valueString);
	                } else if (v > 100) {
	                	valueString = new StringBuilder().append(v).append("/255").toString();				                                         					    				                                	    				                                      	  								      	        			                                   
	                	ioWrite(value.dataPointName, Integer.toString(v)); 		 		                	 		                	 
	                } else { 
	                	valueString = "off";
	                	ioWrite(value.dataPointName, valueString);
	                }				                                  	    				                                          						                 				                                   
		            if (groupSystemtopoDiscovery)
		            	deviceSet(DIMMER, value.dataPointName, valueString, initialized ? null : "BROADCAST");	                        				                                          					    	   
				}								
				if (value.hasControlGearsWithColorInformation == true) {
					v = ((bac[(value.channel-1)*16 + 8] & 0xFF) << 8) + (bac[(value.channel-1)*16 + 9] & 0xFF);
					int red = (bac[(value.channel-1)*16 + 2] & 0xFF);
					int green = (bac[(value.channel-1)*16 + 3] & 0xFF);
					int blue = (bac[(value.channel-1)*16 + 4] & 0xFF);
			            if ((value.colorTc == null) || (value.colorTc != v)) {
			                value.colorTc = v;
			                valueString = Integer.toString(v);
			                ioWrite(new StringBuilder().append(value.dataPointName).append(".color.temperature").toString(), valueString);
							if (outputSystemtopoDiscovery)
								deviceSet(DIMMER, new StringBuilder().append(value.dataPointName).append(".color.temperature").toString(), valueString, initialized ? null : new StringBuilder().append(value.dataPointName).append("(Tc)").toString());
					    }
			            if ((value.colorR == null) || (value.colorR != red) || (value.colorG == null) || (value.colorG != green) || (value.colorB == null) || (value.colorB != blue)) {
			                value.colorR = red;
					        value.colorG = green;
					        value.colorB = blue;
			                ioWrite(new StringBuilder().append(value.dataPointName).append(".color.rgb").toString(), new StringBuilder().append(red).append(",").append(green).append(",").append(blue).toString());
							if (outputSystemtopoDiscovery)
								deviceSet(DIMMER, new StringBuilder().append(value.dataPointName).append(".color.rgb").toString(), new StringBuilder().append(red).append("*").append(green).append("*").append(blue).toString(), initialized ? null : new StringBuilder().append(value.dataPointName).append("(RGB)").toString());
					    }						
				}							
	        }
		}

		//////////////
        // Commands //  
        //////////////
		
		ba = readRAM(0x6000, commandRangeDlcp4);

		Iterator<Entry<String, Command>> commandsIterator = commandsSetDlcp4.iterator();
	    	    
		while(commandsIterator.hasNext()) {
			
		    Entry<String, Command> entry = commandsIterator.next();
			Command value = entry.getValue();
			boolean v = (ba[value.c - 1] & 1) > 0;
			if ((value.state == null) || (value.state != v)) {	                 				                                 	    						       
			                    value.state = v;
			                	String valueString = v ? "1" : "0";
			                    ioWrite(value.dataPointName, valueString);
			                    if (outputSystemtopoDiscovery)
			                    	deviceSet(BINARY, value.dataPointName, valueString, initialized ? null : value.commandName);
			}								
		}
		
		//////////////
		// Areas    //
		//////////////
		
		if (areaRangeDlcp4 > 0) {
		
			// One byte per area for automatic mode and presence. Bit scenario-1 belongs to that
			// scenario.
			byte[] auto = readRAM(0x15840, areaRangeDlcp4);
			byte[] presence = readRAM(0x15880, areaRangeDlcp4);
	
			Iterator<Entry<String, AreaScenario>> areaScenariosterator = areaScenariosSetDlcp4.iterator();
		    	    
			while(areaScenariosterator.hasNext()) {
					    		
				Entry<String, AreaScenario> entry = areaScenariosterator.next();
				AreaScenario value = entry.getValue();		      
		
				boolean v = (auto[value.area - 1] >> (value.scenario-1) & 1) > 0;
				if ((value.auto == null) || (value.auto != v)) {	                 				                                 	    						       
		                    value.auto = v;
		                    String valueString = v ? "1" : "0";
		                    ioWrite(new StringBuilder().append(value.dataPointName).append(".auto").toString(), valueString);		                    						                                  	    				                                          						                 				                                   	    								      	        			                                   
				}
				
				v = (presence[value.area - 1] >> (value.scenario-1) & 1) > 0;
				if ((value.presence == null) || (value.presence != v)) {	                 				                                 	    						       
	                value.presence = v;				                
	                String valueString = v ? "1" : "0";
	                ioWrite(new StringBuilder().append(value.dataPointName).append(".presence").toString(), valueString);		                    						                                  	    				                                          						                 				                                   	    								      	        			                                   
				}
			}
		}
		
		if (now > setpointDelayFadeLoopTimemillis + SETPOINT_DELAY_FADE_LOOP_INTERVAL_MILLIS) {
    		setpointDelayFadeLoopTimemillis = now;		
			for (int c=0; c<groupRangeDlcp4.length; c++) {
	        	// Group fade time is read from bytes 14 and 15 of the same 16-byte records that
	        	// hold group colour.
	        	if (groupRangeDlcp4[c] > 0)
	        		g[c] = readRAM(0x15000 + c * 0x100, groupRangeDlcp4[c] * 16);
			}
			groupsIterator = groupsSetDlcp4.iterator();			    	    
			while(groupsIterator.hasNext()) {				
				Entry<String, Group> entry = groupsIterator.next();
				Group value = entry.getValue();
				int v = ((g[value.channel-1][(value.g-1)*16 + 14] & 0xFF) << 8) + (g[value.channel-1][(value.g-1)*16 + 15] & 0xFF);
				if ((value.fadetime == null) || (value.fadetime != v)) {
					value.fadetime = v;				                                         					    				                                	    				                                      	  								      	        			                                   
					ioWrite(new StringBuilder().append(value.dataPointName).append(".fadetime").toString(), Integer.toString(v));
				}
			}
			// Broadcast fade times come from bytes 14 and 15 of each channel's broadcast record.
			ba = readRAM(0x15800, 0x40);
			for (int i=0; i<cgRangeDlcp4.length; i++) {               
				if (cgRangeDlcp4[i] > 0) {
					int v = ((ba[i*16 + 14] & 0xFF) << 8) + (ba[i*16 + 15] & 0xFF);
					Broadcast value = broadcastsDlcp4[i];
					if ((value.fadetime == null) || (value.fadetime != v)) {
						value.fadetime = v;
						ioWrite(new StringBuilder().append(value.dataPointName).append(".fadetime").toString(), Integer.toString(v));
		            }
		        }
			}
			if (areaRangeDlcp4 > 0) {
				Iterator<Entry<String, AreaScenario>> areaScenariosterator = areaScenariosSetDlcp4.iterator();			    	    
				while(areaScenariosterator.hasNext()) {
					Entry<String, AreaScenario> entry = areaScenariosterator.next();
					AreaScenario value = entry.getValue();
					// Two reads per area scenario, because setpoints and delays live in separate
					// tables, 16 bytes per area and 2 per scenario.
					ba = readRAM(0x140000 + 16 * (value.area - 1) + 2 * (value.scenario - 1), 2);
					int v = ((ba[0] & 0xFF) << 8) + (ba[1] & 0xFF);
					if ((value.setpoint == null) || (value.setpoint != v)) {
						value.setpoint = v;				                                         					    				                                	    				                                      	  								      	        			                                   
						ioWrite(new StringBuilder().append(value.dataPointName).append(".setpoint").toString(), Integer.toString(v));
					}
					ba = readRAM(0x140800 + 16 * (value.area - 1) + 2 * (value.scenario - 1), 2);
					v = ((ba[0] & 0xFF) << 8) + (ba[1] & 0xFF);
					if ((value.delay == null) || (value.delay != v)) {
						value.delay = v;				                                         					    				                                	    				                                      	  								      	        			                                   
						ioWrite(new StringBuilder().append(value.dataPointName).append(".delay").toString(), Integer.toString(v));
					}
				}
			}
			Iterator<Entry<String, AreaScenarioGroup>> areaScenarioGroupsIterator = areaScenarioGroupsSetDlcp4.iterator();
			while(areaScenarioGroupsIterator.hasNext()) {
				Entry<String, AreaScenarioGroup> entry = areaScenarioGroupsIterator.next();
				AreaScenarioGroup value = entry.getValue();
				// Each area scenario group has a 4-byte record: activation, deactivation,
				// command-on and command-off values. Records step 0x800 per area, 0x100 per
				// scenario, 0x40 per channel and 4 per group.
				int base = 0x100000 + 0x800 * (value.area - 1) + 0x100 * (value.scenario - 1) + 0x40 * (value.channel - 1) + 4 * (value.group - 1);
				byte[] data = readRAM(base, 4);
				int v = data[0] & 0xFF;
				if ((value.activationvalue == null) || (value.activationvalue != v)) {
					value.activationvalue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
					ioWrite(new StringBuilder().append(value.dataPointName).append(".activationvalue").toString(), Integer.toString(v));			
				}
				v = data[1] & 0xFF;
				if ((value.deactivationvalue == null) || (value.deactivationvalue != v)) {
					value.deactivationvalue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
					ioWrite(new StringBuilder().append(value.dataPointName).append(".deactivationvalue").toString(), Integer.toString(v));			
				}
				v = data[2] & 0xFF;
				if ((value.commandonvalue == null) || (value.commandonvalue != v)) {
					value.commandonvalue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
					ioWrite(new StringBuilder().append(value.dataPointName).append(".commandonvalue").toString(), Integer.toString(v));			
				}
				v = data[3] & 0xFF;
				if ((value.commandoffvalue == null) || (value.commandoffvalue != v)) {
					value.commandoffvalue = v;				                                         					    				                                	    				                                      	  								      	        			                                   
					ioWrite(new StringBuilder().append(value.dataPointName).append(".commandoffvalue").toString(), Integer.toString(v));			
				}
			}
		}
	}	
	
	

	
	private void commandDlcp(String name, String value) 
			throws Exception
	{
	    
		// Names are matched in lower case, so "O3" and "o3" reach the same branch. Values are
		// compared as given or ignoring case, depending on the branch.
		name = name.toLowerCase();			
		if (name.equals("clock")) {
			
			if (value.equalsIgnoreCase("read")) {
				Date d = readClock();
				ioWrite("clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
				// The delta is gateway time minus host time in whole seconds. For example, a
				// gateway running 5 s ahead gives 5.
				ioWrite("clock.delta", Long.toString((d.getTime()-System.currentTimeMillis()) / 1000));				
			}
			else	        		
				if (value.equalsIgnoreCase("sync")) {
					writeClock();
					Date d = readClock();
					ioWrite("clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
					ioWrite("clock.delta", Long.toString((d.getTime()-System.currentTimeMillis()) / 1000));		
				}
		}
		else if(name.startsWith("c")) {
			
			int n = Integer.parseInt(name.substring(1));
        	if ((n < 1) || (n > 64))
        		throw new IllegalArgumentException("name error");			
						
			// The odd byte of the command's pair is written, the same byte polling reads. For
			// example, c3 is written at 0x2105.
			int address = 0x2101 + (2 * (n-1));				
	        	
				if ((value.equals("1")) || (value.equalsIgnoreCase("on")))
					writeRAM(address, true);        					    			 
	    		else if ((value.equals("0")) || (value.equalsIgnoreCase("off")))
	    				writeRAM(address, false);					    				
		    				else 
		    					throw new IllegalArgumentException("value error");
			
		}		
        else if(name.startsWith("o")) {
        	
        	String[] na = name.split("[.]");
        	
        	if (na.length == 1) {	            				
	            		            	
            	int n = Integer.parseInt(name.substring(1));
            	if ((n < 1) || (n > 64))
            		throw new IllegalArgumentException("name error");
            					
        		if (lampsOnField[n-1]) {
	            					            	
            		// The level is written as a 2-byte value whose high byte is 0, so it lands in
            		// the byte polling reads as the level.
            		if (value.equalsIgnoreCase("off")) 
            			writeRAM(0x2200 + (2 * (n-1)), 0);
            		else if (value.equalsIgnoreCase("on")) {
            				Integer lv = oValue[n-1];
            				if ((lv != null) && (lv > 0))
            					writeRAM(0x2200 + (2 * (n-1)), lv);
            				else 
            					writeRAM(0x2200 + (2 * (n-1)), 100); 
            		} else if (value.endsWith("%")) { 	
     		        	
 	    						int v = Short.parseShort(value.substring(0, value.length()-1));
 	    						if ((v < 0) || (v > 100))
 	    							throw new IllegalArgumentException("value error");
 	    						writeRAM(0x2200 + (2 * (n-1)), v);
 	    							
 	    				} else { 	    					
 	    					
             				int index = 0;
             				if ((index = value.indexOf('/')) > 0) {
 		        	
 	    							// "a/b" is converted to a whole percentage, truncated. For
 	    							// example, "128/255" gives 50, and anything outside 0 to 100
 	    							// is rejected.
 	    							int v = (int)(100. * Double.parseDouble(value.substring(0, index)) / Double.parseDouble(value.substring(index+1))); 	    				
 	    							if ((v < 0) || (v > 100))
 	    								throw new IllegalArgumentException("value error");	    						
 	    							writeRAM(0x2200 + (2 * (n-1)), v);	    						
 							
 	    					} else { 	    				
 	    							
 	    						// A plain number is sent as a raw level from 0 to 255.
 	    						int v = Short.parseShort(value);
 	    							
 	    						if ((v < 0) || (v > 255))
 	    							throw new IllegalArgumentException("value error");
 	    						writeRAM(0x2200 + (2 * (n-1)), v);       					
 	    					}
            		}		        
        		} else
        			throw new IllegalArgumentException("lamp not detected");
        		
        	} else if ((na.length == 2) && (na[1].equals("time"))) {        			
        			
        		int n = Integer.parseInt(na[0].substring(1));
            	if ((n < 1) || (n > 64))
            		throw new IllegalArgumentException("name error");
            
        		if (lampsOnField[n-1]) {
        			long v = Long.parseLong(value);
        			if (v >= 0) {
        				// Writes the new on-time counter as four bytes. Clearing the timer makes
        				// the next poll read and publish it back.
        				writeRAM(0x2E00 + 4 * (n - 1), v);
        				controlGearOnTimeLoopTimemillis = 0;
        			}
		    	} else
		    		throw new IllegalArgumentException("lamp not detected");
        	}        	
        }		
		else if (name.startsWith("g")) {
            if (name.endsWith(".fadetime")) {
            	int n = Integer.parseInt(name.substring(1, name.indexOf('.')));
            	// Group numbers outside 1 to 16 are ignored silently here, while values outside 0
            	// to 65535 throw.
            	if ((n >= 1) && (n <= 16)) {
            		int v = Integer.parseInt(value);
            		if ((v >= 0) && (v <= 65535)) {
            			writeRAM(0x22B0 + 2 * (n - 1), v);
            			setpointDelayFadeLoopTimemillis = 0;
            		} else 
            			throw new IllegalArgumentException("value error");
            	}
        	} else 
                if (name.endsWith(".lock")) {
    		    	int n = Integer.parseInt(name.substring(1, name.indexOf('.')));
    		    	if ((n >= 1) && (n <= 16)) {        					    	        			
    		    		// Only "0" and "1" do anything; any other value is ignored. The two
    		    		// written codes go to the group's level address.
    		    		if (value.equals("0"))
    		    			writeRAM(0x2280 + 2 * (n - 1), 0x71); 
    		    		else
		    				if (value.equals("1"))
		    					writeRAM(0x2280 + 2 * (n - 1), 0x70); 
    		    	}
            } else {                            	        		    		
            			// Group levels follow the same formats as outputs: off, on with the last
            			// percentage, "N%", "a/b" or a raw 0 to 255.
            			int n = Integer.parseInt(name.substring(1));
	                	if ((n < 1) || (n > 16))
	                		throw new IllegalArgumentException("name error");
	                	if (value.equalsIgnoreCase("off")) 
	                			writeRAM(0x2280 + 2 * (n - 1), 0); 
	                		else if (value.equalsIgnoreCase("on")) { 
			                	Integer lv = gValue[n-1];
			                	if ((lv != null) && (lv > 0))
			                		writeRAM(0x2280 + 2 * (n - 1), lv);
			                	else 
			                		writeRAM(0x2280 + 2 * (n - 1), 100);
			                } else if (value.endsWith("%")) { 	
			        		        	
			    						int v = Short.parseShort(value.substring(0, value.length()-1));
			    						if ((v < 0) || (v > 100))
			    							throw new IllegalArgumentException("value error");
			    						writeRAM(0x2280 + 2 * (n - 1), v);
			    							
			    				} else { 	    					
			    					
	                				int index = 0;
	                				if ((index = value.indexOf('/')) > 0) {
			        	
			    							int v = (int)(100. * Double.parseDouble(value.substring(0, index)) / Double.parseDouble(value.substring(index+1))); 	    				
			    							if ((v < 0) || (v > 100))
			    								throw new IllegalArgumentException("value error");	    						
			    							writeRAM(0x2280 + 2 * (n - 1), v);	    						
									
			    					} else { 	    				
			    							
			    						int v = Short.parseShort(value);
			    							
			    						if ((v < 0) || (v > 255))
			    							throw new IllegalArgumentException("value error");
			    						writeRAM(0x2280 + 2 * (n - 1), v);       					
			    					}
			        	}
                }
			
		}
		else if (name.startsWith("broadcast")) {
        	if (name.endsWith(".fadetime")) {
        		// The broadcast fade time is a 16-bit value written after the 2-byte broadcast
        		// level.
        		int v = Integer.parseInt(value);
        		if ((v >= 0) && (v <= 65535)) {
        			writeRAM(0x22C2, v);
        			setpointDelayFadeLoopTimemillis = 0;
        		} else 
        			throw new IllegalArgumentException("value error");        		
        	} else
    			if (value.equalsIgnoreCase("off")) 
    				writeRAM(0x22C0, 0); 
    			else if (value.equalsIgnoreCase("on")) { 
	                 if ((broadcastValue != null) && (broadcastValue > 0))
	                         writeRAM(0x22C0, broadcastValue); 
	                 else 
	                         writeRAM(0x22C0, 100); 
	            } else if (value.endsWith("%")) { 	
	    		        	
							int v = Short.parseShort(value.substring(0, value.length()-1));
							if ((v < 0) || (v > 100))
								throw new IllegalArgumentException("value error");
							writeRAM(0x22C0, v);
								
					} else { 	    					
						
	                    int index = 0;
	                    if ((index = value.indexOf('/')) > 0) {
		        	
								int v = (int)(100. * Double.parseDouble(value.substring(0, index)) / Double.parseDouble(value.substring(index+1))); 	    				
								if ((v < 0) || (v > 100))
									throw new IllegalArgumentException("value error");	    						
								writeRAM(0x22C0, v);	    						
						
						} else { 	    				
								
							int v = Short.parseShort(value);
								
							if ((v < 0) || (v > 255))
								throw new IllegalArgumentException("value error");
							writeRAM(0x22C0, v);       					
						}
				}     
		}
        else if (name.startsWith("a")) {
        	
        	String[] na = name.split("[.]");
        	
        	if (na.length == 3) {
        	
	        	if (!na[1].startsWith("s"))
	        		throw new IllegalArgumentException("name error");
        		
        		int a = Integer.parseInt(na[0].substring(1));
				int s = Integer.parseInt(na[1].substring(1));				
	        	
	            // Out-of-range area or scenario numbers are ignored. A bad value or an unknown
	            // last part throws.
	            if ((a >= 1) && (a <= 16) && (s >= 1) && (s <= 8)) {
	        	   
	            	int v = Integer.parseInt(value);
	            	
	            	if ((v < 0) || (v > 65535))
	            		throw new IllegalArgumentException("value error");        		                	            	
	            	
	            	if (na[2].equals("setpoint")) {
	            		writeRAM(0x13E00 + 16 * (a - 1) + 2 * (s - 1), v);
	            		setpointDelayFadeLoopTimemillis = 0;
	            	} else if (na[2].equals("delay")) {
	            			writeRAM(0x13F00 + 16 * (a - 1) + 2 * (s - 1), v);        			
	            			setpointDelayFadeLoopTimemillis = 0;
	            		} else
	            			throw new IllegalArgumentException("name error");
	            }
        	} else if (na.length == 4) {
        		
        		if (!na[1].startsWith("s") || !na[2].startsWith("g"))
	        		throw new IllegalArgumentException("name error");
        	
        		int a = Integer.parseInt(na[0].substring(1));
				int s = Integer.parseInt(na[1].substring(1));
				int g = Integer.parseInt(na[2].substring(1));				
	        	
	            if ((a >= 1) && (a <= 16) && (s >= 1) && (s <= 8) && (g >= 1) && (g <= 16) ) {
	        	   
	            	int v = Integer.parseInt(value);
	            	
	            	if ((v < 0) || (v > 255))
	            		throw new IllegalArgumentException("value error");        		                	            	
	            	
	            	// Record base for area scenario group values. Each 4-byte record holds two
	            	// 2-byte words.
	            	int base = 0x10000 + 0x200 * ( a - 1) + 0x40 * (s - 1) + 4 * (g - 1);
	            	
	            	if (na[3].equals("activationvalue")) {
	            		// Changing one byte of a 2-byte word means reading the word, replacing
	            		// that byte and writing both back. The result is read again and the stored
	            		// byte published.
	            		byte[] data = readRAM(base, 2);
	            		writeRAM(base, ((v & 0xFF) << 8) + (data[1] & 0xFF));
	            		data = readRAM(base, 2);
	            		ioWrite(name, Integer.toString(data[0] & 0xFF));	            		
	            	} else if (na[3].equals("deactivationvalue")) {
	            		byte[] data = readRAM(base, 2);
	            		writeRAM(base, ((data[0] & 0xFF) << 8) + (v & 0xFF));
	            		data = readRAM(base, 2);
	            		ioWrite(name, Integer.toString(data[1] & 0xFF));	          
	            	} else if (na[3].equals("commandonvalue")) {
	            		base += 2;
	            		byte[] data = readRAM(base, 2);
	            		writeRAM(base, ((v & 0xFF) << 8) + (data[1] & 0xFF));
	            		data = readRAM(base, 2);
	            		ioWrite(name, Integer.toString(data[0] & 0xFF));	            		
	            	} else if (na[3].equals("commandoffvalue")) {
	            		base += 2;
	            		byte[] data = readRAM(base, 2);
	            		writeRAM(base, ((data[0] & 0xFF) << 8) + (v & 0xFF));
	            		data = readRAM(base, 2);
	            		ioWrite(name, Integer.toString(data[1] & 0xFF));
	            	}
	            	else
	            		throw new IllegalArgumentException("name error");
	            }        		        		
        	} else 
        		throw new IllegalArgumentException("name error");
        }
	}
	
	
	private void commandDlcp4(String name, String value) 
			throws Exception
	{	    
		name = name.toLowerCase();
		String[] na = name.split("[.]");
		// The name is split before branching, so each branch can check the number and kind of its
		// dotted parts.
		if (name.equals("clock")) {
			
			if (value.equalsIgnoreCase("read")) {
				Date d = readClockDlcp4();
				ioWrite("clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
				ioWrite("clock.delta", Long.toString((d.getTime()-System.currentTimeMillis()) / 1000));				
			}
			else	        		
				if (value.equalsIgnoreCase("sync")) {
					writeClockDlcp4();
					Date d = readClockDlcp4();
					ioWrite("clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
					ioWrite("clock.delta", Long.toString((d.getTime()-System.currentTimeMillis()) / 1000));
				}
				
		} else if (name.startsWith("c")) {
		
				int n = Integer.parseInt(name.substring(1));
				// Only commands present in the loaded configuration can be written. Equation
				// commands are rejected as read-only.
				Command command = commandsDlcp4.get(new StringBuilder().append("C").append(n).toString());
        	
				if (command != null) {
					if (command.equation == false) {
						
						// One byte per command from 0x6000; command 4 is written at 0x6003.
						int address = 0x6000 + (n - 1);			
		        	
						if ((value.equals("1")) || (value.equalsIgnoreCase("on")))
							writeRAM(address, true);        					    			 
			    		else if ((value.equals("0")) || (value.equalsIgnoreCase("off")))
			    				writeRAM(address, false);					    				
				    				else 
				    					throw new IllegalArgumentException("command not present");
					} else
						throw new IllegalArgumentException("command is read-only");
				} else 
	        		throw new IllegalArgumentException("name error");			
				
		} else if ((na.length >= 2) && na[1].startsWith("o")) {        	
	            				        	
	            if (na.length == 2) {
	            	
	            	// Names have the form "<channel>.o<address>". For example, "2.o5" writes the
	            	// level at 0x4400 + 8 + 0x80 = 0x4488.
	            	int ch = Integer.parseInt(na[0]);
	            	int n = Integer.parseInt(na[1].substring(1));
	            	
	            	if (controlGearsDlcp4.containsKey(new StringBuilder().append("CG").append(n).append(":").append(ch).toString())) {
	            		
	            		int addr = 0x4400 + ( 2 * (n-1) + 0x80 * (ch-1));
	            					            	
	            		if (value.equalsIgnoreCase("off")) 
	            			writeRAM(addr, 0);
	            		else if (value.equalsIgnoreCase("on")) {
	            				// "on" restores the level remembered by polling, or 100 if none
	            				// was seen.
	            				Integer lv = controlGearsDlcp4.get(new StringBuilder().append("CG").append(n).append(":").append(ch).toString()).onValue;
	            				if ((lv != null) && (lv > 0))
	            					writeRAM(addr, lv);
	            				else 
	            					writeRAM(addr, 100); 
	            		} else if (value.endsWith("%")) { 	
	     		        	
	 	    						int v = Short.parseShort(value.substring(0, value.length()-1));
	 	    						if ((v < 0) || (v > 100))
	 	    							throw new IllegalArgumentException("value error");
	 	    						writeRAM(addr, v);
	 	    							
	 	    				} else { 	    					
	 	    					
	             				int index = 0;
	             				if ((index = value.indexOf('/')) > 0) {
			        	
	 	    							int v = (int)(100. * Double.parseDouble(value.substring(0, index)) / Double.parseDouble(value.substring(index+1))); 	    				
	 	    							if ((v < 0) || (v > 100))
	 	    								throw new IllegalArgumentException("value error");	    						
	 	    							writeRAM(addr, v);	    						
	 							
	 	    					} else { 	    				
	 	    							
	 	    						int v = Short.parseShort(value);
	 	    							
	 	    						if ((v < 0) || (v > 255))
	 	    							throw new IllegalArgumentException("value error");
	 	    						writeRAM(addr, v);       					
	 	    					}
	            		}		        
	            	} else
	            		throw new IllegalArgumentException("control gear not present");
	            			            	
	            } else if ((na.length == 3) && (na[2].equals("time"))) {
	            	
	            	int ch = Integer.parseInt(na[0]);
	            	int n = Integer.parseInt(na[1].substring(1));	            		            		
	            		
	            	if (controlGearsDlcp4.containsKey(new StringBuilder().append("CG").append(n).append(":").append(ch).toString())) {
	            		long v = Long.parseLong(value);
	            		// Four bytes per gear, channel blocks 0x100 apart, matching the on-time
	            		// read in polling.
	            		int addr = 0x4600 + ( 4 * (n-1) + 0x100 * (ch-1));            		
	            		if (v >= 0) {
	            			writeRAM(addr, v);			                	            			
	            			controlGearOnTimeLoopTimemillis = 0;
	            		}
	            	} else
	            		throw new IllegalArgumentException("control gear not present");
	            	
	            } else if ((na.length == 4) && (na[2].equals("color"))) {
	            	
	            	int ch = Integer.parseInt(na[0]);
	            	int n = Integer.parseInt(na[1].substring(1));
	            	
	            	if (controlGearsDlcp4.containsKey(new StringBuilder().append("CG").append(n).append(":").append(ch).toString())) {
	            		
	            		if (na[3].equals("temperature")) {
	            			int v = Integer.parseInt(value);
	            			// Colour temperature goes to bytes 8 and 9 of the gear's colour
	            			// record; negative values are ignored silently.
	            			int addr = 0x14008 + ( 0x10 * (n-1) + 0x400 * (ch-1));        			
	                		if (v >= 0)
	                			writeRAM(addr, v);
	                	} else if (na[3].equals("rgb")) {
	                		int[] rgb = parseRGB(value);
	                		if (rgb != null) {        		                					
	                			// Each component is clamped to 0 to 254. The three are packed into
	                			// the top three bytes of a 4-byte write to record bytes 2 to 5,
	                			// and record bytes 6 and 7 are zeroed. For example, "255,10,-3"
	                			// writes FE 0A 00 00.
	                			for (int i=0; i<3; i++)
	                				if (rgb[i] < 0)
	                					rgb[i] = 0;
	                				else if (rgb[i] > 254)
	                					rgb[i] = 254;        		 
	                			long rgbw = (rgb[0] << 24) + (rgb[1] << 16) + (rgb[2] << 8);                		
	                			int addr = 0x14002 + ( 0x10 * (n-1) + 0x400 * (ch-1));
	                			writeRAM(addr, rgbw);
	                			writeRAM(addr+4, 0);		                					
	                			return;
	                		}
	                		
	                	}       		        		        		        		
	            	} else
	            		throw new IllegalArgumentException("control gear not present");
	            	                    
	            } else if ((na.length == 5) && (na[2].equals("diag")) && (na[3].equals("emergency")) && (na[4].equals("command"))) {
		        	                    	
	            	// Name form "<channel>.o<address>.diag.emergency.command". The value is one to
	            	// five dot-separated numbers from 0 to 255.
	            	int ch = Integer.parseInt(na[0]);
	            	int n = Integer.parseInt(na[1].substring(1));
	            	
		        	if (value == null)
		        		throw new IllegalArgumentException("function not set");
		        	
		        	ControlGear cg =  controlGearsDlcp4.get(new StringBuilder().append("CG").append(n).append(":").append(ch).toString());
		        	// A gear missing from the loaded configuration makes this lookup throw, and
		        	// the outer handler logs it.
		        	if (cg.types.get(1) == false)
		        		throw new IllegalArgumentException("control gear not type DT1");
		        	
		        	String[] va = value.split("[.]");
		        	if ((va.length < 1) || (va.length > 5))
		        		throw new IllegalArgumentException("value error");
		        	
		        	int[] values = new int[5];
		        	
		        	for (int i=0; i<va.length; i++) {
		        		
		        		int vi = Integer.parseInt(va[i]);
		        		if ((vi < 0) || (vi > 255)) 
		        			throw new IllegalArgumentException("value error");
		        		
		        		values[i] = vi;
		        	}
		        		        	
		        	try {
		        		
			        	// The gear address is written first, then up to five 2-byte parameters,
			        	// then 1 at the end of the channel's 16-byte block. The result, or
			        	// "error", is published under the command's own name.
			        	writeRAM(0x4B80 + (ch - 1) * 0x10, n);
			        	
			        	for (int i=0; i<va.length; i++)
			        		writeRAM(0x4B82 + 2 * i + (ch - 1) * 0x10, values[i]);
			        	
			        	writeRAM(0x4B8E + (ch - 1) * 0x10, 1);			        				        	
			        	
			        	ioWriteForced(name, value);
		        	
		        	} catch (Exception e) {
		        		ioWriteForced(name, "error");
		        	}		
		        }
					
		} else if ((na.length >= 2) && na[1].startsWith("g")) {
												
        	int ch = Integer.parseInt(na[0]);
        	int n = Integer.parseInt(na[1].substring(1));
        
        	if (groupsDlcp4.containsKey(new StringBuilder().append("G").append(n).append(":").append(ch).toString())) {
	        	
        		// Group levels use two bytes per group, channel blocks 0x20 apart, as in polling.
        		int addr = 0x4A00 + ( 2 * (n-1) + 0x20 * (ch-1));
	            					            	
	            if (na.length == 2) {
	            	
	            	if (value.equalsIgnoreCase("off")) 
	            		writeRAM(addr, 0); 
	            	else if (value.equalsIgnoreCase("on")) { 
		                	Integer lv = groupsDlcp4.get(new StringBuilder().append("G").append(n).append(":").append(ch).toString()).onValue;
		                	if ((lv != null) && (lv > 0))
		                		writeRAM(addr, lv);
		                	else 
		                		writeRAM(addr, 100);
	            	} else if (value.endsWith("%")) { 	
			        		        	
							int v = Short.parseShort(value.substring(0, value.length()-1));
							if ((v < 0) || (v > 100))
								throw new IllegalArgumentException("value error");
							writeRAM(addr, v);
								
					} else { 	    					
						
	                    int index = 0;
	                    if ((index = value.indexOf('/')) > 0) {
		        	
								int v = (int)(100. * Double.parseDouble(value.substring(0, index)) / Double.parseDouble(value.substring(index+1))); 	    				
								if ((v < 0) || (v > 100))
									throw new IllegalArgumentException("value error");	    						
								writeRAM(addr, v);	    						
						
						} else { 	    				
								
							int v = Short.parseShort(value);
								
							if ((v < 0) || (v > 255))
								throw new IllegalArgumentException("value error");
							writeRAM(addr, v);       					
						}
	            	}		        
	            	
	            } else if (na.length == 3) {
	            	if (na[2].equals("lock")) {
		    		    	// Lock accepts "1"/"on" and "0"/"off" and writes one of two codes to
		    		    	// the group's level address; any other value throws.
		    		    	if ((value.equals("1")) || (value.equalsIgnoreCase("on")))
		    		    			writeRAM(addr, 0x70); 
		    		    		else 
				    				if ((value.equals("0")) || (value.equalsIgnoreCase("off")))
				    					writeRAM(addr, 0x71); 
				    				else
				        				throw new IllegalArgumentException("value error");
	            	} else if (na[2].equals("fadetime")) {
	            		int v = Integer.parseInt(value);
	            		// Byte 14 of the group's 16-byte record, the same place polling reads
	            		// group fade times.
	            		addr = 0x15000 + (0x10 * (n - 1) + 0x100 * (ch - 1)) + 14;
	            		if ((v >= 0) && (v <= 65535)) {
	            			writeRAM(addr, v);
	            			setpointDelayFadeLoopTimemillis = 0;
	            		} else 
	            			throw new IllegalArgumentException("value error");
	            	}
	            } else if ((na.length == 4) && (na[2].equals("color"))) {
	            	
	            	// Colour writes only go through for groups the configuration links to a
	            	// colour-capable gear; for others they are ignored silently.
	            	if (groupsDlcp4.get(new StringBuilder().append("G").append(n).append(":").append(ch).toString()).hasControlGearsWithColorInformation == true) {
		        		if (na[3].equals("temperature")) {
		        			int v = Integer.parseInt(value);
		        			addr = 0x15008 + ( 0x10 * (n-1) + 0x100 * (ch-1));        			
		            		if (v >= 0)
		            			writeRAM(addr, v);
		            	} else if (na[3].equals("rgb")) {
		            		int[] rgb = parseRGB(value);
		            		if (rgb != null) {        		                					
		            			for (int i=0; i<3; i++)
		            				if (rgb[i] < 0)
		            					rgb[i] = 0;
		            				else if (rgb[i] > 254)
		            					rgb[i] = 254;        		 
		            			long rgbw = (rgb[0] << 24) + (rgb[1] << 16) + (rgb[2] << 8);                		
		            			addr = 0x15002 + ( 0x10 * (n-1) + 0x100 * (ch-1));
		            			writeRAM(addr, rgbw);
		            			writeRAM(addr+4, 0);		                					
		            			return;
		            		}		                		
		            	}	       		        		        		        		
	            	}        		        		
	            }        		        
	            	
	        } else
	        		throw new IllegalArgumentException("group not present");
			
		} else if ((na.length >= 2) && na[1].equals("broadcast")) {
    	
        	int ch = Integer.parseInt(na[0]);
        	
        	// A channel accepts broadcast commands only if it has at least one configured gear.
        	if (cgRangeDlcp4[ch-1] > 0) {
	        	
        		int addr = 0x4B10 + ( 2 * (ch-1));
	            					            	
	            if (na.length == 2) {
        		
		            	if (value.equalsIgnoreCase("off")) 
		            		writeRAM(addr, 0); 
		            	else if (value.equalsIgnoreCase("on")) { 
			                	Integer lv = broadcastsDlcp4[ch-1].onValue;
			                	if ((lv != null) && (lv > 0))
			                		writeRAM(addr, lv);
			                	else 
			                		writeRAM(addr, 100);
		            	} else if (value.endsWith("%")) { 	
				        		        	
								int v = Short.parseShort(value.substring(0, value.length()-1));
								if ((v < 0) || (v > 100))
									throw new IllegalArgumentException("value error");
								writeRAM(addr, v);
									
						} else { 	    					
							
		                    int index = 0;
		                    if ((index = value.indexOf('/')) > 0) {
			        	
									int v = (int)(100. * Double.parseDouble(value.substring(0, index)) / Double.parseDouble(value.substring(index+1))); 	    				
									if ((v < 0) || (v > 100))
										throw new IllegalArgumentException("value error");	    						
									writeRAM(addr, v);	    						
							
							} else { 	    				
									
								int v = Short.parseShort(value);
									
								if ((v < 0) || (v > 255))
									throw new IllegalArgumentException("value error");
								writeRAM(addr, v);       					
							}
		            	}		        
	            	
	            } else if ((na.length == 3) && (na[2].equals("fadetime"))) {
	            		int v = Integer.parseInt(value);
	            		// Byte 14 of the channel's broadcast record, the same place polling reads
	            		// broadcast fade times.
	            		addr = 0x15800 + (0x10  * (ch - 1)) + 14;
	            		if ((v >= 0) && (v <= 65535)) {
	            			writeRAM(addr, v);
	            			setpointDelayFadeLoopTimemillis = 0;
	            		} else 
	            			throw new IllegalArgumentException("value error");
	            } else if ((na.length == 4) && (na[2].equals("color"))) {        		
		            	if (broadcastsDlcp4[ch-1].hasControlGearsWithColorInformation == true) {
			        		if (na[3].equals("temperature")) {
			        			int v = Integer.parseInt(value);
			        			addr = 0x15808 + ( 0x10 * (ch-1));        			
			            		if (v >= 0)
			            			writeRAM(addr, v);
			            	} else if (na[3].equals("rgb")) {
			            		int[] rgb = parseRGB(value);
			            		if (rgb != null) {        		                					
			            			for (int i=0; i<3; i++)
			            				if (rgb[i] < 0)
			            					rgb[i] = 0;
			            				else if (rgb[i] > 254)
			            					rgb[i] = 254;        		 
			            			long rgbw = (rgb[0] << 24) + (rgb[1] << 16) + (rgb[2] << 8);                		
			            			addr = 0x15802 + ( 0x10 * (ch-1));
			            			writeRAM(addr, rgbw);
			            			writeRAM(addr+4, 0);		                					
			            			return;
			            		}
			                		
			            	}       		        		        		        		
		            	}
	            	}  else if ((na.length == 5) && (na[2].equals("diag")) && (na[3].equals("emergency")) && (na[4].equals("command"))) {
			        	                    	
				        	if (value == null)
				        		throw new IllegalArgumentException("function not set");
				        	
				        	String[] va = value.split("[.]");
				        	if ((va.length < 1) || (va.length > 5))
				        		throw new IllegalArgumentException("value error");
				        	
				        	int[] values = new int[5];
				        	
				        	for (int i=0; i<va.length; i++) {
				        		
				        		int vi = Integer.parseInt(va[i]);
				        		if ((vi < 0) || (vi > 255)) 
				        			throw new IllegalArgumentException("value error");
				        		
				        		values[i] = vi;
				        	}
				        		        	
				        	try {
				        		
					        	// Same sequence as the gear emergency command, with 0 written in
					        	// place of a gear address.
					        	writeRAM(0x4B80 + (ch - 1) * 0x10, 0);
					        	
					        	for (int i=0; i<va.length; i++)
					        		writeRAM(0x4B82 + 2 * i + (ch - 1) * 0x10, values[i]);
					        	
					        	writeRAM(0x4B8E + (ch - 1) * 0x10,1);					        	
					        	
					        	ioWriteForced(name, value);
				        	
				        	} catch (Exception e) {
				        		ioWriteForced(name, "error");
				        	}
	            	}
        		} else
	        		throw new IllegalArgumentException("group not present");
			
		} else if ((na.length == 3) && na[0].startsWith("a") && na[1].startsWith("s")) {        		        		
            	
    		int a = Integer.parseInt(na[0].substring(1));
			int s = Integer.parseInt(na[1].substring(1));

			// Only area scenarios present in the loaded configuration accept setpoint or delay
			// writes.
			if (areaScenariosDlcp4.containsKey(new StringBuilder().append("A").append(a).append("S").append(s).toString())) {        	
	        	
	        	int v = Integer.parseInt(value);
	        	
	        	if ((v < 0) || (v > 65535))
	        		throw new IllegalArgumentException("value error");        		                	            	
	        	
	        	if (na[2].equals("setpoint")) {
	        		writeRAM(0x140000 + 16 * (a - 1) + 2 * (s - 1), v);
	        		setpointDelayFadeLoopTimemillis = 0;
	        	} else 
					if (na[2].equals("delay")) {
						writeRAM(0x140800 + 16 * (a - 1) + 2 * (s - 1), v);        			
						setpointDelayFadeLoopTimemillis = 0;
					} else
						throw new IllegalArgumentException("name error");
			} else 
    			throw new IllegalArgumentException("area/scenario not present");
        	
        } else if ((na.length == 5) && na[1].startsWith("a") && na[2].startsWith("s") && na[3].startsWith("g")) {

        	int ch = Integer.parseInt(na[0]); 
        	int a = Integer.parseInt(na[1].substring(1));
			int s = Integer.parseInt(na[2].substring(1));
			int g = Integer.parseInt(na[3].substring(1));

			// Rebuilt in the same form readEquDlcp4 uses for its key, for example "A1S2G3:1".
			AreaScenarioGroup o = areaScenarioGroupsDlcp4.get(new StringBuilder().append("A").append(a).append("S").append(s).append("G").append(g).append(":").append(ch).toString());
			if (o != null) {
        	   
            	int v = Integer.parseInt(value);
            	
            	if ((v < 0) || (v > 255))
            		throw new IllegalArgumentException("value error");        		                	            	
            	
            	// Uses the same record layout polling reads. Each write resets the ten-second
            	// timer, so the new value is read back and published on the next poll.
            	int base = 0x100000 + 0x800 * (a - 1) + 0x100 * (s - 1) + 0x40 * (ch - 1) + 4 * (g - 1);
            	
            	if (na[4].equals("activationvalue")) {
            		byte[] data = readRAM(base, 2);
            		writeRAM(base, ((v & 0xFF) << 8) + (data[1] & 0xFF));
            		setpointDelayFadeLoopTimemillis = 0;        		
            	} else 
            		if (na[4].equals("deactivationvalue")) {
	            		byte[] data = readRAM(base, 2);
	            		writeRAM(base, ((data[0] & 0xFF) << 8) + (v & 0xFF));
	            		setpointDelayFadeLoopTimemillis = 0;      	          
	            	} else 
	            		if (na[4].equals("commandonvalue")) {
		            		base += 2;
		            		byte[] data = readRAM(base, 2);
		            		writeRAM(base, ((v & 0xFF) << 8) + (data[1] & 0xFF));
		            		setpointDelayFadeLoopTimemillis = 0;        		
		            	} else 
		            		if (na[4].equals("commandoffvalue")) {
			            		base += 2;
			            		byte[] data = readRAM(base, 2);
			            		writeRAM(base, ((data[0] & 0xFF) << 8) + (v & 0xFF));
			            		setpointDelayFadeLoopTimemillis = 0;
			            	} else
			            		throw new IllegalArgumentException("name error");
			} else 
    			throw new IllegalArgumentException("area/scenario/group not present");
        }
	}
	
	
	
	private synchronized byte[] readAuxId() 
	{
		// Frames are: address byte (always 0 here), command code, payload length, payload, then
		// two checksum bytes. This one has a 2-byte payload.
		byte[] frame = new byte[7];
		frame[1] = 0x73;
		frame[2] = 0x02;
		frame[3] = (byte)'I';
		frame[4] = (byte)'D';
		byte[] command = frame;
		cksfiller(command);
		// Up to six tries. Pending input is discarded before each send, and a bad reply closes the
		// socket so the next try reconnects.
		for (int i=0; i<6; i++) {
    		readCommBytes(0);
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x73);
				if (data != null) return data;
				closeComm();			
			}
		}
		return null;
	}
	

	private synchronized byte[] readRAMLarge(int address, int len) 
	{
		// One frame carries at most 256 bytes, so longer reads are split into 256-byte segments. A
		// short or failed segment makes the whole read null.
		if (len <= 0x100)
			return readRAM(address, len);
		
		byte[] data = new byte[len]; int pointer = 0;
		
		while (pointer < len) {
			int seglen = (len - pointer > 0x100) ? 0x100 : len - pointer;
			byte[] r = readRAM(address + pointer, seglen);
			if ((r == null) || (r.length != seglen))
				return null;
			System.arraycopy(r, 0, data, pointer, seglen);
			pointer += seglen;
		}
		
		return data;
	}
	

	private synchronized byte[] readRAM(int address, int len) 
	{
		// The payload is three address bytes and a length byte. A length of 256 is sent as 0,
		// which read() decodes back to 256 on the reply.
		byte[] frame = new byte[9];
		frame[1] = 0x7F;
		frame[2] = 0x04;
		byte[] command = frame;
		command[3] = (byte)((address & 0xFF0000) >>> 16);
		command[4] = (byte)((address & 0xFF00) >>> 8);
		command[5] = (byte)(address & 0xFF);
		command[6] = (byte)(len & 0xFF);			
		// For example, address 0x2000 with length 128 sums 0x7F+0x04+0x20+0x80 = 0x123, so the
		// checksum bytes become 0xFE 0xDC.
		cksfiller(command);
		for (int i=0; i<6; i++) {
    		readCommBytes(0);
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7F);
				if (data != null) return data;
				closeComm();			
			}
		}
		return null;
	}
	

	private synchronized byte[] readFLASH(int address, int len) 
	{
		byte[] frame = new byte[9];
		frame[1] = 0x6F;
		frame[2] = 0x04;
		byte[] command = frame;
		command[3] = (byte)((address & 0xFF0000) >>> 16);
		command[4] = (byte)((address & 0xFF00) >>> 8);
		command[5] = (byte)(address & 0xFF);
		command[6] = (byte)(len & 0xFF);
		for (int i=0; i<6; i++) {
			// Here the checksum is recomputed on every try. The frame does not change between
			// tries, so the result is the same each time.
			cksfiller(command);        		
    		readCommBytes(0);
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x6F);
				if (data != null) return data;
				closeComm();			
			}
		}
		return null;		
	}

	
	private synchronized void writeRAM(int address, boolean value) 
			throws Exception
	{
		// Only 16 address bits are sent, with the top address byte left 0. The payload is three
		// address bytes, the byte count 1, and the value byte.
		byte[] frame = new byte[10];
		frame[1] = 0x7E;
		frame[2] = 0x05;
		frame[6] = 0x01;
		byte[] command = frame;
		command[4] = (byte)((address & 0xFF00) >>> 8);
		command[5] = (byte)(address & 0xFF);
		if (value)
			command[7] = 0x01;
		cksfiller(command);
		// Success is a 1-byte reply body of 0xFF. After six failed tries an IOException reaches
		// the command handler.
		for (int i=0; i<6; i++)
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if ((data != null) && (data.length == 1) && (data[0] == -1)) return;
				closeComm();			
			}
		throw new IOException();		
	}		

	
	private synchronized void writeRAM(int address, int value) 
			throws Exception
	{
		// Two-byte write: payload of three address bytes, count 2, and the value big-endian. Only
		// the low 16 bits of value are sent.
		byte[] frame = new byte[11];
		frame[1] = 0x7E;
		frame[2] = 0x06;
		frame[6] = 0x02;
		byte[] command = frame;
		command[3] = (byte)((address & 0xFF0000) >>> 16);
		command[4] = (byte)((address & 0xFF00) >>> 8);
		command[5] = (byte)(address & 0xFF);		
		command[7] = (byte)((value & 0xFF00) >>> 8);
		command[8] = (byte)(value & 0xFF);
		cksfiller(command);
		for (int i=0; i<6; i++)
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if ((data != null) && (data.length == 1) && (data[0] == -1)) return;
				closeComm();			
			}
		throw new IOException();		
	}
	
	
	private synchronized void writeRAM(int address, long value) 
			throws Exception
	{
		// Four-byte write with the value big-endian. Only the low 32 bits of the long are sent.
		byte[] frame = new byte[13];
		frame[1] = 0x7E;
		frame[2] = 0x08;
		frame[6] = 0x04;
		byte[] command = frame;
		command[3] = (byte)((address & 0xFF0000) >>> 16);
		command[4] = (byte)((address & 0xFF00) >>> 8);
		command[5] = (byte)(address & 0xFF);		
		command[7] = (byte)((value & 0xFF000000L) >>> 24);
		command[8] = (byte)((value & 0xFF0000L) >>> 16);
		command[9] = (byte)((value & 0xFF00L) >>> 8);
		command[10] = (byte)(value & 0xFFL);
		cksfiller(command);
		for (int i=0; i<6; i++)
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if ((data != null) && (data.length == 1) && (data[0] == -1)) return;
				closeComm();			
			}
		throw new IOException();		
	}
	
	
	private Date readClock()
	{
		return readClock(0x2F00);
	}
	
	
	private Date readClockDlcp4()
	{
		return readClock(0x5F00);
	}
	
	
	private Date readClock(int ramAddress)
	{                               
		Calendar cal = Calendar.getInstance();
        try {
                byte[] d = readRAM(ramAddress, 0x0E);
                cal.clear();
                // The 14 bytes are read back in the layout writeClock sends. Odd offsets 1, 3, 5,
                // 9, 11 and 13 hold hour, minute, second, day, month and two-digit year as BCD,
                // and offset 7 (weekday) is not used.
                cal.set(2000 + decodeBCD(d[13]), decodeBCD(d[11])-1, decodeBCD(d[9]), decodeBCD(d[1]), decodeBCD(d[3]), decodeBCD(d[5]));
                return cal.getTime();
        } catch(Exception e) {
                // A failed or short read gives null, which makes the clock command's formatting
                // throw and get logged.
                return null;
        }
	}
	
	
	private void writeClock()
			throws Exception
	{
		writeClock(0x2F00);
	}	
	

	private void writeClockDlcp4()
			throws Exception
	{
		writeClock(0x5F00);
	}
		
	
	private synchronized void writeClock(int ramAddress)	
			throws Exception
	{                 
		byte[] frame = new byte[23];
		frame[1] = 0x7E;
		// The payload is 18 bytes: three address bytes, count 14, then 14 data bytes in which each
		// value takes the second byte of a pair.
		frame[2] = 0x12;
		frame[6] = 0x0E;
        byte[] command = frame;
		Calendar cal = Calendar.getInstance(); 
		command[3] = (byte)((ramAddress & 0xFF0000) >>> 16);
		command[4] = (byte)((ramAddress & 0xFF00) >>> 8);
		command[5] = (byte)(ramAddress & 0xFF);	
		command[8] = encodeBCD(cal.get(Calendar.HOUR_OF_DAY));
		command[10] = encodeBCD(cal.get(Calendar.MINUTE));
		command[12] = encodeBCD(cal.get(Calendar.SECOND));
		// Calendar numbers Sunday as 1, so the weekday is sent as 0 to 6 starting on Sunday. The
		// month is sent as 1 to 12 and the year as two digits after 2000.
		command[14] = encodeBCD(cal.get(Calendar.DAY_OF_WEEK)-1);
		command[16] = encodeBCD(cal.get(Calendar.DAY_OF_MONTH));
		command[18] = encodeBCD(cal.get(Calendar.MONTH)+1);
		command[20] = encodeBCD(cal.get(Calendar.YEAR)-2000);
		cksfiller(command);
		for (int i=0; i<6; i++)
			if (writeCommBytes(command) == command.length) {
				byte[] data = read(0x7E);
				if ((data != null) && (data.length == 1) && (data[0] == -1)) return;
				closeComm();			
			}
		throw new IOException();		
	}
	
	
	
	/**
	 * Sends a raw frame to the gateway and returns the response header and body, or null on error.
	 */

	public synchronized byte[] writeRawMessage(byte[] command)
	{
   		try {
    		// Pending input is discarded so the reply read below belongs to this frame. The
    		// caller's frame is sent as given, without a checksum added.
    		readCommBytes(0);
			if (writeCommBytes(command) == command.length) {
				byte[] header = readCommBytes(3);
				if ((header == null) || (header.length != 3)) return null;
				// The third header byte is the body size, with 0 meaning 256. Two is added so the
				// checksum is returned as part of the body.
				int bodylength = ((header[2] == 0) ? 0x100 : (header[2] & 0xFF)) + 2;
				byte[] body = readCommBytes(bodylength);
				
				// The reply is returned as header, body and checksum joined, with no checksum
				// check.
				byte[] response = Arrays.copyOf(header, header.length + body.length);
				System.arraycopy(body, 0, response, header.length , body.length);

				return response;	    		
			}
		} catch (Exception e) { ; }
		
		return null;
	}	
	
	
	private byte[] readCommBytes(int len)
	{
		ByteArrayOutputStream buffer = null;

		// Connection setup and transfer share one lock with writeCommBytes, so the socket is
		// opened once and closed consistently from either side.
		synchronized(address) {
			
			try {
				if (socket == null) {
					socket = new Socket();
					// Connect and read timeouts are both three seconds. A read that stalls longer
					// ends in the timeout branch below.
					socket.connect(address, 3000);
					socket.setSoTimeout(3000);
					socket.setKeepAlive(true);
					bin = new BufferedInputStream(socket.getInputStream());
					bout = new BufferedOutputStream(socket.getOutputStream());																		        				        	    
				}
			} catch(Exception e) {
				closeComm();
				if (isVerboseLog()) errorLog(new StringBuilder().append("Socket not connected: ").append(e.getLocalizedMessage()).toString());
				return null;
			}
			
			try {
				// A length of 0 only drains whatever bytes are already buffered. It returns an
				// empty array, or null if the connection cannot be opened.
				if(len == 0) {
					int a = bin.available();
					if (a > 0) bin.skip(a);
					return new byte[0];
				}
								
				buffer = new ByteArrayOutputStream(len);
				byte[] bytes = new byte[len];
				int totr = 0;
				// Collects up to len bytes across several socket reads. End of stream stops early
				// and returns what was read.
				while (totr < len) {
					int r = bin.read(bytes, 0, len-totr);
					if (r > 0) {
						totr += r;
						buffer.write(bytes, 0, r);
					} else
						break;
				}
				
				byte[] ba = buffer.toByteArray();
				
				// Each read is appended to the log as a timestamp and uppercase hex pairs, one
				// line per call.
				if (readCommDump) {
			    	File f = new File("logs", new StringBuilder().append(name).append(".readcomm.log").toString());
			    	if (f.canWrite() == true) {
			    		FileOutputStream fos = new FileOutputStream(f, true);
			    		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			    		osw.write(new StringBuilder().append(System.currentTimeMillis()).append(" ").toString());								    		
			    		StringBuffer sb = new StringBuffer(ba.length);
						for (int i=0; i<ba.length; i++) {
							String b = Integer.toHexString(ba[i] & 0xFF).toUpperCase();
							if (b.length() == 1) sb.append('0');
							sb.append(b);
						}					
			    		osw.write(sb.toString());
			    		osw.write("\r\n");
			    		osw.close();
			    		fos.close();
			    	} else
			    		readCommDump = false;
			    }	
				
				return ba;
				
		    } catch (SocketTimeoutException e) {
		    	// A timeout returns the bytes gathered so far, possibly none. Callers treat a
		    	// short array as a failed reply.
		    	return (buffer == null ? new byte[0] : buffer.toByteArray());			
		    } catch (Exception e) {
				// Other errors drop the connection, so the next comm call reconnects.
				closeComm();
				if (isVerboseLog()) errorLog(new StringBuilder().append("Socket disconnected (read): ").append(e.getLocalizedMessage()).toString());
				return null;
			}
		}
	}
	

	private int writeCommBytes(byte[] data) 
	{
		synchronized(address) {
			
			try {
				if (socket == null) {
					socket = new Socket();
					socket.connect(address, 3000);
					socket.setSoTimeout(3000);
					socket.setKeepAlive(true);
					bin = new BufferedInputStream(socket.getInputStream());
					bout = new BufferedOutputStream(socket.getOutputStream());																		        				        	    
				}
			} catch(Exception e) {
				closeComm();												
				if (isVerboseLog()) errorLog(new StringBuilder().append("Socket not connected: ").append(e.getLocalizedMessage()).toString());
				return 0;
			}
			
			try {
				// The buffered stream is flushed so the whole frame goes out before the caller
				// starts waiting for a reply.
				bout.write(data);
				bout.flush();
			    					    
			    if (writeCommDump) {
			    	
			    	File f = new File("logs", new StringBuilder().append(name).append(".writecomm.log").toString());
			    	if (f.canWrite() == true) {
			    		FileOutputStream fos = new FileOutputStream(f, true);
			    		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			    		osw.write(new StringBuilder().append(System.currentTimeMillis()).append(" ").toString());								    		
			    		StringBuffer sb = new StringBuffer(data.length);
			    		for (int i=0; i<data.length; i++) {
							String b = Integer.toHexString(data[i] & 0xFF).toUpperCase();
							if (b.length() == 1) sb.append('0');
							sb.append(b);
						}					
			    		osw.write(sb.toString());
			    		osw.write("\r\n");
			    		osw.close();
			    		fos.close();
			    	} else
			    		writeCommDump = false;
			    }			    				
			
			} catch(Exception e) {
				closeComm();
				if (isVerboseLog()) errorLog(new StringBuilder().append("Socket disconnected (write): ").append(e.getLocalizedMessage()).toString());
				return 0;
			}

			// The full length is returned on success; callers compare it to the frame length to
			// decide whether to wait for a reply.
			return data.length;
		}
	}
	
	
	private void closeComm()
	{	
		// Each close is tried separately so one failure does not skip the others. The pause gives
		// the gateway time before the next connect.
		try { socket.close(); } catch (Exception e) { ; }
		try { bin.close(); } catch (Exception e) { ; }
		try { bout.close(); } catch (Exception e) { ; }
		socket = null;
		sleep(100);
	}

	
	private byte[] read(int command)
	{		    
		byte address = 0;
		boolean waitforaddress = true;
		try {

			// Reads byte pairs looking for the reply header: the first byte of a pair is kept as
			// the address and the second must equal the command code. On a mismatch the following
			// byte starts a new pair, and at most 1024 bytes are scanned.
			for (int i=0; i<1024; i++) {
				byte[] b = readCommBytes(1);
				if ((b != null) && (b.length == 1)) {
						if (waitforaddress) { address = b[0]; waitforaddress = false; }
						else if ((byte)(command & 0xFF) == b[0]) break;
								else { address = b[0]; waitforaddress = true; }
				} else
					return null;
			}
			byte[] sizeheader = readCommBytes(1);
			// 0 in the size byte means a 256-byte body, matching how a length of 256 is sent in
			// requests.
			int size = (sizeheader[0] == 0 ? 0x100 : (sizeheader[0] & 0xFF));		
			byte[] body = readCommBytes(size);
			byte[] checksum = readCommBytes(2);
			// The body is returned only if the checksum covers the address, code, size and body
			// correctly; otherwise the result is null and the caller retries.
			if (ckscheck(address, command, sizeheader[0], body, checksum))
				return body;		
		} catch(Exception e) { ; }

		return null;
	}		
	 
	 
	private boolean ckscheck(int address, int code, int size, byte[] body, byte[] checksum)
	{		
		// The sum is kept to 16 bits, and the received checksum is complemented before comparing.
		// This is the reverse of cksfiller, with the size byte included as sent.
		int cks = (address & 0xFF) + (code & 0xFF) + (size & 0xFF); 
		for (int i=0; i<body.length; i++)
			cks = (cks + (body[i] & 0xFF)) & 0xFFFF;
		int c = ~(((checksum[0] & 0xFF) << 8) + (checksum[1] & 0xFF)) & 0xFFFF;
				
		if (cks == c)
			return true;
		else 
			return false;
	}		
	 
	 
	private void cksfiller(byte[] data)
	{
		int cks = 0;		
		// Sums every byte except the last two, keeps 16 bits, and stores the one's complement
		// big-endian in the last two bytes.
		for (int i=0; i<data.length-2; i++)
			 cks = (cks + (data[i]  & 0xFF)) & 0xFFFF;
		 data[data.length-2] = (byte)((~cks >>> 8) & 0xFF);
		 data[data.length-1] = (byte)(~cks & 0xFF);
	}	 
	 
	 
	private byte encodeBCD(int data) 
	{                
        // For example, 37 becomes 0x37. Values must be 0 to 99 for the result to stay valid BCD.
        return (byte)(((data / 10) << 4) | (data % 10)); 
	}
	 
	 
	private int decodeBCD(byte data) 
	{
         // For example, 0x59 becomes 59.
         return ((data & 0xF0) >> 4) * 10 + (data & 0x0F);
	}	 
	

	private int[] parseRGB(String value) 
	{
		try {
			// Components may be separated by spaces, commas, semicolons or stars, so "10*20*30"
			// and "10, 20, 30" both parse. Anything other than three integers gives null, and
			// colour commands then do nothing.
			String[] a = value.trim().split("[ ,;*]+");
			if (a.length != 3)
				return null;
			return new int[] { Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]) };
		} catch (Exception e) {
			return null;
		}
	}

	
	@Override
	protected void messageLog(String message)
	{
		// Every message gets the driver name appended, so lines from several gateways can be told
		// apart.
		super.messageLog(new StringBuilder().append(message).append(" [").append(name).append("]").toString());
	}
	
	
	@Override
	protected void errorLog(String message)
	{
		super.errorLog(new StringBuilder().append(message).append(" [").append(name).append("]").toString());
	}
	
	
	@Override
	protected void ioWrite(String name, String value)
	{
		// Until the first poll completes, values are stored without raising events unless
		// startupevents was set, so start-up does not fire an event for every point.
		if (initialized || startupEvents)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
	}
}
