/*
 * Builds or carries a join-accept. For sending, the caller sets the AppKey, fills the fields
 * returned by setNewClearPayload, and calls encryptPayload. encryptPayload computes the MIC over
 * MHDR and the clear fields, then runs AES in decrypt mode with the AppKey over the fields plus
 * the MIC. A parsed join-accept keeps only the encrypted bytes.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// Join-accept: on air AES-decrypt(AppKey, AppNonce | NetID | DevAddr | DLSettings | RxDelay | [CFList] | MIC)
public class JoinAcceptPayload implements JoinPayload {

	private final PhyPayload phyPayload;
	private byte[] appKey;
	private JoinAcceptClearPayload clearPayload;
	private byte[] encrypted = new byte[0];	// includes the MIC

	public JoinAcceptPayload(PhyPayload phyPayload) {
		this.phyPayload = phyPayload;
		// encryptPayload reads the MHDR from this PhyPayload, so the MHDR must be set before that
		// call.
		phyPayload.setPayload(this);
	}

	/**
	 * Takes every remaining byte of the parsed body; no decryption happens here.
	 */
	JoinAcceptPayload(PhyPayload phyPayload, ByteBuffer bb) {
		this.phyPayload = phyPayload;
		encrypted = new byte[bb.remaining()];
		bb.get(encrypted);
	}

	public void setAppKey(byte[] appKey) {
		this.appKey = appKey;
	}

	public JoinAcceptClearPayload setNewClearPayload() {
		clearPayload = new JoinAcceptClearPayload();
		return clearPayload;
	}

	public void encryptPayload() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, MalformedPacketException {
		if (clearPayload == null)
			throw new MalformedPacketException("no clear payload");
		byte[] clear = clearPayload.toBytes();
		byte[] msg = new byte[1 + clear.length];
		// The MIC covers MHDR | clear fields.
		msg[0] = phyPayload.getMHDR();
		System.arraycopy(clear, 0, msg, 1, clear.length);
		// A null appKey makes mic() throw MalformedPacketException before any cipher work.
		byte[] mic = LoRaCrypto.mic(appKey, msg);
		// 12 or 28 clear bytes plus the 4-byte MIC give 16 or 32 bytes, whole AES blocks as the
		// NoPadding cipher requires.
		byte[] plain = new byte[clear.length + 4];
		System.arraycopy(clear, 0, plain, 0, clear.length);
		System.arraycopy(mic, 0, plain, clear.length, 4);
		// ECB handles each 16-byte block on its own, with no chaining; the MIC ends up inside the
		// ciphertext, and PhyPayload.toRaw appends a separate mic only when one is set on it.
		encrypted = LoRaCrypto.aes(Cipher.DECRYPT_MODE, appKey, plain);
	}

	@Override
	public int length() {
		return encrypted.length;
	}

	@Override
	public void toRaw(ByteBuffer bb) {
		bb.put(encrypted);
	}

	public static class JoinAcceptClearPayload {

		private byte[] appNonce = new byte[3];
		private byte[] netId = new byte[3];
		private byte[] devAddr = new byte[4];
		private byte dlSettings;
		private byte rxDelay;
		private byte[] cfList = new byte[0];

		public void setAppNonce(byte[] appNonce) {
			this.appNonce = appNonce;
		}

		public void setNetId(byte[] netId) {
			this.netId = netId;
		}

		public void setDevAddr(byte[] devAddr) {
			this.devAddr = devAddr;
		}

		public void setDlSettings(byte dlSettings) {
			this.dlSettings = dlSettings;
		}

		public void setRxDelay(byte rxDelay) {
			this.rxDelay = rxDelay;
		}

		public void setCfList(byte[] cfList) {
			this.cfList = cfList;
		}

		byte[] toBytes() throws MalformedPacketException {
			// AppNonce must be 3 bytes, NetID 3, DevAddr 4, and the CFList absent or 16; the
			// setters accept any array, so the lengths are checked here.
			if (appNonce.length != 3 || netId.length != 3 || devAddr.length != 4 || (cfList.length != 0 && cfList.length != 16))
				throw new MalformedPacketException("join-accept field length");
			// 3 + 3 + 4 + 1 + 1 = 12 bytes come before the CFList.
			ByteBuffer bb = ByteBuffer.allocate(12 + cfList.length);
			bb.put(appNonce).put(netId).put(devAddr).put(dlSettings).put(rxDelay).put(cfList);
			return bb.array();
		}

	}

}
