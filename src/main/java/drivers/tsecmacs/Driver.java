/*
 * Polls a device for sensor data, zone data and alarm bitmasks on a fixed schedule, publishes each
 * value as an item, and sends sensor enable commands back to it. init reads the config, fills in a
 * default port and polling interval, and succeeds only when httpUtils.obtainToken reports success.
 * loop then runs once per interval, and end marks the connection offline. The genEvent flag is
 * shared with Utils and alarmsUtils through ioWrite: writes go out without events until the first
 * loop finishes, and raise events after that. The alarm field is cleared at the start of each
 * loop, and alarmsUtils sets it when any alarm bitmask is nonzero.
 */
package drivers.tsecmacs;

import com.raldabex.driverBase;

import java.util.HashMap;

public class Driver extends driverBase {
	public static int DEFAULTSOCKETPORT = 80;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	String driverName = null;
	private Boolean genEvent = false;
	Boolean gui = true;
	String username;
	String password;
	private String address;
	private String port;
	/**
	 * Milliseconds between loop starts; a value of 0 is replaced by 1000 in init.
	 */
	private Integer pollingtime = 0;
	/**
	 * Scheduled start of the current cycle. Because it starts at 0, the first loop finds sleepTime
	 * negative and runs at once.
	 */
	private long loopTimemillis = 0;
	String token;
	/**
	 * Written by alarmsUtils.setAlarms during the alarm requests and read back by loop to build
	 * the global alarm item.
	 */
	boolean alarm = false;

	public void setToken(String token) {
		this.token = token;
	}


	@Override
	public boolean init(String driverName, HashMap<String, String> config) {

		super.init(driverName);

		this.driverName = driverName;

		// A null config makes config.get throw, which loadConfig catches. username then stays
		// null, so init takes the failure path below.
		loadConfig(config);

		if(this.port == null || this.port.equals("0")){
			//set default port
			this.port = String.valueOf(DEFAULTSOCKETPORT);
		}

		// pollingtime is not read from the config, so after init it is always 1000 ms.
		if (pollingtime == 0)
			pollingtime = 1000;

		if (this.username != null && this.password != null) {
			boolean success = httpUtils.obtainToken(this, 0, this.address,
					this.port, this.username, this.password);
			//on login failure report the connection as offline
			if (!success) {
				// genEvent is set before the write so that the offline state raises an event.
				this.genEvent = true;
				ioWrite("connection", "offline");
				return false;
			}
			return true;
		}
		this.genEvent = true;
		ioWrite("connection", "offline");
		errorLog(driverName + " - startup failed - Username or Password is null");
		return false;
	}

	@Override
	public boolean loop() throws InterruptedException {


		long now = System.currentTimeMillis();
		// This gives a fixed-rate schedule without catch-up. With pollingtime 1000 and
		// loopTimemillis 10000: at now 10400 the loop sleeps 600 and the next tick is 11000; at
		// now 11500 it does not sleep and the tick resets to 11500.
		long sleepTime = loopTimemillis + this.pollingtime - now;

		if (sleepTime > 0) {
			sleep(sleepTime);
			loopTimemillis += this.pollingtime;
		} else {
			loopTimemillis = now;
		}

		//http request for getting data
		httpUtils.getData(this, this.address, this.port, "Sensors");
		httpUtils.getData(this, this.address, this.port, "Zones");

		//http request for getting alarms status
		alarm = false;
		// The Zones request runs whatever the Sensors result is. answered is true if either call
		// returns true, and a cycle with no answers leaves the previous alarm item unchanged.
		boolean answered = httpUtils.getAlarmsData(this, this.address, this.port, "Sensors");
		answered |= httpUtils.getAlarmsData(this, this.address, this.port, "Zones");

		//global alarm: any sensor or zone in alarm, from the alarm requests answered
		if (answered) {
			ioWrite("alarm", alarm ? "1" : "0");
			if (this.gui)
				uiSetVisible("alarm", alarm ? "true" : "false");
		}

		// The first successful cycle's data writes went out without events; from this point every
		// write raises one.
		if (!this.genEvent) {
			this.genEvent = true;
			ioWrite("connection", "online");
		}
		return true;
	}


	@Override
	public boolean end() {
		this.genEvent = true;
		ioWrite("connection", "offline");
		return true;
	}


	/**
	 * Utils and alarmsUtils write through this method, so the genEvent state applies to their
	 * items too.
	 */
	protected void ioWrite(String item, String value) {
		if (this.genEvent)
			super.ioWrite(item, value);
		else
			super.ioWriteNoEvents(item, value);
	}


	private void loadConfig(HashMap<String, String> config) {
		try {
			this.username = config.get("user");
			this.password = config.get("password");
			this.address = config.get("host");
			this.port = config.get("port");
			// A missing "gui" key gives parseBoolean(null), which is false, and this overrides the
			// field's default of true.
			this.gui = Boolean.parseBoolean(config.get("gui"));
		} catch (Exception e) {
			errorLog(this.driverName
					+ ": WARN ioServersOption some params where ignored");
		}
	}

	@Override
	public void command(String command, String value) {

		try {
			if (isVerboseLog()) {
				messageLog(this.driverName + ": command: " + command + " / value: " + value);
				messageLog(this.driverName + ": command - subcommand: " + command
						+ " / value: " + value);
			}

			// For example, "sensor.3.isenabled" splits to ["sensor","3","isenabled"], so sensor
			// "3" is set. A value other than "1" or "0" is ignored, and a null value throws, which
			// is caught below.
			if (command.startsWith("sensor.") && command.endsWith(".isenabled")) {
				String sernsorNum = command.split("\\.")[1];
				if (value.equals("1"))
					httpUtils.setSensorStatus(this, sernsorNum, "1", this.address, this.port);
				else if (value.equals("0"))
					httpUtils.setSensorStatus(this, sernsorNum, "0", this.address, this.port);
			}

		} catch (Exception e) {
			if (isVerboseLog())
				messageLog(this.driverName + " - command failed " + command
						+ ": " + value);
		}
	}


	void uiSetVisible(String item, String value) {
		uiSet(item, "visible", value);
	}
}
