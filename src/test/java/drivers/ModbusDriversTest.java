/*
 * Runs the platform against a local Modbus panel for three driver kinds and checks the decoded
 * datapoints, the commands written back to the panel, and the connection datapoint going offline
 * and coming back online. start creates the panel and writes a one-server ini whose HTTP port is
 * 70 above the Modbus port, so each test calls it first, and tearDown stops both the platform and
 * the panel. Tests write into the panel's input and holding arrays to change what the driver
 * reads, or read them to check what it wrote.
 */
package drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldabex.SystemState;
import com.raldabex.raldabex;
import java.nio.file.Files;
import java.nio.file.Path;
import modbus.ModbusPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each Modbus driver runs from a raldabex.ini against its panel stand-in: datapoints, a command
// that reaches the panel, then the connection going offline with the panel and back online.
class ModbusDriversTest {
    @TempDir
    Path dir;
    /**
     * Set by start and used by recovery and tearDown.
     */
    ModbusPanel panel;

    @AfterEach
    void tearDown() {
        raldabex.stop();
        panel.stop();
    }

    void start(String kind, int port, String options) throws Exception {
        panel = new ModbusPanel(kind, port);
        panel.start();
        Path ini = dir.resolve("raldabex.ini");
        // The datapoint prefix is p and options must begin with a comma; for teledata, port 18211
        // gives HTTP port 18281.
        Files.writeString(ini, "http.port = " + (port + 70) + "\nioserver = p, " + kind + ", 127.0.0.1:" + port + options + "\n");
        raldabex.start(ini.toString());
    }

    /**
     * Polls p.<dp> every 100 ms and fails the test once seconds have passed, with the current
     * value in the message; equals is called on the expected value, so a missing datapoint just
     * keeps waiting.
     */
    static void waitFor(String dp, String value, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!value.equals(SystemState.ioGet("p." + dp))) {
            assertTrue(System.currentTimeMillis() < end, dp + " is " + SystemState.ioGet("p." + dp) + ", not " + value);
            Thread.sleep(100);
        }
    }

    /**
     * Stopping the panel must turn connection offline within offlineSeconds, and restarting it
     * must bring it online within 20 s; each test passes its own offline allowance.
     */
    void recovery(int offlineSeconds) throws Exception {
        panel.stop();
        waitFor("connection", "offline", offlineSeconds);
        panel.start();
        waitFor("connection", "online", 20);
    }

    @Test
    void teledata() throws Exception {
        start("teledata", 18211, ", loopsnumber=2");
        waitFor("connection", "online", 20);
        waitFor("panel.1.loop.2.sensor.5.alarm", "1", 10);
        assertEquals("1", SystemState.ioGet("p.panel.1.loop.1.fire"));
        assertEquals("1", SystemState.ioGet("p.panel.1.loop.2.fault"));
        assertEquals("1", SystemState.ioGet("p.panel.1.loop.1.sensor.1.firealarm"));
        assertEquals("1", SystemState.ioGet("p.panel.1.loop.1.sensor.2.lost"));

        // The reset must clear the loop and sensor states read back from the panel.
        SystemState.ioSet("p.reset", "1");
        waitFor("panel.1.loop.1.normal", "1", 20);
        waitFor("panel.1.loop.1.sensor.1.normal", "1", 20);
        assertEquals(0, panel.holding[13]); // the reset pulse ends with {0, 0}
        recovery(20);
    }

    @Test
    void inimprevidia() throws Exception {
        start("inimprevidia", 18212, ", loopsnumber=1, zonesnumber=4, groupsnumber=2");
        waitFor("connection", "online", 20);
        assertEquals("1", SystemState.ioGet("p.global.night.mode"));
        assertEquals("1", SystemState.ioGet("p.global.alarm"));
        assertEquals("1", SystemState.ioGet("p.global.fault.battery"));
        assertEquals("1", SystemState.ioGet("p.z1.alarm"));
        assertEquals("1", SystemState.ioGet("p.z2.fault"));
        assertEquals("1", SystemState.ioGet("p.g1.prealarm"));
        assertEquals("1", SystemState.ioGet("p.l1.d1.alarm"));
        assertEquals("1", SystemState.ioGet("p.l1.d2.out"));

        // Three commands go out together, and each result is awaited below; after the reset the
        // alarms read as cleared.
        SystemState.ioSet("p.z3", "disable");
        SystemState.ioSet("p.mute", "1");
        SystemState.ioSet("p.reset", "1");
        waitFor("z3.disabled", "1", 10);
        waitFor("global.silence", "1", 10);
        waitFor("z1.alarm", "0", 10);
        assertEquals("0", SystemState.ioGet("p.global.alarm"));
        recovery(40);
    }

    @Test
    void inimprevidiaMicroSuppression() throws Exception {
        // model=micro is the variant whose suppression status the test sets directly in the input
        // registers.
        start("inimprevidia", 18214, ", zonesnumber=4, groupsnumber=2, model=micro");
        panel.input[24] = 0x0008;       // suppression (register 0 holds the general status)
        panel.input[48] = 0x0002;       // solenoid valve short
        waitFor("global.fire.suppression", "1", 20);
        assertEquals("0", SystemState.ioGet("p.global.fire.suppression.disabled"));
        assertEquals("1", SystemState.ioGet("p.global.fire.suppression.solenoid.valve.short"));
        assertEquals("0", SystemState.ioGet("p.global.fire.suppression.pressure.switch.open"));
    }

    @Test
    void inimprime() throws Exception {
        // The counts size the zones, outputs and double zones the driver reads; doubleezonesnumber
        // is passed as written.
        start("inimprime", 18213, ", zonesnumber=10, outputsnumber=2, doubleezonesnumber=2");
        waitFor("connection", "online", 20);
        assertEquals("1", SystemState.ioGet("p.partition.1.disarmed"));
        assertEquals("1", SystemState.ioGet("p.partition.2.away"));
        assertEquals("1", SystemState.ioGet("p.partition.3.noconf"));
        waitFor("global.partition.alarmmemory", "1", 5);
        assertEquals("1", SystemState.ioGet("p.zone.1.alarm"));
        assertEquals("1", SystemState.ioGet("p.output.1"));
        assertEquals("1", SystemState.ioGet("p.panel.output.relay"));
        assertEquals("1", SystemState.ioGet("p.panel.fault.lowbattery"));
        panel.holding[4104] = 0x0800;   // the fault bit after power supply overvoltage
        waitFor("panel.fault.powersupplyunderten", "1", 5);
        // Only the newly set fault bit turns on; the short-bus fault stays 0.
        assertEquals("0", SystemState.ioGet("p.panel.fault.shortabus"));

        // Bypass, arming and reset of partitions; the reset also clears the alarm memory.
        SystemState.ioSet("p.zone.2.bypassed", "1");
        SystemState.ioSet("p.partition.1", "away");
        SystemState.ioSet("p.partition.2", "reset");
        waitFor("zone.2.bypassed", "1", 10);
        waitFor("partition.1.away", "1", 10);
        waitFor("global.partition.alarmmemory", "0", 10);
        assertEquals("0", SystemState.ioGet("p.partition.1.disarmed"));
        // a dead panel turns the connection offline (the error test used to run before the reads)
        recovery(50);
    }
}
