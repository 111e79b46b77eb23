/*
 * Checks the stratopimax driver against a Board whose files sit under the test folder, given to
 * the driver as sysroot. Board files show up as datapoints, a relay datapoint set through
 * SystemState reaches its board file, and fan thresholds are written to the board in hundredths of
 * a degree. Platform.stop runs after each test.
 */
package drivers.stratopimax;

import static gpiolares.Platform.await;
import static gpiolares.Platform.awaitIo;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.raldabex.SystemState;

import gpiolares.Board;
import gpiolares.Platform;

class StratoPiMaxTest {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        Platform.stop();
    }

    @Test
    void publishesInputsAndSetsOutputsAndFan() throws Exception {
        Board board = new Board(dir.resolve("board"));
        board.start();
        Platform.start(dir, "http.port = 18534",
                "ioserver = strato, stratopimax, 127.0.0.1, sysroot=" + board.sys + ", watchdog=false, dualfssync=false, fan_on_temp=60");
        awaitIo("strato.connection", "online");
        awaitIo("strato.exp_boards.s1_type", "2");
        awaitIo("strato.cpu.temperature", "45");
        // fan_on_temp: on at 60 °C, off 5 °C below
        await("6000", () -> board.get("devices/virtual/stratopimax/fan/temp_on"));
        await("5500", () -> board.get("devices/virtual/stratopimax/fan/temp_off"));
        board.set("devices/virtual/stratopimax/digital_in/di1", "1");
        awaitIo("strato.digital_in.di1", "1");
        SystemState.ioSet("strato.relay.o1", "1");
        await("1", () -> board.get("devices/virtual/stratopimax/relay/o1"));
        // a fan command also moves the driver's setpoint, which it keeps from then on
        SystemState.ioSet("strato.fan.temp_on", "7000");
        awaitIo("strato.fan.temp_on", "7000");
        // The pause lets the driver write its stored setpoint again before the board is checked,
        // so 7000 must still be there afterwards.
        Thread.sleep(500);
        await("7000", () -> board.get("devices/virtual/stratopimax/fan/temp_on"));
        board.quit();
    }
}
