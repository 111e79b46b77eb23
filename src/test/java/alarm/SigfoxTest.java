package alarm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SigfoxTest {
    private Platform platform;

    @AfterEach
    void stop() {
        platform.stop();
    }

    @Test
    void callbackIsDecodedByItsDeviceType(@TempDir Path dir) throws Exception {
        platform = new Platform(dir, 18382, "sf, sigfox, 127.0.0.1:18302, callbackpath=/sigfox, callbackkey=k3y, "
                + "callbackiprange=127.0.0.1-127.0.0.1, devicetype.5f00aa=alarmhubstatus");

        // input 1 and 2 events, input 2 state on, 5.00 V
        assertEquals("HTTP/1.1 200 OK", SigfoxBackend.callback(18302, "/sigfox", "k3y", "1A2B", "0e1011000001f4", "5F00AA", "7", "Good"));
        assertEquals("1", platform.await("sf.device.1a2b.in.2.status", "1", 3000));
        assertEquals("0", platform.get("sf.device.1a2b.in.1.status"));
        assertEquals("0", platform.get("sf.device.1a2b.msg.in.1"));
        assertEquals("5.0", platform.get("sf.device.1a2b.batt.idle"));
        assertEquals("7", platform.get("sf.device.1a2b.seqnumber"));
        assertEquals("2", platform.get("sf.device.1a2b.lqi"));

        // a field with an empty value leaves that field out
        assertEquals("HTTP/1.1 200 OK", SigfoxBackend.callback(18302, "/sigfox", "k3y", "1A2B", "0e1011000001f4", "5F00AA", "8", ""));
        assertEquals("8", platform.await("sf.device.1a2b.seqnumber", "8", 3000));
    }

    @Test
    void callbackWithABadKeyIsRefusedAndWritesNothing(@TempDir Path dir) throws Exception {
        platform = new Platform(dir, 18383, "sf, sigfox, 127.0.0.1:18303, callbackpath=/sigfox, callbackkey=k3y, "
                + "callbackiprange=127.0.0.1-127.0.0.1, devicetype.5f00aa=alarmhubstatus");

        assertEquals("HTTP/1.1 401 Unauthorized", SigfoxBackend.callback(18303, "/sigfox", "wrong", "1A2B", "ff01000000015e", "5F00AA", "8", "Good"));
        Thread.sleep(500);
        assertNull(platform.get("sf.device.1a2b.time"));
        assertNull(platform.get("sf.device.1a2b.msg.test"));
    }
}
