/*
 * Polls a Modbus device panel by panel and accepts reset and silence commands. init reads the io
 * options into fields and loads names from teledata.ini. Each loop call handles one panel, then
 * advances currentPanelIndex. Once the index wraps past panelsNumber, loop re-checks names and
 * writes the connection state from readError. command writes a panel address to register 13
 * (reset) or 12 (silence), holds it for one second, then clears it.
 */
package drivers.teledata;

import com.raldabex.driverBase;
import com.raldabex.userBase;
import java.io.FileNotFoundException;
import java.util.HashMap;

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
            this.host = ioOptions.get("host") + ":" + ioOptions.get("port");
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

}
