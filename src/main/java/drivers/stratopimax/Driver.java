/*
 * Exposes the attribute files of a board's kernel driver, found under
 * sysroot/devices/virtual/stratopimax, as framework data points, either locally through sysfs
 * reads and writes or remotely by running find, cat and echo over SSH. init parses the options,
 * picks the mode, and either scans the local tree into the files list or builds one remote cat
 * command that covers every readable attribute. loop is called repeatedly: it paces itself to the
 * poll interval and republishes values. In local mode it also drives watchdog setup, battery
 * beeps, timed shutdown on power failure and fan setpoints, using cached values that readFile
 * parses. command sends written data points back to the files, and the first successful poll
 * switches later updates from silent writes to event-raising writes.
 */
package drivers.stratopimax;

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
import java.util.Iterator;
import java.util.Vector;

public class Driver extends driverBase {

    	// driver data

    	public static final int DEFAULTSOCKETPORT = 0;
    	public static final int COMMANDSQUEUESIZE = 256;
    	public static final boolean SHUTDOWNWHENSLAVE = false;

        // constants

		private static final int SSH_TIMEOUT_SECONDS = 3;
		/**
		 * Compared against loopTimestamp differences, so both intervals are in milliseconds.
		 */
		private static final long BATTERY_ALARM_INTERVAL_MILLIS = 10 * 1000;
		private static final long TEMPERATURE_INTERVAL_MILLIS = 1 * 1000;
		/**
		 * The short value goes to the live watchdog.timeout. The long value goes to
		 * watchdog.timeout_config and to the .~watchdog.timeout control file.
		 */
		private static final int WATCHDOG_TIMEOUT_SHORT_SECONDS = 60;
		private static final int WATCHDOG_TIMEOUT_LONG_SECONDS = 60 * 60;
		/**
		 * Its mountpoint in /proc/self/mountinfo decides whether dualfssync.root is reported as
		 * main or alt.
		 */
		private static final String MAIN_PARTITION_NVME = "/dev/nvme0n1p2";

		// instance variables

		private String sysRoot = "/sys"; // root of the /sys tree (driver option "sysroot")
		/**
		 * Local mode reads and writes files here; in remote mode only its path string is used, as
		 * the first argument of every remote command.
		 */
		private File sysfs;

        /**
         * readFile strips this many characters plus the separator from an absolute path, so
         * /sys/devices/virtual/stratopimax/fan/temp_on becomes fan.temp_on.
         */
        private int sysfsPathnameLength = 0;
        private boolean quietOption = false;
        /**
         * -1 disables timed shutdown. Otherwise it is the number of minutes on battery before
         * shutdown; 0 shuts down on the first later loop in which any time has passed.
         */
        private int shutdownMinutesOption = -1;
        /**
         * -1 leaves the watchdog untouched, 0 disables it, and 2 enables it; the option values
         * true and always both map to 2.
         */
        private int watchdogEnableOption = 2;
        /**
         * 0 off, 1 registered for the driver's whole life, 2 manual: a dualfssync=1 command
         * registers it and the next status report unregisters it.
         */
        private int dualFSSyncOption = 1;
        /**
         * Option degrees times 100, so the default 5000 matches fan_on_temp=50.
         */
        private int fanOnTemperatureOption = 5000;
        private boolean startupEvents = false;
        private long pollIntervalMillis = 200;
        private long loopTimestamp = 0;
        /**
         * Starts as startupEvents and becomes true after the first successful poll, so initial
         * values are published without events unless startupevents is set.
         */
        private boolean genEvents = false;
        /**
         * Data point names starting with any of these prefixes are not polled; null means nothing
         * is skipped.
         */
        private String[] dataPointsSkipList = null;
        /**
         * Readable attribute files found by scanDirectory and polled in order. The list also
         * serves as the monitor in readFile.
         */
        private ArrayList<File> files = new ArrayList<File>();
        /**
         * Set to true by the shutdown command while it holds watchdogControlLock. loop skips all
         * watchdog rewrites while it is true.
         */
        private Boolean watchdogControlSemaphore = new Boolean(false);
        private final Object watchdogControlLock = new Object();

        /**
         * False only when a host other than the local loopback names is configured.
         */
        private boolean localMode = true;
        SSHutil ssh;
        Connection connection = null;
        /**
         * Filled by initSSH and used by pollSSH and command in remote mode.
         */
        String[] sshReadOnlyFiles = null;
        String[] sshReadWriteFiles = null;
        String[] sshPollingDataPoints = null;
        HashSet<String> sshReadWriteDataPoints = new HashSet<String>();
        HashSet<String> sshWriteOnlyDataPoints = new HashSet<String>();
        String sshPollingCommand = null;

        /**
         * Cached copies of attribute values, refreshed by readFile; -1 means not read yet.
         */
        private int watchdogEnabledValue = -1;
        private int watchdogEnabledConfigValue = -1;
        private int watchdogExpiredValue = -1;
        private int watchdogTimeoutValue = -1;
        private int watchdogTimeoutConfigValue = -1;
        /**
         * -1 undetected, 1 or 2 after exp_boards.s1_type reports code 2 or 8, and 0 once a
         * power-failure shutdown has been issued, which stops further shutdown checks.
         */
        private int upsType = -1;
        private int upsBackupValue = -1;
        private int upsStatus = -1;
        private int pcieSwitchConfigValue = -1;
        private int temperatureValue = -1;

        private long batteryTimestamp = 0;
        private long shutdownTimestamp = 0;
        private long temperatureTimestamp = 0;
        private long watchdogExpiredTimestamp = 0;

        /**
         * The Value fields hold what the fan files currently contain. The Setpoint fields hold
         * what loop keeps writing back whenever the two differ.
         */
        private int fanTempOffValue = -1;
        private int fanTempOnValue = -1;
        private int fanTempOffSetpoint = -1;
        private int fanTempOnSetpoint = -1;

		/**
		 * 1 when the main partition is mounted as root, 0 otherwise, -1 before the check; it
		 * selects the LED colour in hearbeat.
		 */
		private int mainPartitionIsRootValue = -1;

		private String name = null;

        // driver methods

        public boolean init(String name, HashMap<String,String> config) {
            int port = 0;

        	super.init(name);
        	this.name = name;
        	// Made absolute so that sysfsPathnameLength matches the absolute paths that readFile
        	// cuts.
        	if(config.get("sysroot") != null)
        		sysRoot = new File(config.get("sysroot")).getAbsolutePath();
        	sysfs = new File(sysRoot + "/devices/virtual/stratopimax");

        	// configure driver

            String host = config.get("host");
            if(host == null || host.equals("127.0.0.1") || host.equals("localhost"))
            	localMode = true;
            else
            {
	            try
	 	        {
             		// An absent port leaves 0 and passes it to connect as is; only an explicit 0
             		// is turned into 22.
             		String s = config.get("port");
             		if(s != null)
             		{
						port = Integer.parseInt(s);
						if(port == 0)
							port = 22;
				    }
	            }
	 	        catch(NumberFormatException e)
	            {
	            	errorLog("Strato Pi Max Driver - option error [" + name + "] - port");
	    			return false;
	            }

             	// User
            	String user = config.get("user");
             	if(user == null || user.length() == 0)
             	{
             		errorLog("Strato Pi Max Driver - option error [" + name + "] - user");
         			return false;
             	}

             	// Password
            	String password = config.get("password");
             	if(password == null || password.length() == 0)
             	{
             		errorLog("Strato Pi Max Driver - option error [" + name + "] - password");
         			return false;
             	}

             	localMode = false;

             	// Connect
            	ssh = new SSHutil();
            	// Exceptions from connect are swallowed, so a null connection is the only failure
            	// signal checked below.
            	try
            	{
            		connection = ssh.connect(host,port,user,password);
            	}
            	catch(Exception e)
            	{
            	}
            	if(connection == null)
	     		{
            		errorLog("Strato Pi Max Driver - initialization error [" + name + "] - connection failed");
	     			return false;
            	}
            }

            // PollIntervalMillis
            String s = config.get("pollinterval");
            if(s != null)
            {
                try
                {
                	int i = Integer.parseInt(s);
                	// Accepted range is 10 to 30000 ms. Out-of-range values throw into the same
                	// catch, log, and keep 200.
                	if(i < 10 || i > 30000)
                		throw new Exception();
                    pollIntervalMillis = i;
                }
                catch(Exception e)
                {
                	errorLog("Strato Pi Max Driver - option error [" + name + "] - pollintervalmillis ignored");
                }
            }

      		// StartupEvents
            s = config.get("startupevents");
            if(s != null)
            {
                try
                {
                    // parseBoolean does not throw, so any text other than a case-insensitive true
                    // just gives false.
                    startupEvents = Boolean.parseBoolean(s);
                }
                catch(Exception e)
                {
                	errorLog("Strato Pi Max Driver - option error [" + name + "] - startupevents ignored");
                }
            }
            genEvents = startupEvents;

            // Quiet
            s = config.get("quiet");
            if(s != null)
            {
                try
                {
                	quietOption = Boolean.parseBoolean(s);
                }
                catch(Exception e)
                {
                	errorLog("Strato Pi Max Driver - option error [" + name + "] - quiet ignored");
                }
            }

            // Skip
            s = config.get("skip");
            if(s != null)
            {
                try
                {
                	Vector<String> v = new Vector<String>();
					// Splits on spaces, commas or semicolons. "ups, fan" gives "ups", "", "fan",
					// and the empty piece is dropped below.
					String[] a = s.split("[ ,;]");
					for(int i = 0; i < a.length; i++)
					{
						String dp = a[i].trim();
						if(dp.length() > 0)
							v.add(dp);
					}
					dataPointsSkipList = v.toArray(new String[v.size()]);
                }
                catch(Exception e)
                {
                	errorLog("Strato Pi Max Driver - option error [" + name + "] - skip ignored");
                }
            }

    		// The options below apply only to local mode; remote mode goes straight to initSSH.
    		if(localMode)
   	    	{
   	    		// ShutdownMinutes
   	            s = config.get("shutdown_minutes");
   	            if(s != null)
   	            {
   	                try
   	                {
   	                	int i = Integer.parseInt(s);
   	                	if(i < 0)
   	                		throw new Exception();
   	                	shutdownMinutesOption = i;
   	                }
   	                catch(Exception e)
   	                {
   	                	errorLog("Strato Pi Max Driver - option error [" + name + "] - shutdown_minutes ignored");
   	                }
   	            }

   	            // Watchdog
   	            s = config.get("watchdog");
   	            // The literal is the receiver, so an absent option (null) safely falls to the last
   	            // branch and keeps the default of 2.
   	            if("false".equalsIgnoreCase(s))
   	   	           	watchdogEnableOption = 0;
   	            else if("true".equalsIgnoreCase(s))
   	               	watchdogEnableOption = 2;
   	            else if("always".equalsIgnoreCase(s))
   	               	watchdogEnableOption = 2;
   	            else if("ignore".equalsIgnoreCase(s))
   	               	watchdogEnableOption = -1;
   	            else
   	            {
   	            	if(s != null)
   	                	errorLog("Strato Pi Max Driver - option error [" + name + "] - watchdog ignored");
   	            }

   	            // DualFSSync
   	            s = config.get("dualfssync");
   	            if("false".equalsIgnoreCase(s))
   	            	dualFSSyncOption = 0;
   	            else if("true".equalsIgnoreCase(s))
   	            	dualFSSyncOption = 1;
   	            else if("manual".equalsIgnoreCase(s))
   	            	dualFSSyncOption = 2;
   	            else
   	            {
   	            	if(s != null)
   	                	errorLog("Strato Pi Max Driver - option error [" + name + "] - dualfssync ignored");
   	            }

   	            // Register main loop heartbeat functionality
   	             if(watchdogEnableOption > 0)
   	            	 registerMainLoopHeartbeat(true);

   	            // Write the watchdog timeout control file, or remove it when the watchdog is not always enabled
   	             try
   	             {
   	            	 // Writes .~watchdog.timeout with 3600 when the watchdog is enabled, and
   	            	 // deletes that file for the false and ignore settings.
   	            	 controlFileWrite("watchdog.timeout", watchdogEnableOption == 2 ? Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS) : null);
   	            } catch(Exception e){
   	               	 errorLog("Strato Pi Max Driver - option error [" + name + "] - failed to set watchdog timeout");
   	            }

   	             // Register dualFsSync
   	             if(dualFSSyncOption == 1)
   	            	 registerDualFSSync(true);

   	             // FanOnTemperature
   	             s = config.get("fan_on_temp");
   	             if(s != null)
   	   	         {
   	   	             try
   	   	             {
   	   	            	int i = Integer.parseInt(s);
   	   	            	// Accepts -100 to 100. For example, 45 gives an on setpoint of 4500 and an
   	   	            	// off setpoint 500 lower, at 4000.
   	   	            	if(i < -100 || i > 100)
   	                		throw new Exception();
   	   	            	fanOnTemperatureOption = i * 100;
   	   	             }
   	   	             catch(Exception e)
   	   	             {
   	   	            	 errorLog("Strato Pi Max Driver - option error [" + name + "] - fan_on_temp ignored");
   	   	             }
   	   	         }
   	             fanTempOnSetpoint = fanOnTemperatureOption;
   	             fanTempOffSetpoint = fanOnTemperatureOption - 500;

   	             // Initialize SysFS
   	             if(sysfs.isDirectory())
   	             {
   	                 sysfsPathnameLength = sysfs.getAbsolutePath().length();
   	                 // Depth 1 reads top-level files and the files one directory level down.
   	                 boolean b = scanDirectory(sysfs, 1);
   	                 if(b)
   	                 {
   	                	ioWrite("connection", "online");
   	                	boolean r = checkMainPartitionIsRoot();
   			            if(r)
   			            {
   		                	mainPartitionIsRootValue = 1;
  		                	ioWrite("dualfssync.root", "main");
   				        }
  		                else
   			            {
   		                	mainPartitionIsRootValue = 0;
  		                	ioWrite("dualfssync.root", "alt");
   			            }
   	                }
   	                // False when no readable, non-empty file was found. A missing tree falls
   	                // through to the false below.
   	                return b;
   	            }

 				return false;
   	    	}

     		// Initialize SSH protocol
   	    	if(initSSH())
   	    	{
 	          	ioWrite("connection", "online");
   	    	}
   	    	else
   	    	{
   	    		ssh.disconnect();
     			errorLog("Strato Pi Max Driver - initialization error [" + name + "] - connection failed (stage 2)");
    			return false;
   	    	}

           return true;
        }

		/**
		 * Called repeatedly. It returns true when the poll read something, and false on a failed
		 * poll or a failed watchdog write.
		 */
		public boolean loop() {
			boolean r = false;

			// nanoTime gives a monotonic millisecond clock that does not jump with wall-clock
			// changes.
			long ts = System.nanoTime() / 1000000;
			long loopInterval = ts - loopTimestamp;

			// When on time, the next tick is advanced by exactly one interval so the schedule does
			// not drift. With a 200 ms interval, a tick at 1000 and now 1150, it sleeps 50 and the
			// next tick is 1200. A late loop, including the first, sleeps 20 and resyncs to now
			// plus 20.
			if(loopInterval < pollIntervalMillis)
			{
				sleep(pollIntervalMillis - loopInterval);
				loopTimestamp += pollIntervalMillis;
			}
			else
			{
				sleep(20);
				loopTimestamp = ts + 20;
			}

			// poller for remote mode
			if(!localMode)
			{
	            // Remote mode returns here, so none of the local checks below run.
	            r = pollSSH(genEvents);
	            if(r && !genEvents)
	                genEvents = true;
	            return r;
			}

			// poller for local mode

			// Poll temperature
           if(loopTimestamp - temperatureTimestamp > TEMPERATURE_INTERVAL_MILLIS)
           {
        	   temperatureTimestamp = loopTimestamp;
               temperature(genEvents);
           }

			// Poll SYSFS
	        for(int i=0; i<files.size(); i++)
			{
	        	// r becomes true if any file was read successfully; the 10 ms pause spreads the
	        	// reads out.
	        	r |= readFile(files.get(i), genEvents);
				sleep(10);
	        }
	        if(r && !genEvents)
	        	genEvents = true;

	        // Check if watchdog expired
	        if(watchdogExpiredValue == 1 && watchdogExpiredTimestamp == 0)
	        {
	        	watchdogExpiredTimestamp = loopTimestamp;
  				messageLog("Strato Pi Max Driver - watchdog timeout detected [" + name + "]");
	        	command("shutdown", "1");
	        }

	        // Update watchdog settings
	        synchronized(watchdogControlLock)
	        {
		        // While a shutdown is in progress, watchdog settings are left as they are.
		        if(!watchdogControlSemaphore)
		        {
		        	switch(watchdogEnableOption)
			        {
		        		default:
		        		case -1:
		        			break;

		        		case 0:
		        			if(watchdogEnabledConfigValue != 0)
				        	{
		        				if(writeSysFs("watchdog.enabled_config", "0") == false)
		        					return false;
				        	}
		        			if(watchdogEnabledValue != 0)
				        	{
		        				if(writeSysFs("watchdog.enabled", "0") == false)
		        					return false;
				        	}
				            break;

		        		case 2:
		        			// The live timeout is shortened to 60 s only after a heartbeat write
		        			// succeeds; a failed heartbeat simply retries on the next loop. Every
		        			// other failed write here ends the loop with false.
		        			if(watchdogTimeoutValue != WATCHDOG_TIMEOUT_SHORT_SECONDS)
					        {
		        				if(writeSysFs("watchdog.heartbeat", "1") == true)
		        				{
		        					if(writeSysFs("watchdog.timeout",
		        							Integer.toString(WATCHDOG_TIMEOUT_SHORT_SECONDS)) == false)
		        						return false;
		        				};
					        }
		        			if(watchdogTimeoutConfigValue != WATCHDOG_TIMEOUT_LONG_SECONDS)
					        {
		        				if(writeSysFs("watchdog.timeout_config",
		        						Integer.toString(WATCHDOG_TIMEOUT_LONG_SECONDS)) == false)
		        					return false;
					        }
		        			if(watchdogEnabledConfigValue != 1)
		        			{
		        				if(writeSysFs("watchdog.enabled_config", "1") == false)
		        					return false;
		        			}
		        			if(watchdogEnabledValue != 1)
		        			{
		        				if(writeSysFs("watchdog.enabled", "1") == false)
		        					return false;
		        			}
		        			// With dual FS sync enabled, pcie_switch_config is kept at 2.
		        			// writeSysFs re-reads each file, so matching values are not written
		        			// again on the next loop.
		        			if(dualFSSyncOption > 0 && pcieSwitchConfigValue != 2)
					        {
		   		 				if(writeSysFs("watchdog.pcie_switch_config", "2") == false)
		        					return false;
					        }
		                    break;
			        }
		        }
	        }

	        // Make a beep every 10 seconds if on battery
         	if(!quietOption && upsBackupValue == 1 && loopTimestamp - batteryTimestamp > BATTERY_ALARM_INTERVAL_MILLIS)
	        {
				batteryTimestamp = loopTimestamp;
        		writeSysFs("buzzer.beep", "20 20 6");
	        }

			// Check shutdown minutes option
			if(shutdownMinutesOption != -1)
			{
				// For upsType 1, the countdown starts at the first loop on battery. With
				// shutdown_minutes 5, it shuts down once more than 300000 ms have passed; power
				// returning resets it.
				if(upsType == 1)
				{
					if(upsBackupValue == 1)
					{
						if(shutdownTimestamp == 0)
						{
							shutdownTimestamp = loopTimestamp;
							if(shutdownMinutesOption > 0)
				  				messageLog("Strato Pi Max Driver - power failure detected [" + name + "] - shutdown in " + shutdownMinutesOption + " minutes");
						}
						else if(loopTimestamp - shutdownTimestamp > shutdownMinutesOption * 60 * 1000)
						{
							upsType = 0;
			  				messageLog("Strato Pi Max Driver - power failure detected [" + name + "] - shutdown now");
							command("shutdown", "1");
						}
					}
					else if(shutdownTimestamp != 0)
					{
		  				messageLog("Strato Pi Max Driver - power restored [" + name + "] - shutdown cancelled");
						shutdownTimestamp = 0;
					}
				}
				else if(upsType == 2 && upsStatus == 7)
				{
					upsType = 0;
	  				messageLog("Strato Pi Max Driver - power failure detected [" + name + "] - shutdown now");
					command("shutdown", "1");
				}
			}

			// Manage fan
			if(fanTempOffValue != fanTempOffSetpoint)
				writeSysFs("fan.temp_off", Integer.toString(fanTempOffSetpoint));
			if(fanTempOnValue != fanTempOnSetpoint)
				writeSysFs("fan.temp_on", Integer.toString(fanTempOnSetpoint));

			return r;
		}

        /**
         * Local mode unregisters the heartbeat and the dual FS sync, while remote mode closes the
         * SSH session; connection goes offline in both cases.
         */
        public boolean end() {
    		if(localMode)
    		{
		        registerMainLoopHeartbeat(false);
		        if(dualFSSyncOption > 0)
		        	registerDualFSSync(false);
    		}
    		else
    		{
    			ssh.disconnect();
    		}

    		ioWrite("connection", "offline");

            return true;
        }

		/**
		 * Remote mode only forwards names that initSSH found writable. Local mode handles
		 * shutdown, dualfssync and the fan values specially and writes all other names straight to
		 * sysfs.
		 */
		public void command(String name, String value) {

			try
			{
	    		if(!localMode)
	    		{
					if(sshReadWriteDataPoints.contains(name) || sshWriteOnlyDataPoints.contains(name))
						writeSSH(name, value);
					return;
	    		}

				// The shutdown holds watchdogControlLock so that loop cannot rewrite watchdog
				// settings in between. On success the semaphore stays true, so they are never
				// touched again.
				if(name.equals("shutdown"))
	            {
	                if(value.equals("1"))
	                {
	                	synchronized(watchdogControlLock)
	                	{
		                	watchdogControlSemaphore = true;

			            	// The && short-circuits, so down_enabled is written only if
			            	// down_delay_config succeeded.
			            	if(writeSysFs("power.down_delay_config", "60") == true && writeSysFs("power.down_enabled", "1") == true)
			            	{
		    	    			writeSysFs("buzzer.beep", "3000 0 1");

			                	messageLog("Strato Pi Max Driver - shutdown command [" + this.name + "] - shutdown now");

				                // Request a proper but quick exit from the main loop so that the stratopimax kernel driver may shutdown the Pi
			                    controlFileWrite("shutdown", "shutdown");
		 	                    exit();
		                	}
			            	else
		                	{
				            	watchdogControlSemaphore = false;
			                	errorLog("Strato Pi Max Driver - shutdown command [" + this.name + "] - failed. Exit aborted");
		                	}
	                	}
	                }
	            }
	            else if(name.equals("dualfssync"))
	            {
	            	// Only manual mode accepts this; other dualfssync modes ignore the command.
	            	if(dualFSSyncOption == 2 && value.equals("1"))
		            {
		            	registerDualFSSync(true);
		                ioWrite("dualfssync", "1");
	            	}
	            }
	            else if(name.equals("fan.temp_off"))
                {
            		// parseInt runs before the write, so a non-numeric value throws into the catch
            		// without touching the file. The setpoint is taken only if the read-back from
            		// writeSysFs equals the request; otherwise loop restores the old setpoint.
            		int newValue = Integer.parseInt(value);
            		writeSysFs(name, value);
                	if(fanTempOffValue == newValue)
                		fanTempOffSetpoint = newValue;
                }
	            else if(name.equals("fan.temp_on"))
	            {
              		int newValue = Integer.parseInt(value);
                	writeSysFs(name, value);
                	if(fanTempOnValue == newValue)
                		fanTempOnSetpoint = newValue;
                }
                else
	            {
	                // writeSysFs maps the dots in the name to directories.
	                writeSysFs(name, value);
	            }
	        }
	        catch (Exception e)
	        {
   				errorLog("Strato Pi Max Driver - shutdown command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
	        }
	    }

		/**
		 * In manual mode each status report unregisters the sync and resets dualfssync to 0, so
		 * another sync needs another dualfssync=1 command.
		 */
		public void dualFsSyncWriteStatus(long time, int status) {
        	if(dualFSSyncOption == 2)
        	{
        		registerDualFSSync(false);
                ioWrite("dualfssync", "0");
        	}
            ioWriteForced("dualfssync.time", Long.toString(time));
            ioWriteForced("dualfssync.status", Integer.toString(status));
		}

		/**
		 * Red blinks when the system runs from the alternate partition (0); green blinks
		 * otherwise, including while the root check is still -1.
		 */
		public void hearbeat() {
        	writeSysFs("watchdog.heartbeat", "1");
        	writeSysFs(mainPartitionIsRootValue == 0 ? "led.red" : "led.green", "50 50 10");
		}

		// private methods

        private boolean scanDirectory(File d, int depth)
        {
        	String fn = null;
        	boolean success = false;
        	// Uses getPath rather than the absolute path, so a skip-list name is relative, for
        	// example ups/battery becomes ups.battery.
        	int sysfslen = sysfs.getPath().length() + 1;
            try
            {
                File[] fa = d.listFiles();
                for(int i = 0; i < fa.length; i++)
                {
                	fn = fa[i].getName();
                	// Symbolic links, hidden names, underscore names and uevent are never polled.
                	if(Files.isSymbolicLink(fa[i].toPath()))
                		continue;
                	if(fn.startsWith("."))
                		continue;
                	if(fn.startsWith("_"))
                		continue;
                	if(fn.equals("uevent"))
                		continue;
                	// A directory at depth 0 falls into the read branch; reading it throws, and
                	// the empty catch ignores it.
                	if(fa[i].isDirectory() && depth > 0)
                	{
                		success |= scanDirectory(fa[i], depth - 1);
                	}
                	else if(fa[i].canRead())
                	{
                        BufferedReader in = null;
                		try
                        {
                            in = new BufferedReader(new FileReader(fa[i]));
                            String value = in.readLine();
                            if(value != null)
                            {
                            	if(!skipDataPoint(fa[i].getPath().substring(sysfslen).replace('/', '.')))
                            		files.add(fa[i]);
                            	success = true;
                            }
                        }
                		catch(Exception e)
                        {
                        }
                		finally
                        {
                            // in is null if opening failed; the resulting exception is swallowed.
                            try { in.close(); } catch(Exception e) {}
                        }
                	}
                }
                return success;
            }
            catch(Exception e){
            }
            // Reached when listFiles returns null, for example for an unreadable directory.
            return false;
        }

        // Writes a hidden control file in the working directory, or deletes it when value is null
        private void controlFileWrite(String name, String value) throws Exception
    	{
    		// Names are prefixed with .~ and resolved against the working directory. Deleting a
    		// file that does not exist is silently ignored.
    		if(value == null)
    		{
    			new File(".~" + name).delete();
    		}
    		else
    		{
    			FileOutputStream controlFileOutputStream = new FileOutputStream(".~" + name, false);
    			OutputStreamWriter controlFileWriter = new OutputStreamWriter(controlFileOutputStream, "ASCII");

    			controlFileWriter.write(value);
        		controlFileWriter.close();
        		controlFileOutputStream.close();
    		}
    	}

    	private boolean writeSysFs(String name, String value)
    	{
    		try
    		{
    			// Lowercases the name and turns dots into directories, so Fan.Temp_On becomes
    			// fan/temp_on.
    			File f = new File(sysfs, name.toLowerCase().replace('.', '/'));
    	    	if(f.canWrite())
    	    	{
    	            BufferedWriter out = new BufferedWriter(new FileWriter(f));
    	            out.write(value);
    	            out.close();
    	          	// The re-read publishes the stored value with events and refreshes the cached
    	          	// fields that loop compares.
    	          	readFile(f, true);
    	       		if(isVerboseLog())
    	       			messageLog("Strato Pi Max Driver - SysFS command [" + this.name + "] - ok [" + name + " = " + value + "]");
    	        	return true;
    	    	}
    		}
    		catch (Exception e)
    		{
    			errorLog("Strato Pi Max Driver - SysFS command [" + this.name + "] - exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
    			return false;
    		}
			// Reached when the file is not writable.
			errorLog("Strato Pi Max Driver - SysFS command [" + this.name + "] - error [" + name + " = " + value + "]");
			return false;
    	}

        private boolean readFile(File f, boolean events)
		{
        	// Serializes reads, including those that writeSysFs triggers from command or hearbeat.
        	synchronized(files)
        	{
                try
                {
                    if(!f.canRead())
                        return false;

                    BufferedReader in = null;
                    try
                    {
                        in = new BufferedReader(new FileReader(f));
                        String value = in.readLine();
                        if(value != null)
                        {
                            String dp = f.getAbsolutePath().substring(sysfsPathnameLength + 1).replace('/', '.');
                            // Matching is by suffix. The six suffixes do not overlap, so their
                            // order does not matter.
                            if(dp.startsWith("watchdog."))
                            {
                            	if(dp.endsWith("enabled"))
                            	{
                                    watchdogEnabledValue = Integer.parseInt(value);
                            	}
                                else if(dp.endsWith("enabled_config"))
                                {
                                    watchdogEnabledConfigValue = Integer.parseInt(value);
                                }
                                else if(dp.endsWith("expired"))
                                {
                            	    watchdogExpiredValue = Integer.parseInt(value);
                                }
                                else if(dp.endsWith("pcie_switch_config"))
                                {
                            	    pcieSwitchConfigValue = Integer.parseInt(value);
                                }
                                else if(dp.endsWith("timeout"))
                                {
                            	    watchdogTimeoutValue = Integer.parseInt(value);
                                }
                                else if(dp.endsWith("timeout_config"))
                                {
                            	    watchdogTimeoutConfigValue = Integer.parseInt(value);
                                }
                            }
                            else if(dp.equals("ups.battery") || dp.equals("ups.backup"))
                            {
                        	    upsBackupValue = Integer.parseInt(value);
                            }
                            else if(dp.equals("exp_boards.s1_type"))
                            {
                            	// Detection happens only once. Codes other than 2 and 8 leave -1,
                            	// so the check repeats on every poll.
                            	if(upsType == -1)
                            	{
                            		int v = Integer.parseInt(value);
                            		switch(v)
                            		{
                            			case 2:
                            				messageLog("Strato Pi Max Driver - UPS X2-Series Expansion Board detected");
                                    	    upsType = 1;
                            				break;
                            			case 8:
                            				messageLog("Strato Pi Max Driver - SuperCaps UPS X2-Series Expansion Board detected");
                                    	    upsType = 2;
                            				break;
                            		}
                            	}
                            }
                            else if(dp.equals("ups.status"))
                            {
                        	    upsStatus = Integer.parseInt(value);
                            }
                            else if(dp.equals("fan.temp_off"))
                            {
                            	fanTempOffValue = Integer.parseInt(value);
                            }
                            else if(dp.equals("fan.temp_on"))
                            {
                            	fanTempOnValue = Integer.parseInt(value);
                            }
                            // Every value read is published, not only changed ones.
                            if(events)
                            	ioWrite(dp, value);
                            else
                            	ioWriteNoEvents(dp, value);
                        }
                        else
                        {
                    		// An empty file counts as a read error.
                    		errorLog("Strato Pi Max Driver - kernel module [" + name + "] - error reading " + f.getAbsolutePath());
                    		return false;
                        }
                    }
                    catch(Exception e)
                    {
                        // A parse error returns false without publishing anything.
                        try { in.close(); } catch(Exception e2) {}
                        return false;
                    }
                    finally
                    {
                        try { in.close(); } catch(Exception e) {}
                    }
                }
                catch(Exception e){
                    return false;
                }
        	}
        	return true;
        }

        /**
         * The zone reports millidegrees, which are rounded to whole degrees: 48650 gives 48.65,
         * then 49. The value is published only when it changes.
         */
        private boolean temperature(boolean events)
		{
            try
            {
                FileReader tempfr = new FileReader(new File(sysRoot + "/class/thermal/thermal_zone0/temp"));
                BufferedReader tempbr = new BufferedReader(tempfr);
                int value = Math.round(Integer.parseInt(tempbr.readLine()) / 1000f);
                tempbr.close();
                tempfr.close();
                if(temperatureValue != value)
                {
                	temperatureValue = value;
                    if(events)
                    	ioWrite("cpu.temperature", Integer.toString(value));
                    else
                    	ioWriteNoEvents("cpu.temperature", Integer.toString(value));
                }
            }
            catch(Exception e)
            {
                return false;
            }
            return true;
        }

		/**
		 * True only when the device's mountpoint is exactly "/"; a null mountpoint or an error
		 * gives false.
		 */
		private static boolean checkMainPartitionIsRoot()
		{
			try
			{
				if(!"/".equals(getDeviceMountpoint(MAIN_PARTITION_NVME)))
					return false;
			}
			catch(Exception e)
			{
				return false;
			}
			return true;
		}

		/**
		 * Reads major:minor from /sys/class/block/NAME/dev, then returns field 5 of the first
		 * mountinfo line whose field 3 matches. For example, "36 25 259:2 / / rw" with 259:2 gives
		 * "/". Any failure gives null.
		 */
		private static String getDeviceMountpoint(String device)
		{
			try
			{
				Path devPath = Paths.get(device);
				Path sysPath = Paths.get("/sys/class/block/" + devPath.getFileName());
				Path realSysPath = Files.isSymbolicLink(sysPath)?sysPath.toRealPath():sysPath;
				String majorMinor = new String(Files.readAllBytes(realSysPath.resolve("dev"))).trim();
				for(String line : Files.readAllLines(Paths.get("/proc/self/mountinfo")))
				{
					String[] fields = line.split(" ");
					if(fields.length >= 5 && fields[2].equals(majorMinor))
						return fields[4];
				}
			}
			catch(Exception e)
			{
			}
			return null;
		}

		/**
		 * Each find lists files exactly one directory below the tree, selected by exact mode: 220
		 * for write-only, 440 for read-only, 660 for read-write. substring(2) drops the leading
		 * "./".
		 */
		private boolean initSSH()
		{
			StringBuffer sb = new StringBuffer();
    		try
    		{
    			// Get a list of all Write only file names
		 		String[] data = ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 220 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
		 		for(int i=0; i<data.length; i++)
		 		{
		 			// Write-only names are not filtered by the skip list.
		 			sshWriteOnlyDataPoints.add(data[i].substring(2).replace('/', '.'));
		 		}

		 		// Get a list of all Read only file names
		 		data = ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 440 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
		 		Vector<String> v = new Vector<String>();
		 		for(int i=0; i<data.length; i++)
		 		{
		 			String file = data[i].substring(2);
					if(!skipDataPoint(file.replace('/', '.')))
						v.add(file);
		 		}
		 		sshReadOnlyFiles = v.toArray(new String[v.size()]);

		 		// Get a list of all Write/Read file names
		 		data = ssh.execToStringArray(sysfs.getPath(), "find . -mindepth 2 -maxdepth 2 -perm 660 -name \"*\" -print", SSH_TIMEOUT_SECONDS);
		 		v = new Vector<String>();
		 		for(int i=0; i<data.length; i++)
		 		{
		 			String file = data[i].substring(2);
					if(!skipDataPoint(file.replace('/', '.')))
						v.add(file);
		 		}
		 		sshReadWriteFiles = v.toArray(new String[v.size()]);

		 		// Polling command constant
		 		sshPollingDataPoints = new String[sshReadOnlyFiles.length + sshReadWriteFiles.length];
		 		sb.append("cat");
		 		for(int i=0; i<sshReadOnlyFiles.length; i++)
		 		{
		 			sshPollingDataPoints[i] = sshReadOnlyFiles[i].replace('/', '.');
			 		sb.append(' ');
		 			sb.append(sshReadOnlyFiles[i]);
		 		}
		 		for(int i=0; i<sshReadWriteFiles.length; i++)
		 		{
		 			String dp = sshReadWriteFiles[i].replace('/', '.');
		 			sshPollingDataPoints[sshReadOnlyFiles.length + i] = dp;
		 			sshReadWriteDataPoints.add(dp);
		 			sb.append(' ');
		 			sb.append(sshReadWriteFiles[i]);
		 		}
		 		// stderr is merged so that a failing file still yields one "cat: " line and keeps
		 		// the later lines aligned.
		 		sb.append(" 2>&1");
		 		sshPollingCommand = sb.toString();

		 		return true;
    		}
    		catch(Exception e)
    		{
    			return false;
    		}
		}

		private boolean pollSSH(boolean events)
		{
			try
			{
		 		String[] data = ssh.execToStringArray(sysfs.getPath(), sshPollingCommand, SSH_TIMEOUT_SECONDS);
		 		// If the line count differs, the positions cannot be matched, so nothing is
		 		// published.
		 		if(data.length != sshPollingDataPoints.length)
		 			return false;
		 		for(int i=0; i<data.length; i++)
		 		{
		 			// Error lines from cat are skipped, and every other value is republished on
		 			// each poll.
		 			if(!data[i].startsWith("cat: "))
		 			{
			 			if(events)
			 				ioWrite(sshPollingDataPoints[i], data[i]);
			 			else
			 				ioWriteNoEvents(sshPollingDataPoints[i], data[i]);
		 			}
		 		}
		 		return true;
			}
			catch(Exception e)
			{
				return false;
			}
		}

		/**
		 * Writes the value, then reads the file back. A single non-empty line of output is
		 * published as the new value; true only means the command ran without an exception.
		 */
		private boolean writeSSH(String name, String value)
		{
			try
			{
				String file = name.replace('.', '/');
				// Single-quote the value so the remote shell does not interpret it
		 		String command = "echo '" + value.replace("'", "'\\''") + "' > " + file + "; cat " + file;
		 		String[] data = ssh.execToStringArray(sysfs.getPath(), command, SSH_TIMEOUT_SECONDS);
				if(data.length == 1 && data[0].length() > 0)
					ioWrite(name, data[0]);
		 		return true;
			}
			catch(Exception e)
			{
    			errorLog("Strato Pi Max Driver - SSH command [" + this.name + "] - error [" + name + " = " + value + "]");
				return false;
			}
		}

    	/**
    	 * Prefix match, so an entry ups skips ups.battery and ups.status. A null list throws
    	 * inside the loop and is caught, so nothing is skipped.
    	 */
    	private boolean skipDataPoint(String name)
    	{
    		try
    		{
    			for(int i=0; i<dataPointsSkipList.length; i++)
    			{
    				if(name.startsWith(dataPointsSkipList[i]))
    					return true;
    			}
    		}
    		catch(Exception e)
    		{
    		}
    		return false;
    	}
}
