/*
 * Polls a set of audio devices that share one communication port, each reached by a numeric bus
 * address, and turns named commands into fixed-layout byte frames. init reads the address list and
 * port name. Each loop call sends a status query to every address, tracks online and offline state
 * from the replies and, for sources 1, 18 and 11, also fetches display text. Valid replies are
 * cached per address and turned into ioWrite outputs and uiSet display updates. The cached status
 * frame is what the get* helpers, command and user read back. The four frame senders are
 * synchronized, so one request and reply exchange on the port finishes before the next begins.
 */
package drivers.vivaldifreenet;

import com.raldabex.driverBase;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Driver for controlling Vivaldi Freenet devices
 *
 */
public class Driver extends driverBase {
	
	public static final String[] WEBOBJECTS = { "vivaldifreenet" };
	
	public static final int DEFAULTSOCKETPORT = 0;
	
	public static final int COMMANDSQUEUESIZE = 64;
	
	public static final boolean SHUTDOWNWHENSLAVE = true;
	
	private static final long COM_IDLE_MILLIS = 50l;
	
	private static final String[] SOURCES = new String[] {
		"--",
		"RADIO", "CD", "DVD", "TV", "DVR", "AUX1", "AUX2", "MP3", "AUXIN", "MICBASE",
		"USB", "MICIN", "MICOUT", "BT",
	   	"", "", "", "DAB" };
	
	private String name = null, comm = null;
	
	/**
	 * Consecutive failed queries per address. Any good reply resets the count to 0, and loop stops
	 * counting at 5.
	 */
	private Hashtable<Integer, Integer> offlineCounter = new Hashtable<Integer, Integer>();
	/**
	 * Addresses currently considered online. Only online() and offline() change this set;
	 * commandQuery reads it to decide whether a silent device should switch checksum mode.
	 */
	private HashSet<Integer> online = new HashSet<Integer>();
	/**
	 * Configured bus addresses. init fills this set once and loop iterates over it.
	 */
	private HashSet<Integer> devices = new HashSet<Integer>();
	
	/**
	 * Last valid status reply frame per address, kept whole. getFreq, getMute, getPower, getSource
	 * and updateDisplay all read fields from it, so they return defaults until the first reply
	 * arrives.
	 */
	private Hashtable<Integer, byte[]> queryResponseCache = new Hashtable<Integer, byte[]>();
	/**
	 * Last text reply frames per address for text types 1, 2 and 3. An identical new frame is
	 * ignored, so outputs are written only when the text changes.
	 */
	private Hashtable<Integer, byte[]> textResponseRDSDABCache = new Hashtable<Integer, byte[]>();
	private Hashtable<Integer, byte[]> textResponseCDCache = new Hashtable<Integer, byte[]>();
	private Hashtable<Integer, byte[]> textResponseTRKCache = new Hashtable<Integer, byte[]>();
	/**
	 * Last volume seen while not muted. It is restored on unmute or play, with 10 as the fallback
	 * when no level has been seen yet.
	 */
	private Hashtable<Integer, Integer> volumeCache = new Hashtable<Integer, Integer>();
	
	/**
	 * One bit per address that picks the checksum algorithm: set selects the CRC, clear selects
	 * the XOR sum. The bit starts clear and flips each time a device that is not yet online gives
	 * an empty reply, so the driver alternates between the two until one gets an answer.
	 */
	private BitSet mk3Mode = new BitSet();
	
	/**
	 * Returns false on a missing or malformed address list or a missing comm setting. The list may
	 * be separated by spaces, commas or semicolons, so "1, 2;5" gives addresses 1, 2 and 5. A
	 * leading separator yields an empty first token whose parseInt throws, which rejects the whole
	 * list.
	 */
	public boolean init(String name, HashMap<String, String> config) {
		
		super.init(name);
		
		this.name = name;
		
		enableSystemtopoDiscovery();
		
		try {
			String[] addresslist = config.get("addresslist").split("[ ,;]+");
			for (int i = 0; i < addresslist.length; i++) {
				devices.add(Integer.parseInt(addresslist[i]));
				// Registers a binary power point per address, such as "5.power". This runs before
				// the comm check, so the points already exist when init then returns false.
				deviceSet(BINARY, addresslist[i] + ".power", "", name.toUpperCase() + " " + addresslist[i] + " POWER");
			}
		} catch (Exception e) {
			errorLog("unrecoverable error: addresslist not set or format error");
			return false;
		}
		
		if (devices.size() == 0) {
			errorLog("unrecoverable error: addresslist not set");
			return false;
		}
		
		comm = config.get("comm");
		if (comm == null) {
			errorLog("unrecoverable error: comm port not set");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Polls every configured address once per call, then idles 50 ms. After a good status reply,
	 * sources 1 and 18 request text type 1 and source 11 requests types 2 and 3. A powered-off
	 * device reports source 0 through getSource, so no text is requested for it.
	 */
	public boolean loop() {
		
		Integer address, i;
		
		Iterator<Integer> d = devices.iterator();
		while (d.hasNext()) {
			address = d.next();
			if (commandQuery(address)) {
				offlineCounter.put(address, 0);
				// online() runs only on the transition, so the status output is written once per
				// recovery rather than on every poll.
				if (!online.contains(address)) {
					online(address);
				}
				switch (getSource(address)) {
				case 1:
				case 18:
					commandRequestTextString(address, 1);
					break;
				case 11:
					commandRequestTextString(address, 2);
					commandRequestTextString(address, 3);
					break;
				}
			} else {
				// Trace of the failure count: the first four failures store 1, 2, 3 and 4. On the
				// fifth, the stored 4 matches, so the count becomes 5 and offline() runs. From
				// then on neither branch matches, so offline() runs once per outage until a good
				// reply resets the count.
				i = offlineCounter.get(address);
				if (i == null) {
					offlineCounter.put(address, 1);
				} else if (i == 4) {
					offlineCounter.put(address, i + 1);
					offline(address);
				} else if (i < 4) {
					offlineCounter.put(address, i + 1);
				}
			}
		}
		
		sleep(COM_IDLE_MILLIS);
		
		return true;
	}
	
	public boolean end() {
		return true;
	}
	
	/**
	 * Expects a name of the form "address.command" and a value, both lower-cased, such as
	 * "3.volume" with "up". Any parse error or missing part throws and is swallowed, so a bad
	 * command does nothing and reports nothing. Numeric values outside the accepted range are
	 * dropped silently.
	 */
	public void command(String name, String value) {
		try {
			String[] lnamea = name.toLowerCase().split("[.]");
			String lvalue = value.toLowerCase();
			int address = Integer.parseInt(lnamea[0]);
			String command = lnamea[1];
			if (command.equals("power")) {
				if (lvalue.equals("1") || lvalue.equals("on")) {
					commandWrite(address, 1, 1);
				} else if (lvalue.equals("0") || lvalue.equals("off")) {
					commandWrite(address, 1, 0);
				} else if (lvalue.equals("flip")) {
					// flip reads power from the cached status. With no cache, getPower gives 0, so
					// flip turns the device on.
					commandWrite(address, 1, getPower(address) == 1 ? 0 : 1);
				}
			} else if (command.equals("volume")) {
				// Volume is parameter 2. commandWrite encodes -1 as the mute byte 0x80, which
				// leaves the remembered level intact for a later restore.
				if (lvalue.equals("off")) {
					commandWrite(address, 2, -1);
				} else if (lvalue.equals("on")) {
					Integer ivalue = volumeCache.get(address);
					commandWrite(address, 2, ivalue != null ? ivalue : 10);
				} else if (lvalue.equals("flip")) {
					if (getMute(address) == 1) {
						Integer ivalue = volumeCache.get(address);
						commandWrite(address, 2, ivalue != null ? ivalue : 10);
					} else {
						commandWrite(address, 2, -1);
					}
				} else if (lvalue.equals("+") || lvalue.equals("up")) {
					Integer ivalue = volumeCache.get(address);
					// Up and down clamp to 0..50 from the last known level: a cached 50 stays 50,
					// a cached 20 goes to 21 or 19, and with no cache both send 10.
					commandWrite(address, 2, ivalue != null ? Math.min(ivalue + 1, 50) : 10);
				} else if (lvalue.equals("-") || lvalue.equals("down")) {
					Integer ivalue = volumeCache.get(address);
					commandWrite(address, 2, ivalue != null ? Math.max(ivalue - 1, 0) : 10);
				} else {
					int ivalue = Integer.parseInt(lvalue);
					if (ivalue >= 0 && ivalue <= 50) {
						commandWrite(address, 2, ivalue);
					}
				}
			} else if (command.equals("source")) {
				// Flip cycles 1 → 18 → 9 → 7 → 14 → 11 → 1, that is RADIO, DAB, AUXIN, AUX2, BT,
				// USB. Any other source, including 0 when the device is off, jumps to 1.
				if (lvalue.equals("flip")) {
					switch (getSource(address)) {
					case 1:
						commandWrite(address, 5, 18);
						break;
					case 7:
						commandWrite(address, 5, 14);
						break;
					case 9:
						commandWrite(address, 5, 7);
						break;
					case 11:
						commandWrite(address, 5, 1);
						break;
					case 14:
						commandWrite(address, 5, 11);
						break;
					case 18:
						commandWrite(address, 5, 9);
						break;
					default:
						commandWrite(address, 5, 1);
					}
				} else {
					// Matches a source name case-insensitively, skipping index 0 and blank
					// entries. The matching index is the source number sent.
					for (int i=1; i<SOURCES.length; i++) {
						if (SOURCES[i].length() > 0 && SOURCES[i].equalsIgnoreCase(lvalue)) {
							commandWrite(address, 5, i);
							return;
						}
					}
				}
			} else if (command.equals("freq")) {
				// Memory recall "m0".."m9" reads the stored frequency, sends it, then switches to
				// source 1. An unset memory does nothing.
				if (lvalue.startsWith("m") && lvalue.length() == 2 && lvalue.charAt(1) >= '0' && lvalue.charAt(1) <= '9') {
					int mem = lvalue.charAt(1) - '0';
					String s = varGet("__RALDABEX__VIVALDIFREENET_" + this.name.toUpperCase() + "_" + address + "_M" + mem + "!");
					if (s != null) {
						// Frequencies are whole numbers from 875 to 1080, sent as the offset from
						// 875. For example, 1080 goes out as 205; the (byte) cast stores that as
						// -51, and the status reply's byte 14 is read back unsigned.
						commandWrite(address, 10, Integer.parseInt(s) - 875);
						commandWrite(address, 5, 1);
					}
				} else if (lvalue.equals("up") || lvalue.equals("+")) {
					int freq = getFreq(address);
					// Steps wrap: up from 1080 goes to 875. With no status yet, getFreq gives 0,
					// which also lands on 875. Down from 875 or 0 goes to 1080.
					if (freq >= 875 && freq < 1080) {
						freq++;
					} else {
						freq = 875;
					}
					commandWrite(address, 10, freq - 875);
				} else if (lvalue.equals("down") || lvalue.equals("-")) {
					int freq = getFreq(address);
					if (freq <= 875 || freq > 1080) {
						freq = 1080;
					} else {
						freq--;
					}
					commandWrite(address, 10, freq - 875);
				} else {
					int ivalue = Integer.parseInt(lvalue);
					if (ivalue >= 875 && ivalue <= 1080) {
						commandWrite(address, 10, ivalue - 875);
					}
				}
			} else if (command.equals("radio")) {
				if (lvalue.equals("up") || lvalue.equals("+")) {
					// Media controls use their own frame kind. The second argument picks the field
					// (5 for radio, 1 for cd, 2 for trk, 3 for play); 2 is sent for up and 1 for
					// down.
					commandMediaControl(address, 5, 2);
				} else if (lvalue.equals("down") || lvalue.equals("-")) {
					commandMediaControl(address, 5, 1);
				}
			} else if (command.equals("cd")) {
				if (lvalue.equals("up") || lvalue.equals("+")) {
					commandMediaControl(address, 1, 2);
				} else if (lvalue.equals("down") || lvalue.equals("-")) {
					commandMediaControl(address, 1, 1);
				}
			} else if (command.equals("trk")) {
				if (lvalue.equals("up") || lvalue.equals("+")) {
					commandMediaControl(address, 2, 2);
				} else if (lvalue.equals("down") || lvalue.equals("-")) {
					commandMediaControl(address, 2, 1);
				}
			} else if (command.equals("play")) {
				// Play and pause pair a media control with a volume write: play restores the
				// remembered volume and pause mutes.
				if (lvalue.equals("1") || lvalue.equals("play")) {
					Integer ivalue = volumeCache.get(address);
					commandWrite(address, 2, ivalue != null ? ivalue : 10);
					commandMediaControl(address, 3, 1);
				} else if (lvalue.equals("0") || lvalue.equals("pause")) {
					commandWrite(address, 2, -1);
					commandMediaControl(address, 3, 2);
				} else if (lvalue.equals("flip")) {
					if (getMute(address) == 1) {
						Integer ivalue = volumeCache.get(address);
						commandWrite(address, 2, ivalue != null ? ivalue : 10);
						commandMediaControl(address, 3, 1);
					} else {
						commandWrite(address, 2, -1);
						commandMediaControl(address, 3, 2);
					}
				}
			} else if (command.equals("high")) {
				// Tone values -10..10 are shifted to 0..20 for the device, and parseResponse
				// subtracts 10 again. For example, -3 is sent as 7.
				int ivalue = Integer.parseInt(lvalue);
				if (ivalue >= -10 && ivalue <= 10) {
					commandWrite(address, 3, ivalue + 10);
				}
			} else if (command.equals("low")) {
				int ivalue = Integer.parseInt(lvalue);
				if (ivalue >= -10 && ivalue <= 10) {
					commandWrite(address, 4, ivalue + 10);
				}
			} else if (command.equals("mid")) {
				int ivalue = Integer.parseInt(lvalue);
				if (ivalue >= -10 && ivalue <= 10) {
					commandWrite(address, 11, ivalue + 10);
				}
			} else if (command.startsWith("m") && command.length() == 2 && command.charAt(1) >= '0' && command.charAt(1) <= '9') {
				int mem = command.charAt(1) - '0';
				int freq = lvalue.equals("freq") ? getFreq(address) : Integer.parseInt(lvalue);
				if (freq >= 875 && freq <= 1080) {
					varSet("__RALDABEX__VIVALDIFREENET_" + this.name.toUpperCase() + "_" + address + "_M" + mem + "!", Integer.toString(freq));
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Maps a UI id of the form "address.kind.value" to command calls and always returns an empty
	 * string. The id is split into at most three parts, so the value may itself contain dots or
	 * slashes. Ids with fewer than three parts do nothing.
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		try {
			String[] ida = id.toLowerCase().split("[.]", 3);
			int address = Integer.parseInt(ida[0]);
			if (ida.length == 3) {
				if (ida[1].equals("nav")) {
					// nav follows the active source. On sources 1 and 18 it steps the radio; on
					// 11, up goes to the next track and down to the cd step. Other sources ignore
					// it.
					switch (getSource(address)) {
					case 1:
					case 18:
						command(ida[0] + ".radio", ida[2]);
						break;
					case 11:
						if (ida[2].equals("up") || ida[2].equals("+")) {
							command(ida[0] + ".trk", ida[2]);
						} else if (ida[2].equals("down") || ida[2].equals("-")) {
							command(ida[0] + ".cd", ida[2]);
						}
						break;
					}
				} else if (ida[1].equals("freq")) {
					if (getSource(address) == 1) {
						// Frequency entries are honoured only on source 1. A plain value has its
						// dot removed, or a 0 appended if it has none, so "98.5" becomes 985 and
						// "98" becomes 980.
						if (!ida[2].contains("/")) {
							command(ida[0] + "." + ida[1], ida[2].contains(".") ? ida[2].replaceAll("[.]","") : ida[2] + "0");
						} else if (ida[2].endsWith("/up")) {
							command(ida[0] + "." + ida[1], ida[2].substring(0, ida[2].length() - 3));
							uiSet(address + ".freq." + ida[2].substring(0, ida[2].indexOf('/')), "blink", "false");
						} else if (ida[2].endsWith("/stop")) {
							command(ida[0] + "." + ida[2].substring(0, ida[2].length() - 5), "freq");
							uiSet(address + ".freq." + ida[2].substring(0, ida[2].indexOf('/')), "blink", "false");
						} else if (ida[2].endsWith("/repeat/1")) {
							uiSet(address + ".freq." + ida[2].substring(0, ida[2].indexOf('/')), "blink", "true");
						}
					}
				} else {
					command(ida[0] + "." + ida[1], ida[2]);
				}
			}
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Sends a 15-byte status query with the local time in bytes 7–11. It returns true only for a
	 * 22-byte reply that parseResponse accepts. A null read or any exception also gives false,
	 * which loop counts as a failed poll.
	 */
	private synchronized boolean commandQuery(int address) {
		
		byte[] out = new byte[15];
		
		try {
			
			Calendar now = Calendar.getInstance();
			
			// broadcast
			out[0] = address == 0 ? (byte)0x80 : (byte)(address & 0x7f);
			
			// Bytes 1 and 2 are the same fixed header in every request, and byte 3 stays 0. Byte 4
			// sets the frame kind: 0x01 here, 0x02 for writes, 0x03 for text requests and 0x04 for
			// media controls.
			out[1] = (byte)0xa0;
			out[2] = (byte)0x0c;
			
			out[4] = (byte)0x01;
			
			out[7] = (byte)now.get(Calendar.HOUR_OF_DAY);
			out[8] = (byte)now.get(Calendar.MINUTE);
			out[9] = (byte)now.get(Calendar.DATE);
			// Calendar months count from 0, hence the +1. The year is sent as two digits.
			out[10] = (byte)(now.get(Calendar.MONTH) + 1);
			out[11] = (byte)(now.get(Calendar.YEAR) % 100);
			
			// The checksum covers every byte before the last and is stored in the last, so it must
			// be computed after all other bytes are set.
			out[14] = checkSum(address, out);
			
			sleep(COM_IDLE_MILLIS);
			
			// Reading zero bytes first discards stale input, so the reply read next belongs to
			// this request.
			readCommBytes(comm, 0); // flush buffer
			writeCommBytes(comm, out);
			
			byte[] in = readCommBytes(comm, 22);
			if (in == null) {
				return false;
			}
			
			if (in.length == 0) {
				// no answer from a device not yet online: switch to the other checksum mode
				if (!online.contains(address)) {
					mk3Mode.flip(address);
				}
				return false;
			} else if (in.length != 22) {
				return false;
			}
			
			return parseResponse(address, in, null);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sends a 33-byte parameter write. A single flag bit in bytes 5–6 names the parameter, and its
	 * value goes into the matching byte; for example, volume 20 sets byte 6 to 0x02 and byte 8 to
	 * 20. Unknown parameter ids return false without sending anything. Success means only that a
	 * 22-byte reply arrived. The reply is not parsed, so cached state changes only at the next
	 * poll.
	 */
	private synchronized boolean commandWrite(int address, int paramId, int paramValue) {
		
		byte[] out = new byte[33];
		int delay = 0;
		
		try {
			
			Calendar now = Calendar.getInstance();
			
			out[0] = address == 0 ? (byte)0x80 : (byte)(address & 0x7f);
			
			out[1] = (byte)0xa0;
			out[2] = (byte)0x0c;
			
			out[4] = (byte)0x02;
			
			switch (paramId) {
			case (1):
				out[5] = (byte)0x00;
				out[6] = (byte)0x01;
				out[7] = (byte)paramValue;
				break;
			case (2):
				out[5] = (byte)0x00;
				out[6] = (byte)0x02;
				// A negative volume is sent as 0x80, the same bit parseResponse reads as muted.
				out[8] = paramValue >= 0 ? (byte)paramValue : (byte)0x80;
				break;
			case (3):
				out[5] = (byte)0x00;
				out[6] = (byte)0x04;
				out[9] = (byte)paramValue;
				break;
			case (4):
				out[5] = (byte)0x00;
				out[6] = (byte)0x08;
				out[10] = (byte)paramValue;
				break;
			case (5):
				out[5] = (byte)0x00;
				out[6] = (byte)0x10;
				out[11] = (byte)paramValue;
				// Switching to source 1 or 18 waits 1 s or 2.5 s, respectively, before reading the
				// reply.
				switch (paramValue) {
				case (1):
					delay = 1000;
					break;
				case (18):
					delay = 2500;
					break;
				}
				break;
			case (10):
				out[5] = (byte)0x02;
				out[6] = (byte)0x00;
				out[16] = (byte)paramValue;
				break;
			case (11):
				out[5] = (byte)0x04;
				out[6] = (byte)0x00;
				out[17] = (byte)paramValue;
				break;
			default:
				return false;
			}
			
			// In this longer frame, the time goes into bytes 25–29.
			out[25] = (byte)now.get(Calendar.HOUR_OF_DAY);
			out[26] = (byte)now.get(Calendar.MINUTE);
			out[27] = (byte)now.get(Calendar.DATE);
			out[28] = (byte)(now.get(Calendar.MONTH) + 1);
			out[29] = (byte)(now.get(Calendar.YEAR) % 100);
			
			out[32] = checkSum(address, out);
			
			sleep(COM_IDLE_MILLIS);
			
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			if (delay > 0) {
				sleep(delay);
			}
			
			byte[] in = readCommBytes(comm, 22);
			if (in == null || in.length != 22) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Requests text of the given type (1, 2 or 3) and reads a variable-length reply. It first
	 * reads three header bytes, whose third gives how many bytes follow, then reads that many
	 * bytes. Header and body are joined before parsing, so the checksum and address checks see the
	 * whole reply.
	 */
	private synchronized boolean commandRequestTextString(int address, int type) {
		
		byte[] out = new byte[15];
		
		ByteArrayOutputStream inbos = new ByteArrayOutputStream();
		
		try {
			out[0] = address == 0 ? (byte)0x80 : (byte)(address & 0x7f);
			
			out[1] = (byte)0xa0;
			out[2] = (byte)0x0c;
			
			out[4] = (byte)0x03;
			
			out[7] = (byte)type;
			
			out[14] = checkSum(address, out);
			
			sleep(COM_IDLE_MILLIS);
			
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			
			byte[] in = readCommBytes(comm, 3);
			if (in == null || in.length != 3) {
				return false;
			}
			
			// For example, a length byte of 20 leads to a 23-byte frame whose last byte is the
			// checksum.
			int l = in[2];
			inbos.write(in);
			
			in = readCommBytes(comm, l);
			if (in == null || in.length != l) {
				return false;
			}
			inbos.write(in);
			
			return parseResponse(address, inbos.toByteArray(), type);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Sends a 15-byte control frame with the value in a byte chosen by paramId: 1 uses byte 7, 2
	 * byte 8, 3 byte 9 and 5 byte 11. Other ids return false without sending. Any 10-byte reply
	 * counts as success and is not parsed.
	 */
	private synchronized boolean commandMediaControl(int address, int paramId, int paramValue) {
		
		byte[] out = new byte[15];
		
		try {
			out[0] = address == 0 ? (byte)0x80 : (byte)(address & 0x7f);
			
			out[1] = (byte)0xa0;
			out[2] = (byte)0x0c;
			
			out[4] = (byte)0x04;
			
			switch (paramId) {
			case (1):
				out[7] = (byte)paramValue;
				break;
			case (2):
				out[8] = (byte)paramValue;
				break;
			case (3):
				out[9] = (byte)paramValue;
				break;
			case (5):
				out[11] = (byte)paramValue;
				break;
			default:
				return false;
			}
			
			out[14] = checkSum(address, out);
			
			
			sleep(COM_IDLE_MILLIS);
			
			readCommBytes(comm, 0);
			writeCommBytes(comm, out);
			
			byte[] in = readCommBytes(comm, 10);
			if (in == null || in.length != 10) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Accepts a reply only if its last byte equals the checksum of the rest and byte 3 equals the
	 * address. It then dispatches on byte 4 with the top bit masked off. 0x01 status frames update
	 * the power, volume, tone, source and frequency outputs. 0x03 text frames go to the output
	 * chosen by subcommand, and other kinds are accepted with no effect. Each branch skips all
	 * writes when the frame equals the cached one. Any exception, such as from a too-short frame,
	 * returns false.
	 */
	private boolean parseResponse(int address, byte[] data, Integer subcommand) {
		try {
			
			if (data[data.length-1] != checkSum(address, data)) {
				return false;
			}
			
			if (address != (int)data[3]) {
				return false;
			}
			
			switch (data[4] & 0x7f) {
			case 0x01:
				
				byte[] cache = queryResponseCache.get(address);
				if (cache != null && Arrays.equals(data, cache)) {
					break;
				}
				// The cache is replaced before the outputs are written, so the get* helpers used
				// by updateDisplay see this frame.
				queryResponseCache.put(address, data);
				
				// power state
				ioWrite(address + ".power", data[5] == 1 ? "1" : "0");
				
				// volume
				if ((data[6] & 0x80) > 0) {
					ioWrite(address + ".volume", "off");
				} else {
					volumeCache.put(address, (int)data[6]);
					ioWrite(address + ".volume", Integer.toString(data[6]));
				}
				
				// tone
				ioWrite(address + ".high", Integer.toString(data[7] - 10));
				ioWrite(address + ".low", Integer.toString(data[8] - 10));
				ioWrite(address + ".mid", Integer.toString(data[15] - 10));
				
				// source
				ioWrite(address + ".source", SOURCES[data[9]].toLowerCase());
				
				// FM frequency
				ioWrite(address + ".freq", Integer.toString(875 + (data[14] & 0x00ff)));
				
				updateDisplay(address);
				
				break;
				
			case 0x03:
				switch (subcommand) {
				case 1:
					
					cache = textResponseRDSDABCache.get(address);
					if (cache != null && Arrays.equals(data, cache)) {
						break;
					}
					textResponseRDSDABCache.put(address, data);
					
					// Text starts at byte 5 and stops before the checksum. Zero bytes are skipped
					// rather than ending the string, and the result is trimmed.
					StringBuffer sb = new StringBuffer();
					for (int i=5; i<data.length-1; i++) {
						if (data[i] != 0) {
							sb.append((char)data[i]);
						}
					}
					
					// Text type 1 is written as DAB text on source 18 and as RDS text otherwise,
					// judged from the cached status.
					if (getSource(address) == 18) {
						ioWrite(address + ".dab.text", sb.toString().trim());
					} else {
						ioWrite(address + ".rds.text", sb.toString().trim());
					}
					
					updateDisplay(address);
					
					break;
					
				case 2:
					cache = textResponseCDCache.get(address);
					if (cache != null && Arrays.equals(data, cache)) {
						break;
					}
					textResponseCDCache.put(address, data);
					
					sb = new StringBuffer();
					for (int i=5; i<data.length-1; i++) {
						if (data[i] != 0) {
							sb.append((char)data[i]);
						}
					}
					ioWrite(address + ".cd.text", sb.toString().trim());
					
					updateDisplay(address);
					
					break;
					
				case 3:
					cache = textResponseTRKCache.get(address);
					if (cache != null && Arrays.equals(data, cache)) {
						break;
					}
					textResponseTRKCache.put(address, data);
					
					sb = new StringBuffer();
					for (int i=5; i<data.length-1; i++) {
						if (data[i] != 0) {
							sb.append((char)data[i]);
						}
					}
					ioWrite(address + ".trk.text", sb.toString().trim());
					
					updateDisplay(address);
					
					break;
				}
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Rebuilds the display for one address from the cached frames. It shows OFFLINE when the
	 * device is not online and OFF when it is powered off. Otherwise it shows the source name, the
	 * volume (blinking when muted) and source-specific text. If an online device has no cached
	 * status yet, the null frame throws and the display is left unchanged.
	 */
	private void updateDisplay(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			if (online.contains(address)) {
				if (data[5] == 1) {
					uiSet(address + ".source", "visible", "true");
					uiSet(address + ".volume", "visible", "true");
					uiSet(address + ".source", "text", SOURCES[getSource(address)]);
					if (getMute(address) == 1) {
						uiSet(address + ".volume", "blink", "true");
						uiSet(address + ".volume", "text", Integer.toString(volumeCache.get(address)));
					} else {
						uiSet(address + ".volume", "blink", "false");
						uiSet(address + ".volume", "text", Integer.toString(volumeCache.get(address)));
					}
					switch (getSource(address)) {
					case 1:
						byte[] cache = textResponseRDSDABCache.get(address);
						if (cache == null) {
							uiSet(address + ".freq", "visible", "false");
							uiSet(address + ".text", "text", "");
						} else {
							StringBuffer sb = new StringBuffer();
							// The frequency is held in tenths, so a decimal point goes before the
							// last digit: 987 is shown as 98.7.
							String s = Integer.toString(getFreq(address));
							sb.append(s.substring(0, s.length() - 1));
							sb.append('.');
							sb.append(s.substring( s.length() - 1));
							uiSet(address + ".freq", "value", sb.toString());
							uiSet(address + ".freq", "visible", "true");
							sb = new StringBuffer();
							for (int i=5; i<cache.length-1; i++) {
								if (cache[i] != 0) {
									sb.append((char)cache[i]);
								}
							}
							uiSet(address + ".text", "text", sb.toString().trim());
							uiSet(address + ".text", "visible", "true");
						}
						break;
					case 18:
						cache = textResponseRDSDABCache.get(address);
						uiSet(address + ".freq", "visible", "false");
						if (cache == null) {
							uiSet(address + ".freq", "visible", "false");
							uiSet(address + ".text", "text", "");
						} else {
							StringBuffer sb = new StringBuffer();
							for (int i=5; i<cache.length-1; i++) {
								if (cache[i] != 0) {
									sb.append((char)cache[i]);
								}
							}
							uiSet(address + ".text", "text", sb.toString().trim());
							uiSet(address + ".text", "visible", "true");
						}
						break;
					case 11:
						uiSet(address + ".freq", "visible", "false");
						cache = textResponseTRKCache.get(address);
						if (cache == null) {
							uiSet(address + ".text", "text", "");
							break;
						}
						// Source 11 shows track text, a space, then CD text. If either frame is
						// missing, the text is blanked instead.
						StringBuffer sb = new StringBuffer();
						for (int i=5; i<cache.length-1; i++) {
							if (cache[i] != 0) {
								sb.append((char)cache[i]);
							}
						}
						cache = textResponseCDCache.get(address);
						if (cache == null) {
							uiSet(address + ".text", "text", "");
							break;
						}
						sb.append(" ");
						for (int i=5; i<cache.length-1; i++) {
							if (cache[i] != 0) {
								sb.append((char)cache[i]);
							}
						}
						uiSet(address + ".text", "text", sb.toString().trim());
						break;
					default:
						uiSet(address + ".freq", "visible", "false");
						uiSet(address + ".text", "text", "");
						break;
					}
				} else {
					uiSet(address + ".source", "visible", "false");
					uiSet(address + ".volume", "visible", "false");
					uiSet(address + ".freq", "visible", "false");
					uiSet(address + ".text", "text", "OFF");
				}
			} else {
				uiSet(address + ".source", "visible", "false");
				uiSet(address + ".volume", "visible", "false");
				uiSet(address + ".freq", "visible", "false");
				uiSet(address + ".text", "text", "OFFLINE");
			}
		} catch (Exception e) {}
	}
	
	private void online(int address) {
		// called when busID is detected online after being offline
		online.add(address);
		// The set must change before updateDisplay runs, because updateDisplay checks it to choose
		// between OFFLINE and the device state.
		ioWrite(address + ".status", "online");
		updateDisplay(address);
	}
	
	private void offline(int address) {
		// called when busID failed to answer several consecutive queries
		online.remove(address);
		ioWrite(address + ".status", "offline");
		updateDisplay(address);
	}
	
	/**
	 * Returns the checksum of every byte but the last, in the mode chosen by the address's mk3Mode
	 * bit. XOR mode starts from 0x55 and XORs in each byte, so a two-byte array starting with 0x01
	 * gives 0x54.
	 */
	private byte checkSum(int address, byte[] data) {
		if (mk3Mode.get(address)) {
			// bitwise CRC-8, reflected polynomial 0x8c, initial value 0x59
			int i, j, crc = 0x59;
			byte extract, sum = 0;
			for (i = 0; i < data.length-1; i++) {
				extract = data[i];
				for (j = 8; j > 0; j--) {
					sum = (byte) ((crc ^ extract) & 0x01);
					crc >>>= 1;
					if (sum > 0) {
						crc = (crc ^ 0x8c) & 0xff;
					}
					// Each byte is read least-significant bit first. >>>= on a negative byte
					// refills the high bits with ones, but only bit 0 is read and just seven
					// shifts precede the last read, so the eight bits used are the original ones.
					extract >>>= 1;
				}
			}
			return (byte)crc;
		} else {
			byte c = (byte)0x55;
			for (int i = 0; i < data.length-1; i++) {
				c ^= data[i];
			}
			return c;
		}
	}
	
	/**
	 * Returns the cached frequency in tenths, or 0 when no status has arrived. Byte 14 is read
	 * unsigned, so 0xcd (205) gives 875 + 205 = 1080, and the possible range is 875..1130.
	 */
	private int getFreq(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			return 875 + (data[14] & 0x00ff);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns 1 when the cached volume byte has its top bit set, and 0 otherwise or when there is
	 * no cache.
	 */
	private int getMute(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			return (data[6] & 0x80) > 0 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private int getPower(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			return data[5] == 1 ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns the source number from the cached status, but 0 whenever the device is off or no
	 * status exists, so callers treat off and unknown alike.
	 */
	private int getSource(int address) {
		try {
			byte[] data = queryResponseCache.get(address);
			return data[5] == 1 ? (int)data[9] : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private String toHexString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		try {
			String s;
			for (int i=0; i<data.length; i++) {
				s = Integer.toHexString(((int)data[i]) & 0x000000ff);
				if (s.length() == 1) {
					sb.append('0');
				}
				sb.append(s);
				sb.append(' ');
			}
			return sb.toString().trim();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Both log overrides append the instance name in brackets, so messages from several instances
	 * of this driver can be told apart.
	 */
	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}
	
	@Override
	protected void messageLog(String message) {
		super.messageLog(message + " [" + name + "]");
	}
	
}
