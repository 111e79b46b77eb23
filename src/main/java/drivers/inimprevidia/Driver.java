/*
 * Polls an alarm panel over Modbus TCP, mirrors its status bits into named IO points, and turns IO
 * commands into single coil writes. init must run first: it copies the host, unit id, panel model
 * and the zone, group and loop counts from the config map into fields, clamps them to fixed
 * ranges, and loads display names from an ini file. Each call to loop then runs the private read
 * methods in a fixed order. Each read method requests a block of input registers, decodes status
 * bits and publishes them as "0"/"1" through the overridden ioWrite. Any failed or rejected read
 * increments the shared loopErrorCounter, which loop checks after the pass to decide whether the
 * panel is online, how long to wait and whether to call end. The model field picks both which
 * register blocks are read and which command branches can act.
 */
package drivers.inimprevidia;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The public init, loop, end, user and command methods are the entry points; the private read
 * methods are called only from loop. All of them share the connection fields host and unitid.
 * Every published status value goes through the ioWrite override further down, so the startupevent
 * and gui settings apply to all of them.
 */
public class Driver extends driverBase {

    /* default modbus server port */
    public static final int DEFAULTSOCKETPORT = 502;

    /* default commands queue size */
    public static final int COMMANDSQUEUESIZE = 256;

    public static final boolean SHUTDOWNWHENSLAVE = true;
	
    /* user */
    private String host = null;
    /**
     * Modbus unit identifier sent with every read and coil write. It stays 1 when the unitid key
     * is absent or not an integer.
     */
    private int unitid = 1;
    /**
     * When false, no uiSet call is made anywhere in the class, so only the IO points are updated.
     * It also decides whether loop and end show or hide the offline layer.
     */
    private boolean gui = true;
    /**
     * Read by the ioWrite override on every status write, where it picks between ioWrite and
     * ioWriteNoEvents in the base class. Names from the ini file are not affected, because
     * loadNames always writes them without events.
     */
    private boolean startupevent = true;

    /* driver */
    private String name = null;
    /**
     * Tri-state connection flag: -1 before any pass has finished, 1 after a pass with no read
     * errors, 0 after end. loop and end write the connection point only when this value changes,
     * so a steady panel does not rewrite it on every pass.
     */
    private int online = -1;
    /**
     * Target length of one polling pass in milliseconds. After a clean pass, loop sleeps for
     * whatever time the reads left over. init clamps the configured value into 1000..30000.
     */
    private int pollingtime = 1000;
    /**
     * Number of device loops walked by readDevicesStatus. Each loop costs two requests (100 and 20
     * registers), so the maximum of 16 loops means 32 reads per pass.
     */
    private int loopsnumber = 16;
    /**
     * Highest zone number that gets published. It sets both how many 100-register blocks
     * readZonesStatus requests and where its decoding stops.
     */
    private int zonesnumber = 1000;
    /**
     * Highest group number that gets published. It sets how many 100-register blocks
     * readGroupsStatus requests (one or two) and where its decoding stops.
     */
    private int groupsnumber = 240;
    /**
     * Failed or rejected reads in the current pass. Every read method increments it on a null
     * reply or on a reply not starting with function code 04, and loop compares it with zero once
     * all reads are done.
     */
    private int loopErrorCounter = 0;
    /**
     * Number of failing passes in a row after which loop calls end to mark the panel offline.
     */
    private int loopErrorThreshold = 5;
    /**
     * Consecutive failing passes. Any pass with no read errors sets it back to zero, and so does
     * init, so the threshold counts only unbroken runs of failures.
     */
    private int loopErrors = 0;
    
    /* model: 1 default, 3 compact, 4 micro */
    private int model = 1;
    
    /**
     * Relative path, so it is resolved against the process working directory. loadNames returns
     * quietly when nothing exists there.
     */
    private static String FILE1 = "./inimprevidia.ini";

    /**
     * Each config key is handled on its own. An absent key is skipped silently, and a value that
     * cannot be parsed is logged and leaves that field at its default. The method returns true
     * even when every value was rejected, so a bad configuration shows up only in the error log.
     */
    public boolean init(String name, HashMap<String, String> config) {

        super.init(name);
        // Kept for log prefixes and for the key prefix that loadNames matches in the ini file, so
        // it must be set before loadNames runs below.
        this.name = name;

        /* host configuration */
        try {
            // Builds one host:port string for all userBase Modbus calls. For example, host "panel"
            // with no port key gives "panel:502", and adding port 1502 gives "panel:1502".
            host = config.get("host") + ":" + (config.get("port") != null ? config.get("port") : DEFAULTSOCKETPORT);
        } catch (Exception e) {
            errorLog(name + ": ioServersOption format error [" + name + "] - host ignored");
        }

        /* unitid configuration */
        String s = config.get("unitid");
        // An absent key keeps the default unit id 1. A non-numeric value such as "x" is logged and
        // also leaves 1.
        if (s != null) {
            try {
                unitid = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - unitid ignored");
            }
        }

        /* gui configuration */
        s = config.get("gui");
        if (s != null) {
            try {
                // Boolean.parseBoolean does not throw: "TRUE" gives true, and anything else, such
                // as "yes" or "1", gives false. So a value like "yes" turns GUI updates off rather
                // than being logged as a format error.
                gui = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - gui ignored");
            }
        }

        /* startup events configuration */
        s = config.get("startupevents");
        if (s != null) {
            try {
                // Parsed the same way as gui: only "true" in any case keeps status writes raising
                // events; any other text switches every status write to ioWriteNoEvents.
                startupevent = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - startupevents ignored");
            }
        }
        
        /* polling time configuration: min 1 sec. - max 30 sec. */
        s = config.get("pollingtime");
        if (s != null) {
            try {
                // Out-of-range values are clamped rather than rejected: "500" becomes 1000 and
                // "45000" becomes 30000. A non-numeric value is logged and the default 1000 stays.
                pollingtime = Integer.parseInt(s);
                if (pollingtime < 1000) {
                    pollingtime = 1000;
                } else if (pollingtime >= 30000) {
                    pollingtime = 30000;
                }
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - pollingtime ignored");
            }
        }
        
        /* loops number configuration: min 1 - max 16 */
        s = config.get("loopsnumber");
        if (s != null) {
            try {
                // Clamped into 1..16: "0" becomes 1 and "20" becomes 16. The upper bound matches
                // the sixteen loop fault and disable bits decoded by readGeneralLoopStatus.
                loopsnumber = Integer.parseInt(s);
                if (loopsnumber < 1) {
                    loopsnumber = 1;
                } else if (loopsnumber >= 16) {
                    loopsnumber = 16;
                }
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - loopsnumber ignored");
            }
        }
        
        /* zones number configuration: min 1 - max 1000 */
        s = config.get("zonesnumber");
        if (s != null) {
            try {
                // Clamped into 1..1000: "0" becomes 1 and "1500" becomes 1000. The upper bound
                // matches the cap of five 200-zone blocks in readZonesStatus.
                zonesnumber = Integer.parseInt(s);
                if (zonesnumber < 1) {
                    zonesnumber = 1;
                } else if (zonesnumber > 1000) {
                    zonesnumber = 1000;
                }
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - zonesnumber ignored");
            }
        }
        
        /* groups number configuration: min 1 - max 240 */
        s = config.get("groupsnumber");
        if (s != null) {
            try {
                // Clamped into 1..240: "300" becomes 240. At most two 200-group blocks are ever
                // requested, the second of them only partly decoded.
                groupsnumber = Integer.parseInt(s);
                if (groupsnumber < 1) {
                    groupsnumber = 1;
                } else if (groupsnumber >= 240) {
                    groupsnumber = 240;
                }
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - groupsnumber ignored");
            }
        }
        
        /* model configuration: compact -> 3, micro -> 4 */
        s = config.get("model");
        if (s != null) {
            try {
                // Only the words compact and micro, in any case, change the model. Any other text,
                // including a number, leaves the default 1, which selects the loop status, device
                // and IFM4IO reads in loop and the IFM4IO command branches.
                if (s.equalsIgnoreCase("compact")) {
                    model = 3;
                } else if (s.equalsIgnoreCase("micro")) {
                    model = 4;
                }
            } catch (Exception e) {
                errorLog(name + ": ioServersOption format error [" + name + "] - groupsnumber ignored");
            }
        }
                
        /* compile names */
        try {
            // Names are loaded once at start. loadNames already returns early when the file does
            // not exist. Scanner throws FileNotFoundException when an existing file cannot be
            // opened, and this catch logs that case only in verbose mode.
            loadNames();
        } catch (FileNotFoundException e) {
            if (isVerboseLog()) {
                messageLog(name + ": cannot load inimprevidia.ini file...");                
            }
        }

        /* countdown for counters and operations */
        loopErrors = 0;
        
        return true;

    }

    /**
     * One polling pass. All reads for the current model run first; the whole pass is then judged
     * by loopErrorCounter. Zero marks the panel online, reloads names after a return to online,
     * sleeps to fill pollingtime and returns true. Any error adds to loopErrors, may call end,
     * waits 20 seconds and returns false.
     */
    public boolean loop() {
        // Taken before the first request, so the sleep after a clean pass subtracts the whole read
        // time from pollingtime.
        long currentTimestampStart = System.currentTimeMillis();  // current timestamp loop start
        
        if (isVerboseLog()) {
            messageLog(name + ": starting loop with errors: " + loopErrorCounter);
        }
        
        // input registers polling
        readGeneralStatus();
        // Zones and groups are read for every model. They use the same 100-register block logic,
        // counted from zonesnumber and groupsnumber.
        readZonesStatus();
        readGroupsStatus();
        // Models 1 and 3 read loop faults and per-device status. Model 4 reads the suppression,
        // line and terminal blocks instead. Since init only ever sets 1, 3 or 4, exactly one of
        // these two branches runs.
        if (model < 4) {  // not micro
            readGeneralLoopStatus();
            readDevicesStatus();
        } else if (model == 4) {  // micro
            readFireSuppressionStatus();
            readFireChannelSuppressionStatus();
            readLinesTerminalStatus();
            readTerminalStatus();
        }
        // A second, independent choice, for the IO modules: model 1 (and 2) reads 32 IFM4IO
        // registers, 3 reads the compact IO registers, and 4 the micro IO registers. All three
        // start at input register 900, so only the length and the decoding differ.
        if (model <= 2) {  // IFM4IO
            readIFM4IO();
        } else if (model == 3) {  // compact
            readCompactIOStatus();
        } else if (model == 4) { // micro
            readMicroIOStatus();
        }
               
        /* VALIDATION: control if there were errors reading modbus tcp registers or other items */
        if (loopErrorCounter == 0) {  // good loop

            /* RETURN ONLINE */
            if (isVerboseLog()) {
                messageLog(name + ": end of loop ok ");
            }
         
            // A clean pass ends any run of failing passes, so the threshold in the error branch is
            // reached only by that many failures in a row.
            loopErrors = 0;  // reset counter of loops with problems
            // Covers both the first clean pass (online still -1) and a recovery after end set it
            // to 0. Once online is 1, the connection point and names are not rewritten on later
            // passes.
            if (online <= 0) {
                // writes the connection status
                online = 1;
                // Goes through the ioWrite override, so it obeys startupevent. With gui on, the
                // text "online" takes the UI value path rather than the 0/1 label path.
                ioWrite("connection", "online");
                if (gui) {
                    // Hides the offline layer that end makes visible. Without this, the layer
                    // would stay shown after the panel came back.
                    uiSet("connection", "visible", "false");  // hide the layer with the status OFFLINE connection
                }
                // compile names when it comes back online
                try {
                    // Names are reloaded on every return to online, so ini file edits take effect
                    // at the next reconnection.
                    loadNames();
                } catch (FileNotFoundException e) {
                    if (isVerboseLog()) {
                        messageLog(name + ": cannot load inimprevidia.ini file...");                
                    }
                }
            }
            
            /* ADJUST POLLING TIME: loop exit waiting recovered period time (in milliseconds) */
            long looptime = System.currentTimeMillis() - currentTimestampStart;
            if (isVerboseLog()) {
                messageLog(name + ": real polling time in ms: " + looptime + " |  user settings polling time: " + pollingtime);
            }
            // Example: pollingtime 1000 with reads taking 350 ms gives a 650 ms sleep. Reads
            // taking 1200 ms give no sleep, so that pass runs longer than configured.
            if (looptime < pollingtime) {
                if (isVerboseLog()) {
                    messageLog(name + ": waiting for ms: " + (pollingtime - looptime));
                }
                sleep(pollingtime - looptime);
            }                
            
            /* reset operation errors counter */
            loopErrorCounter = 0;
            
            return true;

        } else {  // error loop communication
                        
            // Counts whole passes, not individual read failures: a pass with seven failed reads
            // adds one here.
            loopErrors += 1;  // counter of loops with problems

            if (isVerboseLog()) {
                messageLog(name + ": number of loops with error " + loopErrors);
            }

            /* close driver (if errors exceed) */
            if (loopErrors >= loopErrorThreshold) {
                if (isVerboseLog()) {
                    messageLog(name + ": too many read errors, quit driver");
                }
                // With the threshold at 5, the fifth and every later consecutive failing pass call
                // end. end writes offline only once, because online is already 0 after the first
                // call. After it returns, loop still reaches the 20 second wait and returns false.
                end();
            }
           
        }

        // Failing passes wait a fixed 20 seconds rather than the pollingtime remainder, so retries
        // against an unreachable panel are spaced out.
        sleep(20000L);

        return false;

    }

    /**
     * General panel status.
     */
    private void readGeneralStatus() {

        // Reads input registers 0 to 7 in one request. The indexing below treats response[0] as
        // the function code and response[1] as the byte count. The 16 data bytes then run from
        // index 2, high byte first, so register 0 is bytes 2 and 3 and register 7 is bytes 16 and
        // 17.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 0, 8);
        // null means no reply at all. Both a missing reply and a rejected one add one to
        // loopErrorCounter and write nothing, so the IO points keep their last values.
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ":  general panel status read: " + responseHex + " | response length: " + response.length);
            }

            // 04 is the Modbus function code for reading input registers. An exception reply
            // carries that code with its high bit set (84), so this prefix test separates data
            // from errors.
            if (responseHex.startsWith("04")) {

                /*
                 * bit0: Night mode
                 * bit1: Silence
                 * bit2: Patrol
                 * bit3: Buzzer off
                 * bit4-bit7: Access level (4 bit value)
                 */
                byte myByte = response[2];
                boolean bit0 = (myByte & 0x01) != 0;
                boolean bit1 = (myByte & 0x02) != 0;
                boolean bit2 = (myByte & 0x04) != 0;
                boolean bit3 = (myByte & 0x08) != 0;
                boolean bit4 = (myByte & 0x10) != 0;
                boolean bit5 = (myByte & 0x20) != 0;
                boolean bit6 = (myByte & 0x40) != 0;
                boolean bit7 = (myByte & 0x80) != 0;
                ioWrite("global.night.mode", bit0 ? "1" : "0");
                ioWrite("global.silence", bit1 ? "1" : "0");
                ioWrite("global.patrol", bit2 ? "1" : "0");
                ioWrite("global.buzzer.silence", bit3 ? "1" : "0");
                // Bits 4 to 7 form a 4-bit number. For example, byte 0xA3 sets bits 5 and 7,
                // giving access level 2 + 8 = 10, and its low bits turn night mode and silence on.
                // Because the ioWrite override treats "0" and "1" as flags, levels 0 and 1 toggle
                // the label pair while 2 to 15 are set as a value.
                ioWrite("global.access.level", convertNibbleToDecimal(bit4, bit5, bit6, bit7));

                /*
                 * bit0: Alarm 
                 * bit1: Pre Alarm 
                 * bit2: Notice 
                 * bit3: Fault 
                 * bit4: Module Disabled
                 */
                myByte = response[3];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                ioWrite("global.alarm", bit0 ? "1" : "0");
                ioWrite("global.prealarm", bit1 ? "1" : "0");
                ioWrite("global.notice", bit2 ? "1" : "0");
                ioWrite("global.fault", bit3 ? "1" : "0");
                ioWrite("global.disabled", bit4 ? "1" : "0");

                /*
                 * bit0: Fault on RS485 1 
                 * bit1: Fault on RS485 2
                 */
                myByte = response[4];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                ioWrite("global.fault.rs485.1", bit0 ? "1" : "0");
                ioWrite("global.fault.rs485.2", bit1 ? "1" : "0");

                /*
                 * bit0: Battery Fault 
                 * bit1: Low Battery 
                 * bit2: Fault on Main Body/power supply 
                 * bit3: Real-Time Clock not set 
                 * bit4: Earth Fault
                 */
                myByte = response[5];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                ioWrite("global.fault.battery", bit0 ? "1" : "0");
                ioWrite("global.low.battery", bit1 ? "1" : "0");
                ioWrite("global.fault.net", bit2 ? "1" : "0");
                ioWrite("global.rt.net", bit3 ? "1" : "0");
                ioWrite("global.fault.ground", bit4 ? "1" : "0");

                /*
                 * bit0-bit3: Fault on 16IO modules 1-4 
                 * bit4: Fault on IFM LAN Communications 
                 * bit5: Emergency stop (CPU) 
                 * bit6: Fault on IFM Main network 
                 * bit7: Fault on IFM Dial Network
                 */
                if (model < 3) {  // not compact or micro
                    // Bytes 6 to 17 (registers 2 to 7) are decoded only for model 1. Compact and
                    // micro panels publish just the four bytes above from this reply, although all
                    // eight registers are requested for every model.
                    myByte = response[6];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifm16io.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm16io.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm16io.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm16io.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmlan", bit4 ? "1" : "0");
                    ioWrite("global.fault.emergency.cpu", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmnet", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmdial", bit7 ? "1" : "0");

                    /* Fault on IFM 2L C1-C8 */
                    myByte = response[7];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifm2l.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifm2l.8", bit7 ? "1" : "0");

                    /* Fault on IFM EXT 9-16 */
                    myByte = response[8];
                    // Within a register, the high byte (index 8) holds units 9-16 and the low byte
                    // (index 9) units 1-8. The MINI 4IO and R4 pairs below use the same
                    // high-then-low order.
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifmext.9", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmext.10", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmext.11", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmext.12", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmext.13", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmext.14", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmext.15", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmext.16", bit7 ? "1" : "0");

                    /* Fault on IFM EXT 1-8 */
                    myByte = response[9];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifmext.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmext.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmext.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmext.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmext.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmext.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmext.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmext.8", bit7 ? "1" : "0");

                    /* Fault on IFM EXT 17-24 */
                    myByte = response[11];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifmext.17", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmext.18", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmext.19", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmext.20", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmext.21", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmext.22", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmext.23", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmext.24", bit7 ? "1" : "0");
                    
                    /* Fault on IFM MINI 4IO C9-C16 */
                    myByte = response[12];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifm4io.9", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.10", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.11", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.12", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.13", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.14", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.15", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.16", bit7 ? "1" : "0");

                    /* Fault on IFM MINI 4IO C1-C8 */
                    myByte = response[13];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifm4io.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifm4io.8", bit7 ? "1" : "0");
                                        
                    /* Fault on POWER SUPPLY 1-4 */
                    myByte = response[14];
                    // Only the low four bits of byte 14 are published; bits 4 to 7 are extracted
                    // but not written.
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.power.supply.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.power.supply.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.power.supply.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.power.supply.4", bit3 ? "1" : "0");
                    
                    /* Fault on FPM LED L1-L7 */
                    myByte = response[15];
                    // Seven flags are published from byte 15; bit 7 is extracted but not written.
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.fpmled.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.fpmled.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.fpmled.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.fpmled.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.fpmled.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.fpmled.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.fpmled.7", bit6 ? "1" : "0");
                                        
                    /* Fault on IFM R4 C9-C16 */
                    myByte = response[16];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifmr4.9", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.10", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.11", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.12", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.13", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.14", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.15", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.16", bit7 ? "1" : "0");
                                        
                    /* Fault on IFM R4 C1-C8 */
                    myByte = response[17];
                    bit0 = (myByte & 0x01) != 0;
                    bit1 = (myByte & 0x02) != 0;
                    bit2 = (myByte & 0x04) != 0;
                    bit3 = (myByte & 0x08) != 0;
                    bit4 = (myByte & 0x10) != 0;
                    bit5 = (myByte & 0x20) != 0;
                    bit6 = (myByte & 0x40) != 0;
                    bit7 = (myByte & 0x80) != 0;
                    ioWrite("global.fault.ifmr4.1", bit0 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.2", bit1 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.3", bit2 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.4", bit3 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.5", bit4 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.6", bit5 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.7", bit6 ? "1" : "0");
                    ioWrite("global.fault.ifmr4.8", bit7 ? "1" : "0");

                }
                
            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }
            
        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
                
    }

    /**
     * Micro fire suppression status (25 registers).
     */
    private void readFireSuppressionStatus() {
        
        // Reads registers 0 to 24 in one request, of which only the last byte is decoded. 25
        // registers give 50 data bytes at indices 2 to 51, so index 51 is the low byte of register
        // 24. Changing the register count would move that byte or drop it.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 0, 25);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ":  micro panel fire suppression status: " + responseHex + " | response length: " + response.length);
            }

            if (responseHex.startsWith("04")) {

                byte myByte = response[51];  // register 24, the last one read
                boolean bit0 = (myByte & 0x01) != 0;   // B0 suppression disabled
                boolean bit1 = (myByte & 0x02) != 0;   // B1 suppression automatic disabled
                boolean bit2 = (myByte & 0x04) != 0;   // B2 suppression manual disabled
                boolean bit3 = (myByte & 0x08) != 0;   // B3 suppression
                boolean bit4 = (myByte & 0x10) != 0;   // B4 suppression pre
                boolean bit5 = (myByte & 0x20) != 0;   // B5 suppression manual stop
                boolean bit6 = (myByte & 0x40) != 0;   // B6 suppression automatic stop
                boolean bit7 = (myByte & 0x80) != 0;   // B7 suppression fault
                ioWrite("global.fire.suppression.disabled", bit0 ? "1" : "0");
                ioWrite("global.fire.suppression.automatic.disabled", bit1 ? "1" : "0");
                ioWrite("global.fire.suppression.manual.disabled", bit2 ? "1" : "0");
                ioWrite("global.fire.suppression", bit3 ? "1" : "0");
                ioWrite("global.fire.suppression.pre", bit4 ? "1" : "0");
                ioWrite("global.fire.suppression.manual.stop", bit5 ? "1" : "0");
                ioWrite("global.fire.suppression.automatic.stop", bit6 ? "1" : "0");
                ioWrite("global.fire.suppression.fault", bit7 ? "1" : "0");

            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
                
    }
    
    /**
     * Micro fire suppression channel status (49 registers).
     */
    private void readFireChannelSuppressionStatus() {
        
        // Reads registers 0 to 48. 49 registers give 98 data bytes at indices 2 to 99, so index 98
        // is the high byte and index 99 the low byte of register 48, the only two bytes decoded.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 0, 49);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ":  micro panel fire suppression channel status: " + responseHex + " | response length: " + response.length);
            }

            if (responseHex.startsWith("04")) {
                
                byte myByte = response[98];  // register 48, the last one read
                boolean bit0 = (myByte & 0x01) != 0;
                boolean bit1 = (myByte & 0x02) != 0;
                boolean bit2 = (myByte & 0x04) != 0;
                boolean bit3 = (myByte & 0x08) != 0;
                boolean bit4 = (myByte & 0x10) != 0;
                boolean bit5 = (myByte & 0x20) != 0;
                boolean bit6 = (myByte & 0x40) != 0;
                boolean bit7 = (myByte & 0x80) != 0; 
                // Only bits 0 to 5 of the high byte are published; bits 6 and 7 are extracted but
                // not written.
                ioWrite("global.fire.suppression.pressure.switch.open", bit0 ? "1" : "0");
                ioWrite("global.fire.suppression.pressure.switch.short", bit1 ? "1" : "0");
                ioWrite("global.fire.suppression.manual.open", bit2 ? "1" : "0");
                ioWrite("global.fire.suppression.manual.short", bit3 ? "1" : "0");
                ioWrite("global.fire.suppression.stop.output.open", bit4 ? "1" : "0");
                ioWrite("global.fire.suppression.stop.output.short", bit5 ? "1" : "0");
                
                myByte = response[99];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                bit5 = (myByte & 0x20) != 0;
                bit6 = (myByte & 0x40) != 0;
                bit7 = (myByte & 0x80) != 0;
                ioWrite("global.fire.suppression.solenoid.valve.open", bit0 ? "1" : "0");
                ioWrite("global.fire.suppression.solenoid.valve.short", bit1 ? "1" : "0");
                ioWrite("global.fire.suppression.release.open", bit2 ? "1" : "0");
                ioWrite("global.fire.suppression.release.short", bit3 ? "1" : "0");
                ioWrite("global.fire.suppression.pre.open", bit4 ? "1" : "0");
                ioWrite("global.fire.suppression.pre.short", bit5 ? "1" : "0");
                ioWrite("global.fire.suppression.open", bit6 ? "1" : "0");
                ioWrite("global.fire.suppression.short", bit7 ? "1" : "0");

            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
                
    }

    /**
     * General loop status (2 registers - todos los modelos menos micro)
     */
    private void readGeneralLoopStatus() {
        
        // Reads registers 12 and 13. Register 12 holds loop faults and register 13 loop disables,
        // each with loops 9-16 in the high byte and loops 1-8 in the low byte. For example, byte 3
        // = 0x05 marks loops 1 and 3 as faulty.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 12, 2);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ":  general loop status read: " + responseHex);
            }

            if (responseHex.startsWith("04")) {
                
                // fault loops 9-16
                byte myByte = response[2];
                boolean bit0 = (myByte & 0x01) != 0;
                boolean bit1 = (myByte & 0x02) != 0;
                boolean bit2 = (myByte & 0x04) != 0;
                boolean bit3 = (myByte & 0x08) != 0;
                boolean bit4 = (myByte & 0x10) != 0;
                boolean bit5 = (myByte & 0x20) != 0;
                boolean bit6 = (myByte & 0x40) != 0;
                boolean bit7 = (myByte & 0x80) != 0;
                ioWrite("global.loop.fault.9", bit0 ? "1" : "0");
                ioWrite("global.loop.fault.10", bit1 ? "1" : "0");
                ioWrite("global.loop.fault.11", bit2 ? "1" : "0");
                ioWrite("global.loop.fault.12", bit3 ? "1" : "0");
                ioWrite("global.loop.fault.13", bit4 ? "1" : "0");
                ioWrite("global.loop.fault.14", bit5 ? "1" : "0");
                ioWrite("global.loop.fault.15", bit6 ? "1" : "0");
                ioWrite("global.loop.fault.16", bit7 ? "1" : "0");

                // fault loops 1-8
                myByte = response[3];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                bit5 = (myByte & 0x20) != 0;
                bit6 = (myByte & 0x40) != 0;
                bit7 = (myByte & 0x80) != 0;
                ioWrite("global.loop.fault.1", bit0 ? "1" : "0");
                ioWrite("global.loop.fault.2", bit1 ? "1" : "0");
                ioWrite("global.loop.fault.3", bit2 ? "1" : "0");
                ioWrite("global.loop.fault.4", bit3 ? "1" : "0");
                ioWrite("global.loop.fault.5", bit4 ? "1" : "0");
                ioWrite("global.loop.fault.6", bit5 ? "1" : "0");
                ioWrite("global.loop.fault.7", bit6 ? "1" : "0");
                ioWrite("global.loop.fault.8", bit7 ? "1" : "0");
                
                // disabled loops 9-16
                myByte = response[4];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                bit5 = (myByte & 0x20) != 0;
                bit6 = (myByte & 0x40) != 0;
                bit7 = (myByte & 0x80) != 0;
                ioWrite("global.loop.disabled.9", bit0 ? "1" : "0");
                ioWrite("global.loop.disabled.10", bit1 ? "1" : "0");
                ioWrite("global.loop.disabled.11", bit2 ? "1" : "0");
                ioWrite("global.loop.disabled.12", bit3 ? "1" : "0");
                ioWrite("global.loop.disabled.13", bit4 ? "1" : "0");
                ioWrite("global.loop.disabled.14", bit5 ? "1" : "0");
                ioWrite("global.loop.disabled.15", bit6 ? "1" : "0");
                ioWrite("global.loop.disabled.16", bit7 ? "1" : "0");
                
                // disabled loops 1-8
                myByte = response[5];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                bit5 = (myByte & 0x20) != 0;
                bit6 = (myByte & 0x40) != 0;
                bit7 = (myByte & 0x80) != 0;
                ioWrite("global.loop.disabled.1", bit0 ? "1" : "0");
                ioWrite("global.loop.disabled.2", bit1 ? "1" : "0");
                ioWrite("global.loop.disabled.3", bit2 ? "1" : "0");
                ioWrite("global.loop.disabled.4", bit3 ? "1" : "0");
                ioWrite("global.loop.disabled.5", bit4 ? "1" : "0");
                ioWrite("global.loop.disabled.6", bit5 ? "1" : "0");
                ioWrite("global.loop.disabled.7", bit6 ? "1" : "0");
                ioWrite("global.loop.disabled.8", bit7 ? "1" : "0");
                
            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
                
    }
    
    /**
     * Line terminal status micro.
     */
    private void readLinesTerminalStatus() {
        
        // Reads registers 720 to 737. 18 registers give 36 data bytes at indices 2 to 37: four
        // bytes for the main lines, then eight for each of four expansions.
        if (isVerboseLog()) {
            messageLog(name + ": read line terminal status - block of 18 registers (720-737)");
        }

        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 720, 18);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ": read line terminal status " + responseHex + " | response length: " + response.length);
            }

            if (responseHex.startsWith("04")) {

                // The main lines span two registers, with the high byte holding the even line:
                // register 720 gives line.2 then line.1, and register 721 gives line.4 then
                // line.3.
                parseAndWriteLineStatus(response[2], "line.2");
                parseAndWriteLineStatus(response[3], "line.1");
                parseAndWriteLineStatus(response[4], "line.4");
                parseAndWriteLineStatus(response[5], "line.3");

                // Starts after the four main-line bytes. It advances by two per register and is
                // shared across all expansions, so expansion 2 begins at byte 14.
                int currentIndex = 6;

                // Four expansions of four registers each. Inside a register, the high byte is the
                // even line and the low byte the odd one. Expansion 1 covers bytes 6 to 13 as l2,
                // l1, l4, l3, l6, l5, l8, l7, and expansion 4 ends at byte 37, the last data byte.
                for (int exp = 1; exp <= 4; exp++) {

                    for (int i = 0; i < 4; i++) {

                        int lineOdd = (i * 2) + 1;
                        int lineEven = (i * 2) + 2;
                        String basePrefix = "line.exp" + exp + ".l";

                        // Each byte is checked against the reply length, so a reply shorter than
                        // requested leaves the later lines unwritten instead of throwing.
                        if (currentIndex < response.length) {
                            parseAndWriteLineStatus(response[currentIndex], basePrefix + lineEven);
                        }
                        if (currentIndex + 1 < response.length) {
                            parseAndWriteLineStatus(response[currentIndex + 1], basePrefix + lineOdd);
                        }

                        currentIndex += 2;
                    }
                }

            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {

            if (isVerboseLog()) {
                messageLog(name + ": no MODBUS TCP response");
            }

            loopErrorCounter++;

        }
                
    }
    
    /**
     * Decodes the status byte and writes the boolean states to io.write
     */
    private void parseAndWriteLineStatus(byte dataByte, String prefix) {
        // Publishes seven flags under the given prefix and ignores bit 7. For prefix line.exp2.l3
        // and byte 0x09, it writes alarm and fault as 1 and the other five as 0. The bit layout
        // and suffixes are the same as in parseAndWriteTerminal.
        boolean bit0 = (dataByte & 0x01) != 0;         // B0 Alarm
        boolean bit1 = (dataByte & 0x02) != 0;         // B1 Pre-Alarm
        boolean bit2 = (dataByte & 0x04) != 0;         // B2 Notice
        boolean bit3 = (dataByte & 0x08) != 0;         // B3 Fault
        boolean bit4 = (dataByte & 0x10) != 0;         // B4 Disabled
        boolean bit5 = (dataByte & 0x20) != 0;         // B5 Out
        boolean bit6 = (dataByte & 0x40) != 0;         // B6 Test
        ioWrite(prefix + ".alarm", bit0 ? "1" : "0");
        ioWrite(prefix + ".prealarm", bit1 ? "1" : "0");
        ioWrite(prefix + ".notice", bit2 ? "1" : "0");
        ioWrite(prefix + ".fault", bit3 ? "1" : "0");
        ioWrite(prefix + ".disabled", bit4 ? "1" : "0");
        ioWrite(prefix + ".out", bit5 ? "1" : "0");
        ioWrite(prefix + ".test", bit6 ? "1" : "0");
    }
    
    /**
     * Terminal status micro.
     */
    private void readTerminalStatus() {
        
        // Reads registers 738 to 751. 14 registers give 28 data bytes at indices 2 to 29: four for
        // the main terminals, then six for each of four expansions.
        if (isVerboseLog()) {
            messageLog(name + ": read terminal status - block of 14 registers (738-751)");
        }

        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 738, 14);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ": read terminal status " + responseHex + " | response length: " + response.length);
            }

            if (responseHex.startsWith("04")) {

                // Main terminals carry no expansion part, so their points are t2.alarm, t1.alarm
                // and so on. As with the lines, the high byte holds the even terminal.
                parseAndWriteTerminal(response[2], "t2");
                parseAndWriteTerminal(response[3], "t1");
                parseAndWriteTerminal(response[4], "t4");
                parseAndWriteTerminal(response[5], "t3");

                int currentIndex = 6;

                // Each expansion takes three registers, six bytes, read as t2, t1, t4, t3, t6, t5.
                // Four expansions use bytes 6 to 29 exactly, so a full reply is consumed to its
                // last byte.
                for (int exp = 1; exp <= 4; exp++) {

                    String expPrefix = "exp" + exp + ".";

                    // A pair is written only when both of its bytes exist. On a short reply,
                    // currentIndex stops advancing, so every later pair is skipped as well.
                    if (currentIndex + 1 < response.length) {
                        parseAndWriteTerminal(response[currentIndex], expPrefix + "t2");
                        parseAndWriteTerminal(response[currentIndex + 1], expPrefix + "t1");
                        currentIndex += 2;
                    }

                    if (currentIndex + 1 < response.length) {
                        parseAndWriteTerminal(response[currentIndex], expPrefix + "t4");
                        parseAndWriteTerminal(response[currentIndex + 1], expPrefix + "t3");
                        currentIndex += 2;
                    }

                    if (currentIndex + 1 < response.length) {
                        parseAndWriteTerminal(response[currentIndex], expPrefix + "t6");
                        parseAndWriteTerminal(response[currentIndex + 1], expPrefix + "t5");
                        currentIndex += 2;
                    }
                }

            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {

            if (isVerboseLog()) {
                messageLog(name + ": no MODBUS TCP response");
            }

            loopErrorCounter++;

        }
                
    }
    
    /**
     * Decodes the status byte and writes the boolean states to io.write
     */
    private void parseAndWriteTerminal(byte dataByte, String prefix) {
        // Same decoding as parseAndWriteLineStatus. For prefix exp3.t5 and byte 0x30, it writes
        // exp3.t5.disabled and exp3.t5.out as 1 and the rest as 0.
        boolean bit0 = (dataByte & 0x01) != 0;         // B0 Alarm
        boolean bit1 = (dataByte & 0x02) != 0;         // B1 Pre-Alarm
        boolean bit2 = (dataByte & 0x04) != 0;         // B2 Notice
        boolean bit3 = (dataByte & 0x08) != 0;         // B3 Fault
        boolean bit4 = (dataByte & 0x10) != 0;         // B4 Disabled
        boolean bit5 = (dataByte & 0x20) != 0;         // B5 Out
        boolean bit6 = (dataByte & 0x40) != 0;         // B6 Test

        ioWrite(prefix + ".alarm", bit0 ? "1" : "0");
        ioWrite(prefix + ".prealarm", bit1 ? "1" : "0");
        ioWrite(prefix + ".notice", bit2 ? "1" : "0");
        ioWrite(prefix + ".fault", bit3 ? "1" : "0");
        ioWrite(prefix + ".disabled", bit4 ? "1" : "0");
        ioWrite(prefix + ".out", bit5 ? "1" : "0");
        ioWrite(prefix + ".test", bit6 ? "1" : "0");
    }

    /**
     * Groups status (valid values 01 to 240).
     */
    private void readGroupsStatus() {
        
        // ceil(groups / 100) counts 100-group halves, and adding 1 then halving turns that into
        // 200-group blocks. For example, 240 gives 3 and then 2 blocks, 150 gives 2 and then 1
        // block, and 1 gives 1 block.
        int totalgroupsloops = divideAndRoundUp(groupsnumber);
        int totalgroupsblocks = (totalgroupsloops + 1) / 2;  // 1 block of 100 registers = 200 group states
        
        if (isVerboseLog()) {
            messageLog(name + ":  number of groups: " + groupsnumber + " | reading: " + totalgroupsblocks + " blocks of 100 registers");
        }
        
        // Group status starts at input register 600, so the second block, when requested, is
        // registers 700 to 799.
        int currentregister = 600;  // first register group status
        int currentgroup = 1;  // initial group index
        if (totalgroupsblocks >= 2) {
            totalgroupsblocks = 2;  // max 2 blocks of 100 registers (GROUPS 1-240)
        }
        
        for (int i = 1; i <= totalgroupsblocks; i++) {  // group status block pool
            
            // currentindex restarts for each block, while currentgroup carries on, so the second
            // block starts at g201.
            int currentindex = 1;
            byte[] response = userBase.modbusReadInputRegisters(host, unitid, currentregister, 100);  // 100 registers = 200 groups
            if (response != null) {
                String responseHex = bytesToHex(response);
            
                if (isVerboseLog()) {
                    messageLog(name + ":  groups status read from register " + currentregister + ": " + responseHex + " | response length: " + response.length);
                }

                if (responseHex.startsWith("04")) {

                    // j only bounds the loop: 100 registers give 202 bytes and so 100 passes. The
                    // bytes themselves are addressed through currentindex, which runs 1, 3, 5 …,
                    // so each pass reads index currentindex+2 (the low byte) and then
                    // currentindex+1 (the high byte).
                    for (int j = 2; j < response.length; j += 2) {  // start with index 2 of byte registers
                        // The low byte holds the odd group: register 600 gives g1 from byte 3 and
                        // g2 from byte 2. Bit 3 is not read for groups, so they have no fault
                        // point.
                        byte myByte = response[currentindex + 2];
                        boolean bit0 = (myByte & 0x01) != 0;  // Alarm
                        boolean bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                        boolean bit2 = (myByte & 0x04) != 0;  // Notice
                        boolean bit4 = (myByte & 0x10) != 0;  // Disabled
                        ioWrite("g" + currentgroup + ".alarm", bit0 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".notice", bit2 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".disabled", bit4 ? "1" : "0");
                        currentgroup++;
                        // Decoding stops as soon as the configured count is passed, even in the
                        // middle of a register. With 201 groups, the second block writes g201 and
                        // nothing more. The block count already ends the outer loop there.
                        if (currentgroup > groupsnumber) {
                            break;
                        }

                        myByte = response[currentindex + 1];
                        bit0 = (myByte & 0x01) != 0;
                        bit1 = (myByte & 0x02) != 0;
                        bit2 = (myByte & 0x04) != 0;
                        bit4 = (myByte & 0x10) != 0;
                        ioWrite("g" + currentgroup + ".alarm", bit0 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".notice", bit2 ? "1" : "0");
                        ioWrite("g" + currentgroup + ".disabled", bit4 ? "1" : "0");
                        currentgroup++;
                        if (currentgroup > groupsnumber) {
                            break;
                        }

                        currentindex += 2;  // index back in loop j
                        
                    }

                } else {

                    if (isVerboseLog()) {
                        messageLog(name + ": response error code: " + responseHex);
                    }

                    loopErrorCounter++;

                }
                
            } else {

                if (isVerboseLog()) {
                    messageLog(name + ":  no MODBUS TCP response");
                }

                loopErrorCounter++;

            }
            
            // Advances even after a failed read, so the next block is still requested at its fixed
            // address.
            currentregister += 100;  // next register
        
        }
                
    }

    /**
     * Devices status (valid values 01 to 240).
     */
    private void readDevicesStatus() {
        
        if (isVerboseLog()) {
            // Device status is read only for models 1 and 3; loop skips it for micro panels.
            messageLog(name + ":  number of loops: " + loopsnumber);
        }
                        
        // Device status starts at input register 1001 and runs on without gaps. Each loop takes
        // 120 registers, which hold 240 devices at two per register, so loop 1 uses 1001-1120 and
        // loop 2 starts at 1121.
        int currentregister = 1001;  // first register loop status
        
        for (int currentloop = 1; currentloop <= loopsnumber; currentloop++) {  // number of loops loop (1-16)
                        
            int currentdevice = 1;  // initial device index
            int registerblock = 100;  // first block of registers for the loop

            // Each loop is read as a 100-register request followed by a 20-register one;
            // registerblock switches to 20 for the second pass and also sets how far
            // currentregister moves.
            for (int k = 0; k <= 1; k++) {  // two blocks of registers per loop (100 + 20)

                // Restarts for each block, while currentdevice carries on, so the 20-register
                // block publishes d201 to d240.
                int currentindex = 1;  // initial index array

                if (k == 1) {
                    registerblock = 20;  // second and last block of registers
                }

                byte[] response = userBase.modbusReadInputRegisters(host, unitid, currentregister, registerblock);
                if (response != null) {
                    String responseHex = bytesToHex(response);

                    if (isVerboseLog()) {
                        messageLog(name + ":  device status read from register " + currentregister + ": " + responseHex);
                    }

                    if (responseHex.startsWith("04")) {

                        for (int j = 2; j < response.length; j += 2) {  // start with index 2 of byte registers

                            // As with zones, the low byte holds the odd device: register 1001
                            // gives l1.d1 from byte 3 and l1.d2 from byte 2. There is no count
                            // limit here, so all 240 devices of each loop are published.
                            byte myByte = response[currentindex + 2];
                            boolean bit0 = (myByte & 0x01) != 0;  // Alarm
                            boolean bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                            boolean bit2 = (myByte & 0x04) != 0;  // Notice
                            boolean bit3 = (myByte & 0x08) != 0;  // Fault
                            boolean bit4 = (myByte & 0x10) != 0;  // Disabled
                            boolean bit5 = (myByte & 0x20) != 0;  // Out
                            boolean bit6 = (myByte & 0x40) != 0;  // Test
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".alarm", bit0 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".prealarm", bit1 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".notice", bit2 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".fault", bit3 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".disabled", bit4 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".out", bit5 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".test", bit6 ? "1" : "0");

                            currentdevice++;
                            myByte = response[currentindex + 1];
                            bit0 = (myByte & 0x01) != 0;
                            bit1 = (myByte & 0x02) != 0;
                            bit2 = (myByte & 0x04) != 0;
                            bit3 = (myByte & 0x08) != 0;
                            bit4 = (myByte & 0x10) != 0;
                            bit5 = (myByte & 0x20) != 0;
                            bit6 = (myByte & 0x40) != 0;
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".alarm", bit0 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".prealarm", bit1 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".notice", bit2 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".fault", bit3 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".disabled", bit4 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".out", bit5 ? "1" : "0");
                            ioWrite("l" + currentloop + ".d" + currentdevice + ".test", bit6 ? "1" : "0");

                            currentdevice++;
                            currentindex += 2;  // index back in loop j

                        }

                    } else {

                        if (isVerboseLog()) {
                            messageLog(name + ": response error code: " + responseHex);
                        }

                        loopErrorCounter++;

                    }

                } else {

                    if (isVerboseLog()) {
                        messageLog(name + ":  no MODBUS TCP response");
                    }

                    loopErrorCounter++;

                }

                // Advancing after a failed read as well keeps every later block of every loop at
                // its fixed address.
                currentregister += registerblock;
            
            }
            
        }
                
    }
    
    /**
     * Zones status (zones range 1-1000).
     */
    private void readZonesStatus() {
        
        // Same block arithmetic as groups. For example, 1000 zones give 10 and then 5 blocks, and
        // 350 zones give 4 and then 2 blocks, covering registers 100 to 299 with decoding stopped
        // after z350.
        int totalzonesloops = divideAndRoundUp(zonesnumber);
        int totalzonesblocks = (totalzonesloops + 1) / 2;  // 1 block of 100 registers = 200 zone states
        
        // max 5 blocks of 100 registers (200 * 5 = 1000 zones)
        if (totalzonesblocks >= 5) {
            totalzonesblocks = 5;
        }
        
        if (isVerboseLog()) {
            messageLog(name + ":  number of zones: " + zonesnumber + " | reading: " + totalzonesblocks + " blocks of 100 registers");
        }
                
        // Zone status starts at input register 100, so the five possible blocks are 100, 200, 300,
        // 400 and 500.
        int currentregister = 100;  // first register zone status
        int currentzone = 1;  // initial zone index
                
        for (int i = 1; i <= totalzonesblocks; i++) {  // register block pool
            
            int currentindex = 1;
            byte[] response = userBase.modbusReadInputRegisters(host, unitid, currentregister, 100);  // 100 registers = 200 zones
            if (response != null) {
                String responseHex = bytesToHex(response);
            
                if (isVerboseLog()) {
                    messageLog(name + ":  zones status read from register " + currentregister + ": " + responseHex + " | response length: " + response.length);
                }

                if (responseHex.startsWith("04")) {

                    for (int j = 2; j < response.length; j += 2) {  // start with index 2 of byte registers
                        // The low byte holds the odd zone, so register 100 gives z1 from byte 3
                        // and z2 from byte 2. Bit 5 is not read for zones. For example, byte 0x81
                        // sets z.alarm and z.smoke.disabled to 1.
                        byte myByte = response[currentindex + 2];
                        boolean bit0 = (myByte & 0x01) != 0;  // Alarm
                        boolean bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                        boolean bit2 = (myByte & 0x04) != 0;  // Notice
                        boolean bit3 = (myByte & 0x08) != 0;  // Fault
                        boolean bit4 = (myByte & 0x10) != 0;  // Disabled
                        boolean bit6 = (myByte & 0x40) != 0;  // Test
                        boolean bit7 = (myByte & 0x80) != 0;  // Smoke Disabled
                        ioWrite("z" + currentzone + ".alarm", bit0 ? "1" : "0");
                        ioWrite("z" + currentzone + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("z" + currentzone + ".notice", bit2 ? "1" : "0");
                        ioWrite("z" + currentzone + ".fault", bit3 ? "1" : "0");
                        ioWrite("z" + currentzone + ".disabled", bit4 ? "1" : "0");
                        ioWrite("z" + currentzone + ".test", bit6 ? "1" : "0");
                        ioWrite("z" + currentzone + ".smoke.disabled", bit7 ? "1" : "0");
                        currentzone++;
                        // Decoding stops once the configured zone count is passed, even in the
                        // middle of a register. With 351 zones, register 275 publishes z351 only,
                        // from its low byte.
                        if (currentzone > zonesnumber) {
                            break;
                        }

                        myByte = response[currentindex + 1];
                        bit0 = (myByte & 0x01) != 0;
                        bit1 = (myByte & 0x02) != 0;
                        bit2 = (myByte & 0x04) != 0;
                        bit3 = (myByte & 0x08) != 0;
                        bit4 = (myByte & 0x10) != 0;
                        bit6 = (myByte & 0x40) != 0;
                        bit7 = (myByte & 0x80) != 0;
                        ioWrite("z" + currentzone + ".alarm", bit0 ? "1" : "0");
                        ioWrite("z" + currentzone + ".prealarm", bit1 ? "1" : "0");
                        ioWrite("z" + currentzone + ".notice", bit2 ? "1" : "0");
                        ioWrite("z" + currentzone + ".fault", bit3 ? "1" : "0");
                        ioWrite("z" + currentzone + ".disabled", bit4 ? "1" : "0");
                        ioWrite("z" + currentzone + ".test", bit6 ? "1" : "0");
                        ioWrite("z" + currentzone + ".smoke.disabled", bit7 ? "1" : "0");
                        currentzone++;
                        if (currentzone > zonesnumber) {
                            break;
                        }

                        currentindex += 2;  // index back in loop j
                        
                    }

                } else {

                    if (isVerboseLog()) {
                        messageLog(name + ": response error code: " + responseHex);
                    }

                    loopErrorCounter++;

                }
                
            } else {

                if (isVerboseLog()) {
                    messageLog(name + ":  no MODBUS TCP response");
                }

                loopErrorCounter++;

            }
            
            // Advances after failed reads too, so every block keeps its fixed address.
            currentregister += 100;  // jump register
        
        }
                
    }

    /**
     * IFM4IO status.
     */
    private void readIFM4IO() {
        
        // Module and channel counters for the published names. Each module takes two registers,
        // four channels, so 32 registers describe modules 1 to 16.
        int currenmodule = 1;  // module identifier
        int currenchannel = 1;  // channel identifier
        int currentindex = 1;  // array index
        
        // Reads registers 900 to 931. 32 registers give 64 data bytes and 32 passes of the loop
        // below.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 900, 32);
        // Converted only when a reply exists, so the verbose log can print null for a missing
        // reply.
        String responseHex = response != null ? bytesToHex(response) : null;

        if (isVerboseLog()) {
            messageLog(name + ":  ifm4io status read: " + responseHex);
        }

        if (response != null) {

            // Decoding starts before the 04 function-code check further down. That check only logs
            // and counts an error; it does not affect which points were written.
            for (int j = 2; j < response.length; j += 2) {  // start with index 2 of byte registers
                
                byte myByte = response[currentindex + 2];
                boolean bit0 = (myByte & 0x01) != 0;  // Alarm
                boolean bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                boolean bit2 = (myByte & 0x04) != 0;  // Notice
                boolean bit3 = (myByte & 0x08) != 0;  // Fault
                boolean bit4 = (myByte & 0x10) != 0;  // Disabled
                // Here Out is bit 6 and Test is bit 7, one place higher than in the zone, device
                // and compact decoders; bit 5 is not read.
                boolean bit6 = (myByte & 0x40) != 0;  // Out
                boolean bit7 = (myByte & 0x80) != 0;  // Test
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".alarm", bit0 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".prealarm", bit1 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".notice", bit2 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".fault", bit3 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".disabled", bit4 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".out", bit6 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".test", bit7 ? "1" : "0");
                currenchannel++;

                myByte = response[currentindex + 1];
                bit0 = (myByte & 0x01) != 0;
                bit1 = (myByte & 0x02) != 0;
                bit2 = (myByte & 0x04) != 0;
                bit3 = (myByte & 0x08) != 0;
                bit4 = (myByte & 0x10) != 0;
                bit6 = (myByte & 0x40) != 0;
                bit7 = (myByte & 0x80) != 0;
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".alarm", bit0 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".prealarm", bit1 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".notice", bit2 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".fault", bit3 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".disabled", bit4 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".out", bit6 ? "1" : "0");
                ioWrite("ifm4io." + currenmodule + ".c" + currenchannel + ".test", bit7 ? "1" : "0");
                currenchannel++;

                // Trace: the first register writes c1 and c2 and leaves the channel at 3. The
                // second writes c3 and c4, which pushes the channel to 5 and so starts the next
                // module at c1. Every module therefore ends after four channels.
                if (currenchannel >= 4) {  // new IO module
                    currenchannel = 1;
                    currenmodule++;
                }
                
                currentindex += 2;
                
            }

            if (isVerboseLog()) {
                messageLog(name + ":  general loop status read: " + responseHex);
            }

            if (!responseHex.startsWith("04")) {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
            
    }
    
    /**
     * Compact IO status.
     */
    private void readCompactIOStatus() {
        
        // Reads registers 900 and 901. The high byte of the first register is io.2 and its low
        // byte io.1; the second register gives io.4 and then io.3.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 900, 2);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ":  compact io status read: " + responseHex);
            }

            if (responseHex.startsWith("04")) {
                byte myByte = response[2];
                boolean bit0 = (myByte & 0x01) != 0;  // Alarm
                boolean bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                boolean bit2 = (myByte & 0x04) != 0;  // Notice
                boolean bit3 = (myByte & 0x08) != 0;  // Fault
                boolean bit4 = (myByte & 0x10) != 0;  // Disabled
                boolean bit5 = (myByte & 0x20) != 0;  // Out
                boolean bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.2.alarm", bit0 ? "1" : "0");
                ioWrite("io.2.prealarm", bit1 ? "1" : "0");
                ioWrite("io.2.notice", bit2 ? "1" : "0");
                ioWrite("io.2.fault", bit3 ? "1" : "0");
                ioWrite("io.2.disabled", bit4 ? "1" : "0");
                ioWrite("io.2.out", bit5 ? "1" : "0");
                ioWrite("io.2.test", bit6 ? "1" : "0");
                
                myByte = response[3];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.1.alarm", bit0 ? "1" : "0");
                ioWrite("io.1.prealarm", bit1 ? "1" : "0");
                ioWrite("io.1.notice", bit2 ? "1" : "0");
                ioWrite("io.1.fault", bit3 ? "1" : "0");
                ioWrite("io.1.disabled", bit4 ? "1" : "0");
                ioWrite("io.1.out", bit5 ? "1" : "0");
                ioWrite("io.1.test", bit6 ? "1" : "0");
                
                myByte = response[4];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.4.alarm", bit0 ? "1" : "0");
                ioWrite("io.4.prealarm", bit1 ? "1" : "0");
                ioWrite("io.4.notice", bit2 ? "1" : "0");
                ioWrite("io.4.fault", bit3 ? "1" : "0");
                ioWrite("io.4.disabled", bit4 ? "1" : "0");
                ioWrite("io.4.out", bit5 ? "1" : "0");
                ioWrite("io.4.test", bit6 ? "1" : "0");
                
                myByte = response[5];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test  
                ioWrite("io.3.alarm", bit0 ? "1" : "0");
                ioWrite("io.3.prealarm", bit1 ? "1" : "0");
                ioWrite("io.3.notice", bit2 ? "1" : "0");
                ioWrite("io.3.fault", bit3 ? "1" : "0");
                ioWrite("io.3.disabled", bit4 ? "1" : "0");
                ioWrite("io.3.out", bit5 ? "1" : "0");
                ioWrite("io.3.test", bit6 ? "1" : "0");
                
            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
            
    }
    
    /**
     * Micro IO status.
     */
    private void readMicroIOStatus() {
        
        // Reads registers 900 to 903, data bytes 2 to 9. They are published as io.2, io.1,
        // io.exp1, io.aux, io.exp3 and io.exp2. Byte 8, the high byte of the last register, is not
        // decoded, and io.exp4 comes from byte 9.
        byte[] response = userBase.modbusReadInputRegisters(host, unitid, 900, 4);
        if (response != null) {
            String responseHex = bytesToHex(response);

            if (isVerboseLog()) {
                messageLog(name + ":  micro io status read: " + responseHex);
            }

            if (responseHex.startsWith("04")) {
                byte myByte = response[2];
                boolean bit0 = (myByte & 0x01) != 0;  // Alarm
                boolean bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                boolean bit2 = (myByte & 0x04) != 0;  // Notice
                boolean bit3 = (myByte & 0x08) != 0;  // Fault
                boolean bit4 = (myByte & 0x10) != 0;  // Disabled
                boolean bit5 = (myByte & 0x20) != 0;  // Out
                boolean bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.2.alarm", bit0 ? "1" : "0");
                ioWrite("io.2.prealarm", bit1 ? "1" : "0");
                ioWrite("io.2.notice", bit2 ? "1" : "0");
                ioWrite("io.2.fault", bit3 ? "1" : "0");
                ioWrite("io.2.disabled", bit4 ? "1" : "0");
                ioWrite("io.2.out", bit5 ? "1" : "0");
                ioWrite("io.2.test", bit6 ? "1" : "0");
                
                myByte = response[3];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.1.alarm", bit0 ? "1" : "0");
                ioWrite("io.1.prealarm", bit1 ? "1" : "0");
                ioWrite("io.1.notice", bit2 ? "1" : "0");
                ioWrite("io.1.fault", bit3 ? "1" : "0");
                ioWrite("io.1.disabled", bit4 ? "1" : "0");
                ioWrite("io.1.out", bit5 ? "1" : "0");
                ioWrite("io.1.test", bit6 ? "1" : "0");
                
                myByte = response[4];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.exp1.alarm", bit0 ? "1" : "0");
                ioWrite("io.exp1.prealarm", bit1 ? "1" : "0");
                ioWrite("io.exp1.notice", bit2 ? "1" : "0");
                ioWrite("io.exp1.fault", bit3 ? "1" : "0");
                ioWrite("io.exp1.disabled", bit4 ? "1" : "0");
                ioWrite("io.exp1.out", bit5 ? "1" : "0");
                ioWrite("io.exp1.test", bit6 ? "1" : "0");
                
                myByte = response[5];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test  
                ioWrite("io.aux.alarm", bit0 ? "1" : "0");
                ioWrite("io.aux.prealarm", bit1 ? "1" : "0");
                ioWrite("io.aux.notice", bit2 ? "1" : "0");
                ioWrite("io.aux.fault", bit3 ? "1" : "0");
                ioWrite("io.aux.disabled", bit4 ? "1" : "0");
                ioWrite("io.aux.out", bit5 ? "1" : "0");
                ioWrite("io.aux.test", bit6 ? "1" : "0");
                
                myByte = response[6];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.exp3.alarm", bit0 ? "1" : "0");
                ioWrite("io.exp3.prealarm", bit1 ? "1" : "0");
                ioWrite("io.exp3.notice", bit2 ? "1" : "0");
                ioWrite("io.exp3.fault", bit3 ? "1" : "0");
                ioWrite("io.exp3.disabled", bit4 ? "1" : "0");
                ioWrite("io.exp3.out", bit5 ? "1" : "0");
                ioWrite("io.exp3.test", bit6 ? "1" : "0");
                
                myByte = response[7];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test
                ioWrite("io.exp2.alarm", bit0 ? "1" : "0");
                ioWrite("io.exp2.prealarm", bit1 ? "1" : "0");
                ioWrite("io.exp2.notice", bit2 ? "1" : "0");
                ioWrite("io.exp2.fault", bit3 ? "1" : "0");
                ioWrite("io.exp2.disabled", bit4 ? "1" : "0");
                ioWrite("io.exp2.out", bit5 ? "1" : "0");
                ioWrite("io.exp2.test", bit6 ? "1" : "0");
                
                myByte = response[9];
                bit0 = (myByte & 0x01) != 0;  // Alarm
                bit1 = (myByte & 0x02) != 0;  // Pre Alarm
                bit2 = (myByte & 0x04) != 0;  // Notice
                bit3 = (myByte & 0x08) != 0;  // Fault  
                bit4 = (myByte & 0x10) != 0;  // Disabled
                bit5 = (myByte & 0x20) != 0;  // Out
                bit6 = (myByte & 0x40) != 0;  // Test 
                ioWrite("io.exp4.alarm", bit0 ? "1" : "0");
                ioWrite("io.exp4.prealarm", bit1 ? "1" : "0");
                ioWrite("io.exp4.notice", bit2 ? "1" : "0");
                ioWrite("io.exp4.fault", bit3 ? "1" : "0");
                ioWrite("io.exp4.disabled", bit4 ? "1" : "0");
                ioWrite("io.exp4.out", bit5 ? "1" : "0");
                ioWrite("io.exp4.test", bit6 ? "1" : "0");                

            } else {

                if (isVerboseLog()) {
                    messageLog(name + ": response error code: " + responseHex);
                }

                loopErrorCounter++;

            }

        } else {
            
            if (isVerboseLog()) {
                messageLog(name + ":  no MODBUS TCP response");
            }

            loopErrorCounter++;
            
        }
            
    }
    
    /**
     * Marks the panel offline and shows the offline layer, once per transition. loop also calls it
     * after repeated failing passes. The initial -1 also differs from 0, so calling end before any
     * clean pass still writes offline. It returns true whatever state it found.
     */
    public boolean end() {

        /* end connection and writes the status in io.write */
        if (online != 0) {
            // Set before writing, so a second call finds 0 and writes nothing.
            online = 0;
            ioWrite("connection", "offline");
            if (gui) {
                uiSet("connection", "visible", "true");  // show the layer with the status OFFLINE connection
            }
        }
        
        return true;

    }

    /**
     * Returns null for every call and reads none of its arguments.
     */
    public String user(String session, String user, String id, HashMap<String, String> fields) {

        return null;

    }

    /**
     * Turns one IO command into at most one Modbus coil write; names that match no branch are
     * ignored. Branches are tried top to bottom and the first match wins. The .d device test runs
     * before the z zone test, and the ifm4io tests run before the generic io. test. The zone tests
     * accept only enable and disable, so buzzeroff with 1 or 0 falls through to its own branch.
     */
    public void command(String cname, String value) {
        
        /* IO WRITE */
        
		/* Single loop and device enable (specify loop (1-16) and device (1-240) */        
        if (cname.contains(".d") && value.equalsIgnoreCase("enable")) {
            
            // For l3.d17, the first dot-separated part gives 3 once its l is removed, and the
            // second part gives 17 once its d is removed.
            String loopIndex = cname.split("\\.")[0];
            loopIndex = loopIndex.replace("l", "");
            String deviceIndex = cname.split("\\.")[1];
            deviceIndex = deviceIndex.replace("d", "");
            
            int loopIndexInt = Integer.valueOf(loopIndex);
            int deviceIndexInt = Integer.valueOf(deviceIndex);
            
            // Devices are numbered 240 per loop from coil 5700. For example, l3.d17 gives 5700 +
            // 480 + 16 = 6196.
            int register = 5700 + (240 * (loopIndexInt - 1)) + (deviceIndexInt - 1);
            
            // Enable writes false; the disable branch below writes true to the same coil.
            userBase.modbusWriteSingleCoil(host, unitid, register, false);                        
            
            if (isVerboseLog()) {
                messageLog(name + ": single device enable command"
                        			   + ", loop: " + loopIndex
                                       + " | device: " + deviceIndex
                                       + " | register: " + register);
            }
                       
		/* Single loop and device disable (specify loop (1-16) and device (1-240) */        
        } else if (cname.contains(".d") && value.equalsIgnoreCase("disable")) {
            
            String loopIndex = cname.split("\\.")[0];
            loopIndex = loopIndex.replace("l", "");
            String deviceIndex = cname.split("\\.")[1];
            deviceIndex = deviceIndex.replace("d", "");

            int loopIndexInt = Integer.valueOf(loopIndex);
            int deviceIndexInt = Integer.valueOf(deviceIndex);

            int register = 5700 + (240 * (loopIndexInt - 1)) + (deviceIndexInt - 1);

            // Disable writes true to the coil computed by the same formula as enable.
            userBase.modbusWriteSingleCoil(host, unitid, register, true);  
            
            if (isVerboseLog()) {
                messageLog(name + ": single device disable command"
                        			   + ", loop: " + loopIndex
                                       + " | device: " + deviceIndex
                                       + " | register: " + register);
            }
                       
        /* Single zone enable (specify number of zone 1-1000) */        
        } else if (cname.contains("z") && value.equalsIgnoreCase("enable")) {
            
            // Every z is removed, so z12 becomes 12 and maps to coil 100 + 11 = 111.
            String zoneIndex = cname.replace("z", "");
            int zoneIndexInt = Integer.valueOf(zoneIndex);
            
            int register = 100 + (zoneIndexInt - 1);
            
            userBase.modbusWriteSingleCoil(host, unitid, register, false);  
            
            if (isVerboseLog()) {
                messageLog(name + ": single zone enable command"
                        			   + ", zone: " + zoneIndexInt
                                       + " | register: " + register);
            }
        
        /* Single zone disable (specify number of zone 1-1000) */        
        } else if (cname.contains("z") && value.equalsIgnoreCase("disable")) {
            
            String zoneIndex = cname.replace("z", "");
            int zoneIndexInt = Integer.valueOf(zoneIndex);
            
            int register = 100 + (zoneIndexInt - 1);
            
            // Same coil as the enable branch above, written true.
            userBase.modbusWriteSingleCoil(host, unitid, register, true);  
            
            if (isVerboseLog()) {
                messageLog(name + ": single zone disable command"
                        			   + ", zone: " + zoneIndexInt
                                       + " | register: " + register);
            }
            
        /* Control IFM4IO modules outs ON (specify module number and channel) */        
        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("1")) {
            
            // IFM4IO output and disable coils are written only when model is 1. For compact and
            // micro panels these branches still match an ifm4io name but do nothing, so such a
            // name never reaches the io. branches below.
            if (model < 3) {  // not compact or micro
            
                // For ifm4io.2.c3, the parts are ifm4io, 2 and c3, which give module 2 and channel
                // 3 once the c is removed.
                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                channelIndex = channelIndex.replace("c", "");

                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                // Output coils run four per module from 1100. For example, module 2 channel 3
                // gives 1100 + 4 + 2 = 1106, written true for value 1.
                int register = 1100 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                userBase.modbusWriteSingleCoil(host, unitid, register, true);

                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io out on command"
                            + ", module: " + moduleIndex
                            + " | channel: " + channelIndex
                            + " | register: " + register);
                }
                
            }
            
        /* Control IFM4IO modules outs OFF (specify module number and channel) */        
        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("0")) {
            
            if (model < 3) {  // not compact or micro
                
                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                channelIndex = channelIndex.replace("c", "");
                
                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);
                
                int register = 1100 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);
                
                // Same coil as the output-on branch, written false.
                userBase.modbusWriteSingleCoil(host, unitid, register, false);

                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io out off command"
                                       + ", module: " + moduleIndex
                                       + " | channel: " + channelIndex
                                       + " | register: " + register);
                }
            
            }
            
        /* Control IFM4IO modules disabling (specify module number and channel) */        
        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("disable")) {
            
            if (model < 3) {  // not compact or micro
                
                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                channelIndex = channelIndex.replace("c", "");

                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                // Disable coils use the same four-per-module layout from 5400, so module 2 channel
                // 3 maps to 5406, written true here and false in the enable branch.
                int register = 5400 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                userBase.modbusWriteSingleCoil(host, unitid, register, true);

                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io disable command"
                            + ", module: " + moduleIndex
                            + " | channel: " + channelIndex
                            + " | register: " + register);
                }
                
            }
            
        /* Control IFM4IO modules enabling (specify module number and channel) */        
        } else if (cname.contains("ifm4io.") && value.equalsIgnoreCase("enable")) {
            
            if (model < 3) {  // not compact or micro
            
                String moduleIndex = cname.split("\\.")[1];
                String channelIndex = cname.split("\\.")[2];
                channelIndex = channelIndex.replace("c", "");

                int moduleIndexInt = Integer.valueOf(moduleIndex);
                int channelIndexInt = Integer.valueOf(channelIndex);

                int register = 5400 + ((moduleIndexInt * 4) - 4) + (channelIndexInt - 1);

                userBase.modbusWriteSingleCoil(host, unitid, register, false);

                if (isVerboseLog()) {
                    messageLog(name + ": ifm4io enable command"
                            + ", module: " + moduleIndex
                            + " | channel: " + channelIndex
                            + " | register: " + register);
                }
                
            }
       
        /* Control IO compact - out ON  */
        /* Control IO compact - out OFF */
        /* Control IO compact - disable */
        /* Control IO compact - enable  */
        } else if (cname.contains("io.") && model == 3) {
            
            // Compact modules are one coil each, numbered from the second part of an io.N name.
            // For example, io.3 with value 1 writes coil 1102 true, with 0 writes it false, and
            // disable writes coil 5402 true. Any other value does nothing.
            String moduleIndex = cname.split("\\.")[1];
            int moduleIndexInt = Integer.valueOf(moduleIndex);

            if (value.equalsIgnoreCase("1")) {
                int register = 1100 + (moduleIndexInt - 1);
                userBase.modbusWriteSingleCoil(host, unitid, register, true);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io out on, module: " + moduleIndex + " | reg: " + register);
                }
            } else if (value.equalsIgnoreCase("0")) {
                int register = 1100 + (moduleIndexInt - 1);
                userBase.modbusWriteSingleCoil(host, unitid, register, false);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io out off, module: " + moduleIndex + " | reg: " + register);
                }
            } else if (value.equalsIgnoreCase("disable")) {
                int register = 5400 + (moduleIndexInt - 1);
                userBase.modbusWriteSingleCoil(host, unitid, register, true);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io disable, module: " + moduleIndex + " | reg: " + register);
                }
            } else if (value.equalsIgnoreCase("enable")) {
                int register = 5400 + (moduleIndexInt - 1);
                userBase.modbusWriteSingleCoil(host, unitid, register, false);
                if (isVerboseLog()) {
                    messageLog(name + ": compact io enable, module: " + moduleIndex + " | reg: " + register);
                }
            }
        
            /* Control IO micro  */
        } else if (cname.contains("io.") && model == 4) {
            
            int registerBase = 0;
            boolean writeValue = false;
            boolean isValidCommand = true;

            // Micro outputs use the opposite coil sense from compact ones. Value 1 writes false
            // and value 0 writes true at base 1100, while disable and enable keep true and false
            // at 5400. Values 1 and 0 must match exactly, and any other text is dropped.
            if (value.equals("1")) {
                registerBase = 1100;  // Base address for OUT ON
                writeValue = false;
            } else if (value.equals("0")) {
                registerBase = 1100;  // Base address for OUT OFF
                writeValue = true;
            } else if (value.equalsIgnoreCase("disable")) {
                registerBase = 5400;  // Base address for DISABLE
                writeValue = true;    // Disable = Write TRUE
            } else if (value.equalsIgnoreCase("enable")) {
                registerBase = 5400;  // Base address for DISABLE
                writeValue = false;   // Enable = Write FALSE
            } else {
                isValidCommand = false;
            }
            if (isValidCommand) {
                int offset = -1;  // -1 indica que no se pudo calcular el offset (no se enviará comando)

                String[] parts = cname.split("\\.");  // Ejemplos: io.1, io.exp1, io.aux
                // Offsets: io.N gives N-1, io.aux gives 2, and io.expN gives 3 + (N-1). For
                // example, io.exp2 with value 1 writes coil 1104 false, and io.aux with disable
                // writes coil 5402 true.
                if (cname.contains(".aux")) {
                    offset = 2;  // Offset base de AUX
                }
                else if (cname.contains(".exp")) {
                    // The first part that starts with exp and is longer than three characters
                    // decides the offset. A non-numeric suffix is logged and leaves offset at -1,
                    // so nothing is sent.
                    for (String p : parts) {
                        if (p.startsWith("exp") && p.length() > 3) {
                            try {
                                int expIndex = Integer.valueOf(p.substring(3)); 
                                offset = 3 + (expIndex - 1);
                            } catch (NumberFormatException e) {
                                if (isVerboseLog()) {
                                    messageLog(name + ": Error parsing exp index in " + cname);
                                }
                            }
                            break;
                        }
                    }
                } else {
                    String lastPart = parts[parts.length - 1];
                    // Only an all-digit last part counts, so io.x leaves offset at -1 and no coil
                    // is written.
                    if (lastPart.matches("\\d+")) { 
                        int ioIndex = Integer.valueOf(lastPart);
                        offset = ioIndex - 1; 
                    }
                }
                if (offset >= 0) {
                    int finalRegister = registerBase + offset;
                    userBase.modbusWriteSingleCoil(host, unitid, finalRegister, writeValue);
                    if (isVerboseLog()) {
                        messageLog(name + ": micro io command (" + cname + ")"
                                + " | val: " + value + " | register: " + finalRegister + " | coil: " + writeValue);
                    }
                }
            }
            
            /* Micro Line Control */
        } else if (cname.contains("line.") && model == 4) {
            
            int registerBase = 0;
            boolean writeValue = false;
            boolean isValidCommand = true;
            boolean isActivation = false;  

            // Values 1 and 0 address activation coils from 10000, with 1 written false and 0
            // written true. Disable and enable address coils from 10100, written true and false.
            if (value.equals("1")) {
                registerBase = 10000;
                writeValue = false;
                isActivation = true;
            } else if (value.equals("0")) {
                registerBase = 10000;
                writeValue = true;
                isActivation = true;
            } else if (value.equalsIgnoreCase("disable")) {
                registerBase = 10100;
                writeValue = true;
                isActivation = false;
            } else if (value.equalsIgnoreCase("enable")) {
                registerBase = 10100;
                writeValue = false;
                isActivation = false;
            } else {
                isValidCommand = false;
            }
            
            if (isValidCommand) {
                int offset = -1; 
                String[] parts = cname.split("\\."); 
                
                // Expansion lines come after the four main lines. Activation coils step 6 per
                // expansion and disable coils step 8. For example, line.exp2.l3 with value 1 gives
                // 10000 + 4 + 6 + 2 = 10012, and with disable gives 10100 + 4 + 8 + 2 = 10114.
                if (cname.contains(".exp")) {
                    int expIndex = 0;
                    int lineIndex = 0;
                    for (int i = 0; i < parts.length; i++) {
                        if (parts[i].startsWith("exp")) {
                            expIndex = Integer.valueOf(parts[i].replace("exp", ""));
                        } else if (parts[i].startsWith("l") && parts[i].length() > 1 && Character.isDigit(parts[i].charAt(1))) {
                            // The digit test after l keeps the leading part "line" from being read
                            // as a line number.
                            lineIndex = Integer.valueOf(parts[i].replace("l", ""));
                        }
                    }
                    if (expIndex > 0 && lineIndex > 0) {
                        if (isActivation) { 
                            offset = 4 + ((expIndex - 1) * 6) + (lineIndex - 1);
                        } else {
                            offset = 4 + ((expIndex - 1) * 8) + (lineIndex - 1);
                        }
                    }
                } else {
                    // Main lines map directly, so line.2 gives offset 1: coil 10001 for activation
                    // or 10101 for disable.
                    String lastPart = parts[parts.length - 1];
                    if (lastPart.matches("\\d+")) {
                        int lineIndex = Integer.valueOf(lastPart);
                        offset = lineIndex - 1;
                    }
                }

                if (offset >= 0) {
                    int finalRegister = registerBase + offset;
                    userBase.modbusWriteSingleCoil(host, unitid, finalRegister, writeValue);
                    if (isVerboseLog()) {
                        messageLog(name + ": micro line command (" + cname + ")"
                                + " | val: " + value + " | register: " + finalRegister + " | coil: " + writeValue);
                    }
                } else {
                    if (isVerboseLog()) {
                        messageLog(name + ": micro line command failed, invalid offset calculation for " + cname);
                    }
                }
            }
            
        /* Micro Terminal Control */
        } else if (model == 4 && (cname.startsWith("t") || cname.startsWith("exp") || cname.contains(".t") || cname.contains(".exp")) && (value.equalsIgnoreCase("enable") || value.equalsIgnoreCase("disable"))) {
            
            // Only enable and disable reach this branch; the coil is written true for disable and
            // false for enable. Names starting with line. never reach it for model 4, because the
            // line branch above already takes them.
            boolean isDisable = value.equalsIgnoreCase("disable");
            final int REG_EXP_BASE = 10204;
            // Main terminals t1 to t4 use coils 10200 to 10203. Expansion terminals start right
            // after, at 10204, with six per expansion.
            final int REG_MAIN_BASE = 10200;
            
            int register = -1;
            int expIndex = 0;
            int tIndex = 0;

            String[] parts = cname.split("\\.");
            
            // The parts may come in any order, so exp1.t2 and t2.exp1 parse alike. A bare t2
            // leaves expIndex at 0 and selects the main block.
            for (String p : parts) {
                if (p.startsWith("exp") && p.length() > 3) {
                    String num = p.substring(3);
                    if(num.matches("\\d+")) expIndex = Integer.valueOf(num);
                    
                } else if (p.startsWith("t") && p.length() > 1 && Character.isDigit(p.charAt(1))) {
                    String num = p.substring(1);
                    if(num.matches("\\d+")) tIndex = Integer.valueOf(num);
                }
            }
            
            if (tIndex > 0) {
                // For example, exp2.t3 gives 10204 + 6 + 2 = 10212, and t4 gives 10203. Without a
                // numeric t part, register stays at -1 and only the verbose failure log runs.
                if (expIndex == 0) {                    
                    register = REG_MAIN_BASE + (tIndex - 1);
                }                 
                else {                     
                    register = REG_EXP_BASE + ((expIndex - 1) * 6) + (tIndex - 1);
                } 
            }

            if (register != -1) {
                userBase.modbusWriteSingleCoil(host, unitid, register, isDisable);
                if (isVerboseLog()) {
                    messageLog(name + ": micro terminal T command (" + cname + ")" + " | val: " + value + " | exp: " + expIndex + " | t: " + tIndex + " | reg: " + register + " | coil: " + isDisable);
                }
            } else {
                if (isVerboseLog()) {
                    messageLog(name + ": micro terminal command failed, invalid parsing for " + cname);
                }
            }
        
        /* Panel reset */
        } else if (cname.equalsIgnoreCase("reset")) {
            // Only the exact value "1" writes true; any other value writes false to the same coil.
            userBase.modbusWriteSingleCoil(host, unitid, 21005, value.equals("1"));
            if (isVerboseLog()) {
                messageLog(name + ": reset command");
            }

        /* Panel Mute Control: mute/unmute */
        } else if (cname.equalsIgnoreCase("mute")) {
            // Value 1 writes false to coil 21002; any other value writes true.
            userBase.modbusWriteSingleCoil(host, unitid, 21002, !value.equals("1"));  // REVERSED LOGIC
            if (isVerboseLog()) {
                messageLog(name + ": mute command");
            }

        /* Panel Buzzer Control: buzzer on/off */
        } else if (cname.equalsIgnoreCase("buzzeroff")) {
            // Coil 21001 gets true only for value "1", using the same pattern as reset.
            userBase.modbusWriteSingleCoil(host, unitid, 21001, value.equals("1"));
            if (isVerboseLog()) {
                messageLog(name + ": buzzer off command");
            }

        /* Panel Pre-Alarm Control: pre alarm on/off */
        } else if (cname.equalsIgnoreCase("prealarmoff")) {
            // Coil 21004 gets true only for value "1".
            userBase.modbusWriteSingleCoil(host, unitid, 21004, value.equals("1"));
            if (isVerboseLog()) {
                messageLog(name + ": pre alarm off command");
            }

        /* Panel Patrol Mode Control: patrol on/off */
        } else if (cname.equalsIgnoreCase("patrol")) {
            // Coil 21003 gets true only for value "1".
            userBase.modbusWriteSingleCoil(host, unitid, 21003, value.equals("1"));
            if (isVerboseLog()) {
                messageLog(name + ": patrol mode on command");
            }

        /* Write directly to Coil Register */
        } else if (cname.startsWith("write.coil.register.")) {
            // write.coil.register.42 splits into four parts; the fourth, 42, is the coil address,
            // written true only for value "1".
            String register = cname.split("\\.")[3];
            userBase.modbusWriteSingleCoil(host, unitid, Integer.valueOf(register), value.equals("1"));
            if (isVerboseLog()) {
                messageLog(name + ": write coil register: " + register + " | value: " + value);
            }  
            
        }

    }

    /* AUXILIARY FUNCTIONS */
    
    /**
     * Compilation of names from inimprevidia.ini file.
     */
    private void loadNames() throws FileNotFoundException {
        // Reads the ini file line by line and publishes names for keys that start with this
        // driver's name followed by a dot, matched case-insensitively. With driver name fire,
        // "fire.z12 = Main hall" writes z12.name without events and, with gui on, sets that UI
        // value. Blank lines, comment lines, lines without = and keys for other drivers are
        // skipped.
        if (isVerboseLog()) {
            messageLog(name + ": loading inimprevidia.ini file");
        }
        File f = new File(FILE1);
        // A missing file returns without an exception, so init and loop carry on with names unset.
        if (!f.exists()) {
            if (isVerboseLog()) {
                messageLog(name + ": ini file not found: " + FILE1);
            }
            return;
        }
        Scanner sc = new Scanner(f);
        while (sc.hasNextLine()) {
            String next = sc.nextLine().trim();
            if (next.length() == 0 || next.startsWith("#") || next.startsWith("//")) {
                continue;
            }
            if (isVerboseLog()) {
                messageLog(name + ": line: " + next);
            }
            // Split at the first = only, so the name itself may contain = characters.
            String[] spl = next.split("=", 2);
            if (spl.length < 2) {
                continue;
            }
            // All whitespace inside the key is removed, so "fire. z12" still matches. The value
            // keeps its inner spaces and loses only leading and trailing ones.
            String fullKey = spl[0].replaceAll("\\s+", "");
            String n = spl[1].trim();
            String prefix = name + ".";
            if (fullKey.toLowerCase().startsWith(prefix.toLowerCase())) {
                // The prefix has the same length in either case, so the substring removes exactly
                // the part matched above and leaves, for example, z12.
                String dp = fullKey.substring(prefix.length());
                ioWriteNoEvents(dp + ".name", n);
                if (gui) {
                    uiSet(dp + ".name", "value", n);
                }
            }
        }
        sc.close();
    }

    /**
     * Every status and connection write in this class passes through here. startupevent picks
     * whether the base class raises events. Then, with gui on, "0" and "1" switch a pair of label
     * layers, name.1.label for 1 and name.0.label for 0, and any other value is set as the
     * element's value.
     */
    @Override
    protected void ioWrite(String name, String value) {
        if (!startupevent) {
            super.ioWriteNoEvents(name, value);
        } else {
            super.ioWrite(name, value);
        }
        if (gui) {
            // equals is called on value, so callers must pass a non-null string. Every call in
            // this class passes a literal or a built string.
            if (value.equals("0") || value.equals("1")) {
                uiSet(name + ".1.label", "visible", value.equals("1") ? "true" : "false");
                uiSet(name + ".0.label", "visible", value.equals("1") ? "false" : "true");
            } else {
                uiSet(name, "value", value);
            }
        }
    }

    /* ADDITIONAL FUNCTIONS */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits; for example, {0x04, 0x0A} gives "040A". Used so
     * the function code can be tested with startsWith("04") and whole replies can be logged.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF removes sign extension: byte 0x84, which Java holds as -124,
            // becomes 132, so both table indices are in range and the text is "84".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Weights the four flags 1, 2, 4 and 8. For example, bits 4 and 6 of the general status byte
     * set b0 and b2 and give "5".
     */
    private static String convertNibbleToDecimal(boolean b0, boolean b1, boolean b2, boolean b3) {
        int decimalValue = 0;
        if (b0) decimalValue += 1;  // 0x01 - 2^0
        if (b1) decimalValue += 2;  // 0x02 - 2^1
        if (b2) decimalValue += 4;  // 0x04 - 2^2
        if (b3) decimalValue += 8;  // 0x08 - 2^3
        return String.valueOf(decimalValue);
    }

    /**
     * Rounds the count up to whole hundreds: 1 gives 1, 200 gives 2 and 201 gives 3. The callers
     * turn that into 200-state blocks with (n + 1) / 2.
     */
    private static int divideAndRoundUp(int zonesNumber) {
        return (int) Math.ceil((double) zonesNumber / 100);  // 100 = registers number (100 registers = 200 zones)
    }
        
}
