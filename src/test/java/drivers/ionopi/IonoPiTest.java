/*
 * Runs the ionopi driver against a Board, a directory tree of sysfs-style files. It runs once
 * locally through a sysroot and once over SSH. Inputs are driven by writing board files and
 * checked with awaitIo. Outputs are set with SystemState.ioSet and checked by polling the board
 * file, then the datapoint.
 */
package drivers.ionopi;

import static gpiolares.Platform.await;
import static gpiolares.Platform.awaitIo;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.raldabex.SystemState;

import gpiolares.Board;
import gpiolares.BoardSshServer;
import gpiolares.Platform;

class IonoPiTest {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        Platform.stop();
    }

    @Test
    void localFilesPublishInputsAndSetOutputs() throws Exception {
        Board board = new Board(dir.resolve("board"));
        board.start();
        // The sysroot option makes the driver read the board's files in place of the real system
        // paths.
        Platform.start(dir, "http.port = 18531", "ioserver = io, ionopi, 127.0.0.1, sysroot=" + board.sys);
        awaitIo("io.driverstate", "running");
        awaitIo("io.ai1", "4.998877");
        awaitIo("io.onewire.bus.28_000001.temperature", "21.5");
        board.set("devices/virtual/ionopi/digital_in/di3", "1");
        awaitIo("io.di3", "1");
        SystemState.ioSet("io.o2", "1");
        // Polls the relay file until the driver has written 1 into it.
        await("1", () -> board.get("devices/virtual/ionopi/relay/o2"));
        awaitIo("io.o2", "1");
        board.quit();
    }

    // user and password given: the framework is unreachable, the driver falls back to SSH kernel mode
    @Test
    void frameworkUnreachableFallsBackToSsh() throws Exception {
        Board board = new Board(dir.resolve("board"));
        board.start();
        // The SSH server accepts only pi/raspberry on port 18523, matching the user and password
        // of both ioservers below.
        var sshd = BoardSshServer.start(board, 18523, "pi", "raspberry");
        try {
            // Both ioservers use the same SSH host. fb keeps the default compatibility mode, with
            // flat names such as di2 and 28_000001. raw sets compatibilitymode=false, with grouped
            // names such as digital_in.di2 and 28-000001.
            Platform.start(dir, "http.port = 18532",
                    "ioserver = fb, ionopi, 127.0.0.2:18523, user=pi, password=raspberry",
                    "ioserver = raw, ionopi, 127.0.0.2:18523, compatibilitymode=false, user=pi, password=raspberry");
            awaitIo("fb.driverstate", "running");
            // The log line proves fb took the SSH path only after the framework probe failed.
            assertTrue(Files.readString(dir.resolve("logs/raldabex.log")).contains("[fb] - framework not reachable"));
            awaitIo("raw.sec_elem.serial_num", "01234567890ABCDEF0");
            // 1-Wire over SSH is named as locally, in both modes
            awaitIo("fb.onewire.bus.28_000001.temperature", "21.5");
            awaitIo("raw.onewire.bus.28-000001.temperature", "21.5");
            // A single board file change must reach both drivers, each under its own naming.
            board.set("devices/virtual/ionopi/digital_in/di2", "1");
            awaitIo("fb.di2", "1");
            awaitIo("raw.digital_in.di2", "1");
            SystemState.ioSet("fb.oc1", "1");
            await("1", () -> board.get("devices/virtual/ionopi/open_coll/oc1"));
            SystemState.ioSet("raw.relay.o3", "1");
            await("1", () -> board.get("devices/virtual/ionopi/relay/o3"));
            awaitIo("raw.relay.o3", "1");
        } finally {
            sshd.stop(true);
            board.quit();
        }
    }
}
