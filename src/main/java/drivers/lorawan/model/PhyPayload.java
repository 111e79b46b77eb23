/*
 * Represents a whole LoRaWAN frame. The parsing constructor splits it into MHDR, body and 4-byte
 * MIC, then hands the body to the payload class chosen from the MType. The no-argument constructor
 * starts a frame, and payload constructors attach themselves to it. micMessage and micEquals serve
 * the payload classes' MIC checks.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

// PHYPayload = MHDR | MACPayload / join payload | MIC
public class PhyPayload {

	private byte mhdr;
	private Payload payload;
	private byte[] mic;

	public PhyPayload() {
	}

	public PhyPayload(ByteBuffer raw) throws MalformedPacketException {
		raw.order(ByteOrder.LITTLE_ENDIAN);
		// Needs at least MHDR and a MIC: a 5-byte frame has an empty body.
		if (raw.remaining() < 1 + 4)
			throw new MalformedPacketException("too short");
		mhdr = raw.get();
		// Bits 1..0 of MHDR must be 0 for LoRaWAN R1.
		if ((mhdr & 0x03) != MajorVersion.LORAWAN_R_1.getIdentifier())
			throw new MalformedPacketException("unsupported major version");
		// The body is every byte between MHDR and the last four: a 23-byte join-request frame
		// leaves an 18-byte body.
		byte[] body = new byte[raw.remaining() - 4];
		raw.get(body);
		mic = new byte[4];
		raw.get(mic);
		ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		switch (getMType()) {
			case JOIN_REQUEST:
				payload = new JoinRequestPayload(this, bb);
				break;
			case JOIN_ACCEPT:
				payload = new JoinAcceptPayload(this, bb);
				break;
			// Data, RFU and proprietary frames all parse as MacPayload.
			default:
				payload = new MacPayload(this, bb);
		}
	}

	public void setMHDR(byte mhdr) {
		this.mhdr = mhdr;
	}

	byte getMHDR() {
		return mhdr;
	}

	public MType getMType() {
		return MType.from(mhdr);
	}

	public Payload getPayload() {
		return payload;
	}

	void setPayload(Payload payload) {
		this.payload = payload;
	}

	public void setMic(byte[] mic) {
		this.mic = mic;
	}

	public byte[] getMic() {
		return mic;
	}

	public int length() throws MalformedPacketException {
		if (payload == null)
			throw new MalformedPacketException("no payload");
		// The MIC counts only when set; a built join-accept carries its MIC inside the encrypted
		// payload instead.
		return 1 + payload.length() + (mic == null ? 0 : 4);
	}

	public void toRaw(ByteBuffer bb) throws MalformedPacketException {
		if (payload == null)
			throw new MalformedPacketException("no payload");
		bb.put(mhdr);
		payload.toRaw(bb);
		if (mic != null)
			bb.put(mic, 0, 4);
	}

	// MHDR | payload bytes, the message a MIC is computed over
	byte[] micMessage() throws MalformedPacketException {
		// Serializes the payload again rather than keeping the received bytes, and leaves out the
		// MIC itself.
		ByteBuffer bb = ByteBuffer.allocate(1 + payload.length()).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(mhdr);
		payload.toRaw(bb);
		return bb.array();
	}

	boolean micEquals(byte[] computed) {
		// False when no MIC is held.
		return mic != null && Arrays.equals(mic, computed);
	}

}
