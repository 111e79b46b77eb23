/*
 * Starts the program's main class in a separate JVM with an ini that has a working ionopimax board
 * and one whose sysroot does not exist. It talks to that JVM only over its HTTP API on port 18533
 * and through the board files. The test checks the watchdog datapoints, that heartbeats keep
 * arriving, and a digital input and output. It also checks that the failed driver leaves no trace
 * in the captured output.
 */
package drivers.ionopimax;

import static gpiolares.Platform.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gpiolares.Board;
import gpiolares.Platform;

// the program's own start (main and its main loop, which drives the watchdog heartbeat) in a child JVM
class IonoPiMaxTest {
    @TempDir
    Path dir;

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Returns a datapoint's value, or null while the server is not up yet or the datapoint has no
     * value. This lets await keep polling instead of failing.
     */
    private String io(String name) {
        try {
            String s = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18533/api/io?name=" + name)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            return new JSONObject(s).optString("value", null);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    void heartbeatReachesWatchdogAndIoWorks() throws Exception {
        Board board = new Board(dir.resolve("board"));
        board.start();
        Path ini = Platform.ini(dir, "http.port = 18533",
                "ioserver = max, ionopimax, 127.0.0.1, sysroot=" + board.sys,
                "ioserver = gone, ionopimax, 127.0.0.1, sysroot=" + dir.resolve("nothere"));
        // The child JVM reuses this JVM's class path so it finds the same drivers and test
        // classes. Its working folder is the temporary dir, and stderr is merged into out.txt for
        // the check at the end.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "com.raldabex.raldabex", ini.toString()).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        try {
            await("online", () -> io("max.connection"));
            await("A", () -> io("max.watchdog.enable_mode"));
            await("60", () -> io("max.watchdog.timeout"));
            // The count is read first and then must grow by at least 2, which proves the heartbeat
            // repeats and did not fire just once.
            int beats = board.ionopimaxHeartbeats.get();
            await(true, () -> board.ionopimaxHeartbeats.get() >= beats + 2);
            // The watchdog timeout file is looked for in the child's working folder.
            assertTrue(new File(dir.toFile(), ".~watchdog.timeout").exists());
            board.set("devices/virtual/ionopimax/digital_in/di2", "1");
            await("1", () -> io("max.digital_in.di2"));
            // A form POST to /api/io writes the datapoint, the same path a user of the HTTP API
            // would take.
            http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18533/api/io"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("name=max.digital_out.o3&value=1")).build(), HttpResponse.BodyHandlers.ofString());
            await("1", () -> board.get("devices/virtual/ionopimax/digital_out/o3"));
            // a driver whose init failed leaves no heartbeat hook behind
            assertFalse(Files.readString(dir.resolve("out.txt")).contains("SysFS command [gone]"));
        } finally {
            // The child is destroyed and awaited before the board quits, so no process still holds
            // files in the temporary dir.
            p.destroy();
            p.waitFor();
            board.quit();
        }
    }
}
