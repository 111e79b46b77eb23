/*
 * Keeps a data frame's FRMPayload in its encrypted form: received bytes are stored as they arrive,
 * and a payload built for sending is encrypted at once by setClearPayLoad. Both directions go
 * through LoRaCrypto.cryptFrm, whose XOR keystream depends on the session key chosen from FPort,
 * the frame direction, DevAddr and the 32-bit frame counter.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// FRMPayload of data frames, held encrypted; key: AppSKey if FPort > 0, else NwkSKey
public class DataPayload implements FRMPayload {

	private final MacPayload mac;
	private byte[] encrypted = new byte[0];

	public DataPayload(MacPayload mac) {
		this.mac = mac;
		// Registers itself as the MacPayload's payload; the package constructor used during
		// parsing does not, because MacPayload assigns the result itself.
		mac.setPayload(this);
	}

	DataPayload(MacPayload mac, byte[] encrypted) {
		this.mac = mac;
		this.encrypted = encrypted;
	}

	private byte[] key() throws MalformedPacketException {
		// fPort & 0xFF reads the byte as 0..255, so ports 128 and up count as above 0; port 0
		// selects the NwkSKey.
		byte[] key = (mac.getfPort() & 0xFF) > 0 ? mac.getAppSKey() : mac.getNwkSKey();
		if (key == null)
			throw new MalformedPacketException("no session key");
		return key;
	}

	public void setClearPayLoad(byte[] data, Direction dir, byte[] devAddr, int fCnt32) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MalformedPacketException {
		// The keys and FPort must be set on the MacPayload before this call, since key() reads
		// them.
		encrypted = LoRaCrypto.cryptFrm(key(), dir, devAddr, fCnt32, data);
	}

	public byte[] getClearPayLoad(short fCntHighBits) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MalformedPacketException {
		// An empty payload needs no key.
		if (encrypted.length == 0)
			return new byte[0];
		FHDR fhdr = mac.getFhdr();
		// Rebuilds the counter from the caller's high half and the 16 bits on air: high bits 1 and
		// FCnt 0x0005 give 0x00010005.
		int fCnt32 = (fCntHighBits << 16) | (fhdr.getfCnt() & 0xFFFF);
		return LoRaCrypto.cryptFrm(key(), mac.getPhyPayload().getMType().getDirection(), fhdr.getDevAddr(), fCnt32, encrypted);
	}

	@Override
	public int length() {
		return encrypted.length;
	}

	@Override
	public void toRaw(ByteBuffer bb) {
		bb.put(encrypted);
	}

}
