/*
 * Starts a FIAS system object on port 18811 and points the fias driver at it. The test then checks
 * the link records the driver sends, how a GI guest-in record turns into JSON datapoints, and that
 * a record written to fias.msg reaches the system verbatim.
 */
package drivers.fias;

import static drivers.OthersPlatform.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import fias.FiasStandIn;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FiasDriverTest {
	@TempDir
	Path dir;
	FiasStandIn pms = new FiasStandIn();

	@AfterEach
	void tearDown() {
		stop();
		pms.stop();
	}

	@Test
	void linkGuestRecordAndMessage() throws Exception {
		pms.start(18811);
		start(dir, 18883, "ioserver = fias, fias, 127.0.0.1:18811");
		assertEquals("online", waitFor("fias.connection", "online", 10000));
		assertEquals(4, pms.linkRecords().size()); // LD and three LR subscriptions
		assertTrue(pms.linkRecords().get(0).startsWith("LD|"));

		pms.send("GI|RN101|G#1234|GNSmith|GFJohn|GSY|GLEN|");
		// The guest record is read only once it exists, because the driver publishes it
		// asynchronously.
		assertTrue(waitFor(() -> get("fias.guest.in") != null, 5000));
		JSONObject g = new JSONObject(get("fias.guest.in"));
		assertEquals("101", g.getString("room"));
		assertEquals("1234", g.getString("reservationNumber"));
		// The GS field value Y becomes the boolean share = true.
		assertEquals(true, g.getBoolean("share"));
		// fias.msg.gi keeps the raw fields under their two-letter codes.
		assertEquals("Smith", new JSONObject(get("fias.msg.gi")).getString("GN"));

		ioSet("fias.msg", "XL|RN101|MIWelcome|");
		assertTrue(waitFor(() -> pms.received().contains("XL|RN101|MIWelcome|"), 5000));
	}
}
