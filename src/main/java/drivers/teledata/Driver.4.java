/*
 * Keeps datapoint labels in sync with the teledata.ini file and also offers byte/hex conversion
 * helpers. checkNames compares the file's modification time with the last one it saw and calls
 * loadNames only when the two differ. loadNames then writes a label for each datapoint whose key
 * prefix matches this driver's name.
 */
package drivers.teledata;

import com.raldabex.driverBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class Driver extends driverBase {

	private boolean gui = true;
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private String name = null;
	static String FILE1 = "./teledata.ini";

	private boolean fileCheck = false;
	private long timestamp1;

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
		int val = ((b[0] & 0x000000FF) << 8) | ((b[1] & 0x000000FF) );
		return val;
	}
}
