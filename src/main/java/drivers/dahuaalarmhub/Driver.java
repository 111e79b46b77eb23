/*
 * Runs a receiver for SIA-style alarm traffic and sends arm, disarm and bypass commands back. init
 * reads the port, thread count, account and heartbeat from the config map, then starts a SiaServer
 * thread on that port. loop is paced by a 5-second sleep and about once a minute checks how long
 * it has been since lastMessageTimestamp, reporting the connection offline when that is too long.
 * command turns an address and value into an ARCSCP payload and appends it to a list shared under
 * this object's monitor; popFirstCommand takes entries out oldest first.
 */
package drivers.dahuaalarmhub;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Driver extends driverBase
{
	
	public static final boolean SHUTDOWNWHENSLAVE = false;
	
	/**
	 * Default port, kept when the config value is missing, not a number, or outside 1–65535.
	 */
	private int port = 6410;
	/**
	 * SiaServer uses this both as the pool size and as the cap on open connections.
	 */
	private int threads = 1;
	
	/**
	 * init never changes encryption or encryptiontype; they only appear in the startup log line.
	 */
	public boolean encryption = true;
	public String encryptiontype = "aes-128";
	/**
	 * Becomes null if the config has no "secret" key, because HashMap.get returns null there.
	 */
	public String secret = "";
	
	/**
	 * Written twice into every command payload; a missing key is turned into an empty string.
	 */
	public String centralaccount = "";
	
	
	private SiaServer siaserver = null;
		
	private String drivername;
	
	/**
	 * Pending outgoing commands in arrival order, read and changed only while holding this
	 * object's monitor.
	 */
	private List<SiaCommand> siaCommands = new ArrayList<>();
	
	/**
	 * Epoch seconds; zero means no timestamp has been set yet.
	 */
	public long lastMessageTimestamp = 0, lastMessageTimeElapsed = 0;
	private int loopCounter = 0;
	
	public boolean timestampValid =  false;
	
	/**
	 * Missing key or unreadable value gives true; any other string gives true only if it is "true"
	 * in any letter case.
	 */
	public boolean discardNotValidTimestamps = true;
	
	/**
	 * Seconds; the offline threshold in loop is this value plus 60.
	 */
	private int heartbeat = 60;
	
	@Override
	public boolean init(String name, HashMap<String, String> config)
	{
		
		super.init(name);
		this.drivername = name;
		try
		{
			// A missing key makes parseInt throw, and the catch keeps the default. Example:
			// "70000" parses but fails the range check, so the port goes back to 6410.
			port = Integer.parseInt(config.get("port"));
			if (port < 1 || port > 65535) port = 6410;
		} catch (Exception e) {
		}
		try
		{
			threads = Integer.parseInt(config.get("threads"));
			if (threads < 1) threads = 1;
		} catch (Exception e) {
		}
		try
		{
			secret = config.get("secret");
		} catch (Exception e) {
		}
		try
		{
			centralaccount = config.get("centralaccount");
			if (centralaccount == null)
				centralaccount = "";
		} catch (Exception e) {
			
		}
		try
		{
			String value = config.get("discardnotvalidtimestamps");
			discardNotValidTimestamps = value == null || Boolean.parseBoolean(value);
		} catch (Exception e) {
			discardNotValidTimestamps = true;
		}
		try
		{
			heartbeat = Integer.parseInt(config.get("heartbeat"));
			if (heartbeat < 1) heartbeat = 1;
		} catch (Exception e) {
		}
		
	    raldabex.messageLog(name + " - starting on port " + port + " with " + threads + " threads | encryption: " + encryption + (encryption ? (", type: " + encryptiontype) : "") + " | discard not valid timestamps: " + discardNotValidTimestamps + " | heartbeat: " + heartbeat);
		
		try
		{
			// The ServerSocket is bound in the constructor, so a port that is already in use fails
			// here and init returns false.
			siaserver = new SiaServer(this, port, threads);
			// As a daemon thread, the server does not keep the JVM alive on its own.
			siaserver.setDaemon(true);
			siaserver.start();
		} catch (Exception e)
		{
			raldabex.errorLog(name + "not started because of: " + e.getClass() + " - " + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
	
	public boolean loop()
	{
		loopCounter++;
		// With a 5 s sleep on each call, 12 calls put about 60 s between checks.
		if (loopCounter == 12) { // caso per segnalare Driver.siaserver non più connesso
			// The first check only seeds the timestamp, so lastMessageTimeElapsed stays at its old
			// value.
			if (lastMessageTimestamp == 0) lastMessageTimestamp = Instant.now().getEpochSecond();
			else {
				long thisTime = Instant.now().getEpochSecond();
				lastMessageTimeElapsed = (thisTime - lastMessageTimestamp);
			}
			loopCounter = 0;
			
			if (Configuration.verboseLog) raldabex.messageLog(this.drivername +" - elapsed time: " + lastMessageTimeElapsed );
			// Example: with heartbeat 60, offline is written once 120 or more seconds have passed,
			// and it is written again at every later check.
			if (lastMessageTimeElapsed >= (heartbeat + 60)) {
				this.ioWriteInternalNormal("connection", "offline");
			}
			
		}		
		
		try
		{
			Thread.sleep(5000);
		} catch (Exception e) {
		}
		// Returning false when the server thread has ended reports the driver as no longer
		// running.
		if (siaserver != null && siaserver.isAlive())
		{
			return true;
		} else
		{
			return false;
		}
	}
	
	public boolean end()
	{
		if (siaserver != null)
			siaserver.quit();
		return true;
	}
	

    void ioWriteInternal(String adr, String val) {
       ioWriteForced(adr, val);
    }
    void ioWriteInternalNormal(String adr, String val) {
        ioWrite(adr, val);
     }
	
	public String getName()
	{
		return this.drivername;
	}
	
	 
	
    /**
     * The address must split on dots into exactly two parts, and the second part becomes the
     * target id. "area" is tested first, so an address containing both words is treated as an
     * area. Example: "area.3" with "away" and account 1234 gives #1234[#1234|"ARCSCP"AWAYARM,3].
     */
    public void command(String adr, String value)
    {
        if (adr.contains("area")) {
        	if (Configuration.verboseLog) raldabex.messageLog(adr + " - added dahua command: " + adr + "| value:" + value);
            String[] splitted = adr.split("\\.");
            if (splitted.length == 2)
            {   
                String payloadArmDisarm = "";
                if (value.equalsIgnoreCase("away")) {
                	payloadArmDisarm = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "AWAYARM," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("home")) {
                	payloadArmDisarm = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "STAYARM," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("force")) {
                	payloadArmDisarm = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "FORCEARM," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("disarm")) {
                	payloadArmDisarm = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "DISARM," + splitted[1] + "]";
                }
                
                // A value that matched no case leaves the payload empty, and nothing is queued.
                if (payloadArmDisarm.isEmpty()) {
                    raldabex.errorLog(adr + " - command - dahua command not valid ");
                    return;
                }
                // No receiver is set, and the line reference is "0".
                SiaCommand siaCommand = new SiaCommand(null, "0", payloadArmDisarm);
                enqueueCommand(siaCommand);
                
                // The published queue length is refreshed after each enqueue.
                ioWriteInternal("command.queue.length", getMessageCount());
                
            } else {
                raldabex.errorLog(adr + " - command - dahua command not valid ");
            }
        } else if (adr.contains("device")) {
        	if (Configuration.verboseLog) raldabex.messageLog(adr + " - added dahua command: " + adr + "| value:" + value);
            String[] splitted = adr.split("\\.");
            if (splitted.length == 2)
            {   
                String payloadDevice = "";
                if (value.equalsIgnoreCase("bypass")) {
                	payloadDevice = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "BYPASS," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("unbypass")) {
                	payloadDevice = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "UNBYPASS," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("bypasstamper")) {
                	payloadDevice = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "BYPASSTAMPER," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("deactivate")) {
                	payloadDevice = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "DEACTIVATE," + splitted[1] + "]";
                }
                else if (value.equalsIgnoreCase("reactivate")) {
                	payloadDevice = "#" + centralaccount + "[#" + centralaccount + "|" + "\"ARCSCP\"" + "REACTIVATE," + splitted[1] + "]";
                }
                
                if (payloadDevice.isEmpty()) {
                    raldabex.errorLog(adr + " - command - dahua command not valid ");
                    return;
                }
                SiaCommand siaCommand = new SiaCommand(null, "0", payloadDevice);
                enqueueCommand(siaCommand);
                
                ioWriteInternal("command.queue.length", getMessageCount());
            } else {
                raldabex.errorLog(adr + " - command - dahua command not valid ");
            }
        }
        else if (adr.equalsIgnoreCase("commands.queue") && value.equalsIgnoreCase("clear"))
        {
        	this.clearCommandsList();
        	ioWriteInternal("command.queue.length", getMessageCount());
        }
    }
    
	public synchronized String getMessageCount()
	{
		return String.valueOf(this.siaCommands.size());
	}
	
	/**
	 * Clears the entire command list
	 */
	public synchronized void clearCommandsList()
	{
		this.siaCommands.clear();
	}
	
	/**
	 * Returns null when the list is empty, so callers must check before using the result.
	 */
	public synchronized SiaCommand popFirstCommand()
	{
		if (!siaCommands.isEmpty())
		{
			return siaCommands.remove(0);
		}
		return null;
	}
	
	public void enqueueCommand(SiaCommand cmd)
	{
		// Locks the same monitor as the synchronized methods, so adds never interleave with pops
		// or clears.
		synchronized (this)
		{
			this.siaCommands.add(cmd);
		}
	}
    
}
