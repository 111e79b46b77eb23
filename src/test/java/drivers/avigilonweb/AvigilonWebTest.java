package drivers.avigilonweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lighting.AvigilonWebStandIn;
import lighting.Platform;

class AvigilonWebTest {
    static final String CREDENTIALS = "usessl=false, usernonce=nonce, userkey=key, username=admin, pollingtime=200";

    // cameras and alarms as datapoints, an ack reaching the server; a wrong password leaves its server offline
    @Test
    void listsCamerasAndAlarmsAndAcks(@TempDir Path dir) throws Exception {
        AvigilonWebStandIn vms = new AvigilonWebStandIn(18421, "admin", "secret", "nonce", "key");
        try {
            Platform.start(dir, 18485, "ioserver = cam, avigilonweb, 127.0.0.1:18421, password=secret, " + CREDENTIALS,
                    "ioserver = bad, avigilonweb, 127.0.0.1:18421, password=wrong, " + CREDENTIALS);
            assertEquals("online", Platform.await("cam.connection", "online", 10000));
            assertEquals("0018850a0b0c", Platform.await("cam.camera.cam0001a.macaddress", null, 5000));
            assertEquals("5002", Platform.await("cam.camera.cam0002b.id", null, 5000));
            assertEquals("1", Platform.await("cam.door_forced.alarm", null, 5000));
            assertEquals("inactive", Platform.await("cam.lobby_motion.state", null, 5000));

            Platform.command("cam.door_forced.command", "ack");
            assertEquals("1", Platform.await("cam.door_forced.ack", "1", 5000));
            assertEquals("ACKNOWLEDGED", vms.alarmState("4001"));

            assertEquals("offline", Platform.await("bad.connection", null, 5000));
            assertEquals(1, vms.logins());
        } finally {
            Platform.stop();
            vms.stop();
        }
    }

    // the server forgets the session and the session check fails too: re-login, then the poll and an ack go on with the new session
    @Test
    void failedSessionCheckLogsInAgain(@TempDir Path dir) throws Exception {
        AvigilonWebStandIn vms = new AvigilonWebStandIn(18422, "admin", "secret", "nonce", "key");
        try {
            // the platform knows the name cam2 (its queue) but has no driver for it: the test runs this one
            Platform.start(dir, 18486, "ioserver = cam2, nosuchtype");
            Driver d = new Driver();
            HashMap<String, String> config = new HashMap<>(Map.of("host", "127.0.0.1", "port", "18422", "usessl", "false", "usernonce", "nonce",
                    "userkey", "key", "username", "admin", "password", "secret"));
            assertTrue(d.init("cam2", config));
            vms.dropSessions();
            assertTrue(d.loop());
            assertEquals(2, vms.logins());
            vms.dropSessions();
            d.command("door_forced.command", "ack");
            assertEquals("ACKNOWLEDGED", vms.alarmState("4001"));
            assertEquals(3, vms.logins());
            d.end();
        } finally {
            Platform.stop();
            vms.stop();
        }
    }
}
