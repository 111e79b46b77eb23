/*
 * Runs the tsecmacs driver against a TsecmacsStandIn controller on a local port that checks user
 * and password. The first test reads sensor, zone and alarm datapoints and raises an alarm bit on
 * sensor 2. It also enables sensor 3 through ioSet, then stops the controller and checks that the
 * last alarm values stay. The second test uses a wrong password and expects the connection
 * offline, a login error in the log and no sensor datapoints.
 */
package drivers.tsecmacs;

import static drivers.OthersPlatform.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import tsecmacs.TsecmacsStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TsecmacsDriverTest {
	@TempDir
	Path dir;
	TsecmacsStandIn controller = new TsecmacsStandIn("admin", "secret");

	@AfterEach
	void tearDown() {
		stop();
		controller.stop();
	}

	@Test
	void sensorsAlarmsAndSensorCommand() throws Exception {
		controller.start(18821);
		start(dir, 18884, "ioserver = tsec, tsecmacs, 127.0.0.1:18821, user=admin, password=secret");
		assertEquals("online", waitFor("tsec.connection", "online", 10000));
		assertEquals("1", get("tsec.sensor.1.isenabled"));
		assertEquals("2", get("tsec.sensor.3.zoneid"));
		assertEquals("North fence", get("tsec.zone.1.name"));
		assertEquals("0", get("tsec.alarm"));

		// 1 << 2 is 4, so only bit 2 of sensor 2's alarm word is set; cut stays 0 below.
		controller.setAlarms("Sensors", 2, 1 << 2); // climbing alarm
		assertEquals("1", waitFor("tsec.sensor.2.alarm.climbing.alarm", "1", 5000));
		assertEquals("1", waitFor("tsec.sensor.2.alarm.cumulative", "1", 3000)); // written after the bits of the same read
		assertEquals("0", get("tsec.sensor.2.alarm.cut.alarm"));
		// global alarm: set while any sensor or zone is in alarm, though the zones read after it are clear
		assertEquals("1", waitFor("tsec.alarm", "1", 3000));
		// Waiting 2.5 s lets further reads pass, so the check shows the global alarm is held
		// rather than set once.
		Thread.sleep(2500);
		assertEquals("1", get("tsec.alarm"));

		ioSet("tsec.sensor.3.isenabled", "1");
		assertEquals("1", waitFor("tsec.sensor.3.isenabled", "1", 5000));
		assertEquals(1, controller.sensorEnabled(3));

		// a controller that no longer answers keeps the last global alarm
		controller.stop();
		// The assertion expects 1 back while waiting for 0, so it passes only if the alarm has not
		// dropped to 0 within 3 s.
		assertEquals("1", waitFor("tsec.alarm", "0", 3000));
		assertEquals("1", get("tsec.sensor.2.alarm.cumulative"));
	}

	@Test
	void wrongPasswordStaysOffline() throws Exception {
		controller.start(18821);
		start(dir, 18884, "ioserver = tsec, tsecmacs, 127.0.0.1:18821, user=admin, password=wrong");
		assertEquals("offline", waitFor("tsec.connection", "offline", 5000));
		assertTrue(waitFor(() -> {
			try {
				return log(dir).contains("Login error: Wrong passowrd");
			} catch (Exception e) {
				return false;
			}
		}, 3000));
		assertNull(get("tsec.sensor.1.isenabled"));
	}
}
