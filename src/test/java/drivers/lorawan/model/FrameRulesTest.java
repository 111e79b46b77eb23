/*
 * Checks the LoRaWAN frame classes with AES keys and known byte frames. It parses a data-up frame
 * and verifies its MIC and payload, rebuilds a data-down frame and re-parses it, and encrypts a
 * join-accept, which is then opened with plain AES as a device would.
 */
package drivers.lorawan.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class FrameRulesTest {

	/**
	 * Two hex characters make one byte. A trailing odd character is ignored because of the integer
	 * division.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static final byte[] NWK = hex("44024241ed4ce9a68c6a8bc055233fd3"), APP = hex("ec925802ae430ca77fd3dd73cb2cc588");

	// published LoRaWAN 1.0 data-up frame: DevAddr 49BE7DF1, FCnt 2, FPort 1, payload "test"
	@Test
	void dataUpMicAndDecryption() throws Exception {
		PhyPayload p = new PhyPayload(ByteBuffer.wrap(hex("40F17DBE4900020001954378762B11FF0D")));
		assertEquals(MType.UNCONF_DATA_UP, p.getMType());
		MacPayload m = (MacPayload) p.getPayload();
		m.setNwkSKey(NWK);
		m.setAppSKey(APP);
		assertArrayEquals(hex("F17DBE49"), m.getFhdr().getDevAddr());
		// The argument is the upper 16 bits of the frame counter, which enter the MIC block, so 1
		// instead of 0 must fail.
		assertTrue(m.validateMic((short) 0));
		assertFalse(m.validateMic((short) 1), "FCnt high bits are in B0");
		assertEquals("test", new String(((DataPayload) m.getPayload()).getClearPayLoad((short) 0)));
		// The MIC computed with the wrong key no longer matches.
		m.setNwkSKey(APP);
		assertFalse(m.validateMic((short) 0));
		// Four bytes are too few for any data frame.
		assertThrows(MalformedPacketException.class, () -> new PhyPayload(ByteBuffer.wrap(hex("40F17DBE"))));
		assertThrows(MalformedPacketException.class, () -> new PhyPayload(ByteBuffer.wrap(hex("00010203040506070809")))); // join-request too short
	}

	// a downlink as the driver builds it: re-parsed, its MIC (Dir 1, FCnt 32 bits) and FPort 0 key (NwkSKey) hold
	@Test
	void dataDownBuildRoundTrip() throws Exception {
		PhyPayload p = new PhyPayload();
		// The message type occupies the top three bits of MHDR.
		p.setMHDR((byte) (MType.UNCONF_DATA_DOWN.getValue() << 5));
		MacPayload m = new MacPayload(p);
		byte[] addr = hex("F17DBE49");
		m.setFhdr(new FHDR(addr, (byte) 0x20, (short) 5));
		m.setNwkSKey(NWK);
		m.setAppSKey(APP);
		m.setfPort((byte) 0);
		// 0x10005 is the 32-bit counter: high half 1 and low half 5. This matches the 5 in FHDR
		// and the 1 passed to computeMic.
		new DataPayload(m).setClearPayLoad(hex("0203"), Direction.DOWN, addr, 0x10005);
		p.setMic(m.computeMic((short) 1));
		ByteBuffer bb = ByteBuffer.allocate(p.length());
		p.toRaw(bb);
		// The sizes add up as 1 MHDR, 7 FHDR, 1 FPort, 2 payload bytes and 4 MIC, for 15 bytes.
		assertEquals(1 + 7 + 1 + 2 + 4, bb.array().length);
		// Byte 5 follows MHDR and the 4-byte address, so it is the 0x20 given to FHDR.
		assertEquals(0x20, bb.array()[5]);
		PhyPayload q = new PhyPayload(ByteBuffer.wrap(bb.array()));
		MacPayload n = (MacPayload) q.getPayload();
		n.setNwkSKey(NWK);
		// Without an AppSKey the payload must still decrypt, because FPort 0 uses the NwkSKey.
		n.setAppSKey(null);
		assertTrue(n.validateMic((short) 1));
		assertArrayEquals(hex("0203"), ((DataPayload) n.getPayload()).getClearPayLoad((short) 1));
	}

	// join-accept: 17 bytes, MHDR 20, the device's AES-encrypt gives the clear fields and CMAC(AppKey) MIC
	@Test
	void joinAcceptEncryption() throws Exception {
		byte[] appKey = hex("00CF3BA3E3CC6CC2887CA4115725F521");
		PhyPayload p = new PhyPayload();
		p.setMHDR((byte) 0x20);
		JoinAcceptPayload jap = new JoinAcceptPayload(p);
		jap.setAppKey(appKey);
		JoinAcceptPayload.JoinAcceptClearPayload c = jap.setNewClearPayload();
		c.setAppNonce(hex("010000"));
		c.setNetId(hex("817D0E"));
		c.setDevAddr(hex("DA1B0126"));
		c.setDlSettings((byte) 0);
		c.setRxDelay((byte) 0);
		c.setCfList(new byte[0]);
		jap.encryptPayload();
		ByteBuffer bb = ByteBuffer.allocate(p.length());
		p.toRaw(bb);
		byte[] raw = bb.array();
		// That is 1 MHDR byte, 12 field bytes and 4 MIC bytes. The last 16 are encrypted as one
		// AES block.
		assertEquals(17, raw.length);
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey, "AES"));
		// A device opens a join-accept with AES encryption, not decryption, under the AppKey.
		byte[] clear = aes.doFinal(Arrays.copyOfRange(raw, 1, 17));
		assertArrayEquals(hex("010000817D0EDA1B01260000"), Arrays.copyOf(clear, 12));
		// The MIC covers MHDR followed by the 12 clear field bytes.
		byte[] msg = new byte[13];
		msg[0] = 0x20;
		System.arraycopy(clear, 0, msg, 1, 12);
		assertArrayEquals(LoRaCrypto.mic(appKey, msg), Arrays.copyOfRange(clear, 12, 16));
	}

}
