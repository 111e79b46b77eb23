/*
 * Checks CayenneChannel decoding and encoding per LPP type, using typed to build a channel and set
 * its type. That call throws for an unknown type.
 */
package drivers.lorawan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CayenneChannelTest {

	static CayenneChannel typed(int type) throws Exception {
		CayenneChannel ch = new CayenneChannel();
		ch.setType(type);
		return ch;
	}

	// LPP values are big-endian, signed where the type is, scaled by the type's resolution
	@Test
	void lppValues() throws Exception {
		// Worked values: FF38 is -200 signed, times 0.1 gives -20. At offset 2, 0x51 is 81, times
		// 0.5 gives 40.5. 04D2 is 1234.
		byte[] d = { (byte) 0xFF, 0x38, 0x51, 0x04, (byte) 0xD2, (byte) 0xFB, 0x2E, 0x00, 0x00, 0x64 };
		assertEquals("-20", typed(103).format.getValue(d, 0));		// temperature 0.1 signed
		assertEquals("40.5", typed(104).format.getValue(d, 2));	// humidity 0.5
		assertEquals("1234", typed(101).format.getValue(new byte[] { 0x04, (byte) 0xD2 }, 0));	// illuminance unsigned
		CayenneChannel gps = typed(136);
		assertEquals(9, gps.format.getDataSize());
		// Three signed 3-byte fields. 06765F is 423519, times 0.0001 gives 42.3519. F2960A is
		// -879094, giving -87.9094. 0003E8 is 1000, times 0.01 gives 10.
		assertEquals("42.3519;-87.9094;10", gps.format.getValue(new byte[] { 0x06, 0x76, 0x5F, (byte) 0xF2, (byte) 0x96, 0x0A, 0x00, 0x03, (byte) 0xE8 }, 0));
		// At offset 9 only one of the two bytes needed remains.
		assertThrows(RuntimeException.class, () -> typed(103).format.getValue(d, 9));	// data too short
		assertThrows(Exception.class, () -> typed(99));
		// Encoding reverses the decoding: -20.0 over 0.1 is -200, written as FF38.
		assertEquals("FF38", typed(103).format.getDownlinkData("-20.0"));
		assertEquals("01", typed(1).format.getDownlinkData("1.0"));
	}

}
