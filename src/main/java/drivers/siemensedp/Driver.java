package drivers.siemensedp;

import com.raldabex.driverBase;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Siemens EDP driver
 * receives events from the panels and sends commands to the panels to handle their state.
 * 
 * Default events address: 1
 * Default events port: 50000
 *
 */
public class Driver extends driverBase {

	//Local vars
	
	//TCP/IP server threads, one for events and one for commands
	private SiemensEdpServer eventsServerThread;
	private SiemensEdpServer commandsServerThread;
	
	public enum SOCKET_TYPE {
		EVENTS, COMMANDS
	}
	
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	//Configuration vars
	public static final String driverName = "SiemensEdp";
	
	public static final int DEFAULT_EVENTS_ADDRESS = 1;
	public static final int DEFAULT_EVENTS_SOCKET_PORT = 50000;
	public static final int DEFAULT_EVENTS_POLLING_TIME = 8000;
	
	public static final int DEFAULT_COMMANDS_ADDRESS = 2;
	public static final int DEFAULT_COMMANDS_SOCKET_PORT = 50001;
	public static final int DEFAULT_COMMANDS_POLLING_TIME = 2000;
	
	public static final int FORCED_LAST_ZONE = 10000; //force maximum zone to 10000, overwritten if forcedlastzone is present in config file

	//Driver options
	int eventsSocketPort = DEFAULT_EVENTS_SOCKET_PORT; //socket port
	int eventsDeviceAddress = DEFAULT_EVENTS_ADDRESS; //Sesam address, where the events are sent to

	int commandsSocketPort = DEFAULT_COMMANDS_SOCKET_PORT; //socket port
	int commandsDeviceAddress = DEFAULT_COMMANDS_ADDRESS; //Sesam address, where the commands are sent to
	
	int eventsPollingTimeMilli = DEFAULT_EVENTS_POLLING_TIME; //how often will Sesam request data from the panels
	int commandsPollingTimeMilli = DEFAULT_COMMANDS_POLLING_TIME; //how often will Sesam send the commands
	int forcedLastZone = FORCED_LAST_ZONE;
	boolean startupEvent = true; //send initial events information, this is API version, device panel program version and update all states 
	boolean gui = true;
	
	
	int logSize = 100; //keep last X alarm on the panel log - not yet used, server send back whole log requested from Sesam
	
	
	/**
	 * Initialise the driver, server objects and read the configuration
	 * 
	 */
	public boolean init(String deviceName, HashMap<String, String> ht) {
		super.init(deviceName);
		
		try  {
			eventsSocketPort = Integer.parseInt(ht.get("eventsport"));
			if(eventsSocketPort < 1 || eventsSocketPort > 65535) {
				eventsSocketPort = DEFAULT_EVENTS_SOCKET_PORT;
			}
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - eventsport ignored");
		}
		
		try  {
			commandsSocketPort = Integer.parseInt(ht.get("commandsport"));
			if(commandsSocketPort < 1 || commandsSocketPort > 65535) {
				commandsSocketPort = DEFAULT_COMMANDS_SOCKET_PORT;
			}
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - commandsport ignored");
		}
		
		try  {
			eventsDeviceAddress = Integer.parseInt(ht.get("eventsaddress"));
			if(eventsDeviceAddress < 1 || eventsDeviceAddress > 65535) {
				eventsDeviceAddress = DEFAULT_EVENTS_ADDRESS;
			}
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - eventsaddress ignored");
		}

		try  {
			commandsDeviceAddress = Integer.parseInt(ht.get("commandsaddress"));
			if(commandsDeviceAddress < 1 || commandsDeviceAddress > 65535) {
				commandsDeviceAddress = DEFAULT_COMMANDS_ADDRESS;
			}
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - commandsaddress ignored");
		}
		
		try  {
			eventsPollingTimeMilli = Integer.parseInt(ht.get("eventspolling"));
			if(eventsPollingTimeMilli < 1000 || eventsPollingTimeMilli > 60000) {
				eventsPollingTimeMilli = DEFAULT_EVENTS_POLLING_TIME;
			}
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - eventspolling ignored");
		}
		
		try  {
			commandsPollingTimeMilli = Integer.parseInt(ht.get("commandspolling"));
			if(commandsPollingTimeMilli < 1000 || commandsPollingTimeMilli > 60000) {
				commandsPollingTimeMilli = DEFAULT_COMMANDS_POLLING_TIME;
			}
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - commandspolling ignored");
		}
		
		//should the driver send initial events
		try  {
			if (ht.get("startupevents") != null) startupEvent = Boolean.parseBoolean(ht.get("startupevents"));
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - startupevents ignored");
		}
		
		try  {
			if (ht.get("gui") != null) gui = Boolean.parseBoolean(ht.get("gui"));
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - gui ignored");
		}
		
		//Forced last zone, this parameter will force maximum calculation for zones depending on the size of Sesam installation
		try  {
			forcedLastZone = Integer.parseInt(ht.get("forcedlastzone"));
			if(forcedLastZone < 1) { forcedLastZone = 1; }
			if(forcedLastZone >= FORCED_LAST_ZONE) { forcedLastZone = FORCED_LAST_ZONE; }
		} catch (Exception e) {
			errorLog("SiemensEdp: ioServersOption format error ["+deviceName+"] - forced last zone ignored");
		}
		
		//Start the server threads
		eventsServerThread = new SiemensEdpServer(this, SOCKET_TYPE.EVENTS);
		eventsServerThread.start();
		
		commandsServerThread = new SiemensEdpServer(this, SOCKET_TYPE.COMMANDS);
		commandsServerThread.start();
		
		return true;
	}
	
	
	public boolean loop() {		
		sleep(5);
		return true;
	}
	
	public boolean end() {
		eventsServerThread.run = false;
		commandsServerThread.run = false;
		
		return true;
	}

	/**
	 * 
	 * Handle zone, area and output commands
	 */
	public void command(String n, String d) {
		try {
			if(isVerboseLog()) {messageLog("SiemensEdp: command: " + n + " / value: " + d);}

			if(isVerboseLog()) {messageLog("SiemensEdp: command - subcommand: " + n + " / value: " + d);}


			if (n.startsWith("zone.")) {
				String hexNumber = Integer.toHexString(Integer.parseInt(n.split("\\.")[1]));
				while(hexNumber.length() < 4) {
					hexNumber = "0" + hexNumber;
				}
				byte[] numberInBytes = hexStringToByteArray(hexNumber);

				if(numberInBytes.length < 2) { //make sure that numberInBytes is at least 2 bytes for further processing
					byte[] newNumberInBytes = new byte[2];
					newNumberInBytes[0] = numberInBytes[0];
					numberInBytes = newNumberInBytes;
				}
				
				if(n.endsWith("mode.cmd.inhibit")) {
					//issue command to the panels to inhibit requested zone
					if(d.equals("1")) {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.INHIBIT_ZONES.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					
					} else if (d.equals("0")) {
						//issue command to the panel to de-inhibit requested zone
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.DE_INHIBIT_ZONES.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
				} else if(n.endsWith("mode.cmd.isolate")) {
					//issue command to the panels to isolate requested zone
					if(d.equals("1")) {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.ISOLATE_ZONES.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					
					} else if (d.equals("0")) {
						//issue command to the panel to de-isolate requested zone
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.DE_ISOLATE_ZONES.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
				}
			}
			
			//CONTROL // AREA COMMANDS
			if (n.startsWith("area.")) {
				String hexNumber = Integer.toHexString(Integer.parseInt(n.split("\\.")[1]));
				while(hexNumber.length() < 4) {
					hexNumber = "0" + hexNumber;
				}
				byte[] numberInBytes = hexStringToByteArray(hexNumber);
				
				if(numberInBytes.length < 2) { //make sure that numberInBytes is at least 2 bytes for further processing
					byte[] newNumberInBytes = new byte[2];
					newNumberInBytes[0] = numberInBytes[0];
					numberInBytes = newNumberInBytes;
				}
				
				if(n.endsWith("mode.cmd.fullset")) {
					if(d.equals("1")) {
						//issue command to the panel to fully set requested area
						//COMMAND CODE BYTE + AREA BYTE (2 bytes)
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.SET_AREA.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
					
				} else if(n.endsWith("mode.cmd.part.set.a")) {
					if(d.equals("1")) {
						//issue command to the panel to part set (mode A) requested area
						//COMMAND CODE BYTE + AREA BYTE (2 bytes)
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.PART_SET_A_AREA.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
					
				} else if(n.endsWith("mode.cmd.part.set.b")) {
					if(d.equals("1")) {
						//issue command to the panel to part set (mode B) requested area
						//COMMAND CODE BYTE + AREA BYTE (2 bytes)
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.PART_SET_B_AREA.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
					
				} else if(n.endsWith("mode.cmd.unset")) {
					if(d.equals("1")) {
						//issue command to the panel to unset requested area
						//COMMAND CODE BYTE + AREA BYTE (2 bytes)
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.UNSET_AREA.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
				}
			}
			
			//CONTROL // OUTPUT COMMANDS
			if (n.startsWith("output.")) {
				String hexNumber = Integer.toHexString(Integer.parseInt(n.split("\\.")[1]));
				while(hexNumber.length() < 4) {
					hexNumber = "0" + hexNumber;
				}
				byte[] numberInBytes = hexStringToByteArray(hexNumber);
				
				if(numberInBytes.length < 2) { //make sure that numberInBytes is at least 2 bytes for further processing
					byte[] newNumberInBytes = new byte[2];
					newNumberInBytes[0] = numberInBytes[0];
					numberInBytes = newNumberInBytes;
				}
				
				if(n.endsWith("value")) {
					if(d.equals("1")) {
						//issue command to the panel to set requested output
						//COMMAND CODE BYTE + OUTPUT BYTE (2 bytes)
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.SET_OUTPUTS.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
						
					} else if(d.equals("0")) {
						//issue command to the panel to reset requested output
						//COMMAND CODE BYTE + OUTPUT BYTE (2 bytes)
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						outputStream.write(new byte[] { SiemensEdpServer.COMMAND_TYPE.RESET_OUTPUTS.getByteValue() });
						outputStream.write(numberInBytes);
						byte[] data = outputStream.toByteArray();
						
						commandsServerThread.addCommandToExecutionList(SiemensEdpServer.MAJOR_CODE.PANEL_COMMAND, data);
					}
				}
			}
		} catch (Exception e) {
			errorLog("SiemensEdp - command failed " + n + ": " + d + " - " + e);
		}
	}
	
	void ioWriteInternal(String i, String v, boolean forceUpdate) {
		if(forceUpdate) {
			ioWrite(i, v);
		} else {
			ioWriteNoEvents(i, v);
		}
	}
	
	//update UI
	void uiSetVisible(String uiName, String state) {
		uiSet(uiName, "visible", state);
	}
	
	void uiSetValue(String valueName, String value) {
		uiSet(valueName, "value",value);
	}
	
	//update driver variables
	void varSetDriver(String variable, String value) {
		varSet("$" + variable, value);
	}
	
	/******************
	 * 				  *
	 * 				  *
	 * Static helpers *
	 * 				  *
	 * 				  *
	 * ****************/
	
	/**
	 * Double hex digit to single byte (hex string to byte)
	 */
	 static byte[] hexStringToByteArray(String s) {
		 int len = s.length();
		 if(len % 2 == 1) {
			 len++;
			 s = "0" + s;
		 }
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
	}

	 /**
	  * Convert byte array to hexadecimal string (two chars per each byte)
	  */
	 static String bytesToHex(byte[] bytes) {
		    char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		        int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = hexArray[v >>> 4];
		        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		    }
		    String result = new String(hexChars).toLowerCase();
		    if(result.length() % 2 != 0) { //correct the hex string if needed (i.e. 5 -> 05)
		    	result = "0" + result; 
		    }
		    return result;
		}
	 
	 /**
	  * Convert up to 2 little-endian bytes into a short number
	  */
	 static short bytesToUnsignedShort(byte [] array){
		 byte[] paddedArray = new byte[2];
		 int arrayLengthToCopy = array.length <= 2 ? array.length : 2;
		 for(int i = 0 ; i < arrayLengthToCopy ; i++){
			 paddedArray[i] = array[i];
		 }
		 
		 invertEndianessUsingFor(paddedArray);
		 
		 ByteBuffer wrapped = ByteBuffer.wrap(paddedArray); // big-endian by default
		 return wrapped.getShort();
	 }
	 
	 /**
	  * Convert up to 4 little-endian bytes into an int number
	  */
	 static int bytesToUnsignedInteger(byte [] array){
		 byte[] paddedArray = new byte[4];
		 int arrayLengthToCopy = array.length <= 4 ? array.length : 4;
		 for(int i = 0 ; i < arrayLengthToCopy ; i++){
		   paddedArray[i] = array[i];
		 }

		 invertEndianessUsingFor(paddedArray);
		 
		 ByteBuffer wrapped = ByteBuffer.wrap(paddedArray); // big-endian by default
		 return wrapped.getInt();
	 }
	 
	 /**
	  * Convert up to 8 little-endian bytes into a long number
	  */
	 static long bytesToUnsignedLong(byte [] array){
		 byte[] paddedArray = new byte[8];
		 int arrayLengthToCopy = array.length <= 8 ? array.length : 8;
		 for(int i = 0 ; i < arrayLengthToCopy ; i++){
		   paddedArray[i] = array[i];
		 }

		 invertEndianessUsingFor(paddedArray);
		 
		 ByteBuffer wrapped = ByteBuffer.wrap(paddedArray); // big-endian by default
		 return wrapped.getLong();
	 }
	
	 static int hexCharToDigit(char hex) {
	     int digit = Character.digit(hex, 16);
	     if (digit == -1) {
	         throw new IllegalArgumentException("Invalid Hexadecimal Character: " + hex);
	     }
	    
	     return digit;
	 }
	  
	 static void invertEndianessUsingFor(byte[] bytes) {
		    for(int i = 0; i < bytes.length / 2; i++) {
		       byte temp = bytes[i];
		       bytes[i] = bytes[bytes.length - 1 - i];
		       bytes[bytes.length - 1 - i] = temp;
		    }
	 }
	 
	 /**
	  * Split byte array on pattern or line feed byte
	  * @param byteArray
	  * @param pattern
	  * @param lineFeed
	  * @return list of the parts between separators
	  */
	 static ArrayList<byte[]> splitByteArrayOnPattern(byte[] byteArray, byte pattern, byte lineFeed) {
		byte[] data = null;
		
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		int bytesLength = 0;
		for(int i = 0; i < byteArray.length; i++) {
				if(byteArray[i] == pattern || byteArray[i] == lineFeed ) {
					data = Arrays.copyOfRange(byteArray, i - bytesLength, i);
					result.add(data);

					bytesLength = 0;
				} else {
					bytesLength++;
				}
		}
		
		data = Arrays.copyOfRange(byteArray, byteArray.length - bytesLength, byteArray.length);
		result.add(data);
		
		return result;
	 }
}
