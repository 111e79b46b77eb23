/*
 * Runs the lares4 driver against a panel object on port 18581 with PIN 123456, alongside two
 * ioservers that must fail. Those are badpin with a wrong PIN, and nohost whose host "[::zz]" is
 * no valid address. Status is read through awaitIo. Commands go through SystemState.ioSet and are
 * checked in the panel's list of received commands.
 */
package drivers.lares4;

import static gpiolares.Platform.await;
import static gpiolares.Platform.awaitIo;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.raldabex.SystemState;
import com.raldabex.userBase;

import gpiolares.LaresPanel;
import gpiolares.Platform;

class Lares4Test {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        Platform.stop();
    }

    @Test
    void panelStatusCommandsAndChanges() throws Exception {
        LaresPanel panel = new LaresPanel(18581, "123456");
        panel.start();
        try {
            Platform.start(dir, "http.port = 18535",
                    "ioserver = lares, lares4, 127.0.0.1:18581, user=installer, password=123456",
                    "ioserver = badpin, lares4, 127.0.0.1:18581, password=654321",
                    "ioserver = nohost, lares4, [::zz]:18581, password=123456");
            awaitIo("lares.connection", "online");
            awaitIo("lares.p2.desc", "First floor");
            awaitIo("lares.z4.desc", "Garage door");
            awaitIo("lares.p1.armed", "0");
            // The zone list is a UI value, so it is read through userBase rather than as a
            // datapoint.
            await("1,2,3,4", () -> userBase.uiGet("lares.zones.list", "values"));
            // the arm command reaches the panel, its CHANGES push updates the datapoints
            SystemState.ioSet("lares.p1.armed", "1");
            await(true, () -> panel.commands.contains("CMD_ARM_PARTITION 1 I"));
            awaitIo("lares.p1.armed", "1");
            // Opening zone 1 must raise both that zone's alarm and the alarm of partition 1.
            panel.openZone("1", true);
            awaitIo("lares.z1.alarm", "1");
            awaitIo("lares.p1.alarm", "1");
            SystemState.ioSet("lares.o2", "1");
            awaitIo("lares.o2", "1");
            // a wrong PIN is refused
            awaitIo("badpin.connection", "offline");
            // a host that is no address: init ends the driver cleanly (the local log exists for end())
            await("RALDABEX OFFLINE", () -> userBase.uiGet("nohost.log0", "value"));
        } finally {
            // The panel is stopped even on failure, allowing 1000 for it to close.
            panel.stop(1000);
        }
    }
}
