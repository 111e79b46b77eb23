/*
 * Tests the LoRaWanUtil plug-in with a LoRaWanRig built in the temp folder. The first test works
 * through the HTTP API: it waits for device d1 in the list, opens it, adds d3 through the save
 * form and commits. It then checks lorawan.ini and its permissions, and looks for a new
 * Driver.INSTANCE that holds d3 with the saved values. Finally it resubmits d3's form as displayed
 * and checks the list is unchanged. The second test calls the plug-in's static methods as the
 * platform would, queues a Cayenne downlink and checks that the gateway sends it after an uplink
 * from d1. The rig is closed after each test.
 */
package plugins.lorawanutil;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.raldabex.Configuration;
import com.raldabex.SystemState;

import drivers.lorawan.Device;
import drivers.lorawan.Driver;
import drivers.lorawan.LoRaWanRig;
import lorawan.PacketForwarder;
import lorawan.PacketForwarder.Downlink;

class LoRaWanUtilTest {

	@TempDir
	Path dir;
	LoRaWanRig rig;

	@AfterEach
	void stop() throws Exception {
		rig.close();
	}

	/**
	 * Posts a command for a plug-in id in session s1 and returns the JSON result field, such as
	 * !page:dev.edit or !page:close.
	 */
	String click(String id, String value) throws Exception {
		return new JSONObject(rig.post("/api/command", "session=s1&id=" + LoRaWanUtil.PREFIX + id + "&value=" + value)).getString("result");
	}

	/**
	 * The device list's values as one comma-joined string, such as d1 or d1,d3.
	 */
	static String list() {
		return SystemState.uiGet(LoRaWanUtil.PREFIX + "dev.list", "values");
	}

	// device list, add and commit through the HTTP API; lorawan.ini keeps fCntMaxGap and port 200, the driver reloads it
	@Test
	void deviceListEditAndCommitRoundTrip() throws Exception {
		rig = new LoRaWanRig(dir, 11, "lorawan", LoRaWanRig.ABP);
		// Polls up to 50 times, 100 ms apart, waking the rig each time, until the list reads
		// exactly d1.
		for (int i = 0; i < 50 && !"d1".equals(list()); i++) {
			rig.wake();
			Thread.sleep(100);
		}
		assertEquals("d1", list());
		assertEquals("!page:dev.edit", click("dev.list", "d1"));
		assertEquals("26011BDA", SystemState.uiGet("s1", LoRaWanUtil.PREFIX + "dev.addr", "value"));
		assertEquals("!page:dev.edit", click("dev.add", ""));
		String f = "";
		String[][] fields = { { "id", "d3" }, { "addr", "26011BDC" }, { "mode", "ABP" }, { "appSKey", "0F0E0D0C0B0A09080706050403020100" },
				{ "nwkSKey", "000102030405060708090A0B0C0D0E0F" }, { "deviceClass", "" }, { "maxFCntGap", "100" }, { "downlinkPort", "200" },
				{ "downlinkAttempts", "2" }, { "nonceCheck", "true" }, { "fCntCheck", "true" }, { "fCntAutoReset", "false" }, { "cayenne", "true" } };
		// Values are appended without URL encoding; all of them here are letters, digits,
		// true/false or empty.
		for (String[] kv : fields)
			f += "&" + LoRaWanUtil.PREFIX + "dev." + kv[0] + "=" + kv[1];
		assertEquals("!page:close", new JSONObject(rig.post("/api/submit", "session=s1&id=" + LoRaWanUtil.PREFIX + "dev.save" + f)).getString("result"));
		assertEquals("d1,d3", list());
		// Kept so the loop below can detect that commit replaced the driver instance.
		Driver before = Driver.INSTANCE;
		assertEquals("!page:close", click("commit", ""));
		String ini = Files.readString(LoRaWanRig.LORAWAN_INI.toPath());
		assertTrue(ini.contains("lw.dev.d3: addr=26011BDC") && ini.contains("fCntMaxGap=100") && ini.contains("downlinkPort=200"), ini);
		assertTrue(Files.getPosixFilePermissions(LoRaWanRig.LORAWAN_INI.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		// Waits up to 150 × 100 ms = 15 s for both a new instance and d3 in its devices.
		for (int i = 0; i < 150 && (Driver.INSTANCE == before || Driver.INSTANCE.devices.get("d3") == null); i++) {
			rig.wake();
			Thread.sleep(100);
		}
		Device d3 = Driver.INSTANCE.devices.get("d3");
		assertNotSame(before, Driver.INSTANCE);
		assertEquals(100, d3.fCntMaxGap);
		// The mask reads the field as 0-255, so 200 matches even if it is stored in a signed byte
		// as -56.
		assertEquals(200, d3.downlinkPort & 0xFF);
		assertTrue(d3.cayenne);
		// its form shows port 200, and saving the form as shown keeps the device
		assertEquals("!page:dev.edit", click("dev.list", "d3"));
		assertEquals("200", SystemState.uiGet("s1", LoRaWanUtil.PREFIX + "dev.downlinkPort", "value"));
		String shown = "";
		// Rebuilds the form from the values the edit page now shows, so the save proves the
		// displayed form round-trips.
		for (String[] kv : fields)
			shown += "&" + LoRaWanUtil.PREFIX + "dev." + kv[0] + "=" + SystemState.uiGet("s1", LoRaWanUtil.PREFIX + "dev." + kv[0], "value");
		assertEquals("!page:close", new JSONObject(rig.post("/api/submit", "session=s1&id=" + LoRaWanUtil.PREFIX + "dev.save" + shown)).getString("result"));
		assertEquals("d1,d3", list());
	}

	// behind the licence (test-only driver type, the plug-in called as the platform calls it): the form's Cayenne downlink reaches the device
	@Test
	void downlinkFormReachesTheDevice() throws Exception {
		rig = new LoRaWanRig(dir, 12, "lorawantest", "lw.gw.g1: eui=" + LoRaWanRig.GW + ", ip=127.0.0.1\n" + LoRaWanRig.ABP);
		assertEquals("0", LoRaWanRig.await("lw.error.iolimit", "0", 5000));
		// Before StartupEvent, the first io server's type is set to lorawan because the rig was
		// built with the lorawantest type.
		Configuration.ioServersType.set(0, "lorawan");
		LoRaWanUtil.StartupEvent();
		assertTrue(rig.pull());
		assertEquals("!page:dev.edit", LoRaWanUtil.userCommand("s1", null, LoRaWanUtil.PREFIX + "dev.list", "d1"));
		HashMap<String, String> form = new HashMap<>();
		// Blank raw downlink fields leave the Cayenne fields as the only content of the queued
		// downlink.
		for (String k : new String[] { "data", "port", "powe", "datr", "codr", "rfch" })
			form.put(LoRaWanUtil.PREFIX + "dev.downlink." + k, "");
		form.put(LoRaWanUtil.PREFIX + "dev.downlink.cayenne", "true");
		form.put(LoRaWanUtil.PREFIX + "dev.downlink.cayenne.ch", "3");
		form.put(LoRaWanUtil.PREFIX + "dev.downlink.cayenne.type", "1");
		form.put(LoRaWanUtil.PREFIX + "dev.downlink.cayenne.val", "1");
		assertEquals("!", LoRaWanUtil.userSubmit("s1", null, LoRaWanUtil.PREFIX + "dev.downlink.queue", form));
		assertEquals("1", LoRaWanRig.await("lw.dev.d1.queue.size", "1", 3000));
		// The queued downlink is sent only in reply to this uplink from d1, so the poll below
		// waits for it.
		assertTrue(rig.gw.push(rig.d1.uplink(1, new byte[] { 1, 103, 0, 10 }, false), 9.5));
		Downlink d = rig.gw.downlinks.poll(3, TimeUnit.SECONDS);
		assertNotNull(d);
		assertTrue(d.micOk);
		// 03 and 01 come from the form's channel and type, followed by FF for value 1.
		assertEquals("0301FF", PacketForwarder.toHex(d.data));
		assertEquals("0", LoRaWanRig.await("lw.dev.d1.queue.size", "0", 3000));
	}

}
