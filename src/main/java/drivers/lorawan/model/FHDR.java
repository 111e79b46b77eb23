/*
 * Holds a frame header, either built for sending without FOpts or parsed from a buffer with its
 * FOpts copied out; toRaw writes back the 7 fixed bytes plus FOpts.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// FHDR = DevAddr(4, LE) | FCtrl | FCnt(2, LE) | FOpts(0..15)
public class FHDR {

	private final byte[] devAddr;
	private final byte fCtrl;
	private final short fCnt;
	private final byte[] fOpts;

	public FHDR(byte[] devAddr, byte fCtrl, short fCnt) {
		this.devAddr = devAddr;
		// Clears FOptsLen (the low nibble) so that the written FCtrl agrees with the empty FOpts.
		this.fCtrl = (byte) (fCtrl & 0xF0);	// no FOpts
		this.fCnt = fCnt;
		this.fOpts = new byte[0];
	}

	FHDR(ByteBuffer bb) throws MalformedPacketException {
		if (bb.remaining() < 7)
			throw new MalformedPacketException("FHDR too short");
		devAddr = new byte[4];
		bb.get(devAddr);
		fCtrl = bb.get();
		// Switches the caller's buffer to little-endian: bytes 0x05 0x01 give FCnt 0x0105 = 261.
		fCnt = bb.order(ByteOrder.LITTLE_ENDIAN).getShort();
		// FOptsLen, 0..15, comes from the low nibble of FCtrl.
		int fOptsLen = fCtrl & 0x0F;
		if (bb.remaining() < fOptsLen)
			throw new MalformedPacketException("FOpts too short");
		fOpts = new byte[fOptsLen];
		bb.get(fOpts);
	}

	public byte[] getDevAddr() {
		return devAddr;
	}

	public short getfCnt() {
		return fCnt;
	}

	int length() {
		return 7 + fOpts.length;
	}

	void toRaw(ByteBuffer bb) {
		bb.put(devAddr, 0, 4);
		bb.put(fCtrl);
		// Writes the low byte first, matching the little-endian read in the parsing constructor.
		bb.put((byte) fCnt).put((byte) (fCnt >> 8));
		bb.put(fOpts);
	}

}
