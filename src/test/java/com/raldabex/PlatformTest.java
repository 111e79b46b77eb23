/*
 * Boots the whole platform from an ini written into a JUnit temporary folder and checks it end to
 * end: SIA traffic between a server and a client, events reaching the probe plugin, refused
 * commands, persistence across a restart and UI value scopes. The static helpers start, post, get
 * and await are shared with ServicesTest. start must run first because it sets the HTTP port that
 * the returned base URL is built from, and each test stops the platform afterwards so the next one
 * can bind its own port.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugins.probe.Probe;

class PlatformTest {
    @TempDir
    Path dir;

    static String start(Path dir, String ini) throws Exception {
        File f = dir.resolve("raldabex.ini").toFile();
        Files.writeString(f.toPath(), ini);
        raldabex.start(f.getPath());
        return "http://127.0.0.1:" + Configuration.httpPort;
    }

    static String post(String url, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static JSONObject get(String url) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Polls the datapoint every 100 ms until it is non-null or millis have passed, and returns
     * null on timeout; the check comes before each sleep, so a value already present returns at
     * once.
     */
    static String await(String name, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100))
            if (SystemState.ioGet(name) != null)
                return SystemState.ioGet(name);
        return null;
    }

    @AfterEach
    void stop() {
        raldabex.stop();
    }

    @Test
    void siaMessageCrossesThroughTheHttpApi() throws Exception {
        // The first server has an unknown type and must not stop the other two from starting; the
        // client and server share port, encryption and key so that the message can be read on
        // arrival.
        String api = start(dir, "http.port = 18081\n"
                + "ioserver = bad, nosuchtype, 127.0.0.1:1\n"
                + "ioserver = sias, siaserver, 127.0.0.1:18012, encryption=true, secret=00112233445566778899aabbccddeeff\n"
                + "ioserver = siac, siaclient, 127.0.0.1:18012, heartbeat=0, account=4321, encryption=true, secret=00112233445566778899aabbccddeeff\n");
        // No write to siac.nothing is expected, so this acts as a pause of up to 1.5 s before the
        // message is sent.
        await("siac.nothing", 1500);
        assertTrue(post(api + "/api/io", "name=siac.message&value=Nri1/BA01").contains("true"));
        assertEquals("Nri1/BA01", await("sias.event", 10000));
        assertEquals("0", await("siac.received.crc.error", 5000));
        JSONObject io = get(api + "/api/state").getJSONObject("io");
        assertEquals("4321", io.getString("sias.account"));
        assertEquals("4321", io.getString("siac.received.account"));
        // The unknown type is reported in the log under the driver class name built from it.
        assertTrue(Files.readString(dir.resolve("logs/raldabex.log")).contains("drivers.nosuchtype.Driver"));
    }

    @Test
    void ioEventsReachPluginsAndUserKeysReachThem() throws Exception {
        String api = start(dir, "http.port = 18082\nioserver = sias, siaserver, 127.0.0.1:18013\n");
        Probe.events.clear();
        SystemState.ioWrite("sias.x", "1");
        SystemState.ioWrite("sias.x", "1"); // unchanged: no event
        SystemState.ioWriteForced("sias.x", "1");
        SystemState.ioWriteNoEvents("sias.x", "2");
        Thread.sleep(500);
        // Of the four writes only the first and the forced one raise an event, because the second
        // repeats the value and the last suppresses events.
        assertEquals(2, Probe.events.size());
        assertEquals("sias.x=1", Probe.events.get(0));
        assertEquals("!page:probe", new JSONObject(post(api + "/api/command", "session=s1&id=__raldabex__probe.go&value=1")).getString("result"));
        assertEquals("probe", get(api + "/api/state?session=s1").getString("page"));
        assertEquals("!7", new JSONObject(post(api + "/api/submit", "session=s1&id=__raldabex__probe.form&a=7")).getString("result"));
        // The fields parameter carries a whole encoded form; decoded, it is a=50%&b=1, and the
        // probe answers with field a.
        assertEquals("!50%", new JSONObject(post(api + "/api/submit", "session=s1&id=__raldabex__probe.form&fields=a%3D50%25%26b%3D1")).getString("result"));
    }

    @Test
    void commandsOfUnknownServersAreRefused() throws Exception {
        start(dir, "http.port = 18083\nioserver = sias, siaserver, 127.0.0.1:18014\n");
        // A name whose prefix is not a configured server is refused, and so is a bare server name
        // with no datapoint.
        assertFalse(SystemState.ioSet("nosuch.dp", "1"));
        assertFalse(SystemState.ioSet("sias", "1"));
        assertTrue(SystemState.ioSet("sias.message.queue", "clear"));
    }

    @Test
    void persistentVariablesSurviveARestart() throws Exception {
        String ini = "http.port = 18084\n";
        start(dir, ini);
        SystemState.varSet("kept!", "a");
        SystemState.varSet("lost", "b");
        Path tmp = Files.createDirectories(dir.resolve("data/vars.properties.tmp")); // a checkpoint that fails is tried again
        // The directory sitting at the temporary file's path makes this checkpoint fail, and it is
        // removed before stop, so the values checked after the restart depend on the save being
        // tried again.
        SystemState.raldabexDatabaseCheckPoint();
        Files.delete(tmp);
        raldabex.stop();
        start(dir, ini);
        assertEquals("a", SystemState.varGet("kept!"));
        // Only the variable whose name ends in ! is expected back after the restart.
        assertNull(SystemState.varGet("lost"));
    }

    @Test
    void uiScopesAreSharedAndSessionsAreNot() throws Exception {
        start(dir, "http.port = 18085\n");
        SystemState.uiSet("s1", "a", "value", "1");
        SystemState.uiSet("x.scope!", "b", "value", "2");
        // A value set under session s1 is not seen without a session, while one set under a name
        // ending in ! is seen both with no session and from session s2.
        assertNull(SystemState.uiGet("a", "value"));
        assertEquals("1", SystemState.uiGet("s1", "a", "value"));
        assertEquals("2", SystemState.uiGet("b", "value"));
        assertEquals("2", SystemState.uiGet("s2", "b", "value"));
    }
}
