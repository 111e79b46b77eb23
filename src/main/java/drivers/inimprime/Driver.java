/*
 * Polls a panel over Modbus TCP, publishes its partitions, zones, double zones, outputs and fault
 * flags as driver data points, and turns data point commands back into coil and register writes.
 * init reads and clamps the configuration, then works out how many 100-register reads each zone
 * and output range needs. loop calls the private readers in a fixed order; each decodes register
 * bits and publishes them through the overriding ioWrite, which skips unchanged values and mirrors
 * them to the GUI. The readers all add to loopErrorCounter, which loop zeroes first and checks
 * last to decide between sleeping out the polling period and counting a failed cycle toward
 * shutdown.
 */
package drivers.inimprime;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Holds the connection settings, polling cursors and error counters for one configured driver
 * instance; init writes the settings, and loop, the readers and command read them.
 */
public class Driver extends driverBase {


	/*
    Default tcp port
	 */
	public static final int DEFAULTSOCKETPORT=502;
	/*
    Size in messages of the commands queue
	 */
	public static final int COMMANDSQUEUESIZE=256;

	public static final boolean SHUTDOWNWHENSLAVE=true;

	/**
	 * Digit table for bytesToHex, indexed by a 4-bit nibble value 0..15, so output digits are
	 * uppercase.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	// Custom setup vars
	private String host=null;
	/**
	 * Modbus unit id sent with every request; nothing in the class reassigns it, so requests
	 * always go to unit 1.
	 */
	private int unitid=1;
	/**
	 * When true, ioWrite, end, loop and loadNames also update the matching UI widgets.
	 */
	private boolean gui=true;
	/**
	 * Read on every call of the overriding ioWrite, not only at startup: false makes every value
	 * published through it a no-event write.
	 */
	private boolean startupevent=true;
	private String name=null;
	/**
	 * Connection state: -1 before any result, 1 after a clean cycle, 0 after end; starting at -1
	 * lets both the first clean loop and the first end publish their state.
	 */
	private int online=-1;
	/**
	 * Target cycle length in ms, clamped by init to 1000..30000; loop sleeps only for the part the
	 * reads did not use.
	 */
	private int pollingtime=1000;
	private int zonesNumber = 1004;
	private int doublezonesNumber = 10;
	private int outputsNumber = 10;
	/**
	 * 1-based number of the next zone or double zone to publish; readZonesStatus and
	 * readDoubleZonesStatus both advance it across blocks, so loop resets it to 1 before each
	 * range.
	 */
	private int currentZone = 0;
	/**
	 * 1-based number of the next output to publish, advanced by readOutputsStatus across blocks
	 * and reset by loop.
	 */
	private int currentOutput = 0;
	/**
	 * Reads needed per range, ceil(count / 100), computed once in init after the counts are
	 * clamped.
	 */
	private int zonesIterations;
	private int doublezonesIterations;
	private int outputsIterations;
	/**
	 * Failed or rejected requests in the current cycle; each reader adds one per failed request,
	 * and loop zeroes it before the first read.
	 */
	private int loopErrorCounter = 0;
	private int loopErrorThreshold = 5;
	/**
	 * Consecutive failed cycles; a clean cycle resets it, and reaching loopErrorThreshold (5)
	 * calls end.
	 */
	private int loopErrors = 0;
	/**
	 * OR of the matching bit over every configured partition in the last readPartitions call;
	 * readPartitions clears them and loop publishes them only after a clean cycle.
	 */
	boolean globalPartitionAlarm = false;
	boolean globalPartitionTamperAlarm = false;
	boolean globalPartitionAlarmMemory = false;
	boolean globalPartitionTamperAlarmMemory = false;
	/**
	 * Names file path, resolved against the process working directory.
	 */
	private static String FILE1="./inimprime.ini";
	
	/**
     * This method is called only when a driver is created
     */
    public boolean init(String name, HashMap<String, String> config){    	
        // The base class must be initialised with the driver name before any logging or I/O below.
        super.init(name);
        this.name=name;        
        try {
        	// Without a port key the default 502 is appended, e.g. host panel and no port gives
        	// panel:502.
        	host=config.get("host")+":"+(config.get("port") != null ? config.get("port") : DEFAULTSOCKETPORT);
        } catch (Exception e) {
            errorLog(name+": ioServersOption format error ["+name+"] - host ignored");
        }

        String s;
        s=config.get("gui");
        if (s!=null) {
            try {
            	// parseBoolean does not throw; any text other than true, ignoring case, yields
            	// false.
            	gui=Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(name+": ioServersOption format error ["+name+"] - gui ignored");
            }
        }
        s=config.get("startupevents");
        if (s!=null) {
            try {
            	startupevent = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(name+": ioServersOption format error ["+name+"] - startupevents ignored");
            }
        }
        s=config.get("pollingtime");
        if (s!=null) {
            try {
            	pollingtime = Integer.parseInt(s);
            	// Out-of-range values are clamped, e.g. 500 becomes 1000 and 45000 becomes 30000;
            	// a non-number logs and keeps the default 1000.
            	if (pollingtime < 1000) pollingtime = 1000;
            	else if (pollingtime >= 30000) pollingtime = 30000;
            } catch (Exception e) {
                errorLog(name+": ioServersOption format error ["+name+"] - pollingtime ignored");
            }
        }
        s=config.get("zonesnumber");
        if (s!=null) {
            try {
            	// Clamped to 1..1004; a non-number keeps the default 1004.
            	zonesNumber = Integer.parseInt(s);
            	if (zonesNumber < 1) zonesNumber = 1;
            	else if (zonesNumber > 1004) zonesNumber = 1004;
            } catch (Exception e) {
                errorLog(name+": ioServersOption format error ["+name+"] - zonesnumber ignored");
            }
        }
        // The key is read as spelled here, doubleezonesnumber; values are clamped to 1..1004.
        s = config.get("doubleezonesnumber");
        if (s!=null) {
            try {
            	doublezonesNumber = Integer.parseInt(s);
            	if (doublezonesNumber < 1) doublezonesNumber = 1;
            	else if (doublezonesNumber > 1004) doublezonesNumber = 1004;
            } catch (Exception e) {
                errorLog(name+": ioServersOption format error ["+name+"] - zonesnumber ignored");
            }
        }
        s = config.get("outputsnumber");
        if (s!=null) {
            try {
            	// Clamped to 1..500, unlike the zone counts.
            	outputsNumber = Integer.parseInt(s);
            	if (outputsNumber < 1) outputsNumber = 1;
            	else if (outputsNumber > 500) outputsNumber = 500;
            } catch (Exception e) {
                errorLog(name+": ioServersOption format error ["+name+"] - zonesnumber ignored");
            }
        }
        
        // Each read covers at most 100 registers, e.g. 1004 zones need 11 reads, while the default
        // 10 double zones and 10 outputs need one each.
        zonesIterations = (int) Math.ceil(zonesNumber / 100.0);
        doublezonesIterations = (int) Math.ceil(doublezonesNumber / 100.0);
        outputsIterations = (int) Math.ceil(outputsNumber / 100.0);
        
        try {
			// A missing names file only logs in verbose mode; init still succeeds, and loop
			// retries the names on each switch to online.
			loadNames();
		} catch (FileNotFoundException e) {
			if (this.isVerboseLog()) messageLog(name+":" + " cannot load inimprime.ini file...");
		}
        loopErrors = 0;
        return true;
    }

    public boolean loop(){
        // Start time of the cycle, used below to subtract the read time from the polling period.
        long currentTimestampStart=System.currentTimeMillis();
        if (this.isVerboseLog()) messageLog(name+":" + " starting loop with errors: " + loopErrorCounter);
        // Zeroed here so only this cycle's failures decide the result; the readers never stop
        // early, so one cycle can add several errors.
        loopErrorCounter = 0;
        // Partition reading also resets and recomputes the global partition flags that are
        // published at the end of a clean cycle.
        readPartitions();
        
        readPanelOutputsStatus();
        readPanelFaultsStatus();
        // zonas, blocos de 100 registos
        int startZone = 0;
        // Zone registers start at 150. For 250 zones the three reads cover 150..250, 250..350 and
        // 350..400, the last one trimmed to 50 registers by the check below.
        int endZone = 100;
        currentZone = 1;
        for (int i = 0; i < zonesIterations; i++) {
        	// The first read is always 100 registers, even for a smaller count; the reader stops
        	// publishing once the cursor passes the configured count.
        	readZonesStatus(startZone + 150, endZone + 150);
        	startZone += 100;
        	endZone = startZone + 100;
        	if (endZone >= zonesNumber) {
        		endZone = zonesNumber;
        	}
        }
        // zonas duplas
        startZone = 0;
        endZone = 100;
        // Double zones start at register 1300 and reuse the currentZone cursor, so it is reset
        // again here after the zone range advanced it.
        currentZone = 1;
        for (int i = 0; i < doublezonesIterations; i++) {
        	// With the default 10 double zones this one read asks for registers 1300..1400, and
        	// only the first 10 entries are published.
        	readDoubleZonesStatus(startZone + 1300, endZone + 1300);
        	startZone += 100;
        	endZone = startZone + 100;
        	if (endZone >= doublezonesNumber) {
        		endZone = doublezonesNumber;
        	}
        }
        // saidas
        startZone = 0;
        endZone = 100;
        // Outputs start at register 2500 and use their own cursor.
        currentOutput = 1;
        for (int i = 0; i < outputsIterations; i++) {
        	readOutputsStatus(startZone + 2500, endZone + 2500);
        	startZone += 100;
        	endZone = startZone + 100;
        	if (endZone >= outputsNumber) {
        		endZone = outputsNumber;
        	}
        }
        // A cycle counts as clean only if every request above succeeded and returned function code
        // 3.
        if (loopErrorCounter == 0) {
            if (this.isVerboseLog()) messageLog(name+":" + " end of loop ok ");
            loopErrors = 0;
	        // Switching from -1 or 0 to online publishes the connection point, hides the
	        // connection widget and reloads the names file.
	        if(online <= 0){
	        	online = 1;
	         	ioWrite("connection","online");
	         	if (gui) uiSet("connection", "visible", "false");
		        try {
		 			loadNames();
		 		} catch (FileNotFoundException e) {
		 			if (this.isVerboseLog()) messageLog(name+":" + " cannot load inimprime.ini file...");
		 		}
		    }
	        
	        long looptime = System.currentTimeMillis() - currentTimestampStart;
    	    if (this.isVerboseLog()) messageLog(name+":" + " real polling time in ms: " + looptime + " |  user settings polling time: " + pollingtime);
    	    // The sleep makes each clean cycle last about pollingtime, e.g. reads taking 300 ms
    	    // with a 1000 ms setting sleep 700 ms; slower reads sleep nothing.
    	    if (looptime < pollingtime) {
    	    	if (this.isVerboseLog()) messageLog(name+":" + " waiting for ms: " + (pollingtime - looptime) );
    	    	sleep(pollingtime - looptime);
    	    }
    	    // Written after the sleep and only on clean cycles, so a failed cycle leaves the last
    	    // published global flags in place.
    	    ioWrite("global.partition.alarm", globalPartitionAlarm ? "1" : "0");
    	    ioWrite("global.partition.tamper", globalPartitionTamperAlarm ? "1" : "0");
    	    ioWrite("global.partition.alarmmemory", globalPartitionAlarmMemory ? "1" : "0");
    	    ioWrite("global.partition.tampermemory", globalPartitionTamperAlarmMemory ? "1" : "0");

        	return true;
        } else {
        	// loopErrors is not reset after end, so every later failed cycle calls end again,
        	// which does nothing while online is already 0.
        	loopErrors++;
        	if (this.isVerboseLog()) messageLog(name+":" + " number of loops with error " + loopErrors);
        	if (loopErrors >= loopErrorThreshold) {
        		if (this.isVerboseLog()) messageLog(name+":" + " too many read errors, quit driver");
        		end();
        	}
        	// Failed cycles wait a fixed 30 s before returning false, whatever pollingtime is set
        	// to.
        	sleep(30000);
        	return false;
        }        
    }
    
    private void readPartitions() {
        // Reads 30 holding registers starting at address 1, one register per partition.
        byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, 1, 30);
        String responseHex;
        boolean bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7;
        byte highByte, lowByte;
        int index = 1;
        // Cleared before the request, so a failed read leaves all four global flags false for this
        // cycle.
        globalPartitionAlarm = false;
    	globalPartitionTamperAlarm = false;
    	globalPartitionAlarmMemory = false;
    	globalPartitionTamperAlarmMemory = false;
        
        if (response != null) {
        	responseHex = bytesToHex(response);
            if (this.isVerboseLog()) messageLog(name+":" + " " + " partitition status read: " + responseHex + " | response length: " + response.length);
            
            // The hex text starts with 03 only when byte 0 is 0x03, the Modbus
            // read-holding-registers function code; any other first byte counts as an error.
            if (responseHex.startsWith("03")) {
            	// The extra i++ in the body makes i visit 3, 5, 7 and so on, so each pass reads
            	// one register as high byte at i-1 and low byte at i, with data starting at index
            	// 2.
            	for (int i = 3; i <= response.length; i++) {
            		lowByte = response[i];
            		highByte = response[i-1];
            		//Configuração
            		bit0 = (highByte & 0b00000001) != 0;
            		bit1 = (highByte & 0b00000010) != 0;
            		ioWrite("partition."+ index +".noconf", bit1 ? "1" : "0");
            		
                	//Integridade
            		// Se partição desconfigurada ignora consulta de estado
            		if (!bit1) {
            		// For an unconfigured partition only noconf is written, so its state points
            		// keep their last values and it adds nothing to the global flags.
            		ioWrite("partition."+ index +".disarmed", bit0 ? "1" : "0");
            		
            		// Low byte bits 0..7 map in order to alarm, tamper, ready, alarmmemory,
            		// tampermemory, away, stay and instant.
            		bit0 = (lowByte & 0b00000001) != 0;
            		bit1 = (lowByte & 0b00000010) != 0;
            		bit2 = (lowByte & 0b00000100) != 0;
            		bit3 = (lowByte & 0b00001000) != 0;
            		bit4 = (lowByte & 0b00010000) != 0;
            		bit5 = (lowByte & 0b00100000) != 0;
            		bit6 = (lowByte & 0b01000000) != 0;
            		bit7 = (lowByte & 0b10000000) != 0;
            		ioWrite("partition."+ index +".alarm", bit0 ? "1" : "0");
            		if (bit0) globalPartitionAlarm = true;
            		ioWrite("partition."+ index +".tamper", bit1 ? "1" : "0");
            		if (bit1) globalPartitionTamperAlarm = true;
	            	ioWrite("partition."+ index +".ready", bit2 ? "1" : "0");
	            	ioWrite("partition."+ index +".alarmmemory", bit3 ? "1" : "0");
	            	if (bit3) globalPartitionAlarmMemory = true;
	            	ioWrite("partition."+ index +".tampermemory", bit4 ? "1" : "0");
	            	if (bit4) globalPartitionTamperAlarmMemory = true;
	            	ioWrite("partition."+ index +".away", bit5 ? "1" : "0");
	            	ioWrite("partition."+ index +".stay", bit6 ? "1" : "0");
	            	ioWrite("partition."+ index +".instant", bit7 ? "1" : "0");
            		}
            		// Incrementa partição
	            	i++;
            		// Partition numbers follow register order, starting at 1.
            		index++;
            	}
            } else {
            	if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                // Any reply not starting with 0x03 adds one error, so the cycle ends as failed.
                loopErrorCounter++;
            }
        } else {
        	if (this.isVerboseLog()) messageLog(name+":" + " " + " no MODBUS TCP response");
            loopErrorCounter++;
        }
    }
    
    private void readPanelOutputsStatus() {
        // Reads the single register 3700.
        byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, 3700, 1);
        String responseHex;
        boolean bit0, bit1, bit2, bit3, bit4;
        byte lowByte;
        
        if (response != null) {
        	responseHex = bytesToHex(response);
            if (this.isVerboseLog()) messageLog(name+":" + " " + " panel outputs read: " + responseHex + " | response length: " + response.length);
            
            if (responseHex.startsWith("03")) {
        		//o primeiro 0 é ignorado
        		lowByte = response[3];
        		// Low byte bits 0..4 map in order to relay, oc1, oc2, aux1 and aux2; the high byte
        		// is not read.
        		bit0 = (lowByte & 0b00000001) != 0;
        		bit1 = (lowByte & 0b00000010) != 0;
        		bit2 = (lowByte & 0b00000100) != 0;
        		bit3 = (lowByte & 0b00001000) != 0;
        		bit4 = (lowByte & 0b00010000) != 0;
        		
            	ioWrite("panel.output.relay", bit0 ? "1" : "0");
            	ioWrite("panel.output.oc1", bit1 ? "1" : "0");
            	ioWrite("panel.output.oc2", bit2 ? "1" : "0");
            	ioWrite("panel.output.aux1", bit3 ? "1" : "0");
            	ioWrite("panel.output.aux2", bit4 ? "1" : "0");            		
            } else {            		
        		if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
        } else {
        	if (this.isVerboseLog()) messageLog(name+":" + " " + " no MODBUS TCP response");
            loopErrorCounter++;
        }
    }
    
    private void readPanelFaultsStatus() {
        // First of three single-register reads (4100, 4102, 4104), each decoded on its own; every
        // failed read adds one error, so this call can add up to three.
        byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, 4100, 1);
        String responseHex;
        boolean bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7;
        byte lowByte, highByte;
        
        if (response != null) {
        	responseHex = bytesToHex(response);
            if (this.isVerboseLog()) messageLog(name+":" + " " + " panel faults read 1: " + responseHex + " | response length: " + response.length);
            
            if (responseHex.startsWith("03")) {
        		// Each reply holds one register, high byte at index 2 and low byte at index 3.
        		lowByte = response[3];
        		highByte = response[2];
        		bit0 = (lowByte & 0b00000001) != 0;
        		bit1 = (lowByte & 0b00000010) != 0;
        		bit2 = (lowByte & 0b00000100) != 0;
        		bit3 = (lowByte & 0b00001000) != 0;
        		bit4 = (lowByte & 0b00010000) != 0;
        		bit5 = (lowByte & 0b00100000) != 0;
        		bit6 = (lowByte & 0b01000000) != 0;
        		bit7 = (lowByte & 0b10000000) != 0;
            	// In this word, low byte bits 2..7 and high byte bits 0..7 are published.
            	ioWrite("panel.fault.lowbattery", bit2 ? "1" : "0");
            	ioWrite("panel.fault.mainsfailure", bit3 ? "1" : "0");
            	ioWrite("panel.fault.tellinedown", bit4 ? "1" : "0");
            	ioWrite("panel.fault.jamming", bit5 ? "1" : "0");
            	ioWrite("panel.fault.lowbatterywls", bit6 ? "1" : "0");
            	ioWrite("panel.fault.wlszoneloss", bit7 ? "1" : "0");
        		bit0 = (highByte & 0b00000001) != 0;
        		bit1 = (highByte & 0b00000010) != 0;
        		bit2 = (highByte & 0b00000100) != 0;
        		bit3 = (highByte & 0b00001000) != 0;
        		bit4 = (highByte & 0b00010000) != 0;
        		bit5 = (highByte & 0b00100000) != 0;
        		bit6 = (highByte & 0b01000000) != 0;
        		bit7 = (highByte & 0b10000000) != 0;
            	ioWrite("panel.fault.nexus", bit0 ? "1" : "0");
            	ioWrite("panel.fault.detectordusty", bit1 ? "1" : "0");
            	ioWrite("panel.fault.zone", bit2 ? "1" : "0");
            	ioWrite("panel.fault.sounder", bit3 ? "1" : "0");
            	ioWrite("panel.fault.powersupply", bit4 ? "1" : "0");
            	ioWrite("panel.fault.wlskeypad", bit5 ? "1" : "0");
            	ioWrite("panel.fault.losstampongoing", bit6 ? "1" : "0");
            	ioWrite("panel.fault.internetconn", bit7 ? "1" : "0");
            } else {            		
        		if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
        } else {
        	if (this.isVerboseLog()) messageLog(name+":" + " " + " no MODBUS TCP response");
            loopErrorCounter++;
        }
        
        // Second fault word: the low byte holds the overvoltage and undervoltage flags, the high
        // byte the short-circuit and overcurrent flags.
        response = userBase.modbusReadHoldingRegisters(host, unitid, 4102, 1);
        if (response != null) {
        	responseHex = bytesToHex(response);
            if (this.isVerboseLog()) messageLog(name+":" + " " + " panel faults read 2: " + responseHex + " | response length: " + response.length);
            
            if (responseHex.startsWith("03")) {
        		lowByte = response[3];
        		highByte = response[2];
        		bit0 = (lowByte & 0b00000001) != 0;
        		bit1 = (lowByte & 0b00000010) != 0;
        		bit2 = (lowByte & 0b00000100) != 0;
        		bit3 = (lowByte & 0b00001000) != 0;
        		bit4 = (lowByte & 0b00010000) != 0;
        		bit5 = (lowByte & 0b00100000) != 0;
        		bit6 = (lowByte & 0b01000000) != 0;
        		bit7 = (lowByte & 0b10000000) != 0;
            	ioWrite("panel.fault.overvoltagea1", bit0 ? "1" : "0");
            	ioWrite("panel.fault.overvoltagea2", bit1 ? "1" : "0");
            	ioWrite("panel.fault.overvoltagea3", bit2 ? "1" : "0");
            	ioWrite("panel.fault.overvoltagebus", bit3 ? "1" : "0");
            	ioWrite("panel.fault.undervoltagea1", bit4 ? "1" : "0");
            	ioWrite("panel.fault.undervoltagea2", bit5 ? "1" : "0");
            	ioWrite("panel.fault.undervoltagea3", bit6 ? "1" : "0");
            	ioWrite("panel.fault.undervoltagebus", bit7 ? "1" : "0");
        		bit0 = (highByte & 0b00000001) != 0;
        		bit1 = (highByte & 0b00000010) != 0;
        		bit2 = (highByte & 0b00000100) != 0;
        		bit3 = (highByte & 0b00001000) != 0;
        		bit4 = (highByte & 0b00010000) != 0;
        		bit5 = (highByte & 0b00100000) != 0;
        		bit6 = (highByte & 0b01000000) != 0;
        		bit7 = (highByte & 0b10000000) != 0;
            	ioWrite("panel.fault.shorta1", bit0 ? "1" : "0");
            	ioWrite("panel.fault.shorta2", bit1 ? "1" : "0");
            	ioWrite("panel.fault.shorta3", bit2 ? "1" : "0");
            	ioWrite("panel.fault.shortabus", bit3 ? "1" : "0");
            	ioWrite("panel.fault.overcurrenta1", bit4 ? "1" : "0");
            	ioWrite("panel.fault.overcurrenta2", bit5 ? "1" : "0");
            	ioWrite("panel.fault.overcurrenta3", bit6 ? "1" : "0");
            	ioWrite("panel.fault.overcurrentbus", bit7 ? "1" : "0");
            } else {            		
        		if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
        } else {
        	if (this.isVerboseLog()) messageLog(name+":" + " " + " no MODBUS TCP response");
            loopErrorCounter++;
        }
        
        // Third fault word: the low byte is fully mapped, but only high byte bits 0..4 are
        // published.
        response = userBase.modbusReadHoldingRegisters(host, unitid, 4104, 1);
        if (response != null) {
        	responseHex = bytesToHex(response);
            if (this.isVerboseLog()) messageLog(name+":" + " " + " panel faults read 3: " + responseHex + " | response length: " + response.length);
            
            if (responseHex.startsWith("03")) {
        		lowByte = response[3];
        		highByte = response[2];
        		bit0 = (lowByte & 0b00000001) != 0;
        		bit1 = (lowByte & 0b00000010) != 0;
        		bit2 = (lowByte & 0b00000100) != 0;
        		bit3 = (lowByte & 0b00001000) != 0;
        		bit4 = (lowByte & 0b00010000) != 0;
        		bit5 = (lowByte & 0b00100000) != 0;
        		bit6 = (lowByte & 0b01000000) != 0;
        		bit7 = (lowByte & 0b10000000) != 0;
            	ioWrite("panel.fault.panelsnatch", bit0 ? "1" : "0");
            	ioWrite("panel.fault.paneltamper", bit1 ? "1" : "0");
            	ioWrite("panel.fault.internet", bit2 ? "1" : "0");
            	ioWrite("panel.fault.maintenance", bit3 ? "1" : "0");
            	ioWrite("panel.fault.programmingstatus", bit4 ? "1" : "0");
            	ioWrite("panel.fault.smartlogospresence", bit5 ? "1" : "0");
            	ioWrite("panel.fault.batteryresist", bit6 ? "1" : "0");
            	ioWrite("panel.fault.batteryshort", bit7 ? "1" : "0");
        		bit0 = (highByte & 0b00000001) != 0;
        		bit1 = (highByte & 0b00000010) != 0;
        		bit2 = (highByte & 0b00000100) != 0;
        		bit3 = (highByte & 0b00001000) != 0;
        		bit4 = (highByte & 0b00010000) != 0;
        		bit5 = (highByte & 0b00100000) != 0;
        		bit6 = (highByte & 0b01000000) != 0;
        		bit7 = (highByte & 0b10000000) != 0;
            	ioWrite("panel.fault.batterydisconnected", bit0 ? "1" : "0");
            	ioWrite("panel.fault.powersupplyoverload", bit1 ? "1" : "0");
            	ioWrite("panel.fault.powersupplyoverten", bit2 ? "1" : "0");
            	ioWrite("panel.fault.powersupplyunderten", bit3 ? "1" : "0");
            	ioWrite("panel.fault.heartfault", bit4 ? "1" : "0");
            } else {            		
        		if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
        } else {
        	if (this.isVerboseLog()) messageLog(name+":" + " " + " no MODBUS TCP response");
            loopErrorCounter++;
        }
    }
    
    private void readZonesStatus(int regStart, int regStop) {
    	byte[] response;
    	String responseHex;
    	int regInterval;
    	int i;
    	byte lowByte;
    	boolean bit0, bit1, bit2, bit3, bit4, bit5, bit6;
    	
    	// Register count for this request, e.g. 150..250 asks for 100 registers.
    	regInterval = regStop - regStart;    	
    	if (this.isVerboseLog()) messageLog(name+":" + " read zones status from register: " + regStart + " to register: " + regStop + ", which means a total of: " + regInterval + " registers");	   		
		response = userBase.modbusReadHoldingRegisters(host, unitid, regStart, regInterval);
		if (response != null) {
    		responseHex = bytesToHex(response);
    		if (this.isVerboseLog()) messageLog(name+":" + " zones register read: " + responseHex);
    		if (responseHex.startsWith("03")) {
    			// The extra i++ makes i visit only odd indexes, so only the low byte of each
    			// register is decoded.
    			for (i = 3; i < response.length; i++) {
    				lowByte = response[i];
    				// Bit 6 marks the zone as not configured; only configured zones get bits 0..5
    				// published.
    				bit6 = (lowByte & 0b01000000) != 0;
    				ioWrite("zone."+ currentZone +".noconf", bit6 ? "1" : "0");
            		
                	//Integridade
            		// Se zona desconfigurada ignora consulta de estado
            		if (!bit6) {
    					
            		bit0 = (lowByte & 0b00000001) != 0;
            		bit1 = (lowByte & 0b00000010) != 0;
            		bit2 = (lowByte & 0b00000100) != 0;
            		bit3 = (lowByte & 0b00001000) != 0;
            		bit4 = (lowByte & 0b00010000) != 0;
            		bit5 = (lowByte & 0b00100000) != 0;
            		// Low byte bits 0..5 map in order to alarm, tamper, ready, alarmmemory,
            		// tampermemory and bypassed.
            		ioWrite("zone."+ currentZone +".alarm", bit0 ? "1" : "0");
            		ioWrite("zone."+ currentZone +".tamper", bit1 ? "1" : "0");
	            	ioWrite("zone."+ currentZone +".ready", bit2 ? "1" : "0");
	            	ioWrite("zone."+ currentZone +".alarmmemory", bit3 ? "1" : "0");
	            	ioWrite("zone."+ currentZone +".tampermemory", bit4 ? "1" : "0");
	            	ioWrite("zone."+ currentZone +".bypassed", bit5 ? "1" : "0");
            		
        			}
    				i++;
    				currentZone++;
    				// Stops once the cursor passes zonesNumber, so entries of a full 100-register
    				// first block beyond the configured count are never published.
    				if (currentZone > zonesNumber) break;
    			}            			
    		} else {
    			if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
		} else {
			if (this.isVerboseLog()) messageLog(name+":" + " no MODBUS TCP response");
            loopErrorCounter++;
		}
    }
    
    /**
     * Uses the same byte layout as readZonesStatus but publishes dzone points and stops at
     * doublezonesNumber, advancing the shared currentZone cursor.
     */
    private void readDoubleZonesStatus(int regStart, int regStop) {
    	byte[] response;
    	String responseHex;
    	int regInterval;
    	int i;
    	byte lowByte;
    	boolean bit0, bit1, bit2, bit3, bit4, bit5, bit6;
    	
    	regInterval = regStop - regStart;    	
    	if (this.isVerboseLog()) messageLog(name+":" + " read double zones status from register: " + regStart + " to register: " + regStop + ", which means a total of: " + regInterval + " registers");	   		
		response = userBase.modbusReadHoldingRegisters(host, unitid, regStart, regInterval);
		if (response != null) {
    		responseHex = bytesToHex(response);
    		if (this.isVerboseLog()) messageLog(name+":" + " double zones register read: " + responseHex);
    		if (responseHex.startsWith("03")) {
    			for (i = 3; i < response.length; i++) {
    				lowByte = response[i];
    				// Bit 6 marks the double zone as not configured; bits 0..5 carry the same
    				// meanings as for zones.
    				bit6 = (lowByte & 0b01000000) != 0;
    				ioWrite("dzone."+ currentZone +".noconf", bit6 ? "1" : "0");
            		
                	//Integridade
            		// Se zona desconfigurada ignora consulta de estado
            		if (!bit6) {
    					
            		bit0 = (lowByte & 0b00000001) != 0;
            		bit1 = (lowByte & 0b00000010) != 0;
            		bit2 = (lowByte & 0b00000100) != 0;
            		bit3 = (lowByte & 0b00001000) != 0;
            		bit4 = (lowByte & 0b00010000) != 0;
            		bit5 = (lowByte & 0b00100000) != 0;
            		ioWrite("dzone."+ currentZone +".alarm", bit0 ? "1" : "0");
            		ioWrite("dzone."+ currentZone +".tamper", bit1 ? "1" : "0");
	            	ioWrite("dzone."+ currentZone +".ready", bit2 ? "1" : "0");
	            	ioWrite("dzone."+ currentZone +".alarmmemory", bit3 ? "1" : "0");
	            	ioWrite("dzone."+ currentZone +".tampermemory", bit4 ? "1" : "0");
	            	ioWrite("dzone."+ currentZone +".bypassed", bit5 ? "1" : "0");
            		
        			}
    				i++;
    				currentZone++;
    				// With the default count of 10, publishing stops after dzone.10 even though
    				// 100 registers were requested.
    				if (currentZone > doublezonesNumber) break;
    			}            			
    		} else {
    			if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
		} else {
			if (this.isVerboseLog()) messageLog(name+":" + " no MODBUS TCP response");
            loopErrorCounter++;
		}
    }
    
    private void readOutputsStatus(int regStart, int regStop) {
    	byte[] response;
    	String responseHex;
    	int regInterval;
    	int i;
    	byte highByte, lowByte;
    	boolean bit0;
    	
    	regInterval = regStop - regStart;    	
    	if (this.isVerboseLog()) messageLog(name+":" + " read output status from register: " + regStart + " to register: " + regStop + ", which means a total of: " + regInterval + " registers");	   		
		response = userBase.modbusReadHoldingRegisters(host, unitid, regStart, regInterval);
		if (response != null) {
    		responseHex = bytesToHex(response);
    		if (this.isVerboseLog()) messageLog(name+":" + " output register read: " + responseHex);
    		if (responseHex.startsWith("03")) {
    			// Each pass reads one register, high byte at i-1 and low byte at i.
    			for (i = 3; i < response.length; i++) {
    				lowByte = response[i];
            		highByte = response[i-1];
            		//Configuração
            		bit0 = (highByte & 0b00000001) != 0;
    				ioWrite("output."+ currentOutput +".noconf", bit0 ? "1" : "0");
            		
            		// Se output desconfigurado ignora
            		if (!bit0) {
            			// Publishes the low byte as signed decimal text, e.g. 0x05 gives 5, and
            			// bytes above 0x7F give negative text such as -1 for 0xFF.
            			ioWrite("output."+ currentOutput, String.valueOf(lowByte));
        			}
            		
    				i++;
    				currentOutput++;
    				// Stops once the cursor passes outputsNumber.
    				if (currentOutput > outputsNumber) break;
    			}            			
    		} else {
    			if (this.isVerboseLog()) messageLog(name+":" + " response error code: " + responseHex);
                loopErrorCounter++;
            }
		} else {
			if (this.isVerboseLog()) messageLog(name+":" + " no MODBUS TCP response");
            loopErrorCounter++;
		}
    }
    
 
    /**
     * Only the first call after going online, or the first call ever while online is -1, publishes
     * offline and shows the connection widget; later calls just return true.
     */
    public boolean end(){
        if (online != 0){
            online=0;
            ioWrite("connection","offline");
            if (gui) uiSet("connection", "visible", "true");
        }
        return true;
    }

    /**
     * Returns an empty string for every request; user requests cause no I/O.
     */
    public String user(String session, String user, String id, HashMap<String, String> fields) {
        return "";
    }

    /**
     * Each data point name pattern is checked in its own if, so one name is matched against every
     * pattern; non-numeric number segments throw NumberFormatException, which is not caught here.
     */
    public void command(String cname, String value) {
    	int zoneC;
    	int registerC;
    	boolean state;
    	int outputC;
    	int partitionC;
    	
    	if (this.isVerboseLog()) messageLog(name+":" + " command: " + cname + " / value: " + value);
    	
    	// contains("zone.") would also match dzone names, so those are excluded here and handled
    	// by the next block.
    	if (cname.contains("zone.") && !cname.contains("dzone.")) {
    		if (cname.endsWith(".bypassed")) {
    			if ("1".equals(value) || "0".equals(value)) {
    				// The number is the second dot-separated segment, e.g. zone.12.bypassed gives
    				// 12.
    				zoneC = Integer.parseInt(cname.split("\\.")[1]);
    				// Coil = zone + 9999, so zone.12.bypassed writes coil 10011; value 1 sets it,
    				// 0 clears it, and any other value is ignored.
    				registerC = zoneC + 9999;
    				state = "1".equals(value) ? true : false;
    				userBase.modbusWriteSingleCoil(this.host, this.unitid, registerC, state);
    				if (this.isVerboseLog()) messageLog(name+":" + " zone "+ zoneC +" | register: "+registerC+" | bypass command | value: "+value);
    			}
    		}
    	}
    	if (cname.contains("dzone.")) {
    		if (cname.endsWith(".bypassed")) {
    			if ("1".equals(value) || "0".equals(value)) {
    				zoneC = Integer.parseInt(cname.split("\\.")[1]);
    				// Coil = double zone + 11199, e.g. dzone.3.bypassed writes coil 11202.
    				registerC = zoneC + 11199;
    				state = "1".equals(value) ? true : false;
    				userBase.modbusWriteSingleCoil(this.host, this.unitid, registerC, state);
    				if (this.isVerboseLog()) messageLog(name+":" + " double zone "+ zoneC +" | register: "+registerC+" | bypass command | value: "+value);
    			}
    		}
    	}
    	// Any name starting with output. matches, whatever follows the number.
    	if (cname.startsWith("output.")) {
			if ("1".equals(value) || "0".equals(value)) {
				outputC = Integer.parseInt(cname.split("\\.")[1]);
				// Coil = output + 12999, e.g. output.4 with value 1 sets coil 13003.
				registerC = outputC + 12999;
				state = "1".equals(value) ? true : false;
				userBase.modbusWriteSingleCoil(this.host, this.unitid, registerC, state);
				if (this.isVerboseLog()) messageLog(name+":" + " output "+ outputC +" | register: "+registerC+" | command value: "+value);
			}
    	}
    	if (cname.contains("partition.")) {
			if ("away".equals(value) || "stay".equals(value) || "instant".equals(value) || "disarm".equals(value) || "reset".equals(value)) {
				partitionC = Integer.parseInt(cname.split("\\.")[1]);
				// Register = partition + 19999, e.g. partition.2 with stay writes 20001.
				registerC = partitionC + 19999;
				// Each action is written as one big-endian register value: away 1, stay 2, instant
				// 3, disarm 4, reset 5.
				if ("away".equals(value)) userBase.modbusWriteSingleRegister(this.host, this.unitid, registerC, new byte[]{0,1});
				else if ("stay".equals(value)) userBase.modbusWriteSingleRegister(this.host, this.unitid, registerC, new byte[]{0,2});
				else if ("instant".equals(value)) userBase.modbusWriteSingleRegister(this.host, this.unitid, registerC, new byte[]{0,3});
				else if ("disarm".equals(value)) userBase.modbusWriteSingleRegister(this.host, this.unitid, registerC, new byte[]{0,4});
				else if ("reset".equals(value)) userBase.modbusWriteSingleRegister(this.host, this.unitid, registerC, new byte[]{0,5});
				if (this.isVerboseLog()) messageLog(name+":" + " partition "+ partitionC +" | register: "+registerC+" | command value: "+value);
			}
    	}  	
    }
    
    /**
     * Renders the full stack trace of ex into a string for the log.
     */
    public static String getException(Exception ex) {
       StringWriter sw = new StringWriter();
       PrintWriter pw = new PrintWriter(sw);
       ex.printStackTrace(pw);
       return sw.toString(); // stack trace as a string
    }
    
    /**
     * Reads lines of the form driver.point = label and publishes each label as the point's .name
     * value, without events.
     */
    private void loadNames() throws FileNotFoundException {
    	String next;
    	String dp;
    	String[] spl;
    	Scanner sc;
    	String[] spl2;
    	String n;
    	
    	if (this.isVerboseLog()) messageLog(name+":" + " " + " loading inimprime.ini file");
		// A missing file throws here, outside the try, so callers handle FileNotFoundException;
		// errors after the file is open are only logged.
		sc = new Scanner(new File(FILE1));

		try {
			// Splits on newline only; a trailing carriage return from CRLF files is removed later
			// by the trim of the value.
			sc.useDelimiter("(\\n)");
			while (sc.hasNext()) {
				next = sc.next();
				// Skips lines of one character or less, such as blank lines, and lines starting
				// with #.
				if (next.length() > 1 && !next.startsWith("#") && next != null) {	
					if (this.isVerboseLog()) messageLog(name+":" + " " + " line: " + next + " | length: " + next.length());	   		
        			// Only the text between the first and second = becomes the label, e.g. a = b =
        			// c yields b.
        			spl = next.split("=");
        			if (spl.length < 2) continue;
        			// All whitespace is removed from the key, so alarm . zone.3 becomes
        			// alarm.zone.3.
        			dp = spl[0].replaceAll("\\s+","");
        			n = spl[1].trim();
        			spl2 = dp.split("\\.");
        			// Only keys whose first segment equals this driver's name, ignoring case, are
        			// used; with name alarm, alarm.zone.3 = Kitchen writes zone.3.name as Kitchen.
        			if (name.equalsIgnoreCase(spl2[0])) {
        				dp = dp.replace(name+".", "");
        				// Written without events and not through the overriding ioWrite, so name
        				// points skip the change check and the label toggling.
        				ioWriteNoEvents(dp+".name", n);
        				if (gui) uiSet(dp+".name", "value", n);
        			}
				}
			}
		} catch (Exception e) {
			if (this.isVerboseLog()) messageLog(name+":" + " error reading inimprime.ini file " + getException(e));				
		} 
		// Runs after the try and catch, so the scanner is closed whether reading succeeds or an
		// exception is logged.
		sc.close();
	}
    
    /**
     * Every decoded value passes through here: the value is written only when it differs from the
     * stored one, and the GUI gets label toggles for 0 and 1 or the raw value otherwise.
     */
    protected void ioWrite(String dp, String value) {
    	String oldvalue;
    	try {
			// The stored point is addressed by the full name, driver name and dot prefixed, while
			// writes use the driver-relative dp.
			oldvalue=userBase.ioGet(name+"."+dp);
			// An unchanged value causes no write and no UI update, so polling does not repeat
			// events every cycle.
			if (!oldvalue.equals(value)) {
				if(!startupevent) {
					super.ioWriteNoEvents(dp, value);
		    	} else {
		    		super.ioWrite(dp, value);
		    	}
				if (gui) {
	    			// Binary values show the dp.1.label or dp.0.label widget and hide the other;
	    			// any other value is set as the dp widget's value.
	    			if (value.equals("0") || value.equals("1")) {
	    				if (value.equals("1")) {
	    					uiSet(dp+".1.label","visible","true");
		    				uiSet(dp+".0.label","visible","false");
	    				} else {
	    					uiSet(dp+".1.label","visible","false");
		    				uiSet(dp+".0.label","visible","true");
	    				}
	    			} else uiSet(dp,"value",value);
	    		}
			}
		} catch (Exception e) {
			// If the lookup or the comparison throws, the value is written and shown without
			// comparison, using the same event and GUI rules.
			if(!startupevent) {
				super.ioWriteNoEvents(dp, value);
	    	} else {
	    		super.ioWrite(dp, value);
	    	}
			if (gui) {
    			if (value.equals("0") || value.equals("1")) {
    				if (value.equals("1")) {
    					uiSet(dp+".1.label","visible","true");
	    				uiSet(dp+".0.label","visible","false");
    				} else {
    					uiSet(dp+".1.label","visible","false");
	    				uiSet(dp+".0.label","visible","true");
    				}
    			} else uiSet(dp,"value",value);
    		}
		}
	}
    
    /**
     * Turns each byte into two uppercase hex digits, e.g. {0x03, 0x1A} gives 031A; an empty array
     * gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF makes negative bytes 0..255, so both nibble indexes fall within
            // 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
