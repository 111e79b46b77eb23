/*
 * Describes one Cayenne LPP channel: setType maps the numeric type id to a Format. The Format
 * turns the channel's raw bytes into decimal text, and decimal text back into hex for downlinks.
 * Each Format fixes the bytes per value, the signedness and one resolution per value, so the
 * multi-axis types (accelerometer, gyrometer, GPS) read and write several values separated by ';'.
 */
package drivers.lorawan;

import java.math.BigDecimal;

// Cayenne LPP channel: data type and value format (big-endian, scaled by the type's resolution)
public class CayenneChannel {

	int num;
	int type;
	/**
	 * Null until setType succeeds.
	 */
	Format format;

	enum Format {
		DIGITAL_INPUT(0, 1, false, "1"),
		DIGITAL_OUTPUT(1, 1, false, "1"),
		ANALOG_INPUT(2, 2, true, "0.01"),
		ANALOG_OUTPUT(3, 2, true, "0.01"),
		ILLUMINANCE(101, 2, false, "1"),
		PRESENCE(102, 1, false, "1"),
		TEMPERATURE(103, 2, true, "0.1"),
		HUMIDITY(104, 1, false, "0.5"),
		ACCELEROMETER(113, 2, true, "0.001", "0.001", "0.001"),
		BAROMETER(115, 2, false, "0.1"),
		GYROMETER(134, 2, true, "0.01", "0.01", "0.01"),
		GPS(136, 3, true, "0.0001", "0.0001", "0.01");

		final int id;
		final int size;		// bytes per value
		final boolean signed;
		final BigDecimal[] resolutions;

		Format(int id, int size, boolean signed, String... resolutions) {
			this.id = id;
			this.size = size;
			this.signed = signed;
			this.resolutions = new BigDecimal[resolutions.length];
			for (int i = 0; i < resolutions.length; i++)
				this.resolutions[i] = new BigDecimal(resolutions[i]);
		}

		int getDataSize() {
			// GPS: 3 bytes × 3 values = 9 bytes; TEMPERATURE: 2 × 1 = 2.
			return size * resolutions.length;
		}

		// value(s) at offset; several values are joined by ';'
		String getValue(byte[] data, int offset) {
			if (offset + getDataSize() > data.length)
				throw new ArrayIndexOutOfBoundsException("Cayenne data too short");
			StringBuilder sb = new StringBuilder();
			for (int v = 0; v < resolutions.length; v++) {
				long raw = 0;
				for (int i = 0; i < size; i++)
					raw = (raw << 8) | (data[offset + v * size + i] & 0xFF);
				// Two's complement for signed types: TEMPERATURE bytes 0xFF 0x38 give 65336; the
				// sign bit 0x8000 is set, so 65536 is subtracted, giving -200, and -200 × 0.1
				// prints as '-20'.
				if (signed && (raw & (1L << (size * 8 - 1))) != 0)
					raw -= 1L << (size * 8);
				if (v > 0)
					sb.append(';');
				// HUMIDITY raw 81 × 0.5 prints as '40.5', and ANALOG_INPUT raw 100 × 0.01 = 1.00
				// prints as '1', not '1.00' or '1E+0'.
				sb.append(BigDecimal.valueOf(raw).multiply(resolutions[v]).stripTrailingZeros().toPlainString());
			}
			return sb.toString();
		}

		// hex of the value(s) in this format
		String getDownlinkData(String value) {
			String[] vals = value.split(";");
			if (vals.length != resolutions.length)
				throw new IllegalArgumentException("expected " + resolutions.length + " values");
			StringBuilder sb = new StringBuilder();
			for (int v = 0; v < resolutions.length; v++) {
				// Reverses the scaling with half-up rounding: '21.5' / 0.1 = 215 for TEMPERATURE.
				// A divide without a MathContext works because each resolution here divides to a
				// terminating decimal, and longValueExact throws if the result exceeds a long.
				long raw = new BigDecimal(vals[v].trim()).divide(resolutions[v]).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
				// Writes the low size bytes, high byte first: 215 in 2 bytes is 0x00 then 0xD7.
				for (int i = size - 1; i >= 0; i--)
					sb.append(Driver.byteToHex((byte) (raw >> (i * 8))));
			}
			return sb.toString();
		}
	}

	public CayenneChannel() {
	}

	void setNum(int num) {
		this.num = num;
	}

	/**
	 * An unknown id throws and leaves type and format unchanged.
	 */
	void setType(int type) throws Exception {
		for (Format f : Format.values()) {
			if (f.id == type) {
				this.type = type;
				this.format = f;
				return;
			}
		}
		throw new Exception("unknown Cayenne type " + type);
	}

}
