/*
 * Polls a Modbus device panel by panel and accepts reset and silence commands. init reads the io
 * options into fields and loads names from teledata.ini. Each loop call handles one panel, then
 * advances currentPanelIndex. Once the index wraps past panelsNumber, loop re-checks names and
 * writes the connection state from readError. command writes a panel address to register 13
 * (reset) or 12 (silence), holds it for one second, then clears it.
 *
 * Polls a fire panel over MODBUS TCP and mirrors each loop's condition into I/O data points and,
 * when enabled, UI objects. readCumulativeStatus walks panels 1 to panelsNumber and reads one
 * block of 16 holding registers per panel. For each of the first loopsNumber registers it
 * publishes the raw value plus eight mutually exclusive status points. Writes happen only when the
 * value differs from the one stored under the loop's value key, so an unchanged loop costs one
 * lookup and nothing more. A failed or rejected read sets online and readError, and both stay set
 * after the method returns.
 *
 * Polls one panel's holding registers and turns each register into a sensor state. For each loop
 * it makes three reads at the configured host and unit id, of 100, 100 and 40 registers, so 240
 * consecutive registers become sensors 1 to 240 of that loop. Each byte pair of a response is
 * decoded into a number. Only when that number differs from the value stored under the sensor's
 * name does the code write the value, twelve status flags with exactly one at 1 and, when gui is
 * set, the visibility of twelve matching indicators. A missing or unexpected response marks the
 * driver offline through the online and readError fields.
 *
 * Keeps datapoint labels in sync with the teledata.ini file and also offers byte/hex conversion
 * helpers. checkNames compares the file's modification time with the last one it saw and calls
 * loadNames only when the two differ. loadNames then writes a label for each datapoint whose key
 * prefix matches this driver's name.
 */
package drivers.teledata;

import com.raldabex.driverBase;
import com.raldabex.userBase;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 502;

	public static final int COMMANDSQUEUESIZE = 256;

	public static final boolean SHUTDOWNWHENSLAVE = true;
	
	private String host = null;

	private int unitid = 1;
	
	private boolean gui = true;
	
	private boolean startupevent = true;

	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	private String name = null;
	
	private int online = -1;

	private int currentPanelIndex = 1;
	
	private int loopsNumber = 1;
	private int panelsNumber = 1;
	
    /**
     * Panel 1 starts at startRegPanel1; panel 2 and above start at startRegPanel2 plus 4000
     * registers for each panel after the second.
     */
    private int startRegPanel1 = 9000;

    private int startRegPanel2 = 17000;
    
    private boolean readError = false;
    
    static String FILE1 = "./teledata.ini";
    
    private boolean fileCheck = false;

    public boolean init(String name, HashMap<String, String> ioOptions) {
        super.init(name);

        this.name = name;

        try {
            // The endpoint is kept as a single "host:port" string, and every Modbus call passes it
            // unchanged.
            this.host = ioOptions.get("host") + ":" + (ioOptions.get("port") != null ? ioOptions.get("port") : DEFAULTSOCKETPORT);
        } catch (Exception e) {
            errorLog(this.name + ": ioServersOption format error [" + name + "] - host ignored");
        }

        String s = ioOptions.get("unitid");
        if (s != null) {
            try {
                this.unitid = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                errorLog(this.name + ": ioServersOption format error [" + name + "] - unitid ignored");
            }
        }

        s = ioOptions.get("loopsnumber");
        if (s != null) {
            try {
                this.loopsNumber = Integer.parseInt(s);
                // The value is capped at 16, but a negative number is kept as parsed.
                if(loopsNumber > 16) {
                	loopsNumber = 16;
                }
            } catch (NumberFormatException e) {
                errorLog(this.name + ": ioServersOption format error [" + name + "] - loopsnumber ignored");
            }
        }

        s = ioOptions.get("panelsnumber");
        if (s != null) {
            try {
                this.panelsNumber = Integer.parseInt(s);
                // Panels are capped at 12, which keeps loop's register arithmetic inside 12
                // panels.
                if(panelsNumber > 12) {
                	panelsNumber = 12;
                }
            } catch (NumberFormatException e) {
                errorLog(this.name + ": ioServersOption format error [" + name + "] - sensorsnumber ignored");
            }
        }
        
        s = ioOptions.get("gui");
        if (s != null) {
            try {
                // Boolean.parseBoolean does not throw; any text other than "true" (in any case)
                // gives false.
                this.gui = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(this.name + ": ioServersOption format error [" + name + "] - gui ignored");
            }
        }
        
        s = ioOptions.get("startupevents");
        if (s != null) {
            try {
                this.startupevent = Boolean.parseBoolean(s);
            } catch (Exception e) {
                errorLog(this.name + ": ioServersOption format error [" + name + "] - startupevents gui ignored");
            }
        }

        try {
            // A missing teledata.ini is only logged in verbose mode, so init still returns true.
            loadNames();
        } catch (FileNotFoundException e) {
        	if(this.isVerboseLog()) {
        		this.messageLog(this.name + ": cannot load teledata.ini file...");
        	}
        }
        
        return true;
    }

    public boolean loop() {
    	int startingReg = 0;
    	if(currentPanelIndex == 1) {
    		startingReg = startRegPanel1;
    	} else {
    		// For example, panel 2 gives 17000 + 4000*0 = 17000, and panel 4 gives 17000 + 4000*2
    		// = 25000.
    		startingReg = startRegPanel2 + 4000*(currentPanelIndex-2);
    	}
    	if(this.isVerboseLog()) {
    		this.messageLog(this.name + ": current panel: " + currentPanelIndex + " | starting register: " + startingReg);
    	}
    	
    	readCumulativeStatus();
    	
    	readPanelStatus(startingReg);
    	
    	// Each call reads a single panel, so a full sweep of N panels takes N loop calls.
    	currentPanelIndex++;
    	
    	if(currentPanelIndex > panelsNumber) {
    		currentPanelIndex = 1;
    		
    		// startupevent is forced to true once the first full sweep completes.
    		if(!startupevent) {
    			startupevent = true;
    		}
    		
			try {
				checkNames();
			} catch (FileNotFoundException e) {
				if(this.isVerboseLog()) {
					this.messageLog(this.name + ": error while loading teledata.ini file");
				}
			}
    	} else {
    		// Until the sweep completes, loop returns early, so the connection state is written
    		// only once per sweep.
    		return true;
    	}
    	
    	// The connection is written as online or offline from readError, which is only checked
    	// here, at the end of a sweep.
    	if(readError) {
			ioWrite("connection", "offline");
			return false;
    	} else {
			ioWrite("connection", "online");
    	}
        
        return true;
    }

    public boolean end() {
        return true;
    }

    public String user(String session, String user, String id, HashMap<String, String> arguments) {
        return "";
    }

    public void command(String name, String value) {
    	if(isVerboseLog()) {
    		messageLog(this.name + ": command: " + name + " / value: " + value);
    	}
    	
    	if(name.equalsIgnoreCase("reset")) {
    		try {
    			int val = Integer.valueOf(value);
    			if(val <= 12) {
    				// The panel number goes into the high nibble of the low byte: for example, 3
    				// becomes 0x30, giving the register bytes {0x00, 0x30}.
    				byte panelAddr = (byte) val;
    				byte highNibble = (byte) (panelAddr << 4);
    				byte[] cmd = {0, highNibble};
    				userBase.modbusWriteSingleRegister(host, unitid, 13, cmd);
    				ioWrite("reset", "1");
    				// The address is held for one second while "reset" reads 1. Writing {0, 0}
    				// afterwards clears the register, so the reset is not left active.
    				sleep(1000);
    				ioWrite("reset", "0");
    				byte[] cmd2 = {0, 0};
    				userBase.modbusWriteSingleRegister(host, unitid, 13, cmd2);
    				if(isVerboseLog()) {
    					messageLog(this.name + ": reset command ok");
    				}
    			}
    		} catch (Exception e) {
    			if(isVerboseLog()) {
    				messageLog(this.name + ": reset command error");
    			}
    		}
    	} else if (name.equalsIgnoreCase("silence")) {
    		try {
    			int val = Integer.valueOf(value);
    			if(val <= 12) {
    				byte panelAddr = (byte) val;
    				byte highNibble = (byte) (panelAddr << 4);
    				byte[] cmd = {0, highNibble};
    				// Silence follows the same one-second pulse as reset, but uses register 12.
    				userBase.modbusWriteSingleRegister(host, unitid, 12, cmd);
    				ioWrite("silence", "1");
    				sleep(1000);
    				ioWrite("silence", "0");
    				byte[] cmd2 = {0, 0};
    				userBase.modbusWriteSingleRegister(host, unitid, 12, cmd2);
    				if(isVerboseLog()) {
    					messageLog(this.name + ": silence command ok");
    				}
    			}
    		} catch (Exception e) {
    			if(isVerboseLog()) {
    				messageLog(this.name + ": silence command error");
    			}
    		}
    	}
    }

    private long timestamp1;


	/**
	 * Performs one full poll of every panel. Each panel gets its own request, so a failing panel
	 * is skipped while the loop goes on to the next one and still advances the register base.
	 */
	private void readCumulativeStatus() {
		// Base register for panel 1. After the += 16 at the end of each pass, panel 2 starts at
		// 61017 and panel 3 at 61033.
		int startingReg = 61001;
		for (int cPanel = 1; cPanel <= panelsNumber; cPanel++) {
			
			if (isVerboseLog()) messageLog(name + ": panel " + cPanel + " | cumulative status, starting register: " + startingReg);
			
			// Requests 16 registers, one per loop. A null result is handled below as no response.
			byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, startingReg, 16);
			// Pauses after every request, even a failed one, so panels are never queried back to
			// back.
			sleep(200);
	
			// Everything that follows applies to this panel only; a null response leads to the
			// offline branch at the end.
			if (response != null) {
				// The hex form is used only for the function-code check and for logging.
				String responseHex = bytesToHex(response);
				
				if (isVerboseLog()) messageLog(name + ": panel " + cPanel + " | cumulative status, response: " + bytesToHex(response));
				
				// A good reply starts with the read-holding-registers function code 03. Any other
				// leading byte, such as a MODBUS exception code, is treated as a read failure.
				if (responseHex.startsWith("03")) {
					// cLoop counts loops from 1, independently of the byte index i.
					int cLoop = 1;
					// One 16-bit register per loop, after the two header bytes
					for (int i = 2; i < response.length; i += 2) {
						// Byte index i maps to loop i / 2: bytes 2 and 3 are loop 1, and bytes 4
						// and 5 are loop 2. The pair is passed to byteArrayToInt in the order
						// received.
						byte[] reg = { response[i], response[i+1] };
						int cValue = byteArrayToInt(reg);
						boolean set = false;
						// Value stored by the previous publish, compared as text with the fresh
						// register value. The lookup key carries the name prefix, while the writes
						// below pass the key without it.
						String lastValue = userBase.ioGet(name + ".panel." + cPanel + ".loop." + cLoop + ".value");
						// Text form of the decoded value, used both for the comparison and as the
						// value written.
						String currValue = String.valueOf(cValue);
						
						if (isVerboseLog()) messageLog(name + ": cumulative status, last value: " + lastValue + " | current value: " + currValue);

						// Only a changed value triggers writes; an equal value leaves the value,
						// the status points and the UI untouched for this loop. When lastValue is
						// null, calling equalsIgnoreCase on it throws, and the catch below counts
						// that as a change, so a loop with no stored value is always written.
						try {
							if (!lastValue.equalsIgnoreCase(currValue)) {
								if (isVerboseLog()) messageLog(name + ": cumulative status, last value: " + lastValue + " | current value: " + cValue + " | set = true");
								set = true;
							} 
						} 
						
						catch (Exception e) {
							if (isVerboseLog()) messageLog(name + ": cumulative status, last value: " + lastValue + " | current value: " + cValue + " | EXCEPTION set = true");
							set = true;
						}
	
						// Publishes the raw value first, then rewrites all eight status points.
						// For values 0 to 7 exactly one point ends up at 1 and, with gui on,
						// exactly one object is visible.
						if (set) {
							// Set value
							if (startupevent) ioWrite("panel." + cPanel + ".loop." + cLoop + ".value", String.valueOf(cValue));
							else ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".value", String.valueOf(cValue));
							// The value object's "value" attribute mirrors the data point and,
							// like the point, changes only when the register changes.
							if (gui) uiSet("panel." + cPanel + ".loop." + cLoop + ".value", "value", String.valueOf(cValue));
							
							// Set status
							switch(cValue) {
							
							// Value 0 sets only normal. Every case writes all eight points rather
							// than just the one that changes, because the previous state is not
							// tracked here; going from 1 to 0, for example, must clear fire as
							// well as set normal.
							case 0:		
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								// Visibility mirrors the points: the one visible object is the one
								// whose point was just set to 1.
								if (gui) {	
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 1 sets only fire.
							case 1:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 2 sets only fault.
							case 2:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 3 sets the single combined firefault point; the separate fire
							// and fault points are cleared, not set.
							case 3:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 4 sets only prealarm.
							case 4:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 5 sets fireprealarm alone, with fire and prealarm both
							// cleared.
							case 5:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 6 sets only faultprealarm.
							case 6:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 7 sets only firefaultprealarm, clearing every other point
							// including fire, fault and prealarm.
							case 7:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "1");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "1");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "true");
								}
								break;
								
							// A value outside 0 to 7 still has its raw value written above, but
							// the eight status points and their visibility keep whatever they held
							// before.
							default:
								break;
							}
						}
	
						cLoop++;
						// Stops after the configured number of loops. With loopsNumber = 3, the
						// bytes at 2, 4 and 6 are decoded, cLoop then becomes 4, and the rest of
						// the block is ignored.
						if (cLoop > loopsNumber) break;
					}
				} else {
					// On a rejected reply the whole panel is skipped and none of its loop points
					// change, so they keep their last published state.
					if (isVerboseLog()) messageLog(name + ": response error code: " + responseHex);
					// Only the change to offline sets these fields; while online is already 0,
					// further failures just log.
					if (online != 0) {
						online = 0;
						readError = true;
					}
				}
			} else {
				// A read that returns nothing is treated the same way as a rejected reply.
				if (isVerboseLog()) messageLog(name + ": no MODBUS TCP response");
				if (online != 0) {
					online = 0;
					readError = true;
				}
			}
			
			// Advanced on every pass, including failed ones, so each panel always reads its own
			// block.
			startingReg += 16;
		}
	}
	
	/**
	 * Delegates to readSensorsStatus with the caller's starting register and adds no logic of its
	 * own.
	 */
	private void readPanelStatus(int startingReg) {
		readSensorsStatus(startingReg);
	}

    /**
     * Reads every loop of the current panel starting at register startingReg and publishes each
     * sensor's state. The parameter is a local copy that the method advances: for each loop it
     * reads start to start+99, start+100 to start+199 and start+200 to start+239, then moves to
     * start+240. Example with startingReg 1000 and loopsNumber 2: loop 1 covers 1000 to 1239 and
     * loop 2 covers 1240 to 1479. The caller's variable is unchanged because Java passes the int
     * by value.
     */
    private void readSensorsStatus(int startingReg) {

        // One pass per loop. The sensor counter and the register cursor carried in startingReg tie
        // each register to a sensor number: register = startingReg + 240 x (loop - 1) + (sensor -
        // 1). With 1000 as the start, loop 2 sensor 1 is register 1240.
        for (int currentLoopIndex = 1; currentLoopIndex <= loopsNumber; currentLoopIndex++) {

            // Reset for each loop but not for each block, so numbering runs 1 to 100 over the
            // first block, 101 to 200 over the second and 201 to 240 over the third.
            int currentSensorIndex = 1;

            // Three requests per loop instead of one: the first two fetch 100 registers each and
            // the last fetches 40, for 240 in all.
            for (int i = 1; i <= 3; i++) {

                // Declared inside the block loop, so every block starts with no response and only
                // the reply to its own request is parsed.
                byte[] response = null;

                // MODBUS REQUEST
                if (i > 1) {
                    // Advances the cursor before the second and third reads only. With a start of
                    // 1000 the blocks begin at 1000, 1100 and 1200. The first block uses the value
                    // as it arrived, or as the previous loop left it.
                    startingReg = startingReg + 100;
                }
                // Blocks 1 and 2 request 100 registers. The count here must match the number of
                // byte pairs the parser below expects, because sensor numbers are assigned one per
                // pair.
                if (i < 3) {
                    response = userBase.modbusReadHoldingRegisters(host, unitid, startingReg, 100);
                } else {
                    // The last block is shorter, so 100 + 100 + 40 = 240 registers per loop. The
                    // loop's last register is this block's start plus 39, for example 1200 + 39 =
                    // 1239.
                    response = userBase.modbusReadHoldingRegisters(host, unitid, startingReg, 40);
                }
                // Pauses after every request, whether or not it succeeded, before the reply is
                // examined. With loopsNumber 1 a call makes three of these pauses, plus the
                // sleep(5) after each parsed sensor.
                sleep(100);

                // The register logged is the start of the block just requested, because the
                // increment above has already been applied.
                if (isVerboseLog()) {
                    messageLog(name + ": panel " + currentPanelIndex + " | loop: " + currentLoopIndex + " | sensors status, reading from register: " + startingReg);
                }

                // A null response skips parsing and goes to the offline handling at the bottom.
                // The block loop still continues, so the next block is requested at the next
                // address.
                if (response != null) {

                    // Hex text of the whole reply. It is used to test the leading byte and in the
                    // error log below.
                    String responseHex = bytesToHex(response);

                    // Verbose only: logs the raw block, so a published code can be checked against
                    // the bytes it came from.
                    if (isVerboseLog()) {
                        messageLog(name + ": panel " + currentPanelIndex + " | loop: " + currentLoopIndex + " | sensors status, response: " + bytesToHex(response));
                    }
                    // Only a reply whose hex text starts with 03 is parsed. That is the function
                    // code of a Modbus read holding registers request. Any other leading byte
                    // sends the whole block to the error branch, and none of its sensors are
                    // touched.
                    if (responseHex.startsWith("03")) {

                        // parse all response bytes, two bytes per sensor
                        for (int j = 2; j < response.length; j++) {

                            // Parsing starts at index 2, skipping the first two bytes, and takes
                            // one byte pair per sensor. j advances by two in total, once in the
                            // loop header and once at the bottom. A 100-register block gives 2 +
                            // 200 = 202 bytes, so j runs 2, 4, ..., 200 and yields 100 sensors. A
                            // 40-register block of 82 bytes yields 40.
                            byte[] arrB = {response[j], response[j + 1]};
                            // The pair becomes one integer through byteArrayToInt. That number is
                            // the state code the switch below decodes.
                            int value = byteArrayToInt(arrB);

                            // Full name used only for the comparison read. The io writes below
                            // pass the shorter panel.N.loop.N.sensor.N.value form without the name
                            // prefix. With name x, panel 1, loop 2 and sensor 15, this is
                            // x.panel.1.loop.2.sensor.15.value.
                            String sensorName = name + ".panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".value";
                            // Decimal text of the code; for example 9 becomes "9". The same text
                            // is compared, written and shown.
                            String newValue = String.valueOf(value);
                            // Starts false for each sensor, so nothing is written unless the
                            // comparison below finds a change or throws.
                            boolean set = false;

                            // Previously stored value for this sensor, the reference for change
                            // detection.
                            String oldValue = userBase.ioGet(sensorName);
                            if (isVerboseLog()) {
                                messageLog(name + ": sensors, last value: " + oldValue + " | current value: " + newValue);
                            }

                            // Only changes are published. A stored "3" and a new "3" leave set
                            // false and skip every write for this sensor, while a stored "3" and a
                            // new "0" set it. The comparison is on text, so a stored "03" would
                            // not match a new "3" and would count as a change.
                            try {
                                // has the value changed since the last check?
                                if (!oldValue.equalsIgnoreCase(newValue)) {
                                    if (isVerboseLog()) {
                                        messageLog(name + ": sensors, last value: " + oldValue + " | current value: " + value + " | set = true");
                                    }
                                    set = true;
                                }
                            } catch (Exception ex) {
                                // Reached when the comparison throws, for instance when oldValue
                                // is null, since Java raises a NullPointerException when
                                // equalsIgnoreCase is called through a null reference. The sensor
                                // is then treated as changed, so it receives a value and flags.
                                if (isVerboseLog()) {
                                    messageLog(name + ": sensors, last value: " + oldValue + " | current value: " + value + " | EXCEPTION set = true");
                                }
                                set = true;
                            }

                            // Gates every write for this sensor. When nothing changed, control
                            // drops straight to the pause and the index increments at the bottom.
                            // Those must still run so that j and the sensor number stay in step.
                            if (set){

                                // ioWrite while startupevent is true, ioWriteNoEvents otherwise.
                                // Every case below repeats the same choice, so the value and its
                                // flags always go out through the same kind of write.
                                if (startupevent == true) {
                                    ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".value", String.valueOf(value));
                                } else {
                                    ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".value", String.valueOf(value));
                                }

                                // Sets the sensor object's value attribute to the raw code,
                                // whether or not the switch below recognises it.
                                if (gui) uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex, "value", String.valueOf(value));

                                // Decodes codes 0 to 11. Each case sets the flag at the same
                                // position in the list normal, firealarm, short, lost, excluded,
                                // maintenance, radiolowbattery, radiotamper, radiointerference,
                                // alarm, prealarm, techalarm to 1 and the other eleven to 0. There
                                // is no default, so a code such as 12 updates only the value
                                // written above and leaves the previous flags and indicators as
                                // they were.
                                switch (value) {

                                    // NORMAL
                                    case 0:

                                        // Code 0 sets normal to 1 and the other eleven flags to 0.
                                        // All twelve are written each time, not only the one that
                                        // turned on, so a sensor coming back from, say, code 9 has
                                        // its alarm flag cleared here. Example: with startingReg
                                        // 1000, register 1000 holding 0 on panel 1, loop 1 belongs
                                        // to sensor 1, whose keys begin panel.1.loop.1.sensor.1.
                                        if (startupevent == true) {
                                            // The flag for code 0 is written first. Until the
                                            // alarm write further down runs, anything reading the
                                            // io state can see both normal and a previous flag at
                                            // 1.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            // Last of the twelve writes. Only after it has run is
                                            // exactly one flag at 1 for this sensor.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Same twelve flags with the same values through the
                                            // NoEvents variant. The two branches must stay in
                                            // lockstep so that both modes leave identical io
                                            // state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility mirrors the flags: only the normal indicator
                                        // is shown and the other eleven are hidden. This runs only
                                        // when gui is true, whatever startupevent is.
                                        if (gui) {
                                            // The sole indicator switched to visible for code 0.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Without this break, control would fall into case 1 and
                                        // overwrite these flags with the fire alarm state.
                                        break;

                                    // FIRE
                                    case 1:
                                        // Code 1 sets firealarm as the single flag at 1. Example:
                                        // with startingReg 1000 and loop 1, register 1056 holding
                                        // 1 belongs to sensor 57, so
                                        // panel.1.loop.1.sensor.57.firealarm goes to 1 and normal,
                                        // which may have been 1, is cleared first.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            // Second position in the flag list, matching code 1.
                                            // Normal is written as 0 just before it, so here the
                                            // old state is cleared before the new one is raised.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Mirrors the ioWrite branch above value for value. A
                                            // change to one branch must be made to the other as
                                            // well.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            // The NoEvents counterpart of the fire alarm write.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only the firealarm indicator is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            // Second indicator, made visible to match code 1.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 1 before case 2 can overwrite the flags.
                                        break;

                                    // SHORT
                                    case 2:

                                        // Code 2 raises the short flag. Example in the second
                                        // block: with startingReg 1000, register 1100 is the first
                                        // pair of the reply starting at 1100, and
                                        // currentSensorIndex has already reached 101 after the
                                        // first block, so a 2 there sets
                                        // panel.1.loop.1.sensor.101.short.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            // Third position, matching code 2. Writes happen only
                                            // on a code change, so if something else alters these
                                            // flags they are not rewritten until the register
                                            // value changes again.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free write of the same twelve values, chosen
                                            // when startupevent is false.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            // Short flag raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Shows only the short indicator. The ui ids are the io
                                        // names without the name prefix, for example
                                        // panel.1.loop.1.sensor.101.short.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            // The one visible indicator for code 2.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Stops before the lost case.
                                        break;

                                    // LOST
                                    case 3:

                                        // Code 3 raises lost. Example in the third block: with
                                        // startingReg 1000 this block reads 1200 to 1239, and its
                                        // first pair is sensor 201, so register 1200 holding 3
                                        // sets panel.1.loop.1.sensor.201.lost.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            // Fourth flag, matching code 3. The three flags before
                                            // it are already 0 when this write lands.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the lost state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            // Lost raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility for code 3: lost shown, everything else
                                        // hidden.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            // Shows the lost indicator.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Prevents fall-through into the excluded case.
                                        break;

                                    // EXCLUDED
                                    case 4:

                                        // Code 4 raises excluded. Example across loops: with
                                        // loopsNumber 2 and startingReg 1000, loop 2 begins at
                                        // 1240 and the sensor counter restarts, so register 1240
                                        // holding 4 sets panel.1.loop.2.sensor.1.excluded.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            // Fifth position, matching code 4.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Same values as above through the NoEvents variant.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            // Excluded raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only the excluded indicator is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            // The visible indicator for code 4.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Leaves the switch before the maintenance case.
                                        break;

                                    // MAINTENANCE
                                    case 5:

                                        // Code 5 raises maintenance. Example at the end of a loop:
                                        // with startingReg 1000 and loopsNumber 2, register 1479 =
                                        // 1000 + 240 + 239 is the last pair of loop 2's third
                                        // block, which is sensor 240 of loop 2.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            // Sixth flag, matching code 5.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free copy of the maintenance state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            // Maintenance raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Shows maintenance and hides the eleven others.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            // The single visible indicator for code 5.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 5.
                                        break;

                                    // LOW BATTERY
                                    case 6:
                                        // Code 6 raises radiolowbattery. A change from 6 back to 0
                                        // goes through case 0, which clears this flag. A change
                                        // from 6 to 7 goes through case 7, which clears it the
                                        // same way, because each case writes all twelve.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            // Seventh position, matching code 6.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the low battery state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            // Low battery raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility for code 6: only radiolowbattery is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            // Made visible for code 6.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Stops before the radio tamper case.
                                        break;

                                    // RADIO TAMPER
                                    case 7:
                                        // Code 7 raises radiotamper. Example: with startingReg
                                        // 1000 and loop 1, register 1150 lies in the second block
                                        // at offset 50, so it is sensor 151 and a 7 there sets
                                        // panel.1.loop.1.sensor.151.radiotamper.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            // Eighth flag, matching code 7.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // The same twelve values without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            // Radio tamper raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Shows only radiotamper.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            // Visible indicator for code 7.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 7 before case 8.
                                        break;

                                    // RADIO INTERFERENCE
                                    case 8:
                                        // Code 8 raises radiointerference. Example: register 1239,
                                        // the last one read in loop 1 with a start of 1000, is
                                        // sensor 240 and is the final pair of the 40-register
                                        // block.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            // Ninth position, matching code 8.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the radio interference state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            // Radio interference raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only the radiointerference indicator stays visible.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            // Shown for code 8.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Prevents falling into the alarm case.
                                        break;

                                    // ALARM
                                    case 9:
                                        // Code 9 raises alarm. Example: if sensor 57's register
                                        // changes from 1 to 9, firealarm is written back to 0
                                        // before alarm goes to 1, so the io state never holds both
                                        // at once through this sequence.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            // Tenth position, matching code 9. Only prealarm and
                                            // techalarm are written after it.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Same values through the NoEvents variant when
                                            // startupevent is false.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            // Alarm raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility for code 9: only alarm is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            // The one visible indicator for code 9.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 9.
                                        break;

                                    // PRE-ALARM
                                    case 10:
                                        // Code 10 raises prealarm. A sensor moving from 10 to 9
                                        // passes through case 9 above, which writes prealarm back
                                        // to 0 right after raising alarm.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            // Eleventh position, matching code 10.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the prealarm state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            // Prealarm raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only prealarm is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            // Visible indicator for code 10.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Stops before the technical alarm case.
                                        break;

                                    // TECHNICAL ALARM
                                    case 11:
                                        // Code 11, the highest code decoded, raises techalarm. Any
                                        // code above 11 matches no case, so after such a value the
                                        // flags still show whichever of these twelve states was
                                        // last written.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            // Twelfth and last position, matching code 11. Every
                                            // other flag is already 0 when it is written.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "1");
                                        } else {
                                            // Event-free mirror of the technical alarm state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            // Technical alarm raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "1");
                                        }

                                        // Shows only techalarm.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            // The last indicator, visible for code 11.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "true");
                                        }

                                        // Ends the switch; control goes on to the pause and the
                                        // index increments.
                                        break;
                                }

                            }
                            // Runs for every sensor, changed or not, so a 100-register block adds
                            // 100 sleep(5) calls on top of any writes.
                            sleep(5);
                            // Second step of j. Together with the header's j++ it moves to the
                            // next byte pair, for example from 2 to 4.
                            j++;
                            // Advances the sensor number in step with the byte pair. It carries
                            // into the next block of the same loop and resets only when the outer
                            // loop starts a new loop.
                            currentSensorIndex++;
                        }

                    } else {
                        // Verbose only: logs the hex of the unexpected reply, which is useful to
                        // see which leading byte caused the rejection.
                        if (isVerboseLog()) {
                            messageLog(name + ": response error code: " + responseHex);
                        }
                        // Marks the driver offline. readError is raised only on the change to 0,
                        // so a run of failed blocks records a single transition.
                        if (online != 0) {
                            online = 0;
                            readError = true;
                        }
                    }
                } else {
                    // No reply at all for this block. Logged only in verbose mode.
                    if (isVerboseLog()) {
                        messageLog(name + ": no MODBUS TCP response");
                    }
                    // The same offline handling as an unexpected reply. The block's sensors keep
                    // their previous values and flags.
                    if (online != 0) {
                        online = 0;
                        readError = true;
                    }
                }

            }

            // After the third block the cursor sits at that block's start, base + 200. Adding 40
            // moves it past the last register read, to base + 240, where the next loop begins.
            // With a base of 1000 it becomes 1240.
            startingReg = startingReg + 40;
            // Logs startingReg - 1, which is the last register read in this loop, for example 1239
            // for a loop that began at 1000.
            if (isVerboseLog()) {
                messageLog(name + ": current panel " + currentPanelIndex + " | last register: " + (startingReg - 1));
            }
        }

    }

	// Reloads the names from teledata.ini when the file's modification time changes
	private void checkNames() throws FileNotFoundException {
		long timestampnow = 0;
		boolean modified = false;

		// The first call only records the timestamp and loads nothing, so labels are loaded only
		// after a later change to the file.
		if (!fileCheck) {
			timestamp1 = new File(FILE1).lastModified();
			if (isVerboseLog())
				messageLog(name + ":  file teledata.ini timestamp: "
						+ timestamp1);
			fileCheck = true;
		}

		else {
			timestampnow = new File(FILE1).lastModified();
			if (isVerboseLog())
				messageLog(name + ":  file teledata.ini timestamp: "
						+ timestamp1 + " | now: " + timestampnow);

			if (timestamp1 != timestampnow) {
				modified = true;
				timestamp1 = timestampnow;
			}
		}
		if (modified) {
			if (isVerboseLog())
				messageLog(name + ":  file teledata.ini has changed, reload");
			loadNames();
		}
	}

	// Reads "<name>.<datapoint> = <label>" lines and writes the labels of this driver's datapoints
	private void loadNames() throws FileNotFoundException {
		if (isVerboseLog())
			messageLog(name + ":  loading teledata.ini file");
		Scanner sc = new Scanner(new File(FILE1));
		sc.useDelimiter("(\\n)");
		while (sc.hasNext()) {
			String next = sc.next();
			if (isVerboseLog())
				messageLog(name + ":  line: " + next);
			String[] spl = next.split("=");
			// Lines without "=" are skipped, and text after a second "=" is not part of the label.
			if (spl.length < 2)
				continue;
			String dp = spl[0].replaceAll("\\s+", "");
			String n = spl[1].trim();
			String[] spl2 = dp.split("\\.");
			if (name.equalsIgnoreCase(spl2[0])) {
				dp = dp.replace(name + ".", "");
				ioWriteNoEvents(dp + ".name", n);
				if (gui)
					uiSet(dp + ".name", "value", n);
			}

		}
		sc.close();
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking maps negative bytes to 0..255 so they index hexArray, for example -1 becomes
			// 255, which gives "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static String hexToAscii(String hexStr) {
		StringBuilder output = new StringBuilder();

		// The input needs an even length, because an odd length makes the last substring throw.
		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			output.append((char) Integer.parseInt(str, 16));
		}

		return output.toString();
	}

	// Big-endian 16-bit value from the first two bytes
	private int byteArrayToInt(byte[] b) {
		// The bytes {0x01, 0x02} give 256 + 2 = 258.
		return ((b[0] & 0x000000FF) << 8) | ((b[1] & 0x000000FF) );
	}
}
