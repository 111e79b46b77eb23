/*
 * Starts the platform with one ionopimax I/O server, max, on a board folder under the temp
 * directory and with dualsdsync on, runs DualFSTools.mirror, and expects it to report status -2
 * and time 0.
 */
package com.raldabex;

import static gpiolares.Platform.awaitIo;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gpiolares.Board;
import gpiolares.Platform;

class DualFSToolsTest {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        // The platform runs inside this JVM, so it is stopped after every test, failed ones
        // included.
        Platform.stop();
    }

    // the minute's mirror run (UserTimeCallServer) on a machine without the second SD card reports -2 to the driver
    @Test
    void mirrorWithoutSecondCardReportsLayoutToDriver() throws Exception {
        Board board = new Board(dir.resolve("board"));
        Platform.start(dir, "http.port = 18536",
                "ioserver = max, ionopimax, 127.0.0.1, sysroot=" + board.sys + ", watchdog=false, dualsdsync=true");
        awaitIo("max.connection", "online");
        awaitIo("max.sd.sd1_enabled", "2");
        // The mirror is called only after connection and sd1_enabled reach their awaited values,
        // so it runs against a server that has already read the board.
        DualFSTools.mirror();
        awaitIo("max.dualsdsync.status", "-2");
        awaitIo("max.dualsdsync.time", "0");
    }
}
