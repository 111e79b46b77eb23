/*
 * Holds a parsed join-request as its 18 raw bytes, exposes the identifiers as copies, and checks
 * the MIC with an AppKey set by the caller.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

// Join-request = JoinEUI(8, LE) | DevEUI(8, LE) | DevNonce(2, LE)
public class JoinRequestPayload implements JoinPayload {

	private final PhyPayload phyPayload;
	private final byte[] raw = new byte[18];
	private byte[] appKey;

	JoinRequestPayload(PhyPayload phyPayload, ByteBuffer bb) throws MalformedPacketException {
		this.phyPayload = phyPayload;
		// Needs exactly 18 body bytes; PhyPayload has already split off the MIC.
		if (bb.remaining() != raw.length)
			throw new MalformedPacketException("join-request length " + bb.remaining());
		bb.get(raw);
	}

	public byte[] getJoinEUI() {
		return Arrays.copyOfRange(raw, 0, 8);
	}

	public byte[] getDevEUI() {
		return Arrays.copyOfRange(raw, 8, 16);
	}

	public byte[] getDevNonce() {
		return Arrays.copyOfRange(raw, 16, 18);
	}

	public int getDevNonceInt() {
		// Little-endian: bytes 0x34 0x12 give 0x1234 = 4660.
		return (raw[16] & 0xFF) | ((raw[17] & 0xFF) << 8);
	}

	public void setAppKey(byte[] appKey) {
		this.appKey = appKey;
	}

	// MIC = CMAC(AppKey, MHDR | JoinEUI | DevEUI | DevNonce)[0..3]
	public boolean validateMic() throws MalformedPacketException {
		// setAppKey must come first, because with no key mic() throws MalformedPacketException;
		// the message is MHDR plus these 18 bytes, 19 in all.
		return phyPayload.micEquals(LoRaCrypto.mic(appKey, phyPayload.micMessage()));
	}

	@Override
	public int length() {
		return raw.length;
	}

	@Override
	public void toRaw(ByteBuffer bb) {
		bb.put(raw);
	}

}
