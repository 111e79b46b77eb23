/*
 * Drives an Iono Pi I/O board through the files its kernel module exposes under a sysfs tree,
 * either read directly on the local machine or reached over SSH with shell commands; when the
 * Sfera framework mode is chosen it hands all work to an IonoPiWrapper instead. init picks the
 * mode and builds either the list of local files or the remote cat polling commands. loop then
 * polls them and passes each raw line to processValue, which filters, converts and publishes the
 * values that changed. A background OneWireReader thread reads 1-Wire temperature sensors when
 * loop asks, sharing processValue and the genEvents flag. command and user turn incoming writes
 * into sysfs file writes or remote echo commands.
 */
package drivers.ionopi;

import ch.ethz.ssh2.Connection;

import com.raldabex.SSHutil;
import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * init must run before loop, command or end, because they depend on the mode, paths, file lists
 * and SSH objects it sets.
 */
public class Driver extends driverBase
{
	/**
	 * Port used for the SSH connection when the "port" option is absent or 0.
	 */
	public final static int DEFAULTSOCKETPORT = 80;
	public final static int COMMANDSQUEUESIZE = 256;
	public final static boolean SHUTDOWNWHENSLAVE = false;
	public final static String[] WEBOBJECTS = { "button", "buttonicon", "buttonimage" };
	
	/**
	 * When true, Wiegand readings are published as "bits/hex" rather than hex alone.
	 */
	private boolean wiegandBits;
	/**
	 * Only consulted in local mode; "digitalinputs=false" suppresses digital_in data points and
	 * the debounce setup.
	 */
	private boolean digitalInputs;
	private boolean wiegand1;
	private boolean wiegand2;
	private boolean oneWireBus;
	/**
	 * Target period between kernel-mode polls, from option "pollinterval"; a negative or
	 * unparsable value is rejected and the previous value kept.
	 */
	private long pollIntervalMillis;
	/**
	 * Scheduled time of the current poll; it is advanced by pollIntervalMillis so timing errors do
	 * not add up from poll to poll.
	 */
	private long loopTimestamp;
	/**
	 * Smallest change of an analog value that gets published; 0 means any change is published.
	 */
	private float analogMinVariation;
	/**
	 * When true, data points are renamed to the short names in compatibilityModeDPNames and
	 * unmapped names are dropped. Raw analog counts are converted to volts, and the driverstate
	 * and clock points use their legacy formats.
	 */
	private boolean compatibilityMode;
	
    private static final int MODE_KERNEL_ONLY = 0;
    private static final int MODE_SFERA = 1;
    /**
     * MODE_SFERA routes loop, command and end to ionoPi; MODE_KERNEL_ONLY works on sysfs files or
     * over SSH directly.
     */
    private int currentMode;
    
    /**
     * Handshake with OneWireReader: loop sets it from false to true and the reader clears it from
     * true to false, so requests made while one is pending merge into a single read.
     */
    private final AtomicBoolean oneWireReadRequested;
	/**
	 * Heartbeat written by OneWireReader on every pass of its loop; loop treats a value older than
	 * 30 s as a stopped reader.
	 */
	private long oneWireLoopTimestamp;
	
	/**
	 * Set by the clock "read" command and consumed by pollSSH, so the remote date query runs on
	 * the polling thread after the next successful poll.
	 */
	private final AtomicBoolean clockReadRequested;
	
	/**
	 * Keyed by the raw kernel name, these hold the last published value of each point so that only
	 * changes are sent. They are guarded by processValue being synchronized.
	 */
	private final Map<String, Float> lastAnalogValues;
	private final Map<String, String> lastWiegandValues;
	private final Map<String, Long> lastWiegandTS;
	private final Map<String, String> lastValues;
	
	/**
	 * Maps kernel names such as "relay.o1" to legacy names such as "o1"; it is filled by the
	 * static block at the end of the class.
	 */
	private static final Map<String, String> compatibilityModeDPNames;
	

	{
        wiegandBits = false;
        digitalInputs = true;
        wiegand1 = false;
        wiegand2 = false;
        oneWireBus = false;
        pollIntervalMillis = 200L;
        loopTimestamp = 0L;
        analogMinVariation = 0.1F;
        compatibilityMode = true;
        
        currentMode = MODE_KERNEL_ONLY;
        
        oneWireReadRequested = new AtomicBoolean(false);
		oneWireLoopTimestamp = System.currentTimeMillis();
		
		clockReadRequested = new AtomicBoolean(false);
		
		lastAnalogValues = new HashMap<String, Float>();
		lastWiegandValues = new HashMap<String, String>();
		lastWiegandTS = new HashMap<String, Long>();
		lastValues = new HashMap<String, String>();
	}

	/**
	 * Runs until it is interrupted or any other exception occurs, checking for a pending request
	 * about every 10 ms. Locally it reads each file in onewireFiles; remotely it runs
	 * oneWirePollingCommand in the 1-Wire directory and matches the output lines to
	 * sshOneWirePollingDataPoints by position. A successful read turns events on.
	 */
	private class OneWireReader implements Runnable
	{
        @Override
		public void run()
		{
			while (true)
			{
				if (oneWireReadRequested.compareAndSet(true, false))
				{
					try
					{
						boolean r = false;
						if (localMode)
						{
							for (int i = 0; i < onewireFiles.size(); ++i)
							{
								r |= readFile(onewireFiles.get(i));
								Thread.sleep(10);
							}
						}
						else
						{
							String[] data = sshUtil.execToStringArray(onewire.getPath(), oneWirePollingCommand, SSH_TIMEOUT_SECONDS);
				            // The cat output must have exactly one line per sensor; otherwise the
				            // lines would not match the positions, so the whole batch is skipped.
				            if (data.length == sshOneWirePollingDataPoints.length)
				            {
								for (int i = 0; i < sshOneWirePollingDataPoints.length; ++i)
								{
									// stderr is merged with 2>&1, so cat reports an unreadable
									// file as a line starting "cat: "; that sensor is skipped
									// while the others are still published.
									if (!data[i].startsWith("cat: "))
									{
										r |= true;
										processValue("onewire.bus." + sshOneWirePollingDataPoints[i], data[i]);
									}
	    						}
							}
						}
						if (r && !genEvents)
							genEvents = true;
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						break;
					}
					catch (Exception e)
					{
						errorLog("Iono Pi Driver - OneWireReader Thread fatal error: " + e.getLocalizedMessage());
						break;
					}
				}
				// Updated even when no request was pending, so the heartbeat only stops once the
				// thread itself has exited.
				oneWireLoopTimestamp = System.currentTimeMillis();
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
	
    private boolean localMode;

    private static final int SSH_TIMEOUT_SECONDS = 3;
    private static final long TEMPERATURE_INTERVAL_MILLIS = 1000L;
    private String sysRoot = "/sys"; // root of the /sys tree (driver option "sysroot")
    private File sysfs;
    private File secElem;
    private boolean secElemRead = false;
    private File onewire;
	private Thread oneWireReader = null;
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_TIME_FORMATTER_WITH_TIMEZONE = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd HH:mm:ss Z");
    /**
     * Length of the sysfs base path; readFile cuts this many characters plus the separator off a
     * file path to form the data-point name.
     */
    private int sysfsPathnameLength = 0;
    private int oneWirePathnameLength = 0;
	private boolean startupEvents = false;
    /**
     * Until the first successful read, values are written with ioWriteNoEvents unless
     * "startupevents" was true. Volatile because OneWireReader also sets it.
     */
    private volatile boolean genEvents = false;
    private ArrayList<File> sysfsFiles = new ArrayList<File>();
    private ArrayList<File> onewireFiles = new ArrayList<File>();
    SSHutil sshUtil;
    Connection sshConnection = null;
    /**
     * The file arrays hold paths relative to the sysfs directory. sshPollingDataPoints holds the
     * matching dotted names in the same order the files appear in sshPollingCommand.
     */
    String[] sshReadOnlyFiles = null;
    String[] sshReadWriteFiles = null;
    String[] sshPollingDataPoints = null;
    HashSet<String> sshReadWriteDataPoints = new HashSet<String>();
    HashSet<String> sshWriteOnlyDataPoints = new HashSet<String>();
    String sshPollingCommand = null;
    String oneWirePollingCommand = null;
    String[] sshOneWirePollingDataPoints = null;
	private IonoPiWrapper ionoPi;
	
    /**
     * Last published CPU temperature in whole degrees; -1 until the first read.
     */
    private int temperatureValue = -1;
    private long temperatureTimestamp = 0L;
    private String name = null;

    
	/**
	 * With compatibility mode off, or with both user and password empty, kernel mode is used:
	 * local files, or SSH when the host is remote. Otherwise both credentials are required, and
	 * the Sfera wrapper is tried first, falling back to SSH kernel mode if its init throws.
	 * Returns false on any option or connection failure; an unexpected exception also calls end().
	 */
	@Override
	public boolean init(String name, HashMap<String, String> config)
	{
		super.init(name);
        this.name = name;
		try
		{
			if (config.get("sysroot") != null)
				sysRoot = new File(config.get("sysroot")).getAbsolutePath();
			sysfs = new File(sysRoot + "/devices/virtual/ionopi");
			secElem = new File(sysRoot + "/devices/virtual/ionopi/sec_elem/serial_num");
			onewire = new File(sysRoot + "/devices/w1_bus_master1");

			boolean useCompatibilityMode = compatibilityMode;
			if (config.containsKey("compatibilitymode"))
	        {
	            useCompatibilityMode = Boolean.parseBoolean(config.get("compatibilitymode"));
	            compatibilityMode = useCompatibilityMode;
	        }
			
	        String host = config.get("host");
	        if (host == null || host.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost"))
	        {
	            localMode = true;
	        }
	        else
	        {
	            localMode = false;
	        }
    	
	        int port;
	        try
	        {
	            String portStr = config.get("port");
	            // Example: a missing "port" or "0" gives 80, "22" gives 22, and "abc" aborts init.
	            port = (portStr == null) ? DEFAULTSOCKETPORT : Integer.parseInt(portStr);
	            if (port == 0)
	                port = DEFAULTSOCKETPORT;
	        }
	        catch (NumberFormatException e)
	        {
	            errorLog("Iono Pi Driver - option error [" + name + "] - port");
	            return false;
	        }
    	
	        String startupEventsStr = config.get("startupevents");
    		startupEvents = Boolean.parseBoolean(startupEventsStr);
    		// Events start on only when startupevents is "true"; Boolean.parseBoolean returns
    		// false for null.
    		genEvents = startupEvents;

	        String user = config.get("user");
	        String password = config.get("password");

			if (!useCompatibilityMode || ((user == null || user.length() == 0) && (password == null || password.length() == 0)))
			{
				currentMode = MODE_KERNEL_ONLY;
				// --- try to connect kernel mode ---
				if (localMode)
				{
					messageLog("Iono Pi Driver [" + name + "] - Using local kernel mode");
					return initKernelMode(name, config);
				}
				else
				{
					sshUtil = new SSHutil();
					try
					{
						// Exceptions from connect are swallowed; the null check below is the only
						// failure test.
						sshConnection = sshUtil.connect(host, port, user, password);
					}
					catch (Exception e)
					{
					}
					if (sshConnection == null)
					{
						errorLog("Iono Pi Driver - initialization error [" + name + "] - connection failed (1)");
						return false;
					}
					
					messageLog("Iono Pi Driver [" + name + "] - Using remote kernel mode");
					return initSSHMode(name, config);
				}

			}

			if (user == null || user.length() == 0)
			{
				errorLog("Iono Pi Driver - option error [" + name + "] - user");
				return false;
			}
			if (password == null || password.length() == 0)
			{
				errorLog("Iono Pi Driver - option error [" + name + "] - password");
				return false;
			}
			
			// --- try to connect Sfera framework mode ---
			if (localMode)
			{
				try
				{
					// --- try Sfera framework mode ---
					currentMode = MODE_SFERA;
					// An exception from creating or initializing the wrapper is what triggers the
					// SSH fallback below.
					ionoPi = new LocalIonoPiWrapper();
					ionoPi.init(this, name, config);
					messageLog("Iono Pi Driver [" + name + "] - Using local Sfera framework");
					doIoWrite(false, "connection", "online");
					return true;
				}
				catch (Exception e)
				{
					// --- try SSH kernel mode ---
					sshUtil = new SSHutil();
					try
					{
						sshConnection = sshUtil.connect(host, port, user, password);
					}
					catch (Exception ex)
					{
					}
					if (sshConnection == null)
					{
                        errorLog("Iono Pi Driver - initialization error [" + name + "] - " +
								"Sfera framework and SSH failed (1)");
						return false;
					}
					else
					{
						// Reset here because currentMode was set to MODE_SFERA before the wrapper
						// attempt.
						currentMode = MODE_KERNEL_ONLY;
						messageLog("Iono Pi Driver [" + name + "] - Using remote kernel mode");
						return initSSHMode(name, config);
					}
				}
			}
			else
			{
				try
				{
					// --- try Sfera framework mode ---
					currentMode = MODE_SFERA;
					ionoPi = new RemoteIonoPiWrapper();
					ionoPi.init(this, name, config);
					messageLog("Iono Pi Driver [" + name + "] - Using remote Sfera framework");
					doIoWrite(false, "connection", "online");
					return true;
				}
				catch (Exception e)
				{
					// --- try SSH kernel mode ---
					sshUtil = new SSHutil();
					try
					{
						sshConnection = sshUtil.connect(host, port, user, password);
					}
					catch (Exception ex)
					{
					}
					if (sshConnection == null)
					{
                        errorLog("Iono Pi Driver - initialization error [" + name + "] - " +
								"Sfera framework and SSH failed (2)");
						return false;
					}
					else
					{
						currentMode = MODE_KERNEL_ONLY;
						messageLog("Iono Pi Driver [" + name + "] - Using remote kernel mode");
						return initSSHMode(name, config);
					}
				}
			}
		}
		catch (Exception e)
		{
			errorLog(name + ": Initialization failed - " + e.getLocalizedMessage());
			end();
			return false;
		}
	}

	/**
	 * Reads the options, then scans the local sysfs tree and the 1-Wire bus, starting
	 * OneWireReader if sensors are found. In compatibility mode it also sets the Wiegand enables
	 * and the digital debounce. Returns whether any sysfs file gave a value, and false if the
	 * module directory is missing or Wiegand 1 clashes with the 1-Wire bus.
	 */
	private boolean initKernelMode(String name, HashMap<String, String> config)
    {
        String s = config.get("wiegandbits");
        wiegandBits = Boolean.parseBoolean(s);
	    
        if (compatibilityMode)
            doIoWrite(false, "driverstate", "init");
	    
        s = config.get("digitalinputs");
        // Only an explicit "false" disables them; any other value, or none, keeps the default of
        // true.
        if ("false".equalsIgnoreCase(s))
            digitalInputs = false;
	    
        s = config.get("wiegand1");
        wiegand1 = Boolean.parseBoolean(s);
        s = config.get("wiegand2");
        wiegand2 = Boolean.parseBoolean(s);
	    
        s = config.get("pollinterval");
        if (s != null && s.length() > 0)
        {
            try
            {
                pollIntervalMillis = Long.parseLong(config.get("pollinterval"));
                if (pollIntervalMillis < 0)
                    throw new Exception();
            }
            catch (Exception e)
            {
                errorLog("Iono Pi Driver - option error [" + name + "] - pollinterval ignored");
            }
        }
        s = config.get("analogminvariation");
        if (s != null && s.length() > 0)
        {
            try
            {
                // The option is given in thousandths, so "50" becomes 0.05.
                analogMinVariation = Float.parseFloat(s) / 1000;
            }
            catch (Exception e)
            {
                errorLog("Iono Pi Driver - option error [" + name + "] - analogminvariation ignored");
            }
        }

	    if (sysfs.isDirectory())
	    {
	        // Must be set before loop first calls readFile, which strips this prefix from each
	        // path.
	        sysfsPathnameLength = sysfs.getAbsolutePath().length();
	        boolean b = scanSysfsDirectory(sysfs, 1);
	        if (b)
	            doIoWrite(false, "connection", "online");

	        oneWirePathnameLength = onewire.getAbsolutePath().length();
	        oneWireBus = scanOneWireDirectory(onewire, 1);
	        if (oneWireBus)
	        {
	            if (wiegand1)
	            {
	                // Wiegand 1 and the 1-Wire bus cannot run together, so init fails instead.
	                errorLog("Iono Pi Driver - error [" + name + "] - cannot use Wiegand 1 while 1-Wire bus is enabled");
	                return false;
	            }
				oneWireReader = new Thread(new OneWireReader());
				oneWireReader.start();
	        }
            if (compatibilityMode)
            {
                // writeSysFs re-reads each file after writing it, so the new setting is published
                // as well.
                writeSysFs("wiegand.w1_enabled", wiegand1 ? "1" : "0");
                writeSysFs("wiegand.w2_enabled", wiegand2 ? "1" : "0");
                if (digitalInputs)
                {
                    s = config.get("digitaldebounce");
                    if (s != null && s.length() > 0)
                    {
                        try
                        {
                            int debounce = Integer.parseInt(s);
                            if (debounce < 0)
                                throw new Exception();
                            String debounceStr = Integer.toString(debounce);
                            // Writes the same on and off debounce time to inputs di1 through di6;
                            // for example "30" goes into all twelve files.
                            for (int i = 1; i <= 6; ++i)
                            {
                                writeSysFs("digital_in.di" + i + "_deb_off_ms", debounceStr);
                                writeSysFs("digital_in.di" + i + "_deb_on_ms", debounceStr);
                            }
                        }
                        catch (Exception e)
                        {
                            errorLog("Iono Pi Driver - option error [" + name + "] - digitaldebounce ignored");
                        }
                    }
                }
            }
		    
	        if (b && compatibilityMode)
	        {
	            doIoWrite(false, "driverstate", "running");
	        }
	        return b;
	    }
	    else
	    {
	        errorLog("Iono Pi Driver - error [" + name + "] - Iono kernel module not found");
	        return false;
	    }
    }

	/**
	 * Remote counterpart of initKernelMode: it reads the Wiegand and digital options, then
	 * discovers the files with initSSH. On failure it closes the SSH session and connection,
	 * ignoring errors from either, and returns false.
	 */
	private boolean initSSHMode(String name, HashMap<String, String> config)
    {
        String s = config.get("wiegandbits");
        wiegandBits = Boolean.parseBoolean(s);
	    
        if (compatibilityMode)
            doIoWrite(false, "driverstate", "init");
	    
        s = config.get("digitalinputs");
        if ("false".equalsIgnoreCase(s))
            digitalInputs = false;
	    
        s = config.get("wiegand1");
        wiegand1 = Boolean.parseBoolean(s);
        s = config.get("wiegand2");
        wiegand2 = Boolean.parseBoolean(s);
	    
	    
	    if (initSSH())
	    {
	        // oneWireBus is set by initSSH, so this check must come after it.
	        if (wiegand1 && oneWireBus)
	        {
	            errorLog("Iono Pi Driver - error [" + name + "] - cannot use Wiegand 1 while 1-Wire bus is enabled");
	            return false;
	        }
	        doIoWrite(false, "connection", "online");
	        if (compatibilityMode)
                doIoWrite(false, "driverstate", "running");
	        return true;
	    }
	    else
	    {
	        try
	        {
	            sshUtil.disconnect();
	        }
	        catch (Exception e)
	        {
	        }
			try
			{
				sshConnection.close();
			}
			catch (Exception e)
			{
			}
	        errorLog("Iono Pi Driver - initialization error [" + name + "] - connection failed (2)");
	        return false;
	    }
    }

	/**
	 * In Sfera mode it delegates to ionoPi.loop, sleeping 1 s after an exception to slow down
	 * retries. In kernel mode it paces the polls, then reads every file locally or runs one cat
	 * command remotely. Returns true when at least one value was read, which also turns genEvents
	 * on.
	 */
	@Override
	public boolean loop()
	{
        if (currentMode == MODE_SFERA)
        {
            try
            {
	            boolean r = ionoPi.loop();
            	if (r && !genEvents)
            		genEvents = true;
	            return r;
            }
            catch (Exception e)
	        {
	        	sleep(1000);
	            if (isVerboseLog())
	            	errorLog(name + ": Loop exception - " + e.getLocalizedMessage());
	            return false;
	        }
        }

		boolean r = false;
		long ts = System.currentTimeMillis();
		long loopInterval = ts - loopTimestamp;
		// A heartbeat older than 30 s means OneWireReader has exited; from then on every call
		// returns false without polling.
		if (oneWireBus && oneWireLoopTimestamp < ts - 30000L)
		{
			sleep(20);
			return r;
		}

		// minimize variations on poll period
		if (loopInterval < pollIntervalMillis)
		{
			sleep(pollIntervalMillis - loopInterval);
			loopTimestamp += pollIntervalMillis;
		}
		else
		{
			sleep(20);
			loopTimestamp = ts + 20L;
		}

		if (localMode)
		{
		    if (!compatibilityMode)
		    {
	            // Reads the CPU temperature at most about once a second, timed on the schedule
	            // rather than the wall clock.
	            long temperatureLoopInterval = loopTimestamp - temperatureTimestamp;
	            if (temperatureLoopInterval > TEMPERATURE_INTERVAL_MILLIS)
	            {
	                temperatureTimestamp = loopTimestamp;
	                temperature();
	            }
		    }

		    if (oneWireBus)
	        {
		        // Only requests a read; the reader thread does the slow sensor access so this poll
		        // is not held up.
		        oneWireReadRequested.compareAndSet(false, true);
	        }

	        // Retried on every poll until the serial number has been read once.
	        if (!secElemRead)
			    readSecElem();

	        for (int i = 0; i < sysfsFiles.size(); ++i)
			{
				r |= readFile(sysfsFiles.get(i));
				// File reads are spaced 10 ms apart, so each registered file adds to the time one
				// poll takes.
				sleep(10);
			}

	        if (r && !genEvents)
        		genEvents = true;
			return r;
		}
		else
		{
		    if (!secElemRead)
		        readSecElem();

			r = pollSSH(genEvents);
			if (r && !genEvents)
        		genEvents = true;
			return r;
		}
	}

	/**
	 * In Sfera mode only the wrapper is ended. Otherwise the SSH session is closed when remote,
	 * the 1-Wire thread is interrupted, and "connection" is published as offline, plus driverstate
	 * "quit" in compatibility mode. Errors while closing the session are ignored.
	 */
	@Override
	public boolean end()
	{
        if (currentMode == MODE_SFERA)
        {
            ionoPi.end();
            return true;
        }
        else if (!localMode)
		{
			try
			{
				sshUtil.disconnect();
			}
			catch (Exception e)
			{
			}
			try
			{
				sshConnection.close();
			}
			catch (Exception e)
			{
			}
		}

        if (oneWireReader != null)
        {
			oneWireReader.interrupt();
        }
		doIoWrite(false, "connection", "offline");
		if (compatibilityMode)
			doIoWrite(false, "driverstate", "quit");
		return true;
	}

	/**
	 * In Sfera mode the command goes to the wrapper. Otherwise a legacy name is translated back to
	 * its kernel name, and "clock" gets special handling on remote boards. Any other name is
	 * written remotely only if initSSH found it writable, or locally to the matching sysfs file.
	 * All exceptions are logged.
	 */
	@SuppressWarnings("boxing")
	@Override
	public void command(String name, String value)
	{
        try
        {
            if (currentMode == MODE_SFERA)
            {
                try
                {
                    ionoPi.command(name, value);
                }
                catch (Exception e)
                {
	                errorLog(name + ": Error executing command " + name + "=" + value + ": " + e.getLocalizedMessage());
                }
                return;
            }
            
            if (compatibilityMode)
            {
            	// --- translate compatibility-mode DP name ---
                final String dpName = name;
            	// Reverse lookup in compatibilityModeDPNames: "o1" becomes "relay.o1", while a
            	// name that is not a legacy value, such as "relay.o1" itself, passes through
            	// unchanged.
            	name = compatibilityModeDPNames.entrySet().stream()
            	    .filter(entry -> entry.getValue().equals(dpName))
            	    .map(Map.Entry::getKey)
            	    .findFirst()
            	    .orElse(dpName);
            }

            if (name.equalsIgnoreCase("clock"))
            {
            	if (localMode)
                    return; // the local clock is not changed
            	
            	if (compatibilityMode)
            	{
	                // Legacy values are "epochMillis" or "epochMillis.timezone"; the split limit
	                // of 2 keeps any dots inside the zone name. For example "5000.UTC" sets the
	                // zone to UTC and the clock to epoch second 5. The board replies in the same
	                // format, and that reply is published as "clock".
	                if (value.equals("read"))
	                {
	                    clockReadRequested.set(true);
	                }
	                else
	                {
	                    String[] fields = value.split("\\.", 2);
	                    long epochMillis = Long.parseLong(fields[0]);
	                    long epochSeconds = epochMillis / 1000;
	                    String timezone = null;
	                    if (fields.length == 2)
	                    {
	                        timezone = fields[1];
	                    }
	                    StringBuilder sb = new StringBuilder();
	                    if (timezone != null)
	                    {
	                        sb.append("sudo timedatectl set-timezone ").append(shellQuote(timezone)).append(" && ");
	                    }
	                    sb.append("sudo date -u -s \"@").append(epochSeconds).append("\" > /dev/null && ");
	                    // && and || group from left to right, so "|| true" lets the final printf
	                    // run even when an earlier step fails.
	                    sb.append("sudo hwclock --systohc > /dev/null 2>&1 || true && ");
	                    sb.append("printf \"%s.%s\\n\" \"$(date +%s%3N)\" \"$(timedatectl show -p Timezone --value)\"");
	                    String[] data = sshUtil.execToStringArray(null, sb.toString(), SSH_TIMEOUT_SECONDS);
	                    if (data.length == 1 && data[0].length() > 0)
	                    {
	                        doIoWrite(false, "clock", data[0]);
	                    }
	                }
	                return;
            	}
                
                // "read" is deferred to pollSSH. "sync" sets the remote clock to this machine's
                // epoch second, then publishes the remote time and clock.delta.
                if (value.equals("read"))
                {
                    clockReadRequested.set(true);
                }
                else if (value.equals("sync"))
                {
                    long localTs = Instant.now().getEpochSecond();
                    String[] data = sshUtil.execToStringArray(null, "sudo date -u -s \"@" + localTs +
                            "\" > /dev/null && sudo hwclock --systohc > /dev/null 2>&1 || true && date +\"%Y-%m-%d %H:%M:%S %z\"",
                            SSH_TIMEOUT_SECONDS);
                    if (data.length == 1 && data[0].length() > 0)
                    {
                        String remoteDateTime = data[0];
                        // The remote date format matches DATE_TIME_FORMATTER_WITH_TIMEZONE,
                        // including a numeric offset such as "+0100". The displayed clock keeps
                        // the remote zone but leaves the offset out of the text.
                        ZonedDateTime remoteZdt = ZonedDateTime.parse(remoteDateTime, DATE_TIME_FORMATTER_WITH_TIMEZONE);
                        long remoteTs = remoteZdt.toInstant().getEpochSecond();
                        long delta = remoteTs - localTs;
    	                doIoWrite(false, "clock.delta", String.valueOf(delta));
                        DateTimeFormatter displayFormatter = DATE_TIME_FORMATTER.withZone(remoteZdt.getZone());
                        String formattedClock = displayFormatter.format(remoteZdt.toInstant());
    	                doIoWrite(false, "clock", formattedClock);
                    }
                }
            }
            else if (!localMode)
            {
               // Only files that initSSH found with mode 660 or 220 are written; any other name is
               // ignored without a log entry.
               if (sshReadWriteDataPoints.contains(name) || sshWriteOnlyDataPoints.contains(name))
                {
                	writeSSH(name, value);
                }
            }
            else
            {
            	writeSysFs(name, value);
            }

        }
        catch (Exception e)
        {
            errorLog("Iono Pi Driver - command [" + this.name + "] - exception [" + name + " = " + value + "]: " +
					e.getLocalizedMessage());
        }
	}

	/**
	 * Splits id at its last dot into a data-point name and a value, so "relay.o1.1" runs
	 * command("relay.o1", "1"). The id must contain a dot. Always returns an empty string.
	 */
	@Override
	public String user(String session, String user, String id, HashMap<String, String> fields)
	{
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep+1);
		command(cmd, value);
		return "";
	}

	/**
	 * Walks d down to depth levels below it; depth 1 covers the base plus one level of
	 * subdirectories. Each readable file whose first line can be read is added to sysfsFiles.
	 * Symbolic links, names starting with "." or "_", and uevent are skipped. Returns true if any
	 * file was added, and false if listing a directory throws.
	 */
	private boolean scanSysfsDirectory(File d, int depth)
	{
        boolean success = false;
        String fn = null;
	    try
	    {
	        File[] fa = d.listFiles();
	        for (int i = 0; i < fa.length; ++i)
	        {
	            fn = fa[i].getName();
	            if (Files.isSymbolicLink(fa[i].toPath()) ||
	                    fn.startsWith(".") || fn.startsWith("_") || fn.equals("uevent"))
	                continue;
	            if (fa[i].isDirectory() && depth > 0)
	            {
	                success |= scanSysfsDirectory(fa[i], depth-1);
	            }
	            else if (fa[i].canRead())
	            {
	                BufferedReader in = null;
	                try
	                {
	                    in = new BufferedReader(new FileReader(fa[i]));
	                    String value;
	                    if ((value = in.readLine()) != null)
	                    {
	                        sysfsFiles.add(fa[i]);
	                        success = true;
	                    }
	                }
	                catch (Exception e)
	                {
	                }
	                finally
	                {
	                    try
	                    {
	                        in.close();
	                    }
	                    catch (Exception e)
	                    {
	                    }
	                }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	    return success;
	}

	/**
	 * Same walk as scanSysfsDirectory, but it adds only readable "temperature" files inside
	 * directories whose name starts with "28-", collecting them in onewireFiles.
	 */
	private boolean scanOneWireDirectory(File d, int depth)
	{
        boolean success = false;
        String fn = null;
	    try
	    {
	        File[] fa = d.listFiles();
	        for (int i = 0; i < fa.length; ++i)
	        {
	            fn = fa[i].getName();
	            if (Files.isSymbolicLink(fa[i].toPath()) ||
	                    fn.startsWith(".") || fn.startsWith("_") || fn.equals("uevent"))
	                continue;
	            if (fa[i].isDirectory() && depth > 0)
	            {
	                success |= scanOneWireDirectory(fa[i], depth-1);
	            }
	            else if (fa[i].canRead() && "temperature".equals(fn))
	            {
	                File parent = fa[i].getParentFile();
	                if (parent != null && parent.getName().startsWith("28-"))
	                {
	                    BufferedReader in = null;
		                try
		                {
		                    in = new BufferedReader(new FileReader(fa[i]));
		                    String value;
		                    if ((value = in.readLine()) != null)
		                    {
		                        onewireFiles.add(fa[i]);
		                        success = true;
		                    }
		                }
		                catch (Exception e)
		                {
		                }
		                finally
		                {
		                    try
		                    {
		                        in.close();
		                    }
		                    catch (Exception e)
		                    {
		                    }
		                }
	                }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	    return success;
	}

	/**
	 * Maps a dotted name to a file under sysfs by lower-casing it and turning dots into slashes,
	 * so "Relay.O1" writes relay/o1. After writing, it re-reads the file so the resulting value
	 * passes through processValue. Logs and returns false when the file is not writable or the
	 * write fails.
	 */
	private boolean writeSysFs(String name, String value)
	{
		try
		{
			File f = new File(sysfs, name.toLowerCase().replace('.', '/'));
			if (f.canWrite())
			{
				BufferedWriter out = new BufferedWriter(new FileWriter(f));
				out.write(value);
				out.close();
				readFile(f);
				if (isVerboseLog())
					messageLog("Iono Pi Driver - SysFS command [" + this.name + "] - ok [" + name + " = " + value + "]");
				return true;
			}
		}
		catch (Exception e)
		{
			errorLog("Iono Pi Driver - SysFS command [" + this.name + "] - exception [" + name + " = " + value + "]: " +
					e.getLocalizedMessage());
			return false;
		}
		errorLog("Iono Pi Driver - SysFS command [" + this.name + "] - error [" + name + " = " + value + "]");
		return false;
	}

	/**
	 * Reads the first line of a file and publishes it under a name built from the file's path
	 * below the 1-Wire or sysfs base. For example, .../ionopi/relay/o1 gives "relay.o1", and
	 * .../w1_bus_master1/28-x/temperature gives "onewire.bus.28-x.temperature". Returns true only
	 * when a line was read; read errors are swallowed and give false.
	 */
	private boolean readFile(File file)
	{
        try
        {
            if (!file.canRead())
                return false;

            BufferedReader in = null;
            try
            {
                in = new BufferedReader(new FileReader(file));
                String value;
                if ((value = in.readLine()) != null)
                {
                	final String fileAbsolutePath = file.getAbsolutePath();
					final String dp;
                	// Files under the 1-Wire base get the onewire.bus. prefix; all others are
                	// taken as relative to sysfs.
                	if (fileAbsolutePath.startsWith(onewire.getPath()))
                	{
                	    dp = "onewire.bus." + fileAbsolutePath.substring(oneWirePathnameLength + 1).replace('/', '.');
                	}
                	else
                	{
	                    dp = fileAbsolutePath.substring(sysfsPathnameLength + 1).replace('/', '.');
                	}
					processValue(dp, value);
                    return true;
                }
                errorLog("Iono Pi Driver - kernel module [" + name + "] - error reading " + file.getAbsolutePath());
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
		return false;
	}

	/**
	 * Filters and converts a raw value, then publishes it only when it differs from the last value
	 * published under the same raw name. It is synchronized because the loop thread and
	 * OneWireReader both call it and share the last-value maps.
	 */
	private synchronized void processValue(String dp, String value)
	{
		boolean changed = false;
		final String oldDP = dp;
		if (compatibilityMode)
		{
			dp = getCompatibilityModeDPName(oldDP);
	        // "relay.o1" goes on as "o1"; an unmapped name such as "digital_in.di1_deb_on_ms"
	        // comes back unchanged and is dropped.
	        if (dp.equals(oldDP))
	            return;
		}		
        if (oldDP.startsWith("analog_in."))
        {
            // Only the _raw analog files are handled here; other analog_in entries fall through to
            // the generic change check below.
            if (oldDP.endsWith("_raw"))
            {
                float val;
    			// In compatibility mode a raw count of 1000 on ai1 becomes 7.319 V; otherwise the
    			// text is parsed as a float with no conversion.
    			if (compatibilityMode)
    				val = toVoltage(oldDP, Integer.parseInt(value));
    			else
    				val = Float.parseFloat(value);
                Float lastVal = lastAnalogValues.get(oldDP);
                if (lastVal == null)
                    changed = true;
                else
                {
                	// With the default of 0.1, a move from 5.00 to 5.08 is not published but a
                	// move from 5.00 to 5.15 is.
                	if (analogMinVariation == 0.0F)
                		changed = (lastVal != val);
                	else
                		changed = Math.abs(lastVal - val) >= analogMinVariation;
                }
                if (changed)
                {
                    lastAnalogValues.put(oldDP, val);
                    doIoWrite(false, dp, Float.toString(val));
                }
                return;
            }
        }
        else if (oldDP.startsWith("wiegand."))
        {
            // Readings from a Wiegand interface that is not enabled are ignored.
            if ((oldDP.startsWith("wiegand.w1") && !wiegand1) ||
                    (oldDP.startsWith("wiegand.w2") && !wiegand2))
                return;
            if (oldDP.endsWith("_data"))
            {
                // The expected format is "timestamp bits data"; "1234 26 5678" gives hex "162e",
                // or "26/162e" with wiegandBits. A new timestamp alone counts as a change, so the
                // same code read twice is published twice, using the forced write.
                String[] latestData = value.split("[ ]+");
                long timestamp = Long.parseLong(latestData[0]);
                int bitsCount = Integer.parseInt(latestData[1]);
                long data = Long.parseLong(latestData[2]);

                String val = Long.toHexString(data);
                if (wiegandBits)
                    val = bitsCount + "/" + val;

                String lastVal = lastWiegandValues.get(oldDP);
                Long lastTS = lastWiegandTS.get(oldDP);
                if (lastVal == null || lastTS == null)
                    changed = true;
                else
                {
                    changed = lastTS != timestamp || !lastVal.equals(val);
                }
                if (changed)
                {
                    lastWiegandValues.put(oldDP, val);
                    lastWiegandTS.put(oldDP, timestamp);
                    doIoWrite(true, dp, val);
                }
                return;
            }
        }
        else if (oldDP.startsWith("digital_in."))
        {
            // Remote digital inputs are always published; the option only applies locally.
            if (localMode)
            {
                if (!digitalInputs)
                    return;
            }
        }
        else if (oldDP.startsWith("onewire.bus.28") && oldDP.endsWith(".temperature"))
        {
            if (!oneWireBus)
                return;
            // Converts millidegrees to degrees, so "23125" becomes "23.125".
            value = String.valueOf((Integer.parseInt(value) / 1000.0));
        }

        String lastVal = lastValues.get(oldDP);
        if (!Objects.equals(lastVal, value))
            changed = true;

        if (changed)
        {
            lastValues.put(oldDP, value);
	        doIoWrite(false, dp, value);
	        // Relays, open collectors and the status LED are also passed to deviceSet with LIGHT,
	        // under the published name.
	        if (oldDP.startsWith("relay.o") || oldDP.startsWith("open_coll.o") || oldDP.equals("led.status"))
	            deviceSet(LIGHT, dp, value, "Iono Pi - " + dp);
        }
	}

    /**
     * Returns the legacy name from the map. For 1-Wire temperature names it replaces '-' with '_',
     * so "onewire.bus.28-x.temperature" becomes "onewire.bus.28_x.temperature". Any other name is
     * returned unchanged, which processValue takes to mean there is no legacy name.
     */
    private static String getCompatibilityModeDPName(String newName)
    {
    	final String oldName = compatibilityModeDPNames.get(newName);
    	if (oldName != null)
    		return oldName;
    	if (newName.startsWith("onewire.bus.28") && newName.endsWith(".temperature"))
    		return newName.replace('-', '_');
    	return newName;
    }

	/**
	 * Reads the CPU temperature from thermal_zone0 in millidegrees and rounds it to whole degrees,
	 * so 45678 gives 46. cpu.temperature is published only when that number changes. Any error
	 * returns false without logging.
	 */
	private boolean temperature()
	{
		try
		{
			FileReader tempfr = new FileReader(new File(sysRoot + "/class/thermal/thermal_zone0/temp"));
			BufferedReader tempbr = new BufferedReader(tempfr);
			int value = Math.round(Integer.parseInt(tempbr.readLine())/1000.0F);
			tempbr.close();
			tempfr.close();
			if (temperatureValue != value)
			{
				temperatureValue = value;
                doIoWrite(false, "cpu.temperature", Integer.toString(value));
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Discovers the remote files with find and builds the cat polling commands. 1-Wire
	 * "temperature" files with mode 444, two levels down, set oneWireBus and start OneWireReader.
	 * In the sysfs tree, mode 220 files become write-only points, 440 files read-only (except the
	 * security-element serial) and 660 files read-write; -perm with a plain mode matches it
	 * exactly. Returns false on any exception.
	 */
	private boolean initSSH()
	{
		StringBuffer sb = new StringBuffer();
		String sysfsFilePath = sysfs.getPath();
		String oneWireFilePath = onewire.getPath();
		try
		{

            String[] data = sshUtil.execToStringArray(null, 
                    "[ -d \"" + oneWireFilePath + "\" ] && find \"" + oneWireFilePath +
                    "\" -mindepth 2 -maxdepth 2 -perm 444 -name \"temperature\" -print", SSH_TIMEOUT_SECONDS);
            if (data.length != 0)
            {
				oneWireBus = true;
				Vector<String> v = new Vector<String>();
				sb.append("cat");
				for (int i = 0; i < data.length; ++i)
				{
				    // This find prints absolute paths, so base/28-x/temperature becomes
				    // "28-x/temperature" and the data point "28-x.temperature"; OneWireReader adds
				    // the onewire.bus. prefix.
				    String file = data[i].substring(oneWireFilePath.length()+1);
					v.add(file.replace('/', '.'));
                    sb.append(' ');
                    sb.append(file);
				}
				sshOneWirePollingDataPoints =
						v.toArray(new String[v.size()]);
				// Merging stderr turns a missing file into a "cat: " line instead of no line, so
				// the output can still be matched to the points by position.
				sb.append(" 2>&1");
				oneWirePollingCommand = sb.toString();
				oneWireReader = new Thread(new OneWireReader());
				oneWireReader.start();
            }
            else
            	oneWireBus = false;
			
			sb = new StringBuffer();

			// get write-only datapoints
			data = sshUtil.execToStringArray(sysfsFilePath,
					"find . -mindepth 2 -maxdepth 2 -perm 220 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			for (int i = 0; i < data.length; ++i)
			{
				// find runs in the sysfs directory and prints "./relay/o1"; dropping "./" and
				// turning slashes into dots gives "relay.o1".
				sshWriteOnlyDataPoints.add(data[i].substring(2).replace('/', '.'));
			}
			
			// get read-only datapoints
			data = sshUtil.execToStringArray(sysfsFilePath,
					"find . -mindepth 2 -maxdepth 2 -perm 440 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			Vector<String> v = new Vector<String>();
			for (int i = 0; i < data.length; ++i)
			{
				// The serial number is read once by readSecElem rather than on every poll.
				if (!data[i].endsWith("sec_elem/serial_num"))
					v.add(data[i].substring(2));
			}
			sshReadOnlyFiles = v.toArray(new String[v.size()]);;
			
			// get read-write datapoints
			data = sshUtil.execToStringArray(sysfsFilePath,
					"find . -mindepth 2 -maxdepth 2 -perm 660 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
			v = new Vector<String>();
			for (int i = 0; i < data.length; ++i)
			{
				v.add(data[i].substring(2));
			}
			sshReadWriteFiles = v.toArray(new String[v.size()]);;
			
			// build polling command
			sshPollingDataPoints = new String[sshReadOnlyFiles.length + sshReadWriteFiles.length];
			sb.append("cat");
			for (int i = 0; i < sshReadOnlyFiles.length; ++i)
			{
				sshPollingDataPoints[i] = sshReadOnlyFiles[i].replace('/', '.');
				sb.append(' ');
				sb.append(sshReadOnlyFiles[i]);
			}
			for (int i = 0; i < sshReadWriteFiles.length; ++i)
			{
				String dp = sshReadWriteFiles[i].replace('/', '.');
				sshPollingDataPoints[sshReadOnlyFiles.length + i] = dp;
				sshReadWriteDataPoints.add(dp);
				sb.append(' ');
				sb.append(sshReadWriteFiles[i]);
			}
			sb.append(" 2>&1");
			sshPollingCommand = sb.toString();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Requests a 1-Wire read, runs the polling cat in the sysfs directory and publishes each line
	 * under the data point at the same index. If the line count does not match, nothing is
	 * published and false is returned. After a good poll it serves any pending clock read: legacy
	 * mode publishes "millis.timezone", otherwise the remote time and its offset from local time.
	 */
	@SuppressWarnings("boxing")
	private boolean pollSSH(boolean events)
	{
		try
		{
			if (oneWireBus)
		        oneWireReadRequested.compareAndSet(false, true);

			boolean poll = false;
			String[] data = sshUtil.execToStringArray(sysfs.getPath(), 
			        sshPollingCommand, SSH_TIMEOUT_SECONDS);
			if (data.length == sshPollingDataPoints.length)
			{
				for (int i = 0; i < data.length; ++i)
				{
					if (!data[i].startsWith("cat: "))
					{
						processValue(sshPollingDataPoints[i], data[i]);
					}
				}
				poll = true;
                if (clockReadRequested.compareAndSet(true, false))
                {
                	if (compatibilityMode)
                	{
                        data = sshUtil.execToStringArray(null, "printf \"%s.%s\\n\" \"$(date +%s%3N)\" \"$(timedatectl show -p Timezone --value)\"", SSH_TIMEOUT_SECONDS);
	                    if (data.length == 1 && data[0].length() > 0)
	                    {
	                        doIoWrite(false, "clock", data[0]);
	                    }
	                    return poll;
                	}
                	
                    data = sshUtil.execToStringArray(null, "date +\"%Y-%m-%d %H:%M:%S %z\"", SSH_TIMEOUT_SECONDS);
                    if (data.length == 1 && data[0].length() > 0)
                    {
                        String remoteDateTime = data[0];
                        ZonedDateTime remoteZdt = ZonedDateTime.parse(remoteDateTime, DATE_TIME_FORMATTER_WITH_TIMEZONE);
                        long remoteTs = remoteZdt.toInstant().getEpochSecond();
                        long localTs = Instant.now().getEpochSecond();
                        // A positive delta means the remote clock is ahead; remote 105 and local
                        // 100 give 5.
                        long delta = remoteTs - localTs;
    	                doIoWrite(false, "clock.delta", String.valueOf(delta));
                        DateTimeFormatter displayFormatter = DATE_TIME_FORMATTER.withZone(remoteZdt.getZone());
                        String formattedClock = displayFormatter.format(remoteZdt.toInstant());
    	                doIoWrite(false, "clock", formattedClock);
                    }
                }
            }
			return poll;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Echoes the quoted value into the file in the sysfs directory and reads it back in the same
	 * command; "relay.o1"="1" runs echo '1' > relay/o1; cat relay/o1. The line read back is
	 * published, under its legacy name in compatibility mode. Returns true even when nothing came
	 * back.
	 */
	private boolean writeSSH(String name, String value)
	{
		try
		{
		    String file = name.replace('.', '/');
			String command = "echo " + shellQuote(value) + " > " + file + "; cat " + file;
			String[] data = sshUtil.execToStringArray(sysfs.getPath(), command, SSH_TIMEOUT_SECONDS);
			if (data.length == 1 && data[0].length() > 0)
			{
                doIoWrite(false, (compatibilityMode ? getCompatibilityModeDPName(name) : name), data[0]);
			}
			return true;
		}
		catch (Exception e)
		{
            errorLog("Iono Pi Driver - SSH command [" + this.name + "] - error [" + name + " = " + value + "]");
			return false;
		}
	}

	// wraps a value in single quotes so the remote shell takes it literally
	private static String shellQuote(String s)
	{
		// Each embedded quote closes the string, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
    /**
     * Reads the security-element serial number locally through readFile or remotely with cat.
     * secElemRead is set only on success, so loop keeps retrying on every poll until a read works.
     */
    private void readSecElem()
    {
        if (localMode)
        {
            if (readFile(secElem))
            {
                secElemRead = true;
            }
        }
        else
        {
            try
            {
                String[] data = sshUtil.execToStringArray(sysfs.getPath(), "cat sec_elem/serial_num", SSH_TIMEOUT_SECONDS);
                if (data.length == 1 && !data[0].startsWith("cat: "))
                {
                	processValue("sec_elem.serial_num", data[0]);
                    secElemRead = true;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Until events are enabled every write uses ioWriteNoEvents; after that the forced flag
     * chooses ioWriteForced or ioWrite. In Sfera mode, names starting with "o" (such as "o1" or
     * "oc2") or equal to "led" are also passed to deviceSet.
     */
    protected void doIoWrite(boolean forced, String name, String value)
    {
        if (genEvents)
        {
            if (forced)
                ioWriteForced(name, value);
            else
                ioWrite(name, value);
        }
        else
            ioWriteNoEvents(name, value);

        if (currentMode == MODE_SFERA)
        {
            if (name.startsWith("o") || name.equals("led"))
            {
    	        deviceSet(LIGHT, name, value, "Iono Pi - " + name);
            }
        }
    }
    
	/**
	 * Converts a raw ADC count to volts with a per-channel factor: ai1 and ai2 use 0.007319 and
	 * the other channels 0.000725, so 1000 on ai3 gives 0.725.
	 */
	private static float toVoltage(String input, int value)
	{
		final float factor;
		if (input.startsWith("analog_in.ai1") || input.startsWith("analog_in.ai2"))
			factor = 0.007319F;
		else
			factor = 0.000725F;
		return value * factor;
	}
	
	/**
	 * Builds the read-only map from kernel names to legacy names. command looks names up in
	 * reverse, so each legacy name must stay unique.
	 */
	private static Map<String, String> getCompatibilityModeMapNames()
	{
		final Map<String, String> map = new HashMap<>();

        map.put("led.status", "led");

        map.put("relay.o1", "o1");
        map.put("relay.o2", "o2");
        map.put("relay.o3", "o3");
        map.put("relay.o4", "o4");
        
        map.put("open_coll.oc1", "oc1");
        map.put("open_coll.oc2", "oc2");
        map.put("open_coll.oc3", "oc3");
        
        map.put("digital_in.di1", "di1");
        map.put("digital_in.di2", "di2");
        map.put("digital_in.di3", "di3");
        map.put("digital_in.di4", "di4");
        map.put("digital_in.di5", "di5");
        map.put("digital_in.di6", "di6");
        
        map.put("analog_in.ai1_raw", "ai1");
        map.put("analog_in.ai2_raw", "ai2");
        map.put("analog_in.ai3_raw", "ai3");
        map.put("analog_in.ai4_raw", "ai4");
        
        map.put("wiegand.w1_data", "wiegand.1");
        map.put("wiegand.w2_data", "wiegand.2");
        
        return Collections.unmodifiableMap(map);
	}

	/**
	 * Runs when the class is loaded, so the map is filled before any instance uses it.
	 */
	static
	{
		compatibilityModeDPNames = getCompatibilityModeMapNames();
	}
}
