/*
 * Publishes the files of a sysfs device tree as data points, read either from the local filesystem
 * or from a remote host over SSH, and in local mode also drives the watchdog, power-down, buzzer,
 * battery-triggered shutdown and dual SD sync. init parses options; locally it scans the tree into
 * a file list, and remotely it builds one cat command covering every readable file. Each loop pass
 * paces itself, reads every file into data points and cached int fields, then uses those cached
 * values to decide which sysfs writes are needed. writeSysFs re-reads each file it writes, so the
 * cache follows what the kernel reports after a write. command and loop share watchdogControlLock
 * and a flag so that a shutdown request stops loop from reconfiguring the watchdog.
 */
package drivers.ionopimax;

import ch.ethz.ssh2.Connection;

import com.raldabex.SSHutil;
import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Lifecycle is init once, then loop repeatedly, then end; command may arrive between loop passes.
 */
public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;

	private static final int SSH_TIMEOUT_SECONDS = 3;
	/**
	 * While upsBatteryValue is 1, a beep is written at most once per 10000 ms.
	 */
	private static final long BATTERY_ALARM_INTERVAL_MILLIS = 10000L;
	/**
	 * CPU temperature is read once a loop pass is more than 1000 ms after the previous read.
	 */
	private static final long TEMPERATURE_INTERVAL_MILLIS = 1000L;
	/**
	 * Timeout that loop keeps in watchdog.timeout; any other value read back is rewritten to 60.
	 */
	private static final int WATCHDOG_TIMEOUT_SHORT_SECONDS = 60;
	/**
	 * Written briefly before each mcu.config write, and written to the control file when the
	 * watchdog option is always.
	 */
	private static final int WATCHDOG_TIMEOUT_LONG_SECONDS = 3600;
	/**
	 * If this partition is mounted at "/", init publishes dualsdsync.root as main, otherwise as
	 * alt.
	 */
	private static final String MAIN_PARTITION_DUAL_SD = "/dev/mmcblk0p2";
	private String sysRoot = "/sys"; // root of the /sys tree (driver option "sysroot")
	/**
	 * Device directory under sysRoot; data point names are paths below it with '/' replaced by
	 * '.'.
	 */
	private File sysfs;

	// driver config
	private int sysfsPathnameLength = 0;
	/**
	 * When true, no periodic beep is written while running on battery.
	 */
	private boolean quietOption = false;
	/**
	 * -1 disables automatic shutdown; 0 shuts down on the first pass after the one that detected
	 * battery operation.
	 */
	private int shutdownMinutesOption = -1;
	// watchdog option: -1 = ignore, 0 = false, 1 = true, 2 = always
	private int watchdogEnableOption = 2;
	// dual SD sync option: 0 = false, 1 = true, 2 = manual
	private int dualSdSyncOption = 0;
	/**
	 * When true, the first loop pass already publishes with events instead of silently.
	 */
	private boolean startupEvents = false;
	// driver loop
	private long pollIntervalMillis = 200L;
	/**
	 * Scheduled start of the current pass in milliseconds from System.nanoTime; also the clock for
	 * every interval check in loop.
	 */
	private long loopTimestamp = 0L;
	/**
	 * False until a pass reads at least one value, so start-up values are published through
	 * ioWriteNoEvents.
	 */
	private boolean genEvents = false;
	// SysFS
	private String[] dataPointsSkipList = null;
	/**
	 * Readable sysfs files found by scanDirectory, minus the skip list; every local pass reads all
	 * of them.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	// Watchdog/PowerFailure
	private Boolean watchdogControlSemaphore = new Boolean(false);
	/**
	 * Guards watchdogControlSemaphore and the watchdog section of loop against
	 * command("shutdown").
	 */
	private final Object watchdogControlLock = new Object();
	// SSH
	private boolean localMode = true;
	SSHutil ssh;
	Connection connection = null;
	/**
	 * Relative paths under sysfs, filled by initSSH from the remote find results.
	 */
	String[] sshReadOnlyFiles = null;
	String[] sshReadWriteFiles = null;
	/**
	 * Data point names in the same order as the files in sshPollingCommand, so output line i
	 * belongs to entry i.
	 */
	String[] sshPollingDataPoints = null;
	/**
	 * command forwards a remote write only if the name is in this set or in
	 * sshWriteOnlyDataPoints.
	 */
	HashSet<String> sshReadWriteDataPoints = new HashSet<String>();
	HashSet<String> sshWriteOnlyDataPoints = new HashSet<String>();
	/**
	 * Single remote command, "cat" followed by every read-only and read-write file, with stderr
	 * merged into stdout.
	 */
	String sshPollingCommand = null;
	// SysFS internal values
	private int watchdogEnabledValue = -1;
	/**
	 * Holds the character code of the first character of enable_mode, compared against 'D' and 'A'
	 * in loop.
	 */
	private int watchdogEnableModeValue = -1;
	private int watchdogExpiredValue = -1;
	private int watchdogHeartbeatValue = -1;
	private int watchdogTimeoutValue = -1;
	private int upsBatteryValue = -1;
	private int sd1EnabledValue = -1;
	private int sdSwitchValue = -1;
	private int temperatureValue = -1;
	/**
	 * The timestamps below use loopTimestamp's clock; 0 means the event has not happened yet.
	 */
	private long batteryTimestamp = 0L;
	private long shutdownTimestamp = 0L;
	private long temperatureTimestamp = 0L;
	private long watchdogExpiredTimestamp = 0L;
	/**
	 * Last heartbeat value seen, so the LED blinks once per change.
	 */
	private int watchdogHeartbeatLastValue = -1;

	// class variables
	private String name = null;

	/**
	 * Returns false on bad SSH options, a failed connection, a missing device directory or a scan
	 * that read nothing; other bad options are logged and keep their defaults.
	 */
	@Override
	public boolean init(String name, HashMap<String, String> config) {

		super.init(name);
		this.name =  name;
		// An absolute root keeps sysfsPathnameLength consistent with the absolute paths readFile
		// strips.
		if (config.get("sysroot") != null) sysRoot = new File(config.get("sysroot")).getAbsolutePath();
		sysfs = new File(sysRoot + "/devices/virtual/ionopimax");
		// SSH mode
		String host = config.get("host");
		// No host, or a loopback name, selects local mode and no SSH connection is opened.
		if (host == null || host.equals("127.0.0.1") || host.equals("localhost")) { // local mode
			localMode = true;
		} else { // ssh mode
			// Without a port option, 0 is passed to connect; an explicit "0" becomes 22.
			int port = 0;
			try {
				String s = config.get("port");
				if (s != null) {
					port = Integer.parseInt(s);
					if (port == 0) port = 22; // default port
				}
			} catch (NumberFormatException e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - port");
				return false;
			}
			String user = config.get("user");
			if (user == null || user.length() == 0) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - user");
				return false;
			}
			String password = config.get("password");
			if (password == null || password.length() == 0) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - password");
				return false;
			}
			localMode = false;
			ssh = new SSHutil();
			try {
				connection = ssh.connect(host, port, user, password);
			} catch (Exception e) { /* ignored */ }
			if (connection == null) {
				errorLog("Iono Pi Max Driver - initialization error [" + name + "] - connection failed");
				return false;
			}
		}
		// poll interval
		String s = config.get("pollinterval");
		if (s != null) {
			try {
				int i = Integer.parseInt(s);
				// Accepted range is 10 to 30000 ms; "5" throws here, is logged, and the 200 ms
				// default stays.
				if (i < 10 || i > 30000) {
					throw new Exception();
				}
				pollIntervalMillis = i;
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - pollintervalmillis ignored");
			}
		}
		// start with generation of events enabled
		s = config.get("startupevents");
		if (s != null) {
			try {
				// parseBoolean does not throw; any text other than "true", ignoring case, gives
				// false.
				startupEvents = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - startupevents ignored");
			}
		}
		genEvents = startupEvents;
		// no periodic battery beep in quiet mode
		s = config.get("quiet");
		if (s != null) {
			try {
				quietOption = Boolean.parseBoolean(s);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - quiet ignored");
			}
		}
		// Skip list
		s = config.get("skip");
		if (s != null) {
			try {
				final Vector<String> v = new Vector<String>();
				// Splits on spaces, commas and semicolons and drops empty tokens, so "led, buzzer"
				// gives ["led", "buzzer"], matched as prefixes by skipDataPoint.
				final String[] a = s.split("[ ,;]");
				for (int i = 0; i < a.length; i++) {
					final String dp = a[i].trim();
					if (dp.length() > 0) v.add(dp);
				}
				dataPointsSkipList = v.toArray(new String[v.size()]);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - skip ignored");
			}
		}
		// the following options should be available in standalone mode only
		if (localMode) {
			// automatic shutdown
			s = config.get("shutdown_minutes");
			if (s != null) {
				try {
					final int i = Integer.parseInt(s);
					// Negative minutes are rejected and 0 is accepted.
					if (i < 0) throw new Exception();	
					shutdownMinutesOption = i;
				} catch (Exception e) {
					errorLog("Iono Pi Max Driver - option error [" + name + "] - shutdown_minutes ignored");
				}
			}
			// Watchdog
			s = config.get("watchdog");
			// A missing option matches no branch and silently keeps the default of 2 (always).
			if ("false".equalsIgnoreCase(s)) {
				watchdogEnableOption = 0;
			} else if ("true".equalsIgnoreCase(s)) {
				watchdogEnableOption = 1;
			} else if ("always".equalsIgnoreCase(s)) {
				watchdogEnableOption = 2;
			} else if ("ignore".equalsIgnoreCase(s)) {
				watchdogEnableOption = -1;
			} else {
				if (s != null) {
					errorLog("Iono Pi Max Driver - option error [" + name + "] - watchdog ignored");
				}
			}
			// Dual SD Card Synchronization feature
			s = config.get("dualsdsync");
			if ("false".equalsIgnoreCase(s)) {
				dualSdSyncOption = 0;
			} else if ("true".equalsIgnoreCase(s)) {
				dualSdSyncOption = 1;
			} else if ("manual".equalsIgnoreCase(s)) {
				dualSdSyncOption = 2;
			} else {
				if (s != null) {
					errorLog("Iono Pi Max Driver - option error [" + name + "] - dualsdsync ignored");
				}
			}
			// configure Watchdog features
			if (watchdogEnableOption > 0) {
				// heartbeat driven by the main loop
				registerMainLoopHeartbeat(true);
			}
			// With the always option the control file holds 3600; for any other option the file is
			// deleted.
			try {
				// set the configured watchdogTimeout
				controlFileWrite("watchdog.timeout", (watchdogEnableOption == 2) ? Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS) : null);
			} catch (Exception e) {
				errorLog("Iono Pi Max Driver - option error [" + name + "] - failed to set watchdog timeout");
			}
			// configure Dual SD Card Synchronization feature
			if (this.dualSdSyncOption == 1) {
				// In manual mode (2), registration happens later through command("dualsdsync",
				// "1").
				registerDualFSSync(true);
			}
			// registering SysFS data point
			if (sysfs.isDirectory()) {
				// Example: /sys/devices/virtual/ionopimax/ups/battery minus this prefix and the
				// separator becomes "ups.battery" in readFile.
				sysfsPathnameLength = sysfs.getAbsolutePath().length();
				// Depth 1 covers the top directory and one level of subdirectories; deeper files
				// are never polled.
				final boolean b = scanDirectory(sysfs, 1);
				if (b) {
					ioWrite("connection", "online");
					if (checkMainPartitionIsRoot()) {
						ioWrite("dualsdsync.root", "main");
					} else {
						ioWrite("dualsdsync.root", "alt");
					}
				}
				return b;
			} else {
				return false;
			}
		}
		// registering SSH data point
		if (initSSH()) {
			ioWrite("connection", "online");
			return true;
		} else {
			ssh.disconnect();
			errorLog("Iono Pi Max Driver - initialization error [" + name + "] - connection failed (stage 2)");
			return false;
		}
	}

	@Override
	public boolean loop() {

		long ts, loopInterval;
		boolean r = false;
		// poll interval
		ts = System.nanoTime() / 1000000L; // in milliseconds
		// Example with 200 ms: scheduled 1000, now 1150, gives interval 150, a 50 ms sleep and
		// schedule 1200. If now is 1300, the pass is late, so it sleeps 20 ms and restarts the
		// schedule at 1320. The first call always takes the late branch because loopTimestamp
		// starts at 0.
		loopInterval = ts - loopTimestamp;
		if (loopInterval < pollIntervalMillis) {
			sleep(pollIntervalMillis - loopInterval);
			loopTimestamp += pollIntervalMillis;
		} else {
			sleep(20L); // 50Hz
			loopTimestamp = ts + 20L;
		}
		// In SSH mode a pass only polls; watchdog, beep and shutdown handling run in local mode
		// only.
		if (!localMode) {
			r = pollSSH(genEvents);
			if (r && genEvents == false) genEvents = true;
			return r;
		}
		// read dynamic data points
		if (loopTimestamp - temperatureTimestamp > TEMPERATURE_INTERVAL_MILLIS) {
			temperatureTimestamp = loopTimestamp;
			temperature(genEvents);
		}
		// r becomes true if any file read succeeds; each read also refreshes the cached watchdog,
		// battery and SD fields.
		for (int i = 0; i < files.size(); i++) {
			r |= readFile(files.get(i), genEvents);
			// The 10 ms pause per file adds n × 10 ms to every pass with n files.
			sleep(10L); // 100 Hz
		}
		// enable events generation at end of loop start-up
		if (r && genEvents == false) genEvents = true;
		// keep SD1 enabled value at 2 when dual SD sync is on
		if (dualSdSyncOption != 0  && sd1EnabledValue != 2) {
			// writeSysFs re-reads the file, so sd1EnabledValue updates and the write is not
			// repeated once it holds 2.
			writeSysFs("sd.sd1_enabled", "2");
		}
		// Watchdog management section
		if (watchdogExpiredValue == 1 && watchdogExpiredTimestamp == 0L) {			
			watchdogExpiredTimestamp = loopTimestamp;
			messageLog("Iono Pi Max Driver - watchdog timeout detected [" + this.name + "]");
			// shutdown
			command("shutdown", "1");
		}
		// blink the LED on each heartbeat change
		if (watchdogHeartbeatValue != watchdogHeartbeatLastValue) {
			// Writes 50 and then 0 to led.l4_g with a 10 ms gap for each heartbeat change.
			watchdogHeartbeatLastValue = watchdogHeartbeatValue;
			writeSysFs("led.l4_g", "50");
			sleep(10L);
			writeSysFs("led.l4_g", "0");
		}
		// While a shutdown request holds the flag, this section is skipped so it cannot undo the
		// power-down settings.
		synchronized (watchdogControlLock) {
			if (watchdogControlSemaphore == false) {
				// Each case compares cached values with the target and writes only on a mismatch;
				// option -1 matches no case and changes nothing. A failed write ends the pass with
				// false, and because the cached value still differs, the next pass retries.
				switch (watchdogEnableOption) {
				case 0: // watchdog = false
					if (watchdogEnableModeValue != 'D') {
						// The || chain stops at the first write that fails, leaving later settings
						// unwritten until the next pass.
						if (!writeSysFs("watchdog.heartbeat", "F") ||
								!writeSysFs("watchdog.enable_mode", "D") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS)) ||
								!writeSysFs("mcu.config", "s") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS))) {
							return false;
						}
					}
					if (watchdogEnabledValue != 0) {
						if (!writeSysFs("watchdog.enabled", "0")) {
							return false;
						}
					}
					break;
				case 1: // watchdog = true
					// With dual SD sync on, sd_switch is set to match the option: 1 here and 2
					// under always.
					if (dualSdSyncOption > 0) {
						if (sdSwitchValue != 1) {
							if (!writeSysFs("watchdog.sd_switch", "1") || !writeSysFs("mcu.config", "s")) {
								return false;
							}
						}
					}
					if (watchdogEnableModeValue != 'D') {
						if ((!writeSysFs("watchdog.heartbeat", "F") ||
								!writeSysFs("watchdog.enable_mode", "D") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS)) ||
								!writeSysFs("mcu.config", "s") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)))) {
							return false;
						}
					}
					// is the watchdog still off?
					if (watchdogEnabledValue != 1) {
						if (!writeSysFs("watchdog.enabled", "1")) {
							return false;
						}
					}
					// is the watchdog not configured properly?
					if (watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS) {
						if (!writeSysFs("watchdog.heartbeat", "F") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS))) {
							return false;
						}
					}
					break;
				case 2: // watchdog = always
					if (dualSdSyncOption > 0) {
						if (sdSwitchValue != 2) {
							if (!writeSysFs("watchdog.sd_switch", "2") || !writeSysFs("mcu.config", "s")) {
								return false;
							}
						}
					}
					if (watchdogEnableModeValue != 'A') {
						if (!writeSysFs("watchdog.heartbeat", "F") ||
								!writeSysFs("watchdog.enable_mode", "A") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS)) ||
								!writeSysFs("mcu.config", "s") ||
								!writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS))) {
							return false;
						}
					}
					// is the watchdog not configured properly?
					if (watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS) {
						if (!writeSysFs("watchdog.heartbeat", "F") || !writeSysFs("watchdog.timeout", Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS))) {
							return false;
						}
					}
					break;
				}
			}
		}
		// Periodic beep in UPS battery running
		if (!quietOption) {
			// Compares against the last beep, so a beep is written at most every 10 s while on
			// battery.
			if (upsBatteryValue == 1 && loopTimestamp - batteryTimestamp > BATTERY_ALARM_INTERVAL_MILLIS) {
				batteryTimestamp = loopTimestamp;
				writeSysFs("buzzer.beep", "20 20 6");
			}
		}
		// Automatic system shutdown
		if (shutdownMinutesOption != -1) {
			if (upsBatteryValue == 1) {
				if (shutdownTimestamp == 0L) {
					shutdownTimestamp = loopTimestamp;
					messageLog("Iono Pi Max Driver - power failure detected [" + this.name + "] - shutdown in " + shutdownMinutesOption + " minutes");
				} else if (loopTimestamp - shutdownTimestamp > shutdownMinutesOption * 60000) {
					shutdownMinutesOption = -1;
					messageLog("Iono Pi Max Driver - power failure detected [" + this.name + "] - shutdown now");
					command("shutdown", "1");
				}
			} else {
				if (shutdownTimestamp != 0L) {
					messageLog("Iono Pi Max Driver - power restored [" + this.name + "] - shutdown cancelled");
					shutdownTimestamp = 0L;
				}
			}
		}
		return r;
	}

	/**
	 * Undoes what init registered in local mode, closes SSH in remote mode, and publishes the
	 * connection as offline.
	 */
	@Override
	public boolean end() {

		if (localMode) {
			registerMainLoopHeartbeat(false);
			// configure Dual SD Card Synchronization feature
			if (dualSdSyncOption > 0) {
				registerDualFSSync(false);
			}
		} else {
			ssh.disconnect();
		}
		ioWrite("connection", "offline");
		return true;
	}

	/**
	 * In remote mode, names not discovered as writable by initSSH are dropped without a log.
	 */
	@Override
	public void command(String name, String value) {

		try {
			if (!localMode) {
				if (sshReadWriteDataPoints.contains(name) || sshWriteOnlyDataPoints.contains(name)) writeSSH(name, value);
			} else {
				// detached shutdown command
				if (name.equals("shutdown")) {
					if (value.equals("1")) {
						// Taking the lock means the loop's watchdog section cannot run between
						// setting the flag and the power-down writes.
						synchronized (watchdogControlLock) {
							// request interruption of the watchdog management section
							watchdogControlSemaphore = true;
							// configure watchdog for power-off
							if (writeSysFs("power.down_enable_mode", "I") &&
									writeSysFs("power.down_delay", "60") &&
									writeSysFs("power.down_enabled", "1")) {
								writeSysFs("buzzer.beep", "3000");
								// exit
								messageLog("Iono Pi Max Driver - shutdown command" + " [" + this.name + "] - shutdown now");
								controlFileWrite("shutdown", "shutdown");
								exit();
							} else {
								watchdogControlSemaphore = false;
								errorLog("Iono Pi Max Driver - shutdown command [" + this.name + "] - failed. Exit aborted");
							}
						}
					}
				} else if (name.equals("dualsdsync")) {
					// Only manual mode (2) with value "1" starts a sync; dualSdSyncWriteStatus
					// later unregisters it and publishes 0 again.
					if (dualSdSyncOption == 2) {
						if (value.equals("1")) {
							registerDualFSSync(true);
							ioWrite("dualsdsync", "1");
						}
					}
				} else {
					// Any other name maps to a sysfs path, for example "buzzer.beep" to
					// sysfs/buzzer/beep.
					writeSysFs(name, value);
				}
			}
		} catch (Exception e) {
			errorLog("Iono Pi Max Driver - shutdown command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
		}
	}

	/**
	 * In manual mode the sync is unregistered and dualsdsync reset to 0 so another command can
	 * start it; time and status are then published through ioWriteForced.
	 */
	public void dualSdSyncWriteStatus(long time, int status) {

		if (dualSdSyncOption == 2) {
			registerDualFSSync(false);
			ioWrite("dualsdsync", "0");
		}
		ioWriteForced("dualsdsync.time", Long.toString(time));
		ioWriteForced("dualsdsync.status", Integer.toString(status));
	}

	@Override
	public void hearbeat() {
		writeSysFs("watchdog.heartbeat", "F");
	}

	/**
	 * Counts a directory as a success if any non-hidden, non-symlink, non-uevent file yields a
	 * first line, even when the skip list keeps it out of files. An exception while listing, such
	 * as listFiles returning null, makes this level return false.
	 */
	private boolean scanDirectory(File d, int depth) {

		String fn = null;
		boolean success = false;
		// The +1 drops the separator, so "ups/battery" below sysfs gives the name "ups.battery"
		// for the skip check.
		final int sysfslen = sysfs.getPath().length() + 1;
		try {
			final File[] fa = d.listFiles();
			for (int i = 0; i < fa.length; i++) {
				fn = fa[i].getName();
				if (!Files.isSymbolicLink(fa[i].toPath()) && !fn.startsWith(".") && !fn.equals("uevent")) {
					if (fa[i].isDirectory() && depth > 0) {
						success |= scanDirectory(fa[i], depth - 1);
					} else {
						if (fa[i].canRead()) {
							BufferedReader in = null;
							try {
								in = new BufferedReader(new FileReader(fa[i]));
								String value = in.readLine();
								if (value != null) {
									String name = fa[i].getPath();
									if (!skipDataPoint(name.substring(sysfslen).replace('/', '.'))) {
										files.add(fa[i]);	
									}
									success = true;
								}
							} catch (Exception e) {
								/* ignored */
							} finally {
								try { in.close(); } catch (Exception e) { }
							}
						}
					}
				}
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Writes ASCII text to ".~" plus the name in the working directory, for example
	 * ".~watchdog.timeout" holding "3600"; null deletes that file instead.
	 */
	private void controlFileWrite(String name, String value) throws Exception {

		if (value == null) {
			new File(".~" + name).delete();
		} else {
			FileOutputStream controlFileOutputStream = new FileOutputStream(".~" + name, false);
			OutputStreamWriter controlFileWriter = new OutputStreamWriter(controlFileOutputStream, "ASCII");
			controlFileWriter.write(value);
			controlFileWriter.close();
			controlFileOutputStream.close();
		}
	}

	/**
	 * Lowercases the name and maps dots to slashes, then re-reads the file with events so both the
	 * data point and the cached fields show what the kernel reports back.
	 */
	private boolean writeSysFs(String name, String value) {

		File f;
		try {
			f = new File(sysfs, name.toLowerCase().replace('.', '/'));
			if (f.canWrite()) {
				final BufferedWriter out = new BufferedWriter(new FileWriter(f));
				out.write(value);
				out.close();
				readFile(f, true);
			} else {
				errorLog("Iono Pi Max Driver - SysFS command [" + this.name + "] - error [" + name + " = " + value + "]");	
				return false;
			}	
		} catch (Exception e) {
			errorLog("Iono Pi Max Driver - SysFS command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
			return false;
		}
		return true;
	}

	/**
	 * Under "watchdog." the fields are chosen by suffix. A non-numeric value makes parseInt throw,
	 * so the method returns false without publishing. An unreadable or empty file also gives
	 * false.
	 */
	private boolean readFile(File f, boolean events) {

		BufferedReader in;
		try {
			if (!f.canRead()) return false;
			in = null;
			try {
				in = new BufferedReader(new FileReader(f));
				String dp, value;
				value = in.readLine();
				if (value != null) {
					// Example: sysfs path plus "/watchdog/timeout" becomes "watchdog.timeout".
					dp = f.getAbsolutePath().substring(sysfsPathnameLength + 1).replace('/', '.');
					if (dp.startsWith("watchdog.")) {
						if (dp.endsWith("enabled")) {
							watchdogEnabledValue = Integer.parseInt(value);
						} else if (dp.endsWith("enable_mode")) {
							watchdogEnableModeValue = value.charAt(0);
						} else if (dp.endsWith("expired")) {
							watchdogExpiredValue = Integer.parseInt(value);
						} else if (dp.endsWith("heartbeat")) {
							watchdogHeartbeatValue = Integer.parseInt(value);
						} else if (dp.endsWith("sd_switch")) {
							sdSwitchValue = Integer.parseInt(value);
						} else if (dp.endsWith("timeout")) {
							watchdogTimeoutValue = Integer.parseInt(value);
						}
					} else if (dp.equals("ups.battery")) {
						upsBatteryValue = Integer.parseInt(value);
					} else if (dp.equals("sd.sd1_enabled")) {
						sd1EnabledValue = Integer.parseInt(value);
					}
					if (events) {
						ioWrite(dp, value);
					} else {
						ioWriteNoEvents(dp, value);
					}
				} else {
					errorLog("Iono Pi Max Driver - kernel module [" + name + "] - error reading " + f.getAbsolutePath());
					return false;
				}
			} catch (Exception e) {
				return false;
			} finally {
				try { in.close(); } catch (Exception e) { }
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads from sysRoot on the machine running the driver, even in SSH mode.
	 */
	private boolean temperature(boolean events) {
		
		try {
			// the temperature is read directly from the local system, also in SSH mode
			final FileReader tempfr = new FileReader(new File(sysRoot + "/class/thermal/thermal_zone0/temp"));
			final BufferedReader tempbr = new BufferedReader(tempfr);
			// The file holds millidegrees: 47850 / 1000 = 47.85, which rounds to 48.
			final int value = Math.round(Integer.parseInt(tempbr.readLine()) / 1000f);
			tempbr.close();
			tempfr.close();
			// log the data point only if it changed
			if (temperatureValue != value) {
				temperatureValue = value;
				if (events) {
					ioWrite("cpu.temperature", Integer.toString(value));
				} else {
					ioWriteNoEvents("cpu.temperature", Integer.toString(value));
				} 
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Any error, or a device that is not mounted, gives false, which init publishes as alt.
	 */
	private static boolean checkMainPartitionIsRoot() {

		try {
			if ("/".equals(getDeviceMountpoint(MAIN_PARTITION_DUAL_SD))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}	
	}

	/**
	 * Reads the device's major:minor such as "8:2" from its sysfs "dev" file, then returns the
	 * mount point (field 5) of the first /proc/self/mountinfo line whose field 3 matches; returns
	 * null if there is no match or on any error.
	 */
	private static String getDeviceMountpoint(String device) {

		try {
			final Path devPath = Paths.get(device);
			final Path sysPath = Paths.get("/sys/class/block/" + devPath.getFileName());
			final Path realSysPath = Files.isSymbolicLink(sysPath) ? sysPath.toRealPath() : sysPath;
			final String majorMinor = new String(Files.readAllBytes(realSysPath.resolve("dev"))).trim();
			for (final String line : Files.readAllLines(Paths.get("/proc/self/mountinfo"))) {
				final String[] fields = line.split(" ");
				if (fields.length >= 5 && fields[2].equals(majorMinor)) {
					return fields[4];
				}
			}
		} catch (Exception e) {  /* ignored */ }
		return null;
	}

	/**
	 * Runs three finds in the remote sysfs directory, each at exactly depth 2 (group/file), keyed
	 * on exact modes 220 (write-only), 440 (read-only) and 660 (read-write). substring(2) strips
	 * the leading "./". Write-only names bypass the skip list.
	 */
	private boolean initSSH() {

		String[] data;
		int i;
		final StringBuffer sb = new StringBuffer();
		try {
			// the path depth range 2-2 is hardcoded
			data = ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 220 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			for (i = 0; i < data.length; i++) {
				sshWriteOnlyDataPoints.add(data[i].substring(2).replace('/', '.'));
			}
			data = ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 440 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			Vector<String> v = new Vector<String>();
			for (i = 0; i < data.length; i++) {
				final String file = data[i].substring(2);
				if (!skipDataPoint(file.replace('/', '.'))) v.add(file);
			}
			sshReadOnlyFiles = v.toArray(new String[v.size()]);
			data = ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 660 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			v = new Vector<String>();
			for (i = 0; i < data.length; i++) {
				final String file = data[i].substring(2);
				if (!skipDataPoint(file.replace('/', '.'))) v.add(file);
			}
			sshReadWriteFiles = v.toArray(new String[v.size()]);
			sshPollingDataPoints = new String[sshReadOnlyFiles.length + sshReadWriteFiles.length];
			sb.append("cat");
			for (i = 0; i < sshReadOnlyFiles.length; i++) {
				sshPollingDataPoints[i] = sshReadOnlyFiles[i].replace('/', '.');
				sb.append(' ');
				sb.append(sshReadOnlyFiles[i]);
			}
			for (i = 0; i < sshReadWriteFiles.length; i++) {
				final String dp = sshReadWriteFiles[i].replace('/', '.');
				sshPollingDataPoints[sshReadOnlyFiles.length + i] = dp;
				sshReadWriteDataPoints.add(dp);
				sb.append(' ');
				sb.append(sshReadWriteFiles[i]);
			}
			// Merging stderr keeps one output line per file, in order; failed reads appear as
			// lines starting with "cat: ".
			sb.append(" 2>&1");
			sshPollingCommand = sb.toString();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Requires exactly one output line per data point; a different count, for example from a
	 * multi-line value, rejects the whole pass.
	 */
	private boolean pollSSH(boolean events) {

		try {
			final String[] data = ssh.execToStringArray(sysfs.getPath(), sshPollingCommand, SSH_TIMEOUT_SECONDS);
			if (data.length == sshPollingDataPoints.length) {
				for (int i = 0; i < data.length; i++) {
					if (!data[i].startsWith("cat: ")) {
						if (events) {
							ioWrite(sshPollingDataPoints[i], data[i]);
						} else {
							ioWriteNoEvents(sshPollingDataPoints[i], data[i]);
						}
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the value, then cats the file back and publishes it only if the read-back is exactly
	 * one non-empty line.
	 */
	private boolean writeSSH(String name, String value) {

		try {
			final String file = name.replace('.', '/');
			// single-quote the value so the remote shell takes it literally
			final String command = "echo '" + value.replace("'", "'\\''") + "' > " + file + "; cat " + file;
			final String[] data = ssh.execToStringArray(sysfs.getPath(), command, SSH_TIMEOUT_SECONDS);
			if (data.length == 1 && data[0].length() > 0) {
				ioWrite(name, data[0]);
			}
		} catch (Exception e) {
			errorLog("Iono Pi Max Driver - SSH command [" + this.name + "] - error [" + name + " = " + value + "]");
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the name starts with any skip entry. With no skip option the list is null,
	 * the resulting exception is caught, and the method returns false.
	 */
	private boolean skipDataPoint(String name) {

		try {
			for (int i = 0; i < dataPointsSkipList.length; i++) {
				if (name.startsWith(dataPointsSkipList[i])) {
					return true;
				}
			}
		} catch (Exception e) { /* ignored */ }
		return false;
	}
}
