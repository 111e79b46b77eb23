/*
 * Runs a SIA listener as a driver: init reads and range-checks configuration, then starts a daemon
 * SiaServer thread that keeps a reference back to this driver. Each loop call sleeps five seconds,
 * publishes the seconds since lastMessageTimestamp on every twelfth call, and reports failure once
 * the server thread is gone. Text sent through command is validated, parsed into a SiaCommand and
 * appended to a FIFO list guarded by this object's monitor. The queue length is published after
 * each change, and end stops the server.
 */
package drivers.siaserver;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Driver extends driverBase{
	
	public final static boolean SHUTDOWNWHENSLAVE=false;
    private int  port = 6410;
    private int  threads = 1;
    public int timestampdelayoffset = 20;
    public int timestampadvanceoffset = 40;

    public boolean encryption=false;
    public String encryptiontype = "aes-128";
    public String secret = "";

    private SiaServer siaserver=null;

    private String drivername;

    private List<SiaCommand> siaCommands = new ArrayList<>();
    public long lastMessageTimestamp = 0;
    private int loopCounter = 0;

    public boolean init(String name, HashMap<String, String> configFields) {
        super.init(name);
        drivername=name;

        // A missing key makes parseInt(null) throw; the exception is swallowed, so the default
        // stays. A parsed port outside 1..65535 is reset to 6410 rather than rejected.
        try { port = Integer.parseInt (configFields.get("port"));
            if (port<1 || port>65535) {
                port = 6410;
            }
        } catch (Exception ignored) {}

        try { threads = Integer.parseInt (configFields.get("threads"));
            if (threads<1) {
                threads = 1;
            }
        } catch (Exception ignored) {}

        // Both timestamp offsets accept 0..86400 seconds; outside that range they revert to their
        // defaults of 20 and 40.
        try { timestampdelayoffset = Integer.parseInt (configFields.get("timestampdelayoffset"));
            if (timestampdelayoffset<0 || timestampdelayoffset>86400) {
                timestampdelayoffset = 20;
            }
        } catch (Exception ignored) {}

        try { timestampadvanceoffset = Integer.parseInt (configFields.get("timestampadvanceoffset"));
            if (timestampadvanceoffset<0 || timestampadvanceoffset>86400) {
                timestampadvanceoffset = 40;
            }
        } catch (Exception ignored) {}

        try { encryption = Boolean.parseBoolean(configFields.get("encryption")); } catch (Exception ignored) {}

        try { encryptiontype = configFields.getOrDefault("encryptiontype", "aes-128");
            // Only aes-128 or aes-256, in any letter case, survive; any other value becomes
            // aes-128 without an error.
            if(!encryptiontype.equalsIgnoreCase("aes-128") && !encryptiontype.equalsIgnoreCase("aes-256")){
                encryptiontype = "aes-128";
            }
         } catch (Exception ignored) {}

        // HashMap.get returns null for an absent key, so secret ends up null rather than empty
        // when it is not configured.
        try { secret = configFields.get("secret"); } catch (Exception ignored) {}

        raldabex.messageLog(name +" - starting on port "+port+" with "+ threads +" threads | encryption: "+encryption+ (encryption?", type: "+encryptiontype:""));

        try {
            siaserver = new SiaServer(this, port, threads, timestampdelayoffset, timestampadvanceoffset);
            // Daemon status keeps the listener from holding the JVM open. A constructor failure,
            // such as the port already being bound, is logged and makes init return false.
            siaserver.setDaemon(true);
            siaserver.start(); //starting server
            return true;
        }
        catch (Exception e)
        {
            raldabex.errorLog(name+"not started because of: "+e.getClass()+" - "+e.getLocalizedMessage());
            return false;
        }
    }
    

    public boolean loop()
    {
        loopCounter = loopCounter + 1;

        // Every twelfth call, about a minute given the five-second sleep below, publishes the
        // elapsed seconds. If no timestamp exists yet, that pass only seeds lastMessageTimestamp
        // with the current time. Example: a timestamp of 1000 checked at 1065 writes 65.
        if (loopCounter==12){
            if (lastMessageTimestamp == 0){
                lastMessageTimestamp = Instant.now().getEpochSecond();
            } else {
                long now = Instant.now().getEpochSecond();
                long diff = (now - lastMessageTimestamp);
                ioWriteInternal("timestamp.seconds.elapsed", String.valueOf(diff));
            }
            loopCounter = 0;
        }

        try {Thread.sleep(5000);}catch (Exception ignored){}

        // Returning false tells the caller the listener thread has stopped, whether through quit
        // or a failure.
        if (siaserver==null || !siaserver.isAlive()) return false;
        else return true;
    }
    

    public boolean end()
    {
        if (siaserver!=null) siaserver.quit();
        return true;
    }

    void ioWriteInternal(String variablename,String newvalue){
        ioWriteForced(variablename,newvalue);
    }
    
    @Override
    public String getName() {
        return drivername;
    }

    @Override
    public void command(String name,String data)
    {
        if (name.equalsIgnoreCase("command")){
            // The text is hyphen-separated: two fields are lpref-payload and three are
            // rcv-lpref-payload, so a hyphen inside the payload changes the field count. Numeric
            // fields are only checked with parseInt and keep their original text, and escaped
            // quotes in the payload become plain quotes. Example: 12-3-ABC gives rcv 12, lpref 3,
            // payload ABC.
            String[] splitted = data.split("\\-");
            if (splitted.length>=2 && splitted.length<=3){
                try {
                    if (splitted.length==2){
                        Integer.parseInt(splitted[0]);                              // simple numeric validation on lpref
                        splitted[1] = splitted[1].replace("\\\"", "\"");            // unescape quotes
                    }else if (splitted.length==3){
                        Integer.parseInt(splitted[0]);                              // simple numeric validation on rcv
                        Integer.parseInt(splitted[1]);                              // simple numeric validation on lpref
                        splitted[2] = splitted[2].replace("\\\"", "\"");            // unescape quotes
                    }
                    SiaCommand cmd =new SiaCommand(splitted);
                    enqueueCommand(cmd);
                    ioWriteInternal("commands.queue.length",getMessageCount());
                    if(Configuration.verboseLog) {
                        raldabex.messageLog(name + " - added sia command: " + cmd.toString());
                    }
                }
                catch (NumberFormatException e){
                    raldabex.errorLog(name+ " - command - numeric fields validation failed");
                }
            }
            else{
                raldabex.errorLog(name+ " - command - sia command format not valid (expected 2 or 3 fields)");
            }
        }       
        else if (name.equalsIgnoreCase("commands.queue")){
            // Only the value clear empties the queue; any other value is ignored silently.
            if(data.equalsIgnoreCase("clear")) {
                clearCommandsList();
                ioWriteInternal("commands.queue.length",getMessageCount());
            }
        }
    }


    /**
     * Every queue method locks this driver instance, so the count, clear, removal and append never
     * interleave between threads.
     */
    public synchronized String getMessageCount() {
        return String.valueOf(siaCommands.size()) ;
    }

    public synchronized void clearCommandsList() {
        siaCommands.clear();
    }

    /**
     * Removes and returns the oldest command, which gives FIFO order because enqueueCommand
     * appends at the tail. Returns null when the queue is empty.
     */
    public synchronized SiaCommand popFirstCommand() {
        if(!siaCommands.isEmpty()) {
            return siaCommands.remove(0);
        }else{
            return null;
        }
    }

    public void enqueueCommand(SiaCommand cmd) {
        synchronized(this) {
            siaCommands.add(cmd);
        }
    }

}
