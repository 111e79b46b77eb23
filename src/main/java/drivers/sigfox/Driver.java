/*
 * Turns HTTP callbacks into datapoints: init reads the options, binds a listener socket and starts
 * a daemon thread that hands each accepted connection to a new CallbackThread along with this
 * driver. loop sleeps a second and reports false once that thread has ended. end sets stop and
 * closes the listener, which ends a blocked accept. updateMsg writes one message's fields under
 * device.<id>. and picks a decoder from the devicetype options.
 */
package drivers.sigfox;

import com.raldabex.driverBase;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Sigfox driver
 * receives the radio network's HTTP callbacks (one CallbackThread per connection)
 * and decodes the alarm hubs' messages.
 *
 * Options: port (callback listener), callbackpath, callbackkey, callbackiprange (lo-hi[,lo-hi...]),
 * devicetype.<deviceTypeId> = alarmhubbase | alarmhubstatus (decoder of that device type)
 */
public class Driver extends driverBase {

	String name;							//Name of the driver
	String callbackPath = "/";				//Path of the callback URL
	/**
	 * Null when the option is absent.
	 */
	String callbackkey = null;				//Key the callback must carry
	String callbackiprange = null;			//Trusted source addresses

	/**
	 * Keys as written after devicetype. in the option; values are lower-cased so they match the
	 * decoder names compared in updateMsg.
	 */
	private HashMap<String, String> deviceTypes = new HashMap<String, String>();	//deviceTypeId -> decoder

	private ServerSocket listener = null;
	private Thread listenerThread = null;
	/**
	 * Set by end and read by the listener thread, hence volatile.
	 */
	private volatile boolean stop = false;

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;

		int port;
		try {
			// A missing option makes parseInt throw, so it fails the same way as an out-of-range
			// value such as 0 or 70000.
			port = Integer.parseInt(config.get("port"));
			if ((port < 1) || (port > 65535)) throw new Exception();
		}
		catch (Exception e) {
			errorLog(name + " - unrecoverable error: invalid port");
			return false;
		}

		if (config.get("callbackpath") != null) callbackPath = config.get("callbackpath");
		callbackkey = config.get("callbackkey");
		callbackiprange = config.get("callbackiprange");

		// substring(11) drops the devicetype. prefix: devicetype.abc gives key abc.
		for (String key : config.keySet())
			if (key.startsWith("devicetype.")) deviceTypes.put(key.substring(11), config.get(key).toLowerCase());

		try {
			String host = config.get("host");
			listener = new ServerSocket();
			// No host, or an empty one, binds all local addresses.
			listener.bind((host == null || host.isEmpty()) ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(host), port));
			// Accept returns every two seconds so the thread sees stop.
			listener.setSoTimeout(2000);
		}
		catch (Exception e) {
			errorLog(name + " - callback listener not started: " + e.getMessage());
			return false;
		}

		listenerThread = new Thread() {
			public void run() {
				while (!stop) {
					try {
						Socket s = listener.accept();
						// Each callback connection gets a 30 s read timeout.
						s.setSoTimeout(30000);
						new CallbackThread(s, Driver.this).start();
					}
					catch (SocketTimeoutException e) {
						//check whether the listener must stop
					}
					catch (Exception e) {
						// Any other error, including the one from end closing the listener, ends
						// the thread; it is logged only when not stopping, and loop then returns
						// false.
						if (!stop) errorLog(Driver.this.name + " - callback listener error: " + e.getMessage());
						break;
					}
				}
			}
		};
		listenerThread.setDaemon(true);
		listenerThread.start();

		messageLog(name + " - callback listener on port " + port + ", path " + callbackPath);
		return true;
	}

	public boolean loop() {
		sleep(1000);
		return listenerThread.isAlive();
	}

	public boolean end() {
		stop = true;
		try { listener.close(); } catch (Exception e) { }
		return true;
	}

	boolean isVerbose() {
		return isVerboseLog();
	}

	//Store a callback message and decode it by the device type
	void updateMsg(String id, String seqNumber, String data, long timeMillis, String temp, String batt, String lqi, String deviceTypeId) {
		// Ids are lower-cased, so the same device in different case shares datapoints.
		String prefix = "device." + id.toLowerCase() + ".";

		// Time is always written; the optional fields only when present.
		ioWrite(prefix + "time", Long.toString(timeMillis));
		if (seqNumber != null) ioWrite(prefix + "seqnumber", seqNumber);
		if (temp != null) ioWrite(prefix + "temp", temp);
		if (batt != null) ioWrite(prefix + "batt", batt);
		if (lqi != null) ioWrite(prefix + "lqi", lqi);
		// Without data nothing is decoded.
		if (data == null) return;
		ioWriteForced(prefix + "data", data);

		// The device type id is lower-cased before lookup; an unknown or missing type leaves only
		// the raw data written.
		String decoder = (deviceTypeId == null) ? null : deviceTypes.get(deviceTypeId.toLowerCase());
		if ("alarmhubbase".equals(decoder)) AlarmHubBase.decodeMsg(id, data, this);
		else if ("alarmhubstatus".equals(decoder)) AlarmHubStatus.decodeMsg(id, data, this);
	}

	@Override
	protected void ioWrite(String name, String value) {
		super.ioWrite(name, value);
	}

	@Override
	protected void ioWriteForced(String name, String value) {
		super.ioWriteForced(name, value);
	}
}
