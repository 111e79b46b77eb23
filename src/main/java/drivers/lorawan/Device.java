/*
 * Represents one LoRaWAN end device: its address, EUIs, root and session keys, frame counters,
 * nonces, last radio metadata and per-device options. String setters parse configuration text and
 * hand it to typed setters, some of which range-check. Counter and nonce setters publish the new
 * value through ioWrite and store it with driver.varSet under a key built from the driver name and
 * device id. updateData turns a received payload into hex and, when Cayenne is enabled, decodes
 * channels and remembers their types for downlinks built by getCayenneData. findfCntUp recovers
 * the full 32-bit uplink counter from lastPayload, so the session keys and lastPayload must be set
 * before it is called.
 */
package drivers.lorawan;

import drivers.lorawan.model.MacPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class Device extends Entity {
	
	public static enum DeviceClass {A, B, C};
	
	/**
	 * addr and the EUIs are converted with the reverse flag set, both in their setters and their
	 * string getters, while the keys are converted without it.
	 */
	public byte[] addr;
	public byte[] joinEui;
	public byte[] devEui;
	public byte[] appKey;	
	public byte[] nwkSKey;
	public byte[] appSKey;
	
	public DeviceClass deviceClass = DeviceClass.A;
	public boolean nonceCheck = true;
	public boolean fCntCheck = true;
	public int fCntMaxGap = 16384;
	public int fCntAutoResetThreshold = 0;
	public boolean micCheck = true;
	public boolean cayenne = false;
	public byte downlinkPort = 2;
	public int downlinkAttempts = 3;	
	Map<Integer, CayenneChannel> cayenneChans;
	
	public Gateway gateway;
	
	/**
	 * Counters and nonces start at -1 until their setters store a value.
	 */
	public long fCntUp32bits = -1;
	public long fCntDown = -1;
	public int devNonce = -1;
	public int joinNonce = -1;
	
	public long tmst;
	public double freq;
	public String datr;
	public String codr;
	public String modu;
	public double lsnr;
	public int rssi;
	public boolean ack;
	public boolean freqHopRepeat;
	public Double repBestLsnr;
	int fCntAutoResetCount = 0;
	long fCntAutoResetStartTs = 0;
	int fCntAutoResetLastFCnt = -1;
	
	public MacPayload lastPayload;	
	/**
	 * A concurrent queue, so items can be added and polled from different threads without extra
	 * locking.
	 */
	public ConcurrentLinkedQueue<DownlinkItem> downlinkQueue = new ConcurrentLinkedQueue<>();
	
	public Device(Driver driver, String id, boolean discovered) {
		super("dev.", driver, id, discovered);
	}
		
	/**
	 * Left-pads with len zeros and keeps the last len characters, so the text is exactly len hex
	 * digits: "1A2B" with len 8 becomes "00001A2B", and a 10-digit string loses its first two
	 * digits. Null passes through as null.
	 */
	private byte[] hexToBytes(String val, int len, boolean reverse) {
		if (val == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) sb.append("0");
		val = sb.toString() + val;
		val = val.substring(val.length() - len, val.length());
		return Driver.hexToBytes(val, reverse);
	}
	
	/**
	 * Returns null for null data, otherwise a JSON object with the payload as hex under "raw".
	 * Only valid payloads are written to the data points and recorded in cayenneChans; invalid
	 * ones are still decoded into the returned JSON.
	 */
	JSONObject updateData(byte[] data, int fPort, boolean valid) throws JSONException {
		if (data == null) return null;
		String dataHex = Driver.bytesToHex(data, 0, data.length);
		if(valid) ioWrite("data", dataHex, true);
		JSONObject obj = new JSONObject();
		obj.put("raw", dataHex);
		if (cayenne) {
			JSONObject cayObj = new JSONObject();
			JSONObject cayChans = new JSONObject();
			try {
				// Each Cayenne record is a channel byte, a type byte, then as many value bytes as
				// the type's format reports, so a format of size 2 advances i by 4 per record. Any
				// exception, such as reading past the end of data, marks the result as an error
				// but keeps the channels decoded so far.
				for (int i = 0; i < data.length;) {
					CayenneChannel ch = new CayenneChannel();
					ch.setNum((data[i++]) & 0xFF);
					ch.setType((data[i++]) & 0xFF);
					String val = ch.format.getValue(data, i);
					i += ch.format.getDataSize();
					if (valid) {
						String chDp = "data.ch" + ch.num;
						ioWrite(chDp, val, true);
						ioWrite(chDp + ".type", ch.type+"", false);
						cayenneChans.put(ch.num, ch);
					}
					JSONObject chObj = new JSONObject();
					chObj.put("type", ch.type);
					chObj.put("val", val);
					cayChans.put(ch.num+"", chObj);
				}
				if(valid) ioWrite("error.data", "0", false);
				cayObj.put("error", false);
			} catch (Exception e) {
				if(valid) ioWrite("error.data", "1", true);
				cayObj.put("error", true);
			}
			cayObj.put("channels", cayChans);
			obj.put("cayenne", cayObj);
		}
		return obj;
	}
	
	/**
	 * Creates the channel map on demand, so a type can be registered before any uplink has been
	 * decoded; an existing channel's type is replaced.
	 */
	void setCayenneType(int chNum, int type) throws Exception {
		if (cayenneChans == null) cayenneChans = new HashMap<>();
		CayenneChannel ch = cayenneChans.get(chNum);
		if (ch == null) {
			ch = new CayenneChannel();
			cayenneChans.put(chNum, ch);
		}
		ch.setType(type);
		ch.setNum(chNum);
		ioWrite("data.ch"+ch.num+".type", ch.type+"", false);
	}
	
	String getCayenneData(int chNum, String value) throws Exception {
		// The channel must have been seen in a valid uplink or registered with setCayenneType, and
		// have a format, or this throws. The result is hex: the channel number as one byte, the
		// encoded value, then the fixed "ff" suffix.
		if (cayenneChans == null) throw new Exception("Not Cayenne");
		CayenneChannel ch = cayenneChans.get(chNum);
		if (ch == null) throw new Exception("No Cayenne channel "+chNum);
		if (ch.format == null) throw new Exception("No Cayenne type set");
		return Driver.byteToHex((byte) chNum) + ch.format.getDownlinkData(value) + "ff";
	}		
	
	public void setAddr(String addr) {
		this.addr = hexToBytes(addr, 8, true);
	}
	
	public String getAddrString() {
		if (addr == null) return null;
		return Driver.bytesToHex(addr, 0, addr.length, true);
	}
	
	public void setDevEui(String devEui) {
		this.devEui = hexToBytes(devEui, 16, true);
	}
	
	public String getDevEuiString() {
		if (devEui == null) return null;
		return Driver.bytesToHex(devEui, 0, devEui.length, true);
	}
	
	public void setJoinEui(String joinEui) {
		this.joinEui = hexToBytes(joinEui, 16, true);
	}
	
	public String getJoinEuiString() {
		if (joinEui == null) return null;
		return Driver.bytesToHex(joinEui, 0, joinEui.length, true);
	}
	
	public String getAppKeyHexString() {
		if (appKey == null) return null;
		return Driver.bytesToHex(appKey, 0, appKey.length);
	}
	
	public String getNwkSKeyHexString() {
		if (nwkSKey == null) return null;
		return Driver.bytesToHex(nwkSKey, 0, nwkSKey.length);
	}
	
	public String getAppSKeyHexString() {
		if (appSKey == null) return null;
		return Driver.bytesToHex(appSKey, 0, appSKey.length);
	}
	
	public void setAppKey(String appKey) {
		this.appKey = hexToBytes(appKey, 32, false);
	}
	
	public void setNwkSKey(byte[] nwkSKey) {
		this.nwkSKey = nwkSKey;
		// Persists the key as hex via driver.varSet; the String overload below only parses it.
		driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".nwkSKey!", getNwkSKeyHexString());
	}
	
	public void setNwkSKey(String nwkSKey) {
		this.nwkSKey = hexToBytes(nwkSKey, 32, false);
	}	
	
	public void setAppSKey(byte[] appSKey) {
		this.appSKey = appSKey;
		driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".appSKey!", getAppSKeyHexString());
	}
	
	public void setAppSKey(String appSKey) {
		this.appSKey = hexToBytes(appSKey, 32, false);
	}	
	
	public void setFCntMaxGap(String maxFCntGap) {
		setFCntMaxGap(Integer.parseInt(maxFCntGap));
	}
	
	public void setFCntMaxGap(int fCntMaxGap) {
		// Rejects gaps below 1; non-numeric text in the String overload throws
		// NumberFormatException from Integer.parseInt.
		if (fCntMaxGap < 1) throw new IllegalArgumentException("fCntMaxGap < 1");
		this.fCntMaxGap = fCntMaxGap;
	}		
	
	public void setFCntAutoResetThreshold(String fCntAutoResetThreshold) {
		setFCntAutoResetThreshold(Integer.parseInt(fCntAutoResetThreshold));
	}
	
	public void setFCntAutoResetThreshold(int fCntAutoResetThreshold) {
		this.fCntAutoResetThreshold = fCntAutoResetThreshold;
	}		
	
	public void setDownlinkPort(String downlinkPort) {
		setDownlinkPort(Integer.parseInt(downlinkPort));
	}
	
	/**
	 * Ports 0 to 224 are accepted and cast to byte, so values above 127 are stored negative, e.g.
	 * 200 becomes -56; read it with & 0xFF to get the port back.
	 */
	public void setDownlinkPort(int downlinkPort) {
		if (downlinkPort < 0) throw new IllegalArgumentException("downlinkPort < 0");
		if (downlinkPort > 224) throw new IllegalArgumentException("downlinkPort > 224");
		this.downlinkPort = (byte) downlinkPort;
	}
	
	public void setDownlinkAttempts(String downlinkAttempts) {
		setDownlinkAttempts(Integer.parseInt(downlinkAttempts));
	}
	
	public void setDownlinkAttempts(int downlinkAttempts) {
		this.downlinkAttempts = downlinkAttempts;
	}		
	
	public void setNonceCheck(String nonceCheck) {
		setNonceCheck(Boolean.parseBoolean(nonceCheck));
	}
	
	public void setNonceCheck(boolean nonceCheck) {
		this.nonceCheck = nonceCheck;
	}	
	
	public void setFCntCheck(String fCntCheck) {
		setFCntCheck(Boolean.parseBoolean(fCntCheck));
	}
	
	public void setFCntCheck(boolean fCntCheck) {
		this.fCntCheck = fCntCheck;
	}
	
	public void setDeviceClass(String deviceClass) {
		// valueOf needs the exact constant name "A", "B" or "C" and throws
		// IllegalArgumentException otherwise.
		setDeviceClass(DeviceClass.valueOf(deviceClass));
	}
	
	public void setDeviceClass(DeviceClass deviceClass) {
		this.deviceClass = deviceClass;
	}
	
	public void setMicCheck(String micCheck) {
		setMicCheck(Boolean.parseBoolean(micCheck));
	}
	
	public void setMicCheck(boolean micCheck) {
		this.micCheck = micCheck;
	}
	
	public void setCayenne(String cayenne) {
		setCayenne(Boolean.parseBoolean(cayenne));
	}
	
	/**
	 * Enabling replaces the channel map with an empty one, dropping channel types set earlier;
	 * disabling sets it to null, which makes getCayenneData throw.
	 */
	public void setCayenne(boolean cayenne) {
		this.cayenne = cayenne;
		if (this.cayenne)
			this.cayenneChans = new HashMap<>();
		else
			this.cayenneChans = null;
	}	
	
	public void setFCntUp32bits(long fCntUp32bits) {
		this.fCntUp32bits = fCntUp32bits;
		String fCntUp32bitsStr = fCntUp32bits+"";
		ioWrite("fcnt.up", fCntUp32bitsStr, true);
		// The uplink counter and dev nonce are persisted only for devices that were not
		// discovered; fCntDown and joinNonce are persisted for every device.
		if(!discovered) driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".fCntUp32bits!", fCntUp32bitsStr);
	}
	
	public void setFCntDown(long fCntDown) {
		this.fCntDown = fCntDown;
		String fCntDownStr = fCntDown+"";
		ioWrite("fcnt.down", fCntDownStr, true);
		driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".fCntDown!", fCntDownStr);
	}
	
	public void setDevNonce(int devNonce) {
		this.devNonce = devNonce;
		String devNonceStr = devNonce+"";
		ioWrite("nonce.dev", devNonceStr, true);
		if(!discovered) driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".devNonce!", devNonceStr);
	}
	
	public void setJoinNonce(int joinNonce) {
		this.joinNonce = joinNonce;
		String joinNonceStr = joinNonce+"";
		ioWrite("nonce.srvr", joinNonce+"", true);
		driver.varSet("__RALDABEX__lorawan_" + driver.name + ".dev." + id + ".joinNonce!", joinNonceStr);
	}
	
	public byte[] getJoinNonceBytes() {
		// Low three bytes, least significant first: 0x123456 gives {0x56, 0x34, 0x12}; the top
		// byte is ignored.
		return new byte[] { (byte) (this.joinNonce & 0xff), (byte) ((this.joinNonce >> 8) & 0xff), (byte) ((this.joinNonce >> 16) & 0xff)};
	}
	
	/**
	 * Radio metadata setters pass false as the last ioWrite argument, unlike the counters; setModu
	 * stores its value without writing it.
	 */
	void setTmst(long tmst) {
		this.tmst = tmst;
		ioWrite("tmst", tmst+"", false);
	}
	
	void setFreq(double freq) {
		this.freq = freq;
		ioWrite("freq", freq+"", false);
	}

	void setLsnr(double lsnr) {
		this.lsnr = lsnr;
		ioWrite("lsnr", lsnr+"", false);
	}

	void setRssi(int rssi) {
		this.rssi = rssi;
		ioWrite("rssi", rssi+"", false);
	}
	
	void setDatr(String datr) {
		this.datr = datr;
		ioWrite("datr", datr, false);
	}
	
	void setModu(String modu) {
		this.modu = modu;
	}
	
	void setCodr(String codr) {
		this.codr = codr;
		ioWrite("codr", codr, false);
	}

	void setGateway(Gateway gateway) {
		this.gateway = gateway;
		// gateway must be non-null, since its id is read here.
		ioWrite("gw", gateway.id, false);
	}
	
	// tries every upper 16 bits of the frame counter until the MIC validates
	public void findfCntUp() throws Exception {
		// The current session keys are copied into lastPayload so the MIC is checked with them;
		// lastPayload must be non-null.
		lastPayload.setNwkSKey(nwkSKey);
		lastPayload.setAppSKey(appSKey);
		boolean found = false;
		for (long hb = 0; hb <= 0xFFFFL; hb++) {
			if (lastPayload.validateMic((short) hb)) {
				// The candidate high half is combined with the 16-bit counter from the frame
				// header: hb 1 and header counter 5 give 65541. The loop runs at most 65536 checks
				// and keeps the first match.
				long fCnt = (hb << 16) + (lastPayload.getFhdr().getfCnt() & 0xFFFFL);
				setFCntUp32bits(fCnt);
				found = true;
				break;
			}
		}
		if (!found) throw new Exception("no valid fCntUp found");
	}
	
	
	@Override
	public String toString() {
		return "Device [id=" + id + ", addr=" + getAddrString() + "]";
	}
	
}
