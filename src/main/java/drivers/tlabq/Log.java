/*
 * Turns one alarm-panel log record, held as an int array, into readable text, and saves or
 * restores that record as a comma-separated string. decodeLogMessage reads the event code in
 * log[0] and the device code in log[1], looks both up in the two label maps, and then appends
 * details from later slots. It calls getTxt, which looks up user-given names through userBase, and
 * bitmapGroups for area masks. getTime formats the timestamp held in slots 10 to 15. All labels
 * come from two-element arrays indexed by the shared static LANGUAGE.
 */
package drivers.tlabq;

import com.raldabex.userBase;

import java.util.HashMap;
import java.util.Map;

public class Log {

	/**
	 * Maps event codes to {English, Italian} labels. Codes with no entry make decodeLogMessage
	 * return an empty string.
	 */
	private static final Map<Integer, String[]> TXT_EVENT_TYPES = new HashMap<Integer, String[]>();
	static {
		TXT_EVENT_TYPES.put(Integer.valueOf(0), new String[] {"Armed", "Inserimento"});
		TXT_EVENT_TYPES.put(Integer.valueOf(1), new String[] {"Disarmed", "Disinserimento"});
		TXT_EVENT_TYPES.put(Integer.valueOf(2), new String[] {"Alarm", "Allarme"});
		TXT_EVENT_TYPES.put(Integer.valueOf(3), new String[] {"Pre-alarm", "Preallarme"});
		TXT_EVENT_TYPES.put(Integer.valueOf(4), new String[] {"Tamper", "Manomissione"});
		TXT_EVENT_TYPES.put(Integer.valueOf(5), new String[] {"Theft", "Rapina"});
		TXT_EVENT_TYPES.put(Integer.valueOf(6), new String[] {"Technical event", "Evento tecnico"});
		TXT_EVENT_TYPES.put(Integer.valueOf(7), new String[] {"Technical fault", "Guasto tecnico"});
		TXT_EVENT_TYPES.put(Integer.valueOf(8), new String[] {"Fire", "Incendio"});
		TXT_EVENT_TYPES.put(Integer.valueOf(9), new String[] {"Medical emergency", "Emergenza medica"});
		TXT_EVENT_TYPES.put(Integer.valueOf(10), new String[] {"Flooding", "Allagamento"});
		TXT_EVENT_TYPES.put(Integer.valueOf(11), new String[] {"Coertion", "Coercizione"});
		TXT_EVENT_TYPES.put(Integer.valueOf(12), new String[] {"Radio interference", "Interferenza radio"});
		TXT_EVENT_TYPES.put(Integer.valueOf(13), new String[] {"Radio-device supervision", "Supervisione dispositivo radio"});
		TXT_EVENT_TYPES.put(Integer.valueOf(15), new String[] {"No power", "Mancanza alimentazione"});
		TXT_EVENT_TYPES.put(Integer.valueOf(16), new String[] {"Low battery", "Batteria scarica"});
		TXT_EVENT_TYPES.put(Integer.valueOf(17), new String[] {"Maintenance", "Manutenzione"});
		TXT_EVENT_TYPES.put(Integer.valueOf(18), new String[] {"PSTN fault", "Guasto PSTN"});
		TXT_EVENT_TYPES.put(Integer.valueOf(19), new String[] {"GSM fault", "Guasto GSM"});
		TXT_EVENT_TYPES.put(Integer.valueOf(20), new String[] {"Insufficient SIM credit", "Credito SIM insufficiente"});
		TXT_EVENT_TYPES.put(Integer.valueOf(21), new String[] {"Medical emergency", "Emergenza medica"});
		TXT_EVENT_TYPES.put(Integer.valueOf(22), new String[] {"Theft", "Rapina"});
		TXT_EVENT_TYPES.put(Integer.valueOf(23), new String[] {"Radio hooter fault", "Guasto sirena radio"});
		TXT_EVENT_TYPES.put(Integer.valueOf(24), new String[] {"Remote access", "Accesso remoto"});
		TXT_EVENT_TYPES.put(Integer.valueOf(25), new String[] {"Keyboard fault", "Guasto tastiera"});
		TXT_EVENT_TYPES.put(Integer.valueOf(26), new String[] {"Device tamper", "Manomissione dispositivo"});
		TXT_EVENT_TYPES.put(Integer.valueOf(28), new String[] {"Blinded zone", "Accecamento zona"});
		TXT_EVENT_TYPES.put(Integer.valueOf(29), new String[] {"Cloud access", "Accesso da cloud"});
		TXT_EVENT_TYPES.put(Integer.valueOf(0xe0), new String[] {"System restart", "Restart sistema"});
	}

	/**
	 * Maps device codes to {English, Italian} labels. An unknown code gives an empty device label
	 * rather than a failure.
	 */
	private static final Map<Integer, String[]> TXT_DEVICE_TYPES = new HashMap<Integer, String[]>();
	static {
		TXT_DEVICE_TYPES.put(Integer.valueOf(1), new String[] {"Keyboard", "Tastiera"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(2), new String[] {"Sensor", "Sensore"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(3), new String[] {"Expansion", "Espansione"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(4), new String[] {"Proximity reader", "Inseritore"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(5), new String[] {"Key zone", "Zona punto chiave"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(6), new String[] {"Timer", "Timer"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(7), new String[] {"SMS", "SMS"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(8), new String[] {"Remote user", "Utente remoto"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(9), new String[] {"Remote control", "Radiocomando"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(10), new String[] {"Radio hooter", "Sirena radio"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(11), new String[] {"Battery charger", "Carica batteria"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(12), new String[] {"PSTN or GSM phone", "Telefono PSTN o GSM"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(13), new String[] {"Radiobus", "Radiobus"});
		TXT_DEVICE_TYPES.put(Integer.valueOf(0xfe), new String[] {"System", "Sistema"});
	}

	/**
	 * Fixed labels used by the decoder, each indexed by LANGUAGE like the map values.
	 */
	private static final String[] TXT_QUICK_ARMING = new String[] {"Quick arming", "Inserimento rapido"};
	private static final String[] TXT_QUICK_DISARMING = new String[] {"Quick disarming", "Disinserimento rapido"};
	private static final String[] TXT_USER = new String[] {"User", "Utente"};
	private static final String[] TXT_ZONE = new String[] {"Zone", "Zona"};
	private static final String[] TXT_REMOTE_CONTROL = new String[] {"Remote control", "Radiocomando"};
	private static final String[] TXT_RADIO_HOOTER = new String[] {"Radio hooter", "Sirena radio"};
	private static final String[] TXT_END_MAINTENANCE = new String[] {"End maintenance", "Fine manutenzione"};
	private static final String[] TXT_START_MAINTENANCE = new String[] {"Start maintenance", "Inizio manutenzione"};
	private static final String[] TXT_REMOTE_USER = new String[] {"Remote user", "Utente remoto"};
	private static final String[] TXT_KEYBOARD = new String[] {"Keyboard", "Tastiera"};
	private static final String[] TXT_AREA = new String[] {"Area", "Area"};

	/**
	 * Index into every label array, so only 0 (English) or 1 (Italian) is valid. Any other value
	 * throws ArrayIndexOutOfBoundsException on the first lookup. It is static, so changing it
	 * affects every Log.
	 */
	static int LANGUAGE = 0;

	/**
	 * Raw record slots. Decoding reads up to index 7 and getTime reads 10 to 15, so a record must
	 * have 16 entries for both to work.
	 */
	private int[] log;

	public Log(int[] log) {
		this.log = log;
	}

	@Override
	public boolean equals(Object o) {
		// Two logs are equal only when their arrays match element by element with the same length.
		// A null argument fails the instanceof test.
		if (!(o instanceof Log))
			return false;
		Log l = (Log) o;
		if (log.length != l.log.length)
			return false;
		for(int i=0; i<log.length; i++)
			if (log[i] != l.log[i])
				return false;
		return true;
	}

	/**
	 * Starts from the event label and appends " - " parts chosen by event code. Slot numbers shown
	 * to the user are raw values plus one, so a stored 0 is shown as 1.
	 */
	public String decodeLogMessage(String iosId) {
		int eventTypeId = log[0];
		if (!TXT_EVENT_TYPES.containsKey(eventTypeId))
			return "";
		String s = TXT_EVENT_TYPES.get(eventTypeId)[LANGUAGE];
		int devTypeId = log[1];
		String devType = "";
		if (TXT_DEVICE_TYPES.containsKey(devTypeId))
			devType = TXT_DEVICE_TYPES.get(devTypeId)[LANGUAGE];
		// Arming and disarming add the device label, and for some device codes also an index, the
		// acting user and the area masks.
		if (eventTypeId == 0 || eventTypeId == 1) {
			s += " - " + devType;
			if (devTypeId == 1 || devTypeId == 4) {
				s += (" " + (log[2] + 1));
				// A user slot of 255 replaces the user text with the quick arming or quick
				// disarming label. For example, log = {0,1,2,255,...} gives "Armed - Keyboard 3 -
				// Quick arming" plus any area parts.
				if (log[3] == 255 && eventTypeId == 0)
					s += (" - " + TXT_QUICK_ARMING[LANGUAGE]);
				else if (log[3] == 255 && eventTypeId == 1)
					s += (" - " + TXT_QUICK_DISARMING[LANGUAGE]);
				else
					s += (" - " + getTxt(iosId, TXT_USER, "u", null, log[3] + 1));
				s += bitmapGroups(iosId);
			} else if (devTypeId == 6 || devTypeId == 5 || devTypeId == 9) {
				// These device codes show only the device index and areas, with no user.
				s += (" " + (log[2] + 1));
				s += bitmapGroups(iosId);
			} else if (devTypeId == 8) {
				// The remote user device adds only the area masks.
				s += bitmapGroups(iosId);
			} else if (devTypeId == 12) {
				s += (" - " + getTxt(iosId, TXT_USER, "u", null, log[3] + 1));
				s += bitmapGroups(iosId);
			}
		} else if (eventTypeId == 2 || eventTypeId == 3 || eventTypeId == 4 || eventTypeId == 5 || eventTypeId == 6 || eventTypeId == 7 || eventTypeId == 8 || eventTypeId == 9 || eventTypeId == 10 || eventTypeId == 28) {
			// When log[3] is 128, getTxt gets the suffix "e". This changes both the name key it
			// looks up and the number shown, for example "Zone 4e".
			s += (" - " + getTxt(iosId, TXT_ZONE, "z", log[3] == 128 ? "e" : null, log[2] + 1));
		} else if (eventTypeId == 21 || eventTypeId == 22) {
			s += (" - " + TXT_REMOTE_CONTROL[LANGUAGE] + " " + (log[2] + 1));
		} else if (eventTypeId == 26 || eventTypeId == 16) {
			s += (" - " + devType);
			// 254 equals the map key 0xfe ("System"), which has no index, so no number is
			// appended.
			if (devTypeId != 254)
				s += " " + (log[2] + 1);
		} else if (eventTypeId == 23) {
			s += (" - " + TXT_RADIO_HOOTER[LANGUAGE] + " " + (log[2] + 1));
		} else if (eventTypeId == 15) {
			s += (" - " + devType);
			if (devTypeId == 11) {
				s += (" " + (log[2] + 1));
			}
		} else if (eventTypeId == 11) {
			s += (" - " + getTxt(iosId, TXT_USER, "u", null, log[3] + 1));
		} else if (eventTypeId == 17) {
			// For this event, log[1] selects end or start of maintenance instead of a device type.
			// log[2] being 0 selects a local user rather than the remote user label.
			if (log[1] == 0)
				s += (" - " + TXT_END_MAINTENANCE[LANGUAGE]);
			else
				s += (" - " + TXT_START_MAINTENANCE[LANGUAGE]);
			if (log[2] == 0)
				s += (" - " + getTxt(iosId, TXT_USER, "u", null, log[3] + 1));
			else
				s += (" - " + TXT_REMOTE_USER[LANGUAGE]);
		} else if (eventTypeId == 13) {
			s += (" - " + getTxt(iosId, TXT_ZONE, "z", null, log[2] + 1));
		} else if (eventTypeId == 25) {
			s += (" - " + TXT_KEYBOARD[LANGUAGE] + " " + (log[2] + 1));
		} else if (eventTypeId == 24) {
			// Slots 3 to 6 are printed as four dot-separated numbers, for example 10.0.0.5.
			s += (" - " + log[3] + "." + log[4] + "." + log[5] + "." + log[6]);
		} else if (eventTypeId == 29) {
			s += (" - " + getTxt(iosId, TXT_USER, "u", null, log[3] + 1));
		}

		return s;
	}

	/**
	 * Builds the name key iosId + "." + prefix + id + suffix + ".name" and looks it up. With iosId
	 * "x", prefix "z", id 3 and suffix "e", the key is "x.z3e.name". If the name is "Hall", the
	 * result is "Zone Hall (3e)"; otherwise it is "Zone 3e".
	 */
	private String getTxt(String iosId, String[] txts, String prefix, String suffix, int id) {
		String nameDp = iosId + "." + prefix + id;
		if (suffix != null)
			nameDp += suffix;
		nameDp += ".name";
		String name = userBase.ioGet(nameDp);
		String txt = txts[LANGUAGE] + " ";
		// A null or empty name falls back to the plain label and number, without parentheses.
		if (name != null && !name.isEmpty()) {
			txt += name + " (";
		}
		txt += id;
		if (suffix != null)
			txt += suffix;
		if (name != null && !name.isEmpty())
			txt += ")";
		return txt;
	}

	/**
	 * Slots 4 to 7 hold masks for areas 1 to 4. Each nonzero mask adds the area label and its
	 * decoded groups; all-zero masks add nothing.
	 */
	public String bitmapGroups(String iosId) {
		String s = "";
		if (log[4] != 0) {
			s += (" - " + getTxt(iosId, TXT_AREA, "a", null, 1) + " [" + decodeBitmapGroups(log[4]) + "]");
		}
		if (log[5] != 0) {
			s += (" - " + getTxt(iosId, TXT_AREA, "a", null, 2) + " [" + decodeBitmapGroups(log[5]) + "]");
		}
		if (log[6] != 0) {
			s += (" - " + getTxt(iosId, TXT_AREA, "a", null, 3) + " [" + decodeBitmapGroups(log[6]) + "]");
		}
		if (log[7] != 0) {
			s += (" - " + getTxt(iosId, TXT_AREA, "a", null, 4) + " [" + decodeBitmapGroups(log[7]) + "]");
		}
		return s;
	}

	/**
	 * Left-pads the binary text to four characters, then reads position 3 as group A through
	 * position 0 as group D. For example, 5 gives "101", padded to "0101", which yields "A,C".
	 * Zero gives "0000" and an empty result.
	 */
	public static String decodeBitmapGroups(int bitmap) {
		String res = "";
		String bits = Integer.toBinaryString(bitmap);
		// pad to 4 bits: rightmost bit is group A, leftmost is group D
		switch (Integer.toBinaryString(bitmap).length()) {
		case 1:
			bits = "000" + bits;
			break;
		case 2:
			bits = "00" + bits;
			break;
		case 3:
			bits = "0" + bits;
			break;
		}
		if (bits.charAt(3) == '1')
			res += ",A";
		if (bits.charAt(2) == '1')
			res += ",B";
		if (bits.charAt(1) == '1')
			res += ",C";
		if (bits.charAt(0) == '1')
			res += ",D";
		// Each group was appended with a leading comma, so the first character is dropped.
		if (res.length() != 0)
			return res.substring(1);
		else
			return "";
	}

	/**
	 * Formats the timestamp as dd/MM/yyyy HH:mm. Values below 10 get a leading zero; the year is
	 * never padded.
	 */
	public String getTime() {
		int hours = log[10];
		int minutes = log[11];
		int day = log[12];
		int month = log[13];
		int yearLow = log[14];
		int yearHigh = log[15];
		// The year is stored as two bytes, low byte first. For example, high 1 and low 4 give
		// 1*256+4 = 260.
		int year = yearHigh * 256 + yearLow;
		return (day < 10 ? "0":"") + day + "/" + (month < 10 ? "0":"") + month + "/" + year + " " + (hours < 10 ? "0":"") + hours + ":" + (minutes < 10 ? "0":"") + minutes;
	}

	/**
	 * Inverse of writeMostRecentLog. Null or empty input returns null, and so does any entry that
	 * fails Integer.parseInt (for example "1,,2" or " 3"), so callers never get a partly filled
	 * record.
	 */
	public static Log readMostRecentLog(String serializedLog) {
		if (serializedLog == null || serializedLog.isEmpty()) {
			return null;
		}
		try {
			String[] ints = serializedLog.split(",");
			int[] intsInt = new int[ints.length];
			for(int i=0; i<ints.length; i++)
				intsInt[i] = Integer.parseInt(ints[i]);
			return new Log(intsInt);
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Joins the slots with commas by prefixing each one and dropping the first comma. An empty
	 * array gives "", which readMostRecentLog turns back into null.
	 */
	public String writeMostRecentLog() {
		StringBuilder s = new StringBuilder();
		for(int i=0; i<log.length; i++) {
			s.append("," + log[i]);
		}
		if (s.length() > 0)
			return s.substring(1);
		else
			return "";
	}

}
