package alarm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TecnofireTest {
    private Platform platform;
    private TecnofirePanel panel;

    @AfterEach
    void stop() {
        platform.stop();
        panel.close();
    }

    @Test
    void pollsThePanelAndExcludesAZoneAndSilences(@TempDir Path dir) throws Exception {
        panel = new TecnofirePanel(18311, "1234", "12345");
        panel.start();
        platform = new Platform(dir, 18381, "fire, tecnofire, 127.0.0.1:18311, pass=1234, code=12345, polltime=200");

        assertEquals("online", platform.await("fire.connection", "online", 10000));
        assertEquals("TFA1-298", platform.get("fire.1.system.model"));
        assertEquals("1", platform.get("fire.1.zone.2.fire.alarm"));
        assertEquals("0", platform.get("fire.1.zone.5.excluded"));

        platform.set("fire.1.zone.5.excluded", "1");
        platform.set("fire.1.silence", "1");
        assertEquals("1", platform.await("fire.1.zone.5.excluded", "1", 5000));
        assertEquals("fire.alarm", platform.await("fire.1.silence", "fire.alarm", 5000));
        assertEquals("1", platform.await("fire.1.system.buzzer.silenced", "1", 5000));
        assertEquals("1", platform.get("fire.1.system.object.excluded"));
        platform.await("fire.lastlog", v -> v != null && v.endsWith("SILENCE FIRE ALARM"), 5000);
        assertEquals(true, platform.get("fire.lastlog").endsWith("SILENCE FIRE ALARM"));

        platform.set("fire.1.silence.99999", "1");          // wrong user code: the panel refuses
        assertEquals("error", platform.await("fire.1.silence", "error", 5000));
    }

    // the log index wraps at 4096 entries: after the second wrap the new entries are still read
    @Test
    void readsTheLogAcrossTheSecondWrap(@TempDir Path dir) throws Exception {
        panel = new TecnofirePanel(18312, "1234", "12345");
        panel.logEvents(4088);
        panel.start();
        platform = new Platform(dir, 18387, "fire, tecnofire, 127.0.0.1:18312, pass=1234, code=12345, polltime=100");
        assertTrue(platform.await("fire.lastlog", v -> v != null && v.endsWith("TEST EVENT 4090"), 5000).endsWith("EVENT 4090"));

        panel.logEvents(10);        // index wraps: 4100 entries
        assertTrue(platform.await("fire.lastlog", v -> v.endsWith("TEST EVENT 4100"), 3000).endsWith("EVENT 4100"));
        panel.logEvents(4094);      // wraps again: read 20 a poll, so lastlog shows EVENT 4120 for one poll only
        String last = platform.await("fire.lastlog", v -> Integer.parseInt(v.substring(v.lastIndexOf(' ') + 1)) >= 4120, 3000);
        assertTrue(Files.readString(dir.resolve("logs").resolve("raldabex.log")).contains("TEST EVENT 4120"), last);
    }
}
