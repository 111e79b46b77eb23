/*
 * Runs the mews driver against a Mews-like API on port 18802 that accepts client token ct and
 * access token at. The tests check rooms, reservations, check-in and task creation, and separately
 * a refused token. Changes are made by replacing reservations in the API object and waiting for
 * the driver's next poll, which is why the timeouts are long.
 */
package drivers.mews;

import static drivers.OthersPlatform.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mews.MewsStandIn;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MewsDriverTest {
	@TempDir
	Path dir;
	MewsStandIn pms = new MewsStandIn("ct", "at");

	@AfterEach
	void tearDown() {
		stop();
		pms.stop();
	}

	/**
	 * Only the access token varies, so one test can pass the accepted at and the other a refused
	 * value.
	 */
	private void start(String accessToken) throws Exception {
		pms.start(18802);
		drivers.OthersPlatform.start(dir, 18882, "ioserver = mews, mews, , clienttoken=ct, accesstoken=" + accessToken
				+ ", apiurl=http://127.0.0.1:18802/api/connector/v1/");
	}

	@Test
	void roomsReservationsCheckInAndTask() throws Exception {
		start("at");
		// The long wait covers the driver's first full load from the API.
		assertEquals("online", waitFor("mews.connection", "online", 35000));
		assertEquals("Stand-in Hotel", get("mews.info.name"));
		assertEquals("Room 101", get("mews.resource.room-101.name"));
		assertEquals("Dirty", get("mews.resource.room-102.state"));
		assertEquals("1", waitFor("mews.resource.room-101.reserved.today", "1", 15000));
		assertEquals("0", get("mews.resource.room-101.checkedin"));
		assertEquals("0", get("mews.resource.room-102.reserved.today"));

		// Setting the reservation state to Started is what marks the room as checked in.
		JSONObject r = pms.reservation("rsv-1").put("State", "Started");
		pms.putReservation(r);
		assertEquals("1", waitFor("mews.resource.room-101.checkedin", "1", 15000));
		assertEquals("Smith John", get("mews.resource.room-101.checkedinby"));

		// A JSON task written to mews.task.new is posted to the API as one task.
		ioSet("mews.task.new", "{\"Name\":\"Towels\",\"Description\":\"Room 101\",\"DeadlineUtc\":\"2030-01-01T10:00:00Z\",\"DepartmentId\":\"dep-1\"}");
		assertTrue(waitFor(() -> pms.tasks().size() == 1, 5000));
		assertEquals("Towels", pms.tasks().get(0).getString("Name"));

		// the reservation moved past tomorrow: no reservation left, the room is free again
		java.time.Instant later = java.time.Instant.now().plus(java.time.Duration.ofDays(3));
		pms.putReservation(pms.reservation("rsv-1").put("ScheduledStartUtc", later.toString()).put("ScheduledEndUtc", later.plus(java.time.Duration.ofDays(1)).toString()));
		assertEquals("0", waitFor("mews.resource.room-101.reserved.today", "0", 15000));
	}

	// a refused token: the driver never reports online, its init gives up and writes offline
	@Test
	void wrongTokenStaysOffline() throws Exception {
		// The list collects each distinct connection value in order of appearance. Ending with
		// only offline proves that online was never reported first.
		List<String> seen = new ArrayList<>();
		start("wrong");
		waitFor(() -> {
			String v = get("mews.connection");
			if (v != null && !seen.contains(v))
				seen.add(v);
			return "offline".equals(v);
		}, 40000);
		assertEquals(List.of("offline"), seen);
		// The API's refusal text reaches the platform log.
		assertTrue(log(dir).contains("Invalid ClientToken or AccessToken"));
	}
}
