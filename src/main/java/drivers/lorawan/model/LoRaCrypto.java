/*
 * Holds the LoRaWAN 1.0 cipher primitives used by the frame classes: mic truncates an AES-CMAC,
 * aes runs raw ECB blocks, and block lays out the 16-byte B0 and Ai blocks. cryptFrm builds a
 * counter keystream from Ai blocks to encrypt or decrypt FRMPayloads. MacPayload uses block(0x49,
 * …) for the data MIC, and DataPayload uses cryptFrm.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

// LoRaWAN 1.0 crypto: AES-CMAC MIC (bcprov), AES-128 ECB blocks (JDK)
final class LoRaCrypto {

	private LoRaCrypto() {
	}

	// first 4 bytes of AES-CMAC(key, msg)
	static byte[] mic(byte[] key, byte[] msg) throws MalformedPacketException {
		if (key == null)
			throw new MalformedPacketException("no key");
		// CMac over AES yields 16 bytes, of which only the first 4 form the MIC.
		CMac cmac = new CMac(AESEngine.newInstance());
		cmac.init(new KeyParameter(key));
		cmac.update(msg, 0, msg.length);
		byte[] out = new byte[cmac.getMacSize()];
		cmac.doFinal(out, 0);
		return new byte[] { out[0], out[1], out[2], out[3] };
	}

	static byte[] aes(int mode, byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// With NoPadding, data must be a multiple of 16 bytes or doFinal throws
		// IllegalBlockSizeException; a key of other than 16, 24 or 32 bytes fails with
		// InvalidKeyException.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	// B0 (0x49) or Ai (0x01) block: 4 zero bytes, Dir, DevAddr, FCnt (32 bits), 0x00, last byte
	static byte[] block(int first, Direction dir, byte[] devAddr, int fCnt32, int last) {
		ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// 1 + 4 + 1 + 4 + 4 + 1 + 1 = 16 bytes. putInt is little-endian here, so fCnt32 0x00010005
		// is written as 05 00 01 00, while the devAddr bytes go in as given.
		bb.put((byte) first).putInt(0).put(dir.value()).put(devAddr, 0, 4).putInt(fCnt32).put((byte) 0).put((byte) last);
		return bb.array();
	}

	// FRMPayload encryption / decryption (same operation): XOR with AES(K, Ai), i = 1..
	static byte[] cryptFrm(byte[] key, Direction dir, byte[] devAddr, int fCnt32, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Ceiling division: 20 data bytes need 2 blocks, with counters 1 and 2.
		int blocks = (data.length + 15) / 16;
		byte[] a = new byte[blocks * 16];
		for (int i = 0; i < blocks; i++)
			System.arraycopy(block(0x01, dir, devAddr, fCnt32, i + 1), 0, a, i * 16, 16);
		// Encrypting the Ai blocks gives the keystream; bytes past data.length go unused.
		byte[] s = aes(Cipher.ENCRYPT_MODE, key, a);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = (byte) (data[i] ^ s[i]);
		return out;
	}

}
