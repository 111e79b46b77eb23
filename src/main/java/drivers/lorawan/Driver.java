package drivers.lorawan;

import com.raldabex.driverBase;
import com.raldabex.userBase;

import drivers.lorawan.model.DataPayload;
import drivers.lorawan.model.Direction;
import drivers.lorawan.model.FHDR;
import drivers.lorawan.model.FRMPayload;
import drivers.lorawan.model.JoinAcceptPayload;
import drivers.lorawan.model.JoinPayload;
import drivers.lorawan.model.JoinRequestPayload;
import drivers.lorawan.model.MType;
import drivers.lorawan.model.MacPayload;
import drivers.lorawan.model.MajorVersion;
import drivers.lorawan.model.MalformedPacketException;
import drivers.lorawan.model.Payload;
import drivers.lorawan.model.PhyPayload;
import drivers.lorawan.model.ProprietaryPayload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {

	public static final String[] WEBOBJECTS = { };
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	private static final int NET_ID = 0x0E7D81;
	private static final byte[] NET_ID_BYTES = new byte[] { -0x7F, 0x7D, 0x0E };		// NET_ID little endian

	private static final byte PKT_ID_PUSH_DATA = 0;
	private static final byte PKT_ID_PUSH_ACK = 1;
	private static final byte PKT_ID_PULL_DATA = 2;
	private static final byte PKT_ID_PULL_RESP = 3;
	private static final byte PKT_ID_PULL_ACK = 4;
	private static final byte PKT_ID_TX_ACK = 5;

	static final int RECEIVE_DELAY1_mS = 1000;
	static final int RECEIVE_DELAY2_mS = 2000;
	static final int JOIN_ACCEPT_DELAY1_mS = 5000;
	static final int JOIN_ACCEPT_DELAY2_mS = 6000;

	static final int JOIN_ACCEPT_DLSettings_OptNeg = 0;
	static final int JOIN_ACCEPT_DLSettings_RX1DROffset = 0;
	static final int JOIN_ACCEPT_DLSettings_RX2DataRate = 0;
	static final int JOIN_ACCEPT_RxDelay = 0;

	private static final long TX_ACK_TIMEOUT_mS = 1000L;

	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static Driver INSTANCE;

	private final File iniFile = new File("lorawan.ini");
	private long iniFileTs;

	String name;
	private boolean online;
	private DatagramSocket socket;
	private byte[] buf = new byte[4096];

	public Map<String, Gateway> gateways;
	public Map<String, Device> devices;
	// if true -> automatically search for Gateways and Devices not already loaded from INI file
	public boolean discoveryGws, discoveryDevs;
	private boolean debug = false;
	private int downlinkPower = -1;

	private final ProprietaryPayload nullProprietaryPayloadMapper = new NullProprietaryPayload();
	private final Random random = new Random();

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			// Debug
			try {
				debug = Boolean.parseBoolean(config.get("debug"));
			} catch (Exception e) {
				// just ignore
			}

			gateways = new ConcurrentHashMap<>();
			devices = new ConcurrentHashMap<>();
			INSTANCE = this;

			// Load the INI file and create the Gateways and Devices records
			loadIniFile();
			_DEBUGln("Gateways: " + gateways);
			_DEBUGln("Devices: " + devices);

			// I/O limits
			if (gateways.size() > ioLimitsReserved) {
				// I/O limits need to be increased if the reservation is not enough
				ioLimitsReserved += ioLimitsReservationRequest(gateways.size() - ioLimitsReserved);
				if (gateways.size() > ioLimitsReserved) {
					ioWrite("error.iolimit", "1", false);
					throw new Exception("I/O limit exceeded");
				}
			}
			ioWrite("error.iolimit", "0", false);

			// Check if discovery mode is requested
			if (gateways.isEmpty() && devices.isEmpty()) {
				discoveryGws = true;
				discoveryDevs = true;
			}

			// Set proprietary payload mapper for LoRaWAN packet deserialization
			MType.setProprietaryPayloadMapper(nullProprietaryPayloadMapper.getClass());

			// Start socket and listen for packets
			int localPort;
			try {
				localPort = Integer.parseInt(config.get("localport"));
			} catch (Exception e) {
				localPort = 1700;
			}
			String localIp = config.get("localip");
			SocketAddress addr;
			if (localIp != null)
				addr = new InetSocketAddress(localIp, localPort);
			else
				addr = new InetSocketAddress(localPort);
			socket = new DatagramSocket(addr);
			socket.setSoTimeout(10000);

			// Get Downlink Power
			try {
				downlinkPower = Integer.parseInt(config.get("downlinkpower"));
			} catch (Exception e) {
				downlinkPower = -1;	// use gateway value
			}

			// Save ini file timestamp to detect updates
			iniFileTs = iniFile.lastModified();
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			end();
			return false;
		}
	}

	private void loadIniFile() throws Exception {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile), Charset.forName("UTF-8")));
			String line;
			String prefix = name + ".";
			while (null != (line = r.readLine())) {
				line = line.trim();
				if (line.startsWith(prefix)) {
					if (line.startsWith("gw.", prefix.length())) {
						// Gateway
						String[] id_prms = line.split(":");
						String id = id_prms[0].substring(prefix.length() + 3).trim().toLowerCase(Locale.ENGLISH);
						Gateway g = new Gateway(this, id, false);
						String[] prms = id_prms[1].split(",");
						for (String prm : prms) {
							String[] prm_val = prm.split("=");
							String prmName = prm_val[0].trim();
							String prmVal = prm_val[1].trim();
							if ("eui".equalsIgnoreCase(prmName) || "mac".equalsIgnoreCase(prmName)) {
								g.setEui(prmVal);
							} else if ("ip".equalsIgnoreCase(prmName)) {
								g.setIp(prmVal);
							}
						}
						if (g.eui == null && g.ip == null)
							throw new Exception("Gateway " + id + " has no MAC/EUI nor IP");
						gateways.put(id, g);
					}
					if (line.startsWith("dev.", prefix.length())) {
						// Device
						String[] id_prms = line.split(":");
						String id = id_prms[0].substring(prefix.length() + 4).trim().toLowerCase(Locale.ENGLISH);
						Device d = new Device(this, id, false);
						String[] prms = id_prms[1].split(",");
						for (String prm : prms) {
							String[] prm_val = prm.split("=");
							String prmName = prm_val[0].trim();
							String prmVal = prm_val[1].trim();
							if ("addr".equalsIgnoreCase(prmName)) {
								d.setAddr(prmVal);
							} else if ("devEui".equalsIgnoreCase(prmName)) {
								d.setDevEui(prmVal);
							} else if ("joinEui".equalsIgnoreCase(prmName)) {
								d.setJoinEui(prmVal);
							} else if ("appKey".equalsIgnoreCase(prmName)) {
								d.setAppKey(prmVal);
							} else if ("nwkSKey".equalsIgnoreCase(prmName)) {
								// ABP
								d.setNwkSKey(prmVal);
							} else if ("appSKey".equalsIgnoreCase(prmName)) {
								// ABP
								d.setAppSKey(prmVal);
							} else if ("deviceClass".equalsIgnoreCase(prmName)) {
								d.setDeviceClass(prmVal);
							} else if ("fCntMaxGap".equalsIgnoreCase(prmName)) {
								d.setFCntMaxGap(prmVal);
							} else if ("fCntAutoResetThreshold".equalsIgnoreCase(prmName)) {
								d.setFCntAutoResetThreshold(prmVal);
							} else if ("cayenne".equalsIgnoreCase(prmName)) {
								d.setCayenne(prmVal);
							} else if ("nonceCheck".equalsIgnoreCase(prmName)) {
								d.setNonceCheck(prmVal);
							} else if ("fCntCheck".equalsIgnoreCase(prmName)) {
								d.setFCntCheck(prmVal);
							} else if ("micCheck".equalsIgnoreCase(prmName)) {
								d.setMicCheck(prmVal);
							} else if ("downlinkPort".equalsIgnoreCase(prmName)) {
								d.setDownlinkPort(prmVal);
							} else if ("downlinkAttempts".equalsIgnoreCase(prmName)) {
								d.setDownlinkAttempts(prmVal);
							}
						}
						if (d.addr == null)
							throw new Exception("Device " + id + " has no address");
						String savedFCntUp32bits = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".fCntUp32bits!");
						try {
							d.fCntUp32bits = Long.parseLong(savedFCntUp32bits);
						} catch (Exception e) {
							// ignore
						}
						d.ioWrite("fcnt.up", d.fCntUp32bits + "", false);
						String savedFCntDown = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".fCntDown!");
						try {
							d.fCntDown = Long.parseLong(savedFCntDown);
						} catch (Exception e) {
							// ignore
						}
						d.ioWrite("fcnt.down", d.fCntDown + "", false);
						String savedDevNonce = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".devNonce!");
						try {
							d.devNonce = Integer.parseInt(savedDevNonce);
						} catch (Exception e) {
							// ignore
						}
						d.ioWrite("nonce.dev", d.devNonce + "", false);
						String savedJoinNonce = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".joinNonce!");
						try {
							d.joinNonce = Integer.parseInt(savedJoinNonce);
						} catch (Exception e) {
							// ignore
						}
						d.ioWrite("nonce.srvr", d.joinNonce + "", false);
						if (d.devEui != null) {
							// OTAA
							String savedNwkSKey = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".nwkSKey!");
							if (savedNwkSKey != null && !savedNwkSKey.isEmpty()) {
								d.setNwkSKey(savedNwkSKey);
							}
							String savedAppSKey = varGet("__RALDABEX__lorawan_" + name + ".dev." + id + ".appSKey!");
							if (savedAppSKey != null && !savedAppSKey.isEmpty()) {
								d.setAppSKey(savedAppSKey);
							}
							if (d.nwkSKey == null)		// session keys still missing
								d.ioWrite("join", "0", false);
						}
						devices.put(id, d);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// just ignore
		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
			throw new Exception("Error loading 'lorawan.ini' file: " + e, e);
		} finally {
			try {
				r.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public boolean loop() throws Exception {
		try {
			// Listen for packets
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				processPacket(packet);
			} catch (SocketTimeoutException e) {
				// ignore
			}
			// check Downlink for Class C devices
			for (Device d : devices.values()) {
				if (d.deviceClass == Device.DeviceClass.C) {
					processDownlinkQueue(null, d, false);
				}
			}
		} catch (Exception e) {
			errorLog("Error in loop: " + e);
			if (debug)
				e.printStackTrace();
			// sleep in case of errors
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// ignore
			}
			return false;
		}
		if (!online) {
			online = true;
			ioWrite("connection", "online");
		}
		// Terminate if the ini file has been modified
		if (iniFileTs != iniFile.lastModified()) {
			end();
			throw new Exception("lorawan.ini file modified - restarting");
		}
		return true;
	}

	private void processPacket(DatagramPacket packet) throws Exception {
		long pckTs = System.currentTimeMillis();
		byte protocolVersion = buf[0];
		String gwEui = bytesToHex(buf, 4, 4 + Integer.BYTES + Integer.BYTES);
		String gwIp = packet.getAddress().getHostAddress();
		_DEBUGln("Packet: GW EUI: " + gwEui + " - GW IP: " + gwIp + " - protocol ver: " + protocolVersion);
		if (protocolVersion == 2) {
			// find gateway
			Gateway g = null;
			for (Gateway gx : gateways.values()) {
				if (gwIp.equals(gx.ip)) {
					// IP matches: check the EUI, if set
					if (gx.eui == null || gwEui.equals(gx.eui)) {
						g = gx;
						break;
					}
				} else {
					// EUI must match: check the IP, if set
					if (gwEui.equals(gx.eui)) {
						if (gx.ip == null || gwIp.equals(gx.ip)) {
							g = gx;
							break;
						}
					}
				}
			}
			if (g == null && discoveryGws) {
				g = addGatewayIoLimits(gwEui, true);
				if (g != null) {
					g.setEui(gwEui);
					g.setIp(gwIp);
				}
			}
			if (g != null) {
				byte id = buf[3];
				_DEBUGln("Packet ID: " + id);
				if (id == PKT_ID_PUSH_DATA) {
					// send immediate ACK
					buf[3] = PKT_ID_PUSH_ACK;
					DatagramPacket ackPkt = new DatagramPacket(buf, 4, packet.getAddress(), packet.getPort());
					socket.send(ackPkt);
					// process data
					Set<Device> ds = processPushData(g, packet, pckTs);
					// postprocessing
					for (Device d : ds) {
						// Device Class A receive opportunity after uplink
						processDownlinkQueue(g, d, true);
						// Reset Frequency Hopping for next packets
						d.freqHopRepeat = false;
						d.repBestLsnr = null;
					}
				} else if (id == PKT_ID_PULL_DATA) {
					// store data address and port
					g.pullDataAddress = packet.getAddress();
					g.pullDataPort = packet.getPort();
					// send ACK
					buf[3] = PKT_ID_PULL_ACK;
					DatagramPacket ackPkt = new DatagramPacket(buf, 4, packet.getAddress(), packet.getPort());
					socket.send(ackPkt);
					g.ioWrite("lastpull", pckTs + "", true);
				} else if (id == PKT_ID_TX_ACK) {
					Device dAck = null;
					DownlinkItem dli = null;
					// find the device whose downlink is acknowledged
					for (Device d : devices.values()) {
						dli = d.downlinkQueue.peek();
						if (dli != null && dli.lastSendGw == g && dli.lastSendToken[0] == buf[1] && dli.lastSendToken[1] == buf[2]) {
							dAck = d;
							break;
						}
					}
					if (dAck != null) {
						JSONObject payload = getJsonPayload(packet);
						boolean ok = true;
						if (payload != null) {
							JSONObject txpk_ack = payload.optJSONObject("txpk_ack");
							if (txpk_ack != null) {
								String error = txpk_ack.optString("error", null);	// error may be "NONE"
								if (error != null && !error.equals("NONE")) {
									dAck.ioWrite("error.tx", error, true);
									ok = false;
								}
							}
						}
						if (ok) {
							// downlink OK
							dAck.ack = false;
							dAck.downlinkQueue.poll();
							dAck.ioWrite("error.tx", "NONE", false);
							dAck.ioWrite("queue.size", dAck.downlinkQueue.size() + "", true);
						} else {
							if (dli.attempts <= 0) {
								// downlink failed
								dAck.downlinkQueue.poll();
								dAck.ioWrite("queue.size", dAck.downlinkQueue.size() + "", true);
							}
						}
					}
				}
				// write the "lastseen" I/O
				g.ioWrite("lastseen", pckTs + "", true);
			}
		}
	}

	private void processDownlinkQueue(Gateway g, Device d, boolean useClassARxWin) throws Exception {
		if (g == null) {
			g = d.gateway;
			if (g == null)
				return;
		}
		// no downlink for disconnected gateways
		if (g.pullDataAddress == null)
			return;
		DownlinkItem dli = d.downlinkQueue.peek();
		// no user downlink queued
		if (dli == null)
			return;
		// check if it's too early for retransmission
		if (System.currentTimeMillis() < dli.lastSendTs + RECEIVE_DELAY1_mS)
			return;
		if (--dli.attempts < 0) {
			// retransmission attempts failed
			d.downlinkQueue.poll();
			d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
			// process the next downlink item in the queue, if any
			processDownlinkQueue(g, d, useClassARxWin);
			return;
		}
		_DEBUGln(">>> DOWN " + d.id);
		// prepare the downlink data object
		DownlinkData dwnData = buildDownlinkData(d, dli);
		// prepare the downlink JSONObject
		JSONObject txpk;
		if (dli.txpk == null) {
			txpk = new JSONObject();	// use gateway defaults
		} else {
			// override default parameters with item parameters
			String[] keys = JSONObject.getNames(dli.txpk);
			if (keys == null) {
				txpk = new JSONObject();
			} else {
				txpk = new JSONObject(dli.txpk, keys);
			}
		}
		// prepare parameters according to used LoRaWAN class/window
		if (useClassARxWin) {
			// use the item values (default JSON values not overwritten)
			try {
				txpk.putOnce("imme", false);
			} catch (JSONException e) {
				// keep the item value
			}
			try {
				int delay = (dli instanceof DownlinkItem.Join) ? JOIN_ACCEPT_DELAY1_mS : RECEIVE_DELAY1_mS;
				txpk.putOnce("tmst", d.tmst + (delay * 1_000L));	// RX1 receive time (converted from ms to µs)
			} catch (JSONException e) {
				// keep the item value
			}
			try {
				txpk.putOnce("freq", d.freq);		// transmit frequency (RX1 frequency = previous TX one)
			} catch (JSONException e) {
				// keep the item value
			}
			try {
				txpk.putOnce("datr", d.datr);		// datarate (RX1 data rate = previous TX one)
			} catch (JSONException e) {
				// keep the item value
			}
		} else {
			// send immediately on the fixed frequency with SF12
			try {
				txpk.putOnce("imme", true);			// send immediately
			} catch (JSONException e) {
				// keep the item value
			}
			try {
				txpk.putOnce("freq", 869.525d);		// transmit frequency
			} catch (JSONException e) {
				// keep the item value
			}
			try {
				txpk.putOnce("datr", "SF12BW125");	// datarate
			} catch (JSONException e) {
				// keep the item value
			}
		}
		try {
			txpk.putOnce("modu", d.modu);			// modulation
		} catch (JSONException e) {
			// keep the item value
		}
		if ("LORA".equals(d.modu)) {
			try {
				txpk.putOnce("ipol", true);			// polarization inversion (downlink)
			} catch (JSONException e) {
				// keep the item value
			}
		}
		try {
			txpk.putOnce("codr", d.codr);			// LoRa coding rate
		} catch (JSONException e) {
			// keep the item value
		}
		// end of parameters
		try {
			txpk.putOnce("rfch", 0);				// RF chain used for TX
		} catch (JSONException e) {
			// keep the item value
		}
		try {
			txpk.putOnce("size", dwnData.length);	// payload size
		} catch (JSONException e) {
			// keep the item value
		}
		try {
			txpk.putOnce("data", dwnData.data);		// payload string in Base64
		} catch (JSONException e) {
			// keep the item value
		}
		if (downlinkPower > 0) {
			try {
				txpk.putOnce("powe", downlinkPower);	// TX output power in dBm (unsigned)
			} catch (JSONException e) {
				// keep the item value
			}
		}
		// prepare the JSONObject sent string
		JSONObject pullRespPayload = new JSONObject();
		pullRespPayload.put("txpk", txpk);
		String payloadStr = pullRespPayload.toString();
		_DEBUGln(payloadStr);
		byte[] payloadBytes = payloadStr.getBytes("UTF-8");
		// prepare the packet
		System.arraycopy(payloadBytes, 0, buf, 4, payloadBytes.length);
		// fill packet header
		// Protocol ver
		buf[0] = 2;
		// Random token
		int tkn = random.nextInt(65536);
		buf[1] = dli.lastSendToken[0] = (byte) tkn;
		buf[2] = dli.lastSendToken[1] = (byte) (tkn >>> 8);
		// Packet Id
		buf[3] = PKT_ID_PULL_RESP;
		// prepare the downlink packet
		DatagramPacket respPkt = new DatagramPacket(buf, 4 + payloadBytes.length, g.pullDataAddress, g.pullDataPort);
		socket.send(respPkt);
		// update the downlink item state/timestamp
		dli.lastSendTs = System.currentTimeMillis();
		dli.lastSendGw = g;
	}

	private Set<Device> processPushData(Gateway g, DatagramPacket packet, long pckTs) throws Exception {
		_DEBUGln("Processing push data");
		Set<Device> devs = new HashSet<>();
		JSONObject payload = getJsonPayload(packet);
		if (payload == null)
			return devs;
		// write the statistics I/O
		JSONObject stat = payload.optJSONObject("stat");
		if (stat != null) {
			for (Iterator<?> i = stat.keys(); i.hasNext(); ) {
				String key = (String) i.next();
				g.ioWrite("stat." + key, stat.get(key).toString(), false);
			}
		}
		JSONArray rxpk = payload.optJSONArray("rxpk");
		if (rxpk == null)
			return devs;
		for (int i=0; i<rxpk.length(); i++) {
			JSONObject pk = rxpk.getJSONObject(i);
			int pkStat = pk.getInt("stat");
			if (pkStat >= 0) {
				// CRC OK - otherwise discarded
				String pkData = pk.getString("data");
				try {
					Double lsnr = null;
					try { lsnr = pk.getDouble("lsnr"); } catch (Exception e) { /* ignore */ }	// optional
					Double freq = null;
					try { freq = pk.getDouble("freq"); } catch (Exception e) { /* ignore */ }	// optional
					// process data
					Device d = processDeviceUplinkData(pkData, g, pckTs, lsnr, freq);
					if (d != null) {
						d.setGateway(g);
						if (lsnr != null)
							d.setLsnr(lsnr);
						if (freq != null)
							d.setFreq(freq);
						d.setTmst(pk.optLong("tmst", d.tmst));
						d.setDatr(pk.optString("datr", d.datr));
						d.setCodr(pk.optString("codr", d.codr));
						d.setRssi(pk.optInt("rssi", d.rssi));
						d.setModu(pk.optString("modu", d.modu));
						// write the "lastseen" for this node
						d.ioWrite("lastseen", pckTs + "", true);
						// build list of devices received in this batch (need postprocessing)
						devs.add(d);
					}
				} catch (Exception e) {
					errorLog("Error processing push data: " + e);
					if (debug)
						e.printStackTrace();
				}
			} else {
				_DEBUGln("Packet with CRC error");
			}
		}
		return devs;
	}

	private JSONObject getJsonPayload(DatagramPacket packet) throws Exception {
		String payloadStr;
		int len = packet.getLength();
		if (len > 12 + 1) {
			// remove the header (12 bytes) from the buffer
			payloadStr = new String(packet.getData(), 12, len - 12, "UTF-8");
		} else
			return null;
		_DEBUGln(payloadStr);
		payloadStr = payloadStr.trim();
		if (payloadStr.isEmpty())
			return null;
		try {
			return new JSONObject(payloadStr);
		} catch (Exception e) {
			throw new Exception("Error processing payload " + payloadStr, e);
		}
	}

	private static class DownlinkData {

		private final int length;
		private final String data;

		private DownlinkData(PhyPayload phyPayload) throws MalformedPacketException {
			this.length = phyPayload.length();
			ByteBuffer bb = ByteBuffer.allocate(length);
			phyPayload.toRaw(bb);
			data = Base64.toBase64String(bb.array());
		}

	}

	static DownlinkData buildDownlinkData(Device d, DownlinkItem dli) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MalformedPacketException {
		PhyPayload phyPayload = new PhyPayload();
		if (dli instanceof DownlinkItem.Join) {
			// join accept (OTAA = Over The Air Activation)
			d.setJoinNonce(d.joinNonce + 1);
			// prepare session keys
			Key aesKey = new SecretKeySpec(d.appKey, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			ByteBuffer keysBuff = ByteBuffer.allocate(16);	// buffer is full all the times and can be reused
			keysBuff.order(ByteOrder.LITTLE_ENDIAN);
			keysBuff.put((byte) 0x01);			// The constant byte ensures the key derivation function is cryptographically independent for the different session keys.
			keysBuff.put(d.getJoinNonceBytes());
			keysBuff.put(NET_ID_BYTES);
			keysBuff.put(((DownlinkItem.Join) dli).devNonce);		// DevNonce as received
			d.setNwkSKey(Arrays.copyOf(cipher.doFinal(keysBuff.array()), 16));
			keysBuff.put(0, (byte) 0x02);
			d.setAppSKey(Arrays.copyOf(cipher.doFinal(keysBuff.array()), 16));
			// Reset session frame counters
			d.setFCntDown(-1);
			d.setFCntUp32bits(-1);
			// init MHDR
			MType mType = MType.JOIN_ACCEPT;
			byte mhdr = (byte) ((mType.getValue() << 5) | MajorVersion.LORAWAN_R_1.getIdentifier());
			phyPayload.setMHDR(mhdr);
			// Downlink settings
			byte dlSettings = JOIN_ACCEPT_DLSettings_OptNeg << 7
					| (JOIN_ACCEPT_DLSettings_RX1DROffset & 0x07) << 4
					| (JOIN_ACCEPT_DLSettings_RX2DataRate & 0x0F);
			byte rxDelay = JOIN_ACCEPT_RxDelay & 0x0F;
			// JoinAccept payload setup and encryption
			JoinAcceptPayload jap = new JoinAcceptPayload(phyPayload);
			jap.setAppKey(d.appKey);	// used for encryption
			JoinAcceptPayload.JoinAcceptClearPayload jacp = jap.setNewClearPayload();
			jacp.setAppNonce(d.getJoinNonceBytes());
			jacp.setNetId(NET_ID_BYTES);
			jacp.setDevAddr(d.addr);
			jacp.setDlSettings(dlSettings);
			jacp.setRxDelay(rxDelay);
			jacp.setCfList(new byte[0]);	// no channel frequency list
			jap.encryptPayload();	// encryption with AppKey of the above clear data
		} else {
			// data or ack downlink
			d.setFCntDown(d.fCntDown + 1);
			// init MHDR
			MType mType = MType.UNCONF_DATA_DOWN;
			byte mhdr = (byte) ((mType.getValue() << 5) | MajorVersion.LORAWAN_R_1.getIdentifier());
			phyPayload.setMHDR(mhdr);
			// Frame control byte
			int fCtrl_FPending = (d.deviceClass == Device.DeviceClass.A && d.downlinkQueue.size() > 1) ? 0b0001_0000 : 0;	// FPending (Frame pending for Class A)
			int fCtrl_ACK = d.ack ? 0b0010_0000 : 0;	// ACK (ack required for uplink confirmed data)
			byte fCtrl = (byte) (fCtrl_FPending | fCtrl_ACK);
			// FHDR
			FHDR fhdr = new FHDR(d.addr, fCtrl, (short) d.fCntDown);
			// MacPayload
			MacPayload macPayload = new MacPayload(phyPayload);
			macPayload.setFhdr(fhdr);	// Frame header
			macPayload.setNwkSKey(d.nwkSKey);
			macPayload.setAppSKey(d.appSKey);
			if (dli instanceof DownlinkItem.Data) {
				macPayload.setfPort(((DownlinkItem.Data) dli).port);
				// FRMPayload has to match with FPort value
				DataPayload dataPayload = new DataPayload(macPayload);
				dataPayload.setClearPayLoad(((DownlinkItem.Data) dli).data, mType.getDirection(), d.addr, (int) d.fCntDown);	// compute the encrypted payload now
			}
			// MIC must be computed after data as encryption is needed
			phyPayload.setMic(macPayload.computeMic((short) (d.fCntDown >> 16)));
		}
		return new DownlinkData(phyPayload);
	}

	private Device processDeviceUplinkData(String base64encodedData, Gateway gateway, long pckTs, Double pckLsnr, Double pckFreq) throws Exception {
		byte[] decode = Base64.decode(base64encodedData);
		if (debug)
			_DEBUGln("Processing device uplink PHYPayload: " + bytesToHex(decode, 0, decode.length));
		PhyPayload phyPayload = new PhyPayload(ByteBuffer.wrap(decode));
		MType mType = phyPayload.getMType();
		_DEBUGln("mType: " + mType.name());
		if (mType.getDirection() == Direction.DOWN) {
			_DEBUGln("Error: expecting uplink");
			return null;
		}
		Payload payload = phyPayload.getPayload();
		if (payload == null)
			throw new Exception("no payload");
		Device d;
		if (payload instanceof JoinPayload)
			d = processDeviceJoinPayload((JoinPayload) payload, gateway, pckTs);
		else
			d = processDeviceMacPayload((MacPayload) payload, gateway, pckTs, mType);
		if (d == null)
			return null;
		// Handle Repetitions Due To Frequency Hopping
		if (d.freqHopRepeat) {
			if (pckLsnr == null || (d.repBestLsnr != null && d.repBestLsnr > pckLsnr)) {
				_DEBUGln("Repetition discarded");
				return null;
			}
			_DEBUGln("Repetition accepted");
		}
		d.repBestLsnr = pckLsnr;
		return d;
	}

	private Device processDeviceMacPayload(MacPayload macPayload, Gateway gateway, long pckTs, MType mType) throws Exception {
		FHDR fhdr = macPayload.getFhdr();
		Device d = getDevice(fhdr.getDevAddr(), null);
		if (d == null)
			return null;
		if (d.discovered) {
			// just discovered - MAC payload analysis will be performed on the next data packet
			return d;
		}
		macPayload.setNwkSKey(d.nwkSKey);
		macPayload.setAppSKey(d.appSKey);
		d.lastPayload = macPayload;
		FRMPayload frmPayload = macPayload.getPayload();
		if (frmPayload instanceof DataPayload) {
			DataPayload dataPayload = (DataPayload) frmPayload;
			int fCnt = fhdr.getfCnt() & 0xFFFF;
			_DEBUGln("fCnt: " + fCnt);
			// Start checks
			boolean valid = false, validMic = false;
			int fCntWarn = 1;	// frame counter warning code (1 if no network session key)
			long fCntUp32bits;
			if (d.fCntUp32bits < 0) {
				fCntUp32bits = fCnt;
			} else {
				fCntUp32bits = (d.fCntUp32bits & 0xFFFF0000L) | fCnt;	// merges the high bits
			}
			byte[] clearPayLoad = null;
			if (d.nwkSKey != null) {
				short fCntHighBits = (short) (fCntUp32bits >>> 16);
				// Verify MIC
				byte[] mic = macPayload.getPhyPayload().getMic();	// received MIC
				byte[] computedMic = macPayload.computeMic(fCntHighBits);
				if (debug) {
					_DEBUGln("mic: " + bytesToHex(mic, 0, mic.length));
					_DEBUGln("computedMic: " + bytesToHex(computedMic, 0, computedMic.length));
				}
				validMic = Arrays.equals(mic, computedMic);
				// Write the join I/O (OTAA only)
				if (d.devEui != null && !"1".equals(userBase.ioGet(name + ".dev." + d.id + ".join")))
					d.ioWrite("join", validMic ? "1" : "0", false);
				fCntWarn = 0;
				// Check the frame counter and reset scenario
				if (fCntUp32bits == d.fCntUp32bits) {
					// check for Repetitions
					if (d.gateway == null || d.gateway == gateway) {
						fCntWarn = 10;		// Repetitions found
					} else {
						_DEBUGln("Duplicate data discarded");
						return null;
					}
				} else {
					if (fCntUp32bits < d.fCntUp32bits) {
						if (validMic) {
							fCntWarn = 22;		// Reset
						} else {
							// Check for roll-over
							long maxGapRollOver = (fCntUp32bits + 65536L) & 0xFFFFFFFFL;	// limited to 32 bits unsigned
							if (maxGapRollOver < d.fCntUp32bits) {		// still lower after roll-over
								fCntWarn = 21;	// Reset
							} else {
								// Check MIC with the rolled-over value
								if (!macPayload.validateMic((short) (maxGapRollOver >>> 16))) {
									fCntWarn = 23;	// Reset
								} else {
									// fCntUp32bits roll-over
									_DEBUGln("fCntUp roll-over");
									fCntUp32bits = maxGapRollOver;
									fCntHighBits = (short) (fCntUp32bits >>> 16);	// update fCntHighBits (apply roll-over)
									validMic = true;
								}
							}
						}
					}
					if (fCntWarn == 0) {
						// Check for increment gap - use previous d.fCntUp32bits that has been verified
						if ((fCntUp32bits - d.fCntUp32bits) > d.fCntMaxGap)
							fCntWarn = 30;	// Gap exceeded
					}
				}
				_DEBUGln("fCntUp32bits: " + fCntUp32bits);
				_DEBUGln("d.fCntUp32bits: " + d.fCntUp32bits);
				_DEBUGln("validMic: " + validMic);
				_DEBUGln("fCntWarn: " + fCntWarn);
				// Detect a device frame counter reset: low fCnt repeatedly accepted with high bits at 0
				if (d.fCntAutoResetThreshold > 0) {
					boolean possibleReset = false;
					// check if fCnt has a value compatible with a reset
					if (fCnt <= d.fCntMaxGap && fCnt >= d.fCntAutoResetLastFCnt) {	// must be lower than fCntMaxGap and equal or higher than last possible reset frame
						if (validMic) {
							if (fCntWarn == 22 && fCntHighBits == 0) {
								possibleReset = true;
							}
						} else {
							// check the MIC with the upper 16 bits of the counter set to 0
							if (macPayload.validateMic((short) 0)) {
								possibleReset = true;
							}
						}
					}
					if (!possibleReset) {
						// reset counters
						d.fCntAutoResetCount = 0;
						d.fCntAutoResetLastFCnt = -1;
					} else {
						// possible FCnt Reset - count only increasing fCnt values
						if (fCnt > d.fCntAutoResetLastFCnt) {
							d.fCntAutoResetLastFCnt = fCnt;
							if (d.fCntAutoResetCount == 0) {
								d.fCntAutoResetStartTs = pckTs;
							}
							d.fCntAutoResetCount++;
							_DEBUGln("Possible fCnt reset " + d.fCntAutoResetCount);
						}
					}
					// if 'fCntAutoResetThreshold' is exceeded -> accept the 16 bit fCnt as the new counter
					if (d.fCntAutoResetCount > d.fCntAutoResetThreshold) {
						_DEBUGln("fCnt reset");
						d.fCntAutoResetCount = 0;
						d.fCntAutoResetLastFCnt = -1;
						validMic = true;
						fCntWarn = 0;	// reset
						fCntUp32bits = fCnt;
						fCntHighBits = 0;
					}
				}
				boolean acceptMic = validMic || !d.micCheck;
				valid = acceptMic && (fCntWarn == 0 || !d.fCntCheck);
				// Frequency hopping repetition detection
				if (acceptMic) {
					d.freqHopRepeat = fCntWarn == 10;
				}
				// Start Decrypt
				try {
					clearPayLoad = dataPayload.getClearPayLoad(fCntHighBits);
					// write the data error warning I/O, if valid
					if (valid)
						d.ioWrite("warning.data", "0", false);
				} catch (Exception e) {
					_DEBUGln("Data error: " + e.getMessage());
					clearPayLoad = null;
					// write the data error warning I/O, if valid
					if (valid)
						d.ioWrite("warning.data", "1", false);
				}
				// write the frame counter warning I/O
				d.ioWrite("warning.fcnt", fCntWarn + "", false);
				// write the MIC warning I/O
				d.ioWrite("warning.mic", validMic ? "0" : "1", false);
			}
			int fPort = macPayload.getfPort() & 0xFF;
			// process received data, if any
			JSONObject dataObj = d.updateData(clearPayLoad, fPort, valid);		// parse and decode payload
			// write the json I/O
			JSONObject obj = new JSONObject();
			obj.put("time", DATE_TIME_FORMAT.format(pckTs));
			if (dataObj != null)
				obj.put("data", dataObj);
			obj.put("fPort", fPort);
			obj.put("fCnt", fCntUp32bits);
			obj.put("fCntWarn", fCntWarn);
			obj.put("mic", validMic);
			d.ioWrite("frame.json", obj.toString(), true);
			if (valid) {
				d.setFCntUp32bits(fCntUp32bits);
				if (mType.equals(MType.CONF_DATA_UP)) {
					// confirmed request
					d.ack = true;
					if (d.downlinkQueue.size() == 0) {
						DownlinkItem dli = new DownlinkItem.Ack();
						d.downlinkQueue.add(dli);
						d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
					}
				}
				return d;
			}
		}
		return null;
	}

	private Device processDeviceJoinPayload(JoinPayload joinPayload, Gateway gateway, long pckTs) throws Exception {
		if (joinPayload instanceof JoinRequestPayload) {
			JoinRequestPayload req = (JoinRequestPayload) joinPayload;
			Device d = getDevice(null, req.getDevEUI());
			if (d == null)
				return null;
			int devNonce = req.getDevNonceInt();
			if (debug) {
				_DEBUGln("joinEUI: " + bytesToHex(req.getJoinEUI(), 0, req.getJoinEUI().length, true));
				_DEBUGln("d.joinEUI: " + (d.joinEui == null ? "null" : bytesToHex(d.joinEui, 0, d.joinEui.length, true)));
				_DEBUGln("devNonce: " + devNonce);
				_DEBUGln("d.devNonce: " + d.devNonce);
			}
			if (d.discovered) {
				// learn joinEUI
				d.joinEui = req.getJoinEUI();
				return d;
			} else {
				if (d.appKey == null || d.joinEui == null) {
					_DEBUGln("OTAA params not set");
					return null;
				}
				req.setAppKey(d.appKey);
				if (!req.validateMic()) {
					d.ioWrite("warning.mic", "1", false);
					_DEBUGln("MIC error");
					return null;
				}
				d.ioWrite("warning.mic", "0", false);
				if (!Arrays.equals(d.joinEui, req.getJoinEUI())) {
					_DEBUGln("joinEUI mismatch");
					return null;
				}
				// check for repetitions due to frequency hopping
				d.freqHopRepeat = false;
				if (devNonce == d.devNonce) {
					if (d.gateway == null || d.gateway == gateway) {
						// check if already queued
						for (DownlinkItem j : d.downlinkQueue) {
							if (j instanceof DownlinkItem.Join) {
								d.freqHopRepeat = true;
								break;
							}
						}
					} else {
						_DEBUGln("Join req duplicate discarded");
						return null;
					}
				}
				if (!d.freqHopRepeat) {
					// Handle device joining
					boolean validNonce = devNonce > d.devNonce;
					// write the devNonce warning I/O
					d.ioWrite("warning.nonce", validNonce ? "0" : "1", false);
					// write the json I/O
					JSONObject obj = new JSONObject();
					obj.put("time", DATE_TIME_FORMAT.format(pckTs));
					obj.put("devNonce", devNonce);
					obj.put("warn", !validNonce);		// warn for nonce error
					d.ioWrite("join.json", obj.toString(), true);
					if (d.nonceCheck && !validNonce) {
						_DEBUGln("devNonce error");
						return null;
					}
					d.setDevNonce(devNonce);
					// queue the Join Accept
					DownlinkItem dli = new DownlinkItem.Join(req.getDevNonce());
					d.downlinkQueue.add(dli);
					d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
				}
				return d;
			}
		}
		return null;
	}

	private Device getDevice(byte[] devAddr, byte[] devEui) throws Exception {
		Device d = null;
		if (devAddr != null) {
			// Get device by Address
			if (debug)
				_DEBUGln("devAddr: " + bytesToHex(devAddr, 0, devAddr.length, true));
			for (Device dx : devices.values()) {
				if (Arrays.equals(devAddr, dx.addr)) {
					d = dx;
					break;
				}
			}
		} else {
			// Get device by EUI
			if (debug)
				_DEBUGln("devEUI: " + bytesToHex(devEui, 0, devEui.length, true));
			for (Device dx : devices.values()) {
				if (Arrays.equals(devEui, dx.devEui)) {
					d = dx;
					break;
				}
			}
		}
		if (d == null && discoveryDevs) {
			String id = (devAddr != null) ? bytesToHex(devAddr, 0, devAddr.length, true) : bytesToHex(devEui, 0, devEui.length, true);

			if (devices.containsKey(id)) {
				// ID already in use: add a numeric suffix
				boolean ok = false;
				for (int i=2; i<1000; i++) {
					String idN = id + "_" + i;
					if (!devices.containsKey(idN)) {
						id = idN;
						ok = true;
						break;
					}
				}
				if (!ok) {
					throw new Exception("Discovery error: too many devices");
				}
			}
			d = new Device(this, id, true);
			d.devEui = devEui;	// may be null
			d.addr = devAddr;	// may be null
			devices.put(id, d);
			_DEBUGln("Discovered: " + id);
		}
		return d;
	}

	static byte[] hexToBytes(String hex) {
		return hexToBytes(hex, false);
	}

	static byte[] hexToBytes(String hex, boolean reverse) {
		int len = hex.length();
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int idx = reverse ? ((len - i) / 2 - 1) : (i / 2);
			bytes[idx] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i + 1), 16));
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes, int fromIdx, int toIdx) {
		return bytesToHex(bytes, fromIdx, toIdx, false);
	}

	public static String bytesToHex(byte[] bytes, int fromIdx, int toIdx, boolean reverse) {
		StringBuilder hex = new StringBuilder();
		if (reverse) {
			for (int i=toIdx-1; i>=fromIdx; i--) {
				hex.append(byteToHex(bytes[i]));
			}
		} else {
			for (int i=fromIdx; i<toIdx; i++) {
				hex.append(byteToHex(bytes[i]));
			}
		}
		return hex.toString();
	}

	static String byteToHex(byte val) {
		return Integer.toHexString(0x100 | (val & 0xFF)).substring(1).toUpperCase(Locale.ENGLISH);
	}

	public boolean end() {
		try {
			socket.close();
		} catch (Exception e) {
			// ignore
		}
		String conn = userBase.ioGet(name+".connection");
		if (conn == null || !conn.equals("offline"))
			ioWrite("connection", "offline");
		return true;
	}

	public String user(String session, String user, String id, HashMap<String, String> fields) {
		return "";
	}

	public void command(String name, String value) {
		// Commands
		try {
			name = name.toLowerCase();
			messageLog("Command: " + name + " = " + value);
			String[] parts = name.split("\\.");
			if ("debug".equals(parts[0])) {
				debug = Boolean.parseBoolean(value);
			} else if ("dev".equals(parts[0])) {
				Device d = devices.get(parts[1]);
				if (d == null)
					d = devices.get(parts[1].toUpperCase(Locale.ENGLISH));
				if (d == null)
					throw new Exception("unknown device");
				if ("fcnt".equals(parts[2])) {
					// device fCnt command
					if ("up".equals(parts[3])) {
						d.setFCntUp32bits(Long.parseLong(value));
					} else if ("down".equals(parts[3])) {
						d.setFCntDown(Long.parseLong(value));
					}
				} else if ("data".equals(parts[2])) {
					// device Data command
					String ch = parts[3];
					if (ch.startsWith("ch") && "type".equals(parts[4])) {
						int chNum = Integer.parseInt(ch.substring(2));
						d.setCayenneType(chNum, Integer.parseInt(value));
					}
				} else if ("queue".equals(parts[2])) {
					// device downlink queue command
					if ("clear".equals(value)) {
						d.downlinkQueue.clear();
					} else {
						if (parts.length > 3) {
							// interpret as Cayenne
							String ch = parts[3];
							if (ch.startsWith("ch")) {
								int chNum = Integer.parseInt(ch.substring(2));
								JSONObject obj = new JSONObject();
								JSONObject dataObj = new JSONObject();
								dataObj.put("channel", chNum);
								dataObj.put("value", value);
								obj.put("data", dataObj);
								value = obj.toString();
							} else {
								throw new Exception("unknown command");
							}
						}
						// add to queue
						DownlinkItem dli = new DownlinkItem.Data(d, value);
						d.downlinkQueue.add(dli);
					}
					// write the downlink queue size I/O
					d.ioWrite("queue.size", d.downlinkQueue.size() + "", true);
				}
			}
		} catch (Exception e) {
			errorLog("Error executing command '" + name + " = " + value + "': " + e.getMessage());
			if (debug)
				e.printStackTrace();
		}
	}

	@Override
	protected void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}

	protected void ioWrite(String name, String value, boolean forced) {
		if (forced)
			super.ioWriteForced(name, value);
		else
			super.ioWrite(name, value);
	}

	//-----------------------------------
	// I/O limits - Special code section
	//-----------------------------------

	private static int ioLimitsReserved = 0;		// static as persistent between multiple load/unload

	public int ioLimitsAvailable() {
		if (gateways.size() < ioLimitsReserved) {
			return ioLimitsReserved - gateways.size() + ioLimitsReservationRequest(0);
		} else
			return ioLimitsReservationRequest(0);
	}

	public Gateway addGatewayIoLimits(String id, boolean discovered) {
		if (ioLimitsReserved > gateways.size() || ioLimitsReservationRequest(1) >= 1) {
			// add the gateway to the gateways map after the reservation check
			ioWrite("error.iolimit", "0", false);
			Gateway g = new Gateway(this, id, discovered);
			gateways.put(g.id, g);
			// update ioLimitsReserved
			if (ioLimitsReserved < gateways.size())
				ioLimitsReserved = gateways.size();
			return g;
		}
		ioWrite("error.iolimit", "1", false);
		return null;
	}

	// ***************************
	// Logging/override utilities
	// ***************************

	@Override
	protected void varSet(String name, String value) {
		super.varSet(name, value);
	}

	@Override
	protected void messageLog(String message) {
		super.messageLog(message + " [" + name + "]");
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}

	private void _DEBUGln(String string) {
		if (debug)
			messageLog(string);
	}

}
