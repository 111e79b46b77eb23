package drivers.tecnofire;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

public class Driver extends driverBase {

	//Default and limit values
	public static final int DEFAULTSOCKETPORT = 80;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	
	//Re-connect after x polling cycles
	private static final int RECONNECT_AFTER_POLL_CYCLES = 100;

	//Panel log queue size
	private static final int PANEL_LOG_QUEUE_SIZE = 4096;

	private String name;								//Name of the driver

	private TecnoOut driver = null;						//Tecno communication class

	private InetSocketAddress address = null;			//Panel address
	private int pollingTimeMillis = 1000;				//Polling time (milliseconds)
	private byte[] pass = null;							//Communication password
	private String userCodeDefault = null;				//Default user code for commands
	private int logSize = 50;							//Log size displayed in the front-end
	private boolean userLogs = true;					//Display logs?
	private boolean genEvents = false;					//Generate events during startup
	private int panelLoopIndex = 1;						//Panels are tested in cascade
	private int pollCounter = 0;						//Poll cycles since the last reconnect

	private DecimalFormat decimalNumberFormatter = new DecimalFormat("0.#");	//Used for the voltages

	private Integer[][] systemStatus = new Integer[16][20];					//Status holder
	private Integer[][][] sensorStatus = new Integer[16][4][398];			//Status holder
	private Integer[][][] moduleStatus = new Integer[16][4][198];			//Status holder
	private Integer[] slaveStatus = new Integer[30];						//Status holder
	private Integer[][] repeaterStatus = new Integer[16][32];				//Status holder
	private Integer[][] zoneStatus = new Integer[16][602];					//Status holder
	private Integer[] clockStatus = new Integer[16];						//Status holder

	private LinkedList<String> logQueue = new LinkedList<String>();			//Log queue
	
	private int[] numberOfLoops = new int[16];			//Number of loops supported
	private int[] numberOfRepeaters = new int[16];		//Number of repeaters
	private int numberOfSlaves;							//Number of slaves
	private int[] numberOfZones = new int[16];			//Number of zones

	private int[][] sensorMin = new int[16][4];			//Sensor min and max addresses, for status querying
	private int[][] sensorMax = new int[16][4];			//Sensor min and max addresses, for status querying

	private int[][] moduleMin = new int[16][4];			//Module min and max addresses, for status querying
	private int[][] moduleMax = new int[16][4];			//Module min and max addresses, for status querying

	private int[] repeaterMin = new int[16];			//Repeater min and max addresses, for status querying
	private int[] repeaterMax = new int[16];			//Repeater min and max addresses, for status querying

	private int slaveMin = -1;							//Slave min and max addresses, for status querying
	private int slaveMax = -1;							//Slave min and max addresses, for status querying

	private int logIndex = -1;							//Current log index

	private boolean connectionStatus = false;			//Connection status (used for signalling online status)

	public boolean init(String name, HashMap<String, String> drvconfig) {
		//Driver init
		super.init(name);
		
		//Save driver name
		this.name = name;

		//Initialize
		for (int k = 0; k < this.sensorMin.length; k++)
			for (int j = 0; j < this.sensorMin[k].length; j++) this.sensorMin[k][j] = this.sensorMax[k][j] = -1;
		for (int k = 0; k < this.moduleMin.length; k++)
			for (int j = 0; j < this.moduleMin[k].length; j++) this.moduleMin[k][j] = this.moduleMax[k][j] = -1;
		for (int k = 0; k < this.repeaterMin.length; k++) this.repeaterMin[k] = this.repeaterMax[k] = -1;

		//Check parameters (host)
		String s = drvconfig.get("host");
		if (s == null) {
			this.errorLog("unrecoverable error: host not set");
			return false;
		}

		//Check parameters (port)
		int i;
		try {
			i = Integer.parseInt(drvconfig.get("port"));
			if ((i < 1) || (i > 65535)) throw new Exception();
		}
		catch(Exception e) {
			this.errorLog("unrecoverable error: invalid port");
			return false;
		}

		//Create address
		try {
			this.address = new InetSocketAddress(s, i);
		}
		catch(Exception e) {
			this.errorLog("unrecoverable error: host address or port error");
			return false;
		}

		//Check optional parameters (polltime)
		s = drvconfig.get("polltime");
		if (s != null) {
			try {
				int p = Integer.parseInt(s);
				if (p < 100) throw new Exception();
				else this.pollingTimeMillis = p;
			}
			catch(Exception e) {
				this.errorLog("format error: polltime ignored");
			}
		}

		//Check optional parameters (pass)
		s = drvconfig.get("pass");
		try {
			this.pass = new byte[16];
			for (int j = 0; j < this.pass.length; j++) {
				try { this.pass[j] = (byte)s.charAt(j); }
				catch(Exception e) { this.pass[j] = (byte)0; }
			}
		}
		catch(Exception e) { this.errorLog("format error: pass ignored"); }

		//Check optional parameters (code)
		this.userCodeDefault = drvconfig.get("code");

		//Check optional parameters (logsize)
		s = drvconfig.get("logsize");
		if (s != null) {
			try {
				int l = Integer.parseInt(s);
				if (l < 0) throw new Exception();
				else this.logSize = l;
			}
			catch(Exception e) { this.errorLog("format error: logsize ignored"); }
		}

		//Check optional parameters (userlogs)
		s = drvconfig.get("userlogs");
		if (s != null) {
			if (s.equalsIgnoreCase("true")) this.userLogs = true;
			else {
				if (s.equalsIgnoreCase("false")) this.userLogs = false;
				else this.errorLog("format error: userlogs ignored");
			}
		}

		//Check optional parameters (startup events)
		s = drvconfig.get("startupevents");
		if (s != null) {
			if (s.equalsIgnoreCase("true")) this.genEvents = true;
			else {
				if (s.equalsIgnoreCase("false")) this.genEvents = false;
				else this.errorLog("format error: startupevents ignored");
			}
		}

		//Initial connection
		this.driver = new TecnoOut(name, this.address, this.pass, this.userCodeDefault);
		return this.driver.connect();

	}

	public boolean loop() {
		//Store current time
		long loopStartNanoTime = System.nanoTime();
		try {
			//Check if it is time to reconnect the driver
			if (this.pollCounter >= RECONNECT_AFTER_POLL_CYCLES) {
				this.pollCounter = 1;
				this.driver.disconnect();
				this.driver.connect();
			}
			else this.pollCounter++;

			//Read log (if available)
			int lognewindex = this.driver.requestLogIndex();
			if (lognewindex > 0) {
				if (this.logIndex == -1) {
					this.logIndex = lognewindex - this.logSize;
					if (this.logIndex < 0) this.logIndex += PANEL_LOG_QUEUE_SIZE;
				}
				if (lognewindex != this.logIndex) {
					int delta = lognewindex - this.logIndex;
					if (delta < 0) delta += PANEL_LOG_QUEUE_SIZE;
					int deltamin = (delta <= 20) ? 0 : (delta - 20);
					StringBuffer sb = new StringBuffer();
					boolean logsAvailable = false;
					for (int i = delta; i > deltamin; i--) {
						byte[] packet = this.driver.requestLog(i);
						if (this.processLog(packet)) logsAvailable = true;
					}
					this.logIndex = (this.logIndex + delta - deltamin) % PANEL_LOG_QUEUE_SIZE;
					if ((this.userLogs) && (logsAvailable)) {
						for (int l = 0; l < this.logQueue.size(); l++) {
							if (l > 0) sb.append(',');
							sb.append(this.logQueue.get(l).replaceAll(",", " "));
						}
						this.uiSet("log", "parameters", sb.toString());
					}
				}
			}

			//Check slave status
			if (this.numberOfSlaves > 0) {
				if (this.slaveMin == -1) {
					byte[] packet = this.driver.requestSlavesStatus(1, 2, this.numberOfSlaves+1);
					this.processSlavesStatus(packet, 2);
				}
				else {
					if (this.slaveMin >= 2) {
						byte[] packet = this.driver.requestSlavesStatus(1, this.slaveMin, this.slaveMax);
						this.processSlavesStatus(packet, this.slaveMin);
					}
				}
			}

			//Check panel clocks
			if (this.panelLoopIndex > ((this.slaveMax < 2) ? 1 : this.slaveMax)) this.panelLoopIndex = 1;
			byte[] packet = this.driver.requestClockStatus(this.panelLoopIndex);
			this.processClockStatus(packet);

			//Check panel status
			packet = this.driver.requestSystemStatus(this.panelLoopIndex);
			this.processSystemStatus(packet);

			//Check zone status
			switch(this.numberOfZones[this.panelLoopIndex-1]) {
				case 198:
				case 300:
					packet = this.driver.requestZonesStatus(this.panelLoopIndex, 151, this.numberOfZones[this.panelLoopIndex-1]);
					this.processZonesStatus(packet, 151);
				case 150:
					packet = this.driver.requestZonesStatus(this.panelLoopIndex, 0, 150);
					this.processZonesStatus(packet, 0);
				default:
					break;
			}

			//Check the other panel equipment
			for (int line = 1; line <= this.numberOfLoops[this.panelLoopIndex-1]; line++) {

				if (this.sensorMin[this.panelLoopIndex-1][line-1] == -1) {
					packet = this.driver.requestSensorsStatus(this.panelLoopIndex, line, 1, 199);
					this.processSensorsStatus(packet, line, 1);
				}
				else {
					if (this.sensorMin[this.panelLoopIndex-1][line-1] > 0) {
						packet = this.driver.requestSensorsStatus(this.panelLoopIndex, line, this.sensorMin[this.panelLoopIndex-1][line-1], this.sensorMax[this.panelLoopIndex-1][line-1]);
						this.processSensorsStatus(packet, line, this.sensorMin[this.panelLoopIndex-1][line-1]);
					}
				}

				if (this.moduleMin[this.panelLoopIndex-1][line-1] == -1) {
					packet = this.driver.requestModulesStatus(this.panelLoopIndex, line, 1, 99);
					this.processModulesStatus(packet, line, 1);
				}
				else {
					if (this.moduleMin[this.panelLoopIndex-1][line-1] > 0) {
						packet = this.driver.requestModulesStatus(this.panelLoopIndex, line, this.moduleMin[this.panelLoopIndex-1][line-1], this.moduleMax[this.panelLoopIndex-1][line-1]);
						this.processModulesStatus(packet, line, this.moduleMin[this.panelLoopIndex-1][line-1]);
					}
				}

			}

			//Check repeater status
			if (this.numberOfRepeaters[this.panelLoopIndex-1] > 0) {
				if (this.repeaterMin[this.panelLoopIndex-1] == -1) {
					packet = this.driver.requestRepeatersStatus(this.panelLoopIndex, 1, this.numberOfRepeaters[this.panelLoopIndex-1]);
					this.processRepeatersStatus(packet, 1);
				}
				else {
					if (this.repeaterMin[this.panelLoopIndex-1] > 0) {
						packet = this.driver.requestRepeatersStatus(this.panelLoopIndex, this.repeaterMin[this.panelLoopIndex-1], this.repeaterMax[this.panelLoopIndex-1]);
						this.processRepeatersStatus(packet, this.repeaterMin[this.panelLoopIndex-1]);
					}
				}
			}

			//Increment loop index
			this.panelLoopIndex++;

			//Set connection status
			if (!this.connectionStatus) {
				this.ioWrite("connection", "online");
				this.connectionStatus = true;
				//Enable events (in case they were previously disabled)
				this.genEvents = true;
			}

		}
		catch(Exception e) {
			//Polling failed
			return false;
		}
		finally {
			//Poll sleep time
			this.sleep(this.pollingTimeMillis);
			
			if (this.isVerboseLog()) {
				this.messageLog("Tecnofire Poll Interval: " + ((System.nanoTime() - loopStartNanoTime) / 1000000) + " ms");
			}
		}
		
		//Polling completed
		return true;

	}

	public boolean end() {
		//Reset connection status
		this.ioWrite("connection", "offline");
		//Driver close
		this.driver.disconnect();
		return true;
	}

	public void command(String command, String value) {
		String[] lname = command.toLowerCase().split("[.]", 5);
		try {
			//Check sensor command
			if (lname[1].equals("sensor")) {
				if (lname[4].equals("excluded")) {
					if (value.equals("0")) this.driver.commandSensorExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), false);
					else if (value.equals("1")) this.driver.commandSensorExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), true);
				}
			}
			//Check module command
			else if ((lname[1].equals("input")) || (lname[1].equals("output"))) {
				if (lname[4].equals("excluded")) {
					if (value.equals("0")) this.driver.commandModuleExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), false);
					else if (value.equals("1")) this.driver.commandModuleExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), Integer.parseInt(lname[3]), true);
				}
			}
			//Check line exclude command
			else if (lname[1].equals("system")) {
				if (lname[2].equals("line")) {
					if (lname[4].equals("excluded")) {
						if (value.equals("0")) this.driver.commandLineExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[3]), false);
						else if (value.equals("1")) this.driver.commandLineExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[3]), true);
					}
				}
			}
			//Check slave exclude command
			else if (lname[1].equals("slave")) {
				if (lname[3].equals("excluded")) {
					if (value.equals("0")) this.driver.commandSlaveExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), false);
					else if (value.equals("1")) this.driver.commandSlaveExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), true);
				}
			}
			//Check repeater exclude command
			else if (lname[1].equals("repeater")) {
				if (lname[3].equals("excluded")) {
					if (value.equals("0")) this.driver.commandRepeaterExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), false);
					else if (value.equals("1")) this.driver.commandRepeaterExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), true);
				}
			}
			//Check zone exclude command
			else if (lname[1].equals("zone")) {
				if (lname[3].equals("excluded")) {
					if (value.equals("0")) this.driver.commandZoneExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), false);
					else if (value.equals("1")) this.driver.commandZoneExcluded(Integer.parseInt(lname[0]), Integer.parseInt(lname[2]), true);
				}
			}	
			//Check clock command
			else if (lname[1].equals("clock")) {
				if (value.equalsIgnoreCase("sync")) {
					Calendar cal = Calendar.getInstance();
					this.driver.commandClock(Integer.parseInt(lname[0]), cal.get(Calendar.YEAR)-2000, cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
				}
			}
			//Check silence command
			else if (lname[1].equals("silence")) {
				if (value.equalsIgnoreCase("1")) {
					int r = this.driver.commandSilence(Integer.parseInt(lname[0]), (lname.length == 3) ? lname[2] : this.userCodeDefault);
					switch(r) {
						case 1:
							this.ioWriteForced(lname[0]+".silence", "fire.alarm");
							break;
						case 2:
							this.ioWriteForced(lname[0]+".silence", "fire.prealarm");
							break;
						case 3:
							this.ioWriteForced(lname[0]+".silence", "tech.alarm");
							break;
						case 4:
							this.ioWriteForced(lname[0]+".silence", "fault");
							break;
						case 5:
							this.ioWriteForced(lname[0]+".silence", "test.alarm");
							break;
						case 0:
							this.ioWriteForced(lname[0]+".silence", "null");
							break;
						case 21:
							this.ioWriteForced(lname[0]+".silence", "error");
							break;
						default:
							break;
					}
				}
			}
			//Check evacuation command
			else if (lname[1].equals("evacuation")) {
				if (value.equalsIgnoreCase("1")) {
					int r = this.driver.commandEvacuation(Integer.parseInt(lname[0]), (lname.length == 3) ? lname[2] : this.userCodeDefault);
					switch(r) {
						case 6:
							this.ioWriteForced(lname[0]+".evacuation", "ack");
							break;
						case 0:
							this.ioWriteForced(lname[0]+".evacuation", "null");
							break;
						case 21:
							this.ioWriteForced(lname[0]+".evacuation", "error");
							break;
						default:
							break;
					}
				}
			}
			//Check reset command
			else if (lname[1].equals("reset")) {
				if (value.equalsIgnoreCase("1")) {
					int r = this.driver.commandSystemReset(Integer.parseInt(lname[0]), (lname.length == 3) ? lname[2] : this.userCodeDefault);
					switch(r) {
						case 6:
							this.ioWriteForced(lname[0]+".reset", "ack");
							break;
						case 0:
							this.ioWriteForced(lname[0]+".reset", "null");
							break;
						case 21:
							this.ioWriteForced(lname[0]+".reset", "error");
							break;
						default:
							break;
					}
				}
			}
			//Check sirens silence command
			else if (lname[1].equals("sirens")) {
				if (lname[2].equals("silence")) {
					int r = -1;
					if (value.equals("0")) {
						r = this.driver.commandSirensSilenced(Integer.parseInt(lname[0]), (lname.length == 4) ? lname[3] : this.userCodeDefault, false);
					}
					else if (value.equals("1")) {
						r = this.driver.commandSirensSilenced(Integer.parseInt(lname[0]), (lname.length == 4) ? lname[3] : this.userCodeDefault, true);
					}
					switch(r) {
						case 6:
							this.ioWriteForced(lname[0]+".sirens.silence", "ack");
							break;
						case 0:
							this.ioWriteForced(lname[0]+".sirens.silence", "null");
							break;
						case 21:
							this.ioWriteForced(lname[0]+".sirens.silence", "error");
							break;
						default:
							break;
					}
				}
			}
			//Check attended mode command
			else if (lname[1].equals("attended")) {
				int r = -1;
				if (value.equals("0")) {
					r = this.driver.commandAttended(Integer.parseInt(lname[0]), (lname.length == 3) ? lname[2] : this.userCodeDefault, false);
				}
				else if (value.equals("1")) {
					r = this.driver.commandAttended(Integer.parseInt(lname[0]), (lname.length == 3) ? lname[2] : this.userCodeDefault, true);
				}
				switch(r) {
					case 6:
						this.ioWriteForced(lname[0]+".attended", "ack");
						break;
					case 0:
						this.ioWriteForced(lname[0]+".attended", "null");
						break;
					case 21:
						this.ioWriteForced(lname[0]+".attended", "error");
						break;
					default:
						break;
				}
			}
		}
		catch(Exception e) { this.errorLog("command error: " + command); }
	}
	
	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + this.name + "]");
	}

	@Override
	protected void messageLog(String message) {
		super.messageLog(message + " [" + this.name + "]");
	}

	//Write to iodb unless disabled, used for filtering events at startup
	private void ioWriteCE(String datapoint, String value) {
		if (this.genEvents) this.ioWrite(datapoint, value);
		else this.ioWriteNoEvents(datapoint, value);
	}
	
	private void processClockStatus(byte[] data) throws Exception {
		StringBuffer sb = new StringBuffer();
		//If a packet was received
		if (data == null) return;
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//If it is the first status request or the clock minute has changed
			if ((this.clockStatus[address] == null) || ((data[10] & 0xFF) != this.clockStatus[address].intValue())) {
				//Store current minute
				this.clockStatus[address] = (data[10] & 0xFF);
				//Format clock time
				Calendar cal = Calendar.getInstance();
				sb.append(cal.get(Calendar.YEAR) / 100);
				if ((data[14] & 0xFF) < 10) sb.append('0');
				sb.append(data[14] & 0xFF);
				sb.append('-');
				if ((data[13] & 0xFF) < 10) sb.append('0');
				sb.append(data[13] & 0xFF);
				sb.append('-');
				if ((data[12] & 0xFF) < 10) sb.append('0');
				sb.append(data[12] & 0xFF);
				sb.append(' ');
				if ((data[11] & 0xFF) < 10) sb.append('0');
				sb.append(data[11] & 0xFF);
				sb.append(':');
				if ((data[10] & 0xFF) < 10) sb.append('0');
				sb.append(data[10] & 0xFF);
				//Update clock datapoint
				this.ioWriteCE(new StringBuilder().append(address+1).append(".clock").toString(), sb.toString());
			}
		}
	}

	private boolean processLog(byte[] data) throws Exception {
		StringBuffer sb = new StringBuffer();
		//Check correct packet
		if (data == null) return false;
		//If it is the correct response
		if (data[4] == 0x06) {
			for (int i = 9; i < data.length-2; i++) sb.append((char)data[i]);
			if (sb.length() <= 0) return false;
			String log = sb.toString();
			raldabex.securityLog(this.name+" - "+log);
			this.ioWriteCE("lastlog", log);
			if (this.userLogs) {
				this.uiSet("lastlog", "text", sb.toString());
				//Put log in the queue
				if ((this.logQueue.size() >= this.logSize) && (!this.logQueue.isEmpty())) this.logQueue.removeLast();
				if (this.logSize > 0) this.logQueue.addFirst(log.trim());
			}
			return true;
		}
		return false;
	}

	private void processModulesStatus(byte[] data, int line, int from) throws Exception {
		int min = 0;
		int max = 0;
		//If a packet was received
		if (data == null) return;
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//Get data length
			int datalen = (data[7] & 0xFF) + (data[8] & 0xFF) * 256;
			//For each equipment
			for (int i = 0; i < datalen; i+=2) {
				//Check if input or output
				boolean input = ((data[10 + i] & 0x80) == 0);
				//Check if the device reports any status
				if ((data[9 + i] != 0) || (data[10 + i] != 0)) {
					//Check first or last address
					if (min == 0) min = from + (i / 2);
					max = from + (i / 2);
				}
				//Check if status was already received, or if it is different than the previous one
 				if ((this.moduleStatus[address][line - 1][i] == null) ||
					(this.moduleStatus[address][line - 1][i+1] == null) ||
					((data[9 + i] & 0xFF) != this.moduleStatus[address][line - 1][i].intValue()) ||
					((data[10 + i] & 0xFF) != this.moduleStatus[address][line - 1][i+1].intValue())) {
					//Format the address
					String addressPrefix = new StringBuilder().append(address+1).append((input) ? ".input." : ".output.").append(line).append(".").append(from + (i / 2)).append(".").toString();
					//Store new status
					this.moduleStatus[address][line - 1][i] = data[9 + i] & 0xFF;
					this.moduleStatus[address][line - 1][i+1] = data[10 + i] & 0xFF;
					//Check if it is an input or output
					if (input) {
						//First status byte
						byte b = data[9 + i];
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fire.alarm").toString(), ((b & 0x01) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("tech.alarm").toString(), ((b & 0x02) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test.alarm").toString(), ((b & 0x04) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fault").toString(), ((b & 0x08) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.low").toString(), ((b & 0x10) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.fault").toString(), ((b & 0x20) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("nopower").toString(), ((b & 0x40) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("supply.fault").toString(), ((b & 0x80) != 0) ? "1" : "0");
						//Second status byte
						b = data[10 + i];
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("earth.fault").toString(), ((b & 0x01) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("excluded").toString(), ((b & 0x02) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fire.prealarm").toString(), ((b & 0x04) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("tech.prealarm").toString(), ((b & 0x08) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("present").toString(), ((b & 0x10) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("lost").toString(), ((b & 0x20) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test").toString(), ((b & 0x40) != 0) ? "1" : "0");
					}
					else {
						//First status byte
						byte b = data[9 + i];
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("active").toString(), ((b & 0x01) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fault").toString(), ((b & 0x08) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.low").toString(), ((b & 0x10) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.fault").toString(), ((b & 0x20) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("nopower").toString(), ((b & 0x40) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("supply.fault").toString(), ((b & 0x80) != 0) ? "1" : "0");
						//Second status byte
						b = data[10 + i];
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("earth.fault").toString(), ((b & 0x01) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("excluded").toString(), ((b & 0x02) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("present").toString(), ((b & 0x10) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("lost").toString(), ((b & 0x20) != 0) ? "1" : "0");
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test").toString(), ((b & 0x40) != 0) ? "1" : "0");
					}
				}
			}
			//Initialize min and max values
			if (this.moduleMin[address][line-1] == -1) {
				this.moduleMin[address][line-1] = min;
				this.moduleMax[address][line-1] = max;
			}
		}
	}

	private void processRepeatersStatus(byte[] data, int from) throws Exception {
		int min = 0;
		int max = 0;
		//If a packet was received
		if (data == null) return;
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//Get data length
			int datalen = (data[7] & 0xFF) + (data[8] & 0xFF) * 256;
			//For each equipment
			for (int i = 0; i < datalen; i+=2) {
				//Check if the device reports any status
				if (((data[9 + i] & 0xFC) != 0) || ((data[10 + i] & 0x73) != 0)) {
					//Check first or last address
					if (min == 0) min = from + (i / 2);
					max = from + (i / 2);
				}
				//Check if status was already received, or if it is different than the previous one							   
				if ((this.repeaterStatus[address][i] == null) ||
					(this.repeaterStatus[address][i+1] == null) ||
					((data[9 + i] & 0xFC) != this.repeaterStatus[address][i].intValue()) ||
					((data[10 + i] & 0x73) != this.repeaterStatus[address][i+1].intValue())) {
					//Format the address
					String addressPrefix = new StringBuilder().append(address+1).append(".repeater.").append(from + (i / 2)).append(".").toString();
					//First status byte
					byte b = data[9 + i];
					this.repeaterStatus[address][i] = b & 0xFC;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fault").toString(), ((b & 0x08) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.low").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.fault").toString(), ((b & 0x20) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("nopower").toString(), ((b & 0x40) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("supply.fault").toString(), ((b & 0x80) != 0) ? "1" : "0");
					//Second status byte
					b = data[10 + i];
					this.repeaterStatus[address][i+1] = b & 0x73;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("earth.fault").toString(), ((b & 0x01) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("excluded").toString(), ((b & 0x02) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("present").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("lost").toString(), ((b & 0x20) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test").toString(), ((b & 0x40) != 0) ? "1" : "0");
				}
			}
			//Initialize min and max values
			if (this.repeaterMin[address] == -1) {
				this.repeaterMin[address] = min;
				this.repeaterMax[address] = max;
			}
		}
	}

	private void processSensorsStatus(byte[] data, int line, int from) throws Exception {
		int min = 0;
		int max = 0;
		//If a packet was received
		if (data == null) return;
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//Get data length
			int datalen = (data[7] & 0xFF) + (data[8] & 0xFF) * 256;
			//For each equipment
			for (int i = 0; i < datalen; i+=2) {
				//Check if the device reports any status
				if ((data[9 + i] != 0) || ((data[10 + i] & 0x7F) != 0)) {
					//Check first or last address
					if (min == 0) min = from + (i / 2);
					max = from + (i / 2);
				}
				//Check if status was already received, or if it is different than the previous one
				if ((this.sensorStatus[address][line - 1][i] == null) ||
					(this.sensorStatus[address][line - 1][i+1] == null) ||
					((data[9 + i] & 0xFF) != this.sensorStatus[address][line - 1][i].intValue()) ||
					((data[10 + i] & 0x7F) != this.sensorStatus[address][line - 1][i+1].intValue())) {
					//Format the address
					String addressPrefix = new StringBuilder().append(address+1).append(".sensor.").append(line).append(".").append(from + (i / 2)).append(".").toString();
					//First status byte
					byte b = data[9 + i];
					this.sensorStatus[address][line - 1][i] = b & 0xFF;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fire.alarm").toString(), ((b & 0x01) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("tech.alarm").toString(), ((b & 0x02) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test.alarm").toString(), ((b & 0x04) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fault").toString(), ((b & 0x08) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.low").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.fault").toString(), ((b & 0x20) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("nopower").toString(), ((b & 0x40) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("supply.fault").toString(), ((b & 0x80) != 0) ? "1" : "0");
					//Second status byte
					b = data[10 + i];
					this.sensorStatus[address][line - 1][i+1] = b & 0x7F;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("earth.fault").toString(), ((b & 0x01) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("excluded").toString(), ((b & 0x02) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fire.prealarm").toString(), ((b & 0x04) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("tech.prealarm").toString(), ((b & 0x08) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("present").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("lost").toString(), ((b & 0x20) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test").toString(), ((b & 0x40) != 0) ? "1" : "0");
				}
			}
			//Initialize min and max values
			if (this.sensorMin[address][line-1] == -1) {
				this.sensorMin[address][line-1] = min;
				this.sensorMax[address][line-1] = max;
			}
		}
	}

	private void processSlavesStatus(byte[] data, int from) throws Exception {
		int min = 0;
		int max = 0;
		//If a packet was received
		if (data == null) return;
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//Get data length
			int datalen = (data[7] & 0xFF) + (data[8] & 0xFF) * 256;
			//For each equipment
			for (int i = 0; i < datalen; i+=2) {
				//Check if the device reports any status
				if (((data[9 + i] & 0xFC) != 0) || ((data[10 + i] & 0x73) != 0)) {
					//Check first or last address
					if (min == 0) min = from + (i / 2);
					max = from + (i / 2);
				}
				//Check if status was already received, or if it is different than the previous one
				if ((this.slaveStatus[i] == null) ||
					(this.slaveStatus[i+1] == null) ||
					((data[9 + i] & 0xFC) != this.slaveStatus[i].intValue()) ||
					((data[10 + i] & 0x73) != this.slaveStatus[i+1].intValue())) {
					//Format the address
					String addressPrefix = new StringBuilder().append(address+1).append(".slave.").append(from + (i / 2)).append(".").toString();
					//First status byte
					byte b = data[9 + i];
					this.slaveStatus[i] = b & 0xFC;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fault").toString(), ((b & 0x08) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.low").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("battery.fault").toString(), ((b & 0x20) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("nopower").toString(), ((b & 0x40) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("supply.fault").toString(), ((b & 0x80) != 0) ? "1" : "0");
					//Second status byte
					b = data[10 + i];
					this.slaveStatus[i+1] = b & 0x73;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("earth.fault").toString(), ((b & 0x01) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("excluded").toString(), ((b & 0x02) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("present").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("lost").toString(), ((b & 0x20) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test").toString(), ((b & 0x40) != 0) ? "1" : "0");
				}
			}
			//Initialize min and max values
			if (this.slaveMin == -1) {
				this.slaveMin = min;
				this.slaveMax = max;
			}
		}
	}

	private void processZonesStatus(byte[] data, int from) throws Exception {
		//If a packet was received
		if (data == null) return;
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//Get data length
			int datalen = (data[7] & 0xFF) + (data[8] & 0xFF) * 256;
			//For each zone
			for (int i = 0; i < datalen; i+=2) {
				int hi = 2 * from + i;
				int li = 2 * from + i + 1;
				//Check if status was already received, or if it is different than the previous one
				if ((this.zoneStatus[address][hi] == null) ||
					(this.zoneStatus[address][li] == null) ||
					((data[9 + i] & 0x3F) != this.zoneStatus[address][hi].intValue()) ||
					((data[10 + i] & 0x01) != this.zoneStatus[address][li].intValue())) {
					//Format the address
					String addressPrefix = new StringBuilder().append(address+1).append(".zone.").append(from + (i / 2)).append(".").toString();
					//First status byte
					byte b = data[9 + i];
					this.zoneStatus[address][hi] = b & 0x3F;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fire.alarm").toString(), ((b & 0x01) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("tech.alarm").toString(), ((b & 0x02) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("test.alarm").toString(), ((b & 0x04) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fire.prealarm").toString(), ((b & 0x08) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("fault").toString(), ((b & 0x10) != 0) ? "1" : "0");
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("tech.prealarm").toString(), ((b & 0x20) != 0) ? "1" : "0");
					//Second status byte
					b = data[10 + i];
					this.zoneStatus[address][li] = b & 0x01;
					this.ioWriteCE(new StringBuilder().append(addressPrefix).append("excluded").toString(), ((b & 0x01) != 0) ? "1" : "0");
				}
			}
		}
	}

	private void processSystemStatus(byte[] data) throws Exception {
		//If a packet was received
		if (data == null) throw new NullPointerException();
		//If it is the correct response
		if (data[4] == 0x06) {
			//Get address of the response
			int address = data[6] & 0xFF;
			//Format first part of address
			String addressPrefix = new StringBuilder().append(address+1).append(".").toString();
			//Check if system model was already received, or if it is different than the previous one
			if ((this.systemStatus[address][0] == null) ||
				((data[9] & 0xFF) != this.systemStatus[address][0].intValue())) {
				//Store current status
				this.systemStatus[address][0] = data[9] & 0xFF;
				//Translate system model
				switch(this.systemStatus[address][0]) {
					case 0x1B:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TFA4-1192");
						this.numberOfLoops[address] = 4;
						this.numberOfRepeaters[address] = 16;
						this.numberOfSlaves = 15;
						this.numberOfZones[address] = 300;
						break;
					case 0x1C:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TFA2-596");
						this.numberOfLoops[address] = 2;
						this.numberOfRepeaters[address] = 16;
						this.numberOfSlaves = 15;
						this.numberOfZones[address] = 300;
						break;
					case 0x25:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TFA1-298");
						this.numberOfLoops[address] = 1;
						this.numberOfRepeaters[address] = 5;
						this.numberOfSlaves = 0;
						this.numberOfZones[address] = 150;
						break;
					case 0x33:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TFA4Plus");
						this.numberOfLoops[address] = 4;
						this.numberOfRepeaters[address] = 16;
						this.numberOfSlaves = 15;
						this.numberOfZones[address] = 300;
						break;
					case 0x34:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TFA2Plus");
						this.numberOfLoops[address] = 2;
						this.numberOfRepeaters[address] = 16;
						this.numberOfSlaves = 15;
						this.numberOfZones[address] = 300;
						break;
					case 0x35:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TFA1Plus");
						this.numberOfLoops[address] = 1;
						this.numberOfRepeaters[address] = 5;
						this.numberOfSlaves = 0;
						this.numberOfZones[address] = 150;
						break;
					case 0x36:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "TSA1");
						this.numberOfLoops[address] = 1;
						this.numberOfRepeaters[address] = 5;
						this.numberOfSlaves = 0;
						this.numberOfZones[address] = 198;
						break;
					default:
						this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.model").toString(), "unknown");
						this.numberOfLoops[address] = 0;
						this.numberOfRepeaters[address] = 0;
						this.numberOfSlaves = 0;
						this.numberOfZones[address] = 0;
						break;
				}
			}
			//Check if system acknowledge level was already received, or if it is different than the previous one
			if ((this.systemStatus[address][1] == null) ||
				((data[10] & 0xFF) != this.systemStatus[address][1].intValue())) {
				//Store current status
				this.systemStatus[address][1] = data[10] & 0xFF;
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.acknowledge").toString(), Integer.toString(this.systemStatus[address][1]));
			}
			//Check if system version numbers were already received, or if they are different than the previous ones
			if ((this.systemStatus[address][2] == null) ||
				(this.systemStatus[address][3] == null) ||
				(this.systemStatus[address][4] == null) ||
				((data[11] & 0xFF) != this.systemStatus[address][2].intValue()) ||
				((data[12] & 0xFF) != this.systemStatus[address][3].intValue()) ||
				((data[13] & 0xFF) != this.systemStatus[address][4].intValue())) {
				//Store current status
				this.systemStatus[address][2] = data[11] & 0xFF;
				this.systemStatus[address][3] = data[12] & 0xFF;
				this.systemStatus[address][4] = data[13] & 0xFF;
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.version").toString(), this.systemStatus[address][2] + "/" + this.systemStatus[address][3] + "/" + this.systemStatus[address][4]);
			}
			//Check if voltage was already received, or if it is different than the previous one
			if ((this.systemStatus[address][7] == null) ||
				((data[16] & 0xFF) != this.systemStatus[address][7].intValue())) {
				//Store current status (calculate voltage)
				this.systemStatus[address][7] = data[16] & 0xFF;
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.supply.voltage").toString(), this.decimalNumberFormatter.format(this.systemStatus[address][7].intValue() * 0.2f));
			}
			//Check if battery voltage was already received, or if it is different than the previous one
			if ((this.systemStatus[address][8] == null) ||
				((data[17] & 0xFF) != this.systemStatus[address][8].intValue())) {
				//Store current status (calculate voltage)
				this.systemStatus[address][8] = data[17] & 0xFF;
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.battery.voltage").toString(), this.decimalNumberFormatter.format(this.systemStatus[address][8].intValue() * 0.2f));
			}
			//Check if system status byte 1 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][10] == null) ||
				((data[19] & 0xFF) != this.systemStatus[address][10].intValue())) {
				//Store current status
				this.systemStatus[address][10] = data[19] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.general.alarm").toString(), ((data[19] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.general.prealarm").toString(), ((data[19] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.tech.alarm").toString(), ((data[19] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.delayed.alarm").toString(), ((data[19] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.general.fault").toString(), ((data[19] & 0x10) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.testdevice.alarm").toString(), ((data[19] & 0x20) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.fault").toString(), ((data[19] & 0x40) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.evacuation").toString(), ((data[19] & 0x80) != 0) ? "1" : "0");
			}
			//Check if system status byte 2 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][11] == null) ||
				((data[20] & 0xFF) != this.systemStatus[address][11].intValue())) {
				//Store current status
				this.systemStatus[address][11] = data[20] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.battery.low").toString(), ((data[20] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.battery.fault").toString(), ((data[20] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.nopower").toString(), ((data[20] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.supply.fault").toString(), ((data[20] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.earth.fault").toString(), ((data[20] & 0x10) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.siren.tamper").toString(), ((data[20] & 0x20) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.program.key").toString(), ((data[20] & 0x40) != 0) ? "1" : "0");
			}
			//Check if system status byte 3 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][12] == null) ||
				((data[21] & 0xFF) != this.systemStatus[address][12].intValue())) {
				//Store current status
				this.systemStatus[address][12] = data[21] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.device.alarm").toString(), ((data[21] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.device.prealarm").toString(), ((data[21] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.device.alarm.tech").toString(), ((data[21] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.device.fault").toString(), ((data[21] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.device.fault.system").toString(), ((data[21] & 0x10) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.device.alarm.test").toString(), ((data[21] & 0x20) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.dialer.connection.confirmed").toString(), ((data[21] & 0x40) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.dialer.excluded").toString(), ((data[21] & 0x80) != 0) ? "1" : "0");
			}
			//Check if system status byte 4 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][13] == null) ||
				((data[22] & 0xFF) != this.systemStatus[address][13].intValue())) {
				//Store current status
				this.systemStatus[address][13] = data[22] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.jumper.inserted").toString(), ((data[22] & 0x40) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.annunciator.test").toString(), ((data[22] & 0x80) != 0) ? "1" : "0");
			}
			//Check if system status byte 5 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][14] == null) ||
				((data[23] & 0xFF) != this.systemStatus[address][14].intValue())) {
				//Store current status
				this.systemStatus[address][14] = data[23] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.object.excluded").toString(), ((data[23] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.outputs.excluded").toString(), ((data[23] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.zones.test").toString(), ((data[23] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.maintenance").toString(), ((data[23] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.panels.connected").toString(), ((data[23] & 0x40) != 0) ? "1" : "0");
			}
			//Check if system status byte 6 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][15] == null) ||
				((data[24] & 0xFF) != this.systemStatus[address][15].intValue())) {
				//Store current status
				this.systemStatus[address][15] = data[24] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.voice.memory.expansion.available").toString(), ((data[24] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.access.code.denied").toString(), ((data[24] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.ok").toString(), ((data[24] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.loop.reset").toString(), ((data[24] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.bus.loop.open").toString(), ((data[24] & 0x10) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.sirens.silenced").toString(), ((data[24] & 0x20) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.attended").toString(), ((data[24] & 0x40) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.programming.accepted").toString(), ((data[24] & 0x80) != 0) ? "1" : "0");
			}
			//Check if system status byte 7 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][16] == null) ||
				((data[25] & 0xFF) != this.systemStatus[address][16].intValue())) {
				//Store current status
				this.systemStatus[address][16] = data[25] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.siren.output.active").toString(), ((data[25] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.alarm.output.active").toString(), ((data[25] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.prealarm.output.active").toString(), ((data[25] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.tech.alarm.output.active").toString(), ((data[25] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.fault.alarm.output.active").toString(), ((data[25] & 0x10) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.reset.output.active").toString(), ((data[25] & 0x20) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.buzzer.silenced").toString(), ((data[25] & 0x40) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.dialer.fault").toString(), ((data[25] & 0x80) != 0) ? "1" : "0");
			}
			//Check if system status byte 8 was already received, or if it is different than the previous one
			if ((this.systemStatus[address][17] == null) ||
				((data[26] & 0xFF) != this.systemStatus[address][17].intValue())) {
				//Store current status
				this.systemStatus[address][17] = data[26] & 0xFF;
				//Update status
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.line.1.excluded").toString(), ((data[26] & 0x01) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.line.2.excluded").toString(), ((data[26] & 0x02) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.line.3.excluded").toString(), ((data[26] & 0x04) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.line.4.excluded").toString(), ((data[26] & 0x08) != 0) ? "1" : "0");
				this.ioWriteCE(new StringBuilder().append(addressPrefix).append("system.tech.prealarm").toString(), ((data[26] & 0x10) != 0) ? "1" : "0");
			}
		}
		else throw new NullPointerException();
	}

}
