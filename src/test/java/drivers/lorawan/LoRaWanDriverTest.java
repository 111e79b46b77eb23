package drivers.lorawan;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import com.raldabex.SystemState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorawan.PacketForwarder;
import lorawan.PacketForwarder.Downlink;

class LoRaWanDriverTest {

	@TempDir
	Path dir;
	LoRaWanRig rig;

	@BeforeEach
	void licencePool() throws Exception {
		// reservations are kept across driver instances (static): each test starts from none
		java.lang.reflect.Field f = Driver.class.getDeclaredField("ioLimitsReserved");
		f.setAccessible(true);
		f.setInt(null, 0);
	}

	@AfterEach
	void stop() throws Exception {
		rig.close();
	}

	static final byte[] TEMP_22_5 = { 1, 103, 0x00, (byte) 0xE1 };

	@Test
	void gatewaysAreRefusedAtTheLicenceCheck() throws Exception {
		rig = new LoRaWanRig(dir, 1, "lorawan", "lw.gw.g1: eui=" + LoRaWanRig.GW + ", ip=127.0.0.1\n" + LoRaWanRig.ABP);
		assertEquals("1", LoRaWanRig.await("lw.error.iolimit", "1", 5000));
		assertEquals("1", new JSONObject(rig.get("/api/io?name=lw.error.iolimit")).getString("value"));
		assertFalse(rig.gw.pull(), "no driver listens");
		rig.close();
		// nothing configured: discovery mode, the gateway is discovered and refused
		rig = new LoRaWanRig(dir, 2, "lorawan", "");
		assertEquals("0", LoRaWanRig.await("lw.error.iolimit", "0", 5000));
		for (int i = 0; i < 10 && !"1".equals(SystemState.ioGet("lw.error.iolimit")); i++)
			assertFalse(rig.gw.pull()); // the driver may not listen yet: the gateway pulls again
		assertEquals("1", LoRaWanRig.await("lw.error.iolimit", "1", 2000));
	}

	// ABP uplink with a Cayenne temperature, read and a downlink queued through the HTTP API, TX_ACK clears the queue
	@Test
	void abpUplinkAndQueuedDownlink() throws Exception {
		rig = new LoRaWanRig(dir, 3, "lorawantest", "lw.gw.g1: eui=" + LoRaWanRig.GW + ", ip=127.0.0.1\n" + LoRaWanRig.ABP);
		assertEquals("0", LoRaWanRig.await("lw.error.iolimit", "0", 5000));
		assertTrue(rig.pull());
		assertTrue(rig.gw.push(rig.d1.uplink(1, TEMP_22_5, false), 9.5));
		assertEquals("22.5", LoRaWanRig.await("lw.dev.d1.data.ch1", "22.5", 3000));
		assertEquals("22.5", new JSONObject(rig.get("/api/io?name=lw.dev.d1.data.ch1")).getString("value"));
		assertEquals("103", SystemState.ioGet("lw.dev.d1.data.ch1.type"));
		rig.post("/api/io", "name=lw.dev.d1.queue&value=0A0B");
		assertEquals("1", LoRaWanRig.await("lw.dev.d1.queue.size", "1", 3000));
		assertTrue(rig.gw.push(rig.d1.uplink(1, TEMP_22_5, false), 9.5));
		Downlink d = rig.gw.downlinks.poll(3, TimeUnit.SECONDS);
		assertNotNull(d);
		assertTrue(d.micOk);
		assertEquals(2, d.fPort);
		assertEquals("0A0B", PacketForwarder.toHex(d.data));
		assertEquals("0", LoRaWanRig.await("lw.dev.d1.queue.size", "0", 3000));
		assertEquals("NONE", SystemState.ioGet("lw.dev.d1.error.tx"));
	}

	// discovery mode: a device found by its upper-case hex address takes commands under that id
	@Test
	void discoveredDeviceTakesCommands() throws Exception {
		rig = new LoRaWanRig(dir, 5, "lorawantest", "");
		assertTrue(rig.pull());
		assertTrue(rig.gw.push(rig.d1.uplink(1, TEMP_22_5, false), 9.5));
		assertNotNull(LoRaWanRig.await("lw.dev.26011BDA.lastseen", null, 3000));
		rig.post("/api/io", "name=lw.dev.26011BDA.queue&value=0A0B");
		assertEquals("1", LoRaWanRig.await("lw.dev.26011BDA.queue.size", "1", 3000));
	}

	// OTAA: the join-accept decrypts and checks at the device, its session keys pass; a wrong MIC warns but keeps the join
	@Test
	void otaaJoinThenWrongMic() throws Exception {
		rig = new LoRaWanRig(dir, 4, "lorawantest", "lw.gw.g1: eui=" + LoRaWanRig.GW + ", ip=127.0.0.1\n" + LoRaWanRig.OTAA);
		assertEquals("0", LoRaWanRig.await("lw.dev.d2.join", "0", 5000));
		assertTrue(rig.pull());
		assertTrue(rig.gw.push(rig.d2.joinRequest(), 9.5));
		Downlink ja = rig.gw.downlinks.poll(3, TimeUnit.SECONDS);
		assertNotNull(ja);
		assertTrue(ja.joinAccept && ja.micOk && rig.d2.joined);
		assertEquals("26011BDB", PacketForwarder.toHex(new byte[] { rig.d2.devAddr[3], rig.d2.devAddr[2], rig.d2.devAddr[1], rig.d2.devAddr[0] }));
		assertEquals("0", LoRaWanRig.await("lw.dev.d2.queue.size", "0", 3000));
		assertTrue(rig.gw.push(rig.d2.uplink(1, TEMP_22_5, false), 9.5));
		assertEquals("1", LoRaWanRig.await("lw.dev.d2.join", "1", 3000));
		assertEquals("22.5", LoRaWanRig.await("lw.dev.d2.data.ch1", "22.5", 3000));
		byte[] bad = rig.d2.uplink(1, TEMP_22_5, false);
		bad[bad.length - 1] ^= 1;
		assertTrue(rig.gw.push(bad, 9.5));
		assertEquals("1", LoRaWanRig.await("lw.dev.d2.warning.mic", "1", 3000));
		assertEquals("1", SystemState.ioGet("lw.dev.d2.join"));
	}

}
