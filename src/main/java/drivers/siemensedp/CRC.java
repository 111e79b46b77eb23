/*
 * Computes the two-byte checksum of an EDP frame given as a hex string, two characters per byte.
 * The frame's length field decides how many header and payload bytes are summed, and the checksum
 * field itself is skipped. The offset constants locate header fields for version 1 and version 2
 * frames.
 */
package drivers.siemensedp;

import java.io.IOException;

public class CRC {

	private static final String EDP_MAGIC = "E";

	private static final short EDP_INX_MAGIC = 0;
	private static final short EDP_INX_VERSION = 1;
	private static final short EDP_INX_FLAGS = 2;
	/**
	 * Version 1 puts the checksum at bytes 10-11, the length at 12-13 and the payload at 14, which
	 * equals the header length 8 + 6.
	 */
	private static final short EDP_V1_INX_SEQ = 3;
	private static final short EDP_V1_INX_SOURCE = 4;
	private static final short EDP_V1_INX_MAJOR = 8;
	private static final short EDP_V1_INX_MINOR = 9;
	private static final short EDP_V1_INX_CRC = 10;
	private static final short EDP_V1_INX_DATA_LENGTH = 12;
	private static final short EDP_V1_INX_DATA = 14;
	private static final short EDP_V1_HEAD1LEN = EDP_V1_INX_MAJOR;
	private static final short EDP_V1_HEAD2LEN = EDP_V1_INX_DATA - EDP_V1_INX_MAJOR;
	private static final short EDP_V1_HEAD_LENGTH = EDP_V1_HEAD1LEN + EDP_V1_HEAD2LEN;

	/**
	 * Version 2 adds a destination field, which moves the checksum, length and payload to 17, 19
	 * and 21.
	 */
	private static final short EDP_V2_INX_SEQ = 3;
	private static final short EDP_V2_INX_SOURCE = 7;
	private static final short EDP_V2_INX_DESTINATION = 11;
	private static final short EDP_V2_INX_MAJOR = 15;
	private static final short EDP_V2_INX_MINOR = 16;
	private static final short EDP_V2_INX_CRC = 17;
	private static final short EDP_V2_INX_DATA_LENGTH = 19;
	private static final short EDP_V2_INX_DATA = 21;
	private static final short EDP_V2_HEAD1LEN = EDP_V2_INX_MAJOR;
	private static final short EDP_V2_HEAD2LEN = EDP_V2_INX_DATA - EDP_V2_INX_MAJOR;
	private static final short EDP_V2_HEAD_LENGTH = EDP_V2_HEAD1LEN + EDP_V2_HEAD2LEN;

	private static final short EDP_FLAGS_ENCRYPT = 0x0001;
	private static final short EDP_FLAGS_MASTERKEY = 0x0002;
	private static final short EDP_FLAGS_COMPRESS = 0x0004;
	private static final short EDP_FLAGS_DONT_COMPRESS = 0x0008;

	/** ************************************************************************** 
	* Converts a network byte stream into a host short.
	*
	* @param data	byte block 
	*
	* @return 		int (max 16 bits)
	****************************************************************************/
	private static int edp_net2hs(byte[] data) throws IOException {
		
		if(data.length != 2) {
			throw new IOException("CRC conversion error, byte array length should be 2");
		}
		
		// The first byte is the low byte, so bytes 05 00 give 5.
		return Driver.bytesToUnsignedInteger(data);
	}

	static byte [] edp_calc_crc(String data, short version) throws IOException {
		int orig = 0, sum = 0, bytes = 0, checksum1 = 0xff, checksum2 = 0xff, checksum = 0;

		// Any version other than 1 uses the version 2 layout; e.g. a version 1 length field of
		// 0300 gives 3 + 14 = 17 bytes to sum.
		if (version == 1)
		{
			bytes = edp_net2hs(Driver.hexStringToByteArray(data.substring(2 * EDP_V1_INX_DATA_LENGTH, 2 * EDP_V1_INX_DATA_LENGTH + 4))) + EDP_V1_INX_DATA;
			orig = EDP_V1_INX_CRC;
		}
		else
		{
			bytes = edp_net2hs(Driver.hexStringToByteArray(data.substring(2 * EDP_V2_INX_DATA_LENGTH, 2 * EDP_V2_INX_DATA_LENGTH + 4))) + EDP_V2_INX_DATA;
			orig = EDP_V2_INX_CRC;
		}

		for(int i = 0; i < bytes; ++i) {
			
			//the CRC field itself is skipped
			if(i == orig || i == orig + 1) {
				continue;
			}
			// Shifts the 16-bit register left one bit after saving the old high byte in sum, then
			// splits it into low and high bytes.
			sum = checksum2;
			checksum = checksum2;
			checksum = (checksum << 8) + checksum1;
			checksum <<= 1;
			checksum &= 0xffff;
			checksum1 = checksum;
			checksum2 = checksum >> 8;
			checksum2 &= 0xff;
			
			String newStr = data.substring(i * 2, i *2 + 2);
			checksum =  (short) Integer.parseInt(newStr, 16);
			
			// The frame byte is added to the low byte and any carry is dropped; if the bit shifted
			// out was set, both halves are XORed with fixed constants.
			checksum1 += checksum;
			checksum1 &= 0xff;

			if(0 != (sum & 0x80)) {
				checksum1 ^= 0x97;
				checksum2 ^= 0xA0;
			}
		}
		checksum = (checksum2 << 8) + checksum1;
		
		// The result is returned low byte first; a value below 0x100 yields only one byte, so the
		// second stays zero: 0x1234 gives 34 12 and 0x05 gives 05 00.
		String crcString = Long.toHexString(checksum);
		byte [] result = Driver.hexStringToByteArray(crcString);
		Driver.invertEndianessUsingFor(result);

		byte[] paddedResult = new byte[2];
		for(int i = 0; i < result.length; i++) {
			paddedResult[i] = result[i];
		}
		
		return paddedResult;	}

}
