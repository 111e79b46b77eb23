/*
 * Represents a data frame's MACPayload, either built field by field for sending or parsed by
 * PhyPayload. It holds the FHDR, the optional FPort, the FRMPayload and the two session keys.
 * DataPayload reads these to pick its key, and computeMic uses them to produce or check the frame
 * MIC. For sending, set the FHDR, FPort and keys, create a DataPayload on this object, then call
 * setClearPayLoad.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// MACPayload = FHDR | [FPort | FRMPayload]
public class MacPayload implements Payload {

	private final PhyPayload phyPayload;
	private FHDR fhdr;
	private boolean hasFPort;
	private byte fPort;
	private FRMPayload payload;
	private byte[] nwkSKey;
	private byte[] appSKey;

	public MacPayload(PhyPayload phyPayload) {
		this.phyPayload = phyPayload;
		phyPayload.setPayload(this);
	}

	MacPayload(PhyPayload phyPayload, ByteBuffer bb) throws MalformedPacketException {
		this.phyPayload = phyPayload;
		fhdr = new FHDR(bb);
		// Any byte after the FHDR is the FPort; a frame with none has no FPort and an empty
		// payload.
		if (bb.hasRemaining()) {
			hasFPort = true;
			fPort = bb.get();
		}
		if (phyPayload.getMType() == MType.PROPRIETARY) {
			// The mapper's constructor reads the rest of the buffer.
			payload = MType.proprietaryPayload(this, bb);
		} else {
			byte[] data = new byte[bb.remaining()];
			bb.get(data);
			payload = new DataPayload(this, data);	// encrypted, as received (empty without FPort)
		}
	}

	public void setFhdr(FHDR fhdr) {
		this.fhdr = fhdr;
	}

	public FHDR getFhdr() {
		return fhdr;
	}

	public void setNwkSKey(byte[] nwkSKey) {
		this.nwkSKey = nwkSKey;
	}

	public void setAppSKey(byte[] appSKey) {
		this.appSKey = appSKey;
	}

	byte[] getNwkSKey() {
		return nwkSKey;
	}

	byte[] getAppSKey() {
		return appSKey;
	}

	public void setfPort(byte fPort) {
		this.fPort = fPort;
		hasFPort = true;
	}

	public byte getfPort() {
		return fPort;
	}

	public FRMPayload getPayload() {
		return payload;
	}

	void setPayload(FRMPayload payload) {
		this.payload = payload;
	}

	public PhyPayload getPhyPayload() {
		return phyPayload;
	}

	// MIC = CMAC(NwkSKey, B0 | MHDR | FHDR | [FPort | FRMPayload])[0..3]
	public byte[] computeMic(short fCntHighBits) throws MalformedPacketException {
		if (fhdr == null)
			throw new MalformedPacketException("no FHDR");
		byte[] msg = phyPayload.micMessage();
		// For example, high bits 0 and FCnt 0xFFFF give 65535.
		int fCnt32 = (fCntHighBits << 16) | (fhdr.getfCnt() & 0xFFFF);
		// B0's last byte is the message length: MHDR, a 7-byte FHDR, FPort and 5 payload bytes
		// give 14.
		byte[] b0 = LoRaCrypto.block(0x49, phyPayload.getMType().getDirection(), fhdr.getDevAddr(), fCnt32, msg.length);
		byte[] all = new byte[16 + msg.length];
		System.arraycopy(b0, 0, all, 0, 16);
		System.arraycopy(msg, 0, all, 16, msg.length);
		// A null NwkSKey makes mic() throw MalformedPacketException.
		return LoRaCrypto.mic(nwkSKey, all);
	}

	public boolean validateMic(short fCntHighBits) throws MalformedPacketException {
		return phyPayload.micEquals(computeMic(fCntHighBits));
	}

	@Override
	public int length() throws MalformedPacketException {
		return fhdr.length() + (hasFPort ? 1 : 0) + (payload == null ? 0 : payload.length());
	}

	@Override
	public void toRaw(ByteBuffer bb) throws MalformedPacketException {
		if (fhdr == null)
			throw new MalformedPacketException("no FHDR");
		// Switches the caller's buffer to little-endian, and it stays so after this call.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		fhdr.toRaw(bb);
		if (hasFPort)
			bb.put(fPort);
		if (payload != null)
			payload.toRaw(bb);
	}

}
