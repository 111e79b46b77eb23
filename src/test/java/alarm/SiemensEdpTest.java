package alarm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SiemensEdpTest {
    private Platform platform;
    private SiemensEdpPanel panel;

    @AfterEach
    void stop() {
        panel.stop();
        platform.stop();
    }

    // no startupevents key: the refresh still runs (default true); area 1 and output 20 reach the panel
    // as the same numbers (2-byte big-endian, also below 16)
    @Test
    void refreshesStatesAndSetsAnAreaAndAnOutput(@TempDir Path dir) throws Exception {
        platform = new Platform(dir, 18384, "edp, siemensedp, , eventsport=18320, commandsport=18321, eventsaddress=1, "
                + "commandsaddress=2, eventspolling=1000, commandspolling=1000, forcedlastzone=4");
        panel = new SiemensEdpPanel(18320, 18321);
        panel.start();

        assertEquals("unset", platform.await("edp.area.1.mode", "unset", 10000));
        assertEquals("2.1", platform.get("edp.version.api"));
        assertEquals("0", platform.await("edp.output.20.value", "0", 5000));
        assertEquals("0", platform.get("edp.zone.4.alarm"));

        platform.set("edp.area.1.mode.cmd.fullset", "1");
        platform.set("edp.output.20.value", "1");
        assertEquals("fullset", platform.await("edp.area.1.mode", "fullset", 5000));
        assertEquals("1", platform.await("edp.output.20.value", "1", 5000));

        panel.zoneAlarm(3, true);
        assertEquals("1", platform.await("edp.zone.3.alarm", "1", 5000));
    }
}
