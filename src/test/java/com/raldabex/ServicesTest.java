/*
 * Checks platform services that sit around the drivers: JavaScript event hooks together with the
 * scheduler and ini rules, solar position and sunrise arithmetic, and the helpers a driver uses to
 * reach mail, HTTP, serial lines, the system clock and audio. It reuses PlatformTest's start, post
 * and await, and stops the platform after each test; the solar test needs no platform at all.
 */
package com.raldabex;

import static com.raldabex.PlatformTest.await;
import static com.raldabex.PlatformTest.get;
import static com.raldabex.PlatformTest.post;
import static com.raldabex.PlatformTest.start;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

class ServicesTest {
    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        raldabex.stop();
    }

    @Test
    void javaScriptEventsSchedulerAndRules() throws Exception {
        // The script defines one function per hook; NoSuchEvent matches none, and the log must
        // name its third line.
        Files.writeString(dir.resolve("events.js"), "function StartupEvent() { raldabex.varSet('started', '1'); }\n"
                + "function IOEvent(name, value) { if (name == 't.a') raldabex.ioSet('t.seen', value); }\n"
                + "function NoSuchEvent(x) { }\n"
                + "function SchedulerEvent(group, name) { raldabex.varSet('sched', group + '.' + name); }\n"
                + "function userCommand(session, user, name, param) { raldabex.varSet('cmd', name + '=' + param); }\n");
        // The rule event.IOt.seen fires when t.seen changes, so writing t.a=5 runs IOEvent, which
        // sets t.seen, which in turn sets t.ruled to yes.
        String api = start(dir, "http.port = 18086\nevents.javascript = events.js\nscheduler.g1.tick = 200\n"
                + "ioserver = t, servicetest\nevent.IOt.seen = t.ruled=yes\n");
        assertEquals("1", SystemState.varGet("started"));
        post(api + "/api/io", "name=t.a&value=5");
        assertEquals("yes", await("t.ruled", 5000));
        assertEquals("5", SystemState.ioGet("t.seen"));
        // Gives the g1 tick entry time to fire before the variable is read.
        Thread.sleep(500);
        assertEquals("g1.tick", SystemState.varGet("sched"));
        post(api + "/api/command", "session=s&id=lamp&value=on");
        // A command whose id has no plugin prefix reaches the script's userCommand, with the id as
        // name and the value as param.
        assertEquals("lamp=on", SystemState.varGet("cmd"));
        assertTrue(Files.readString(dir.resolve("logs/raldabex.log")).contains("events.js:3 - unknown script function name: NoSuchEvent(x)"));
    }

    @Test
    void sunPositionAndSunriseFollowTheSolarFormulas() {
        long equinox = Instant.parse("2024-03-20T11:17:00Z").toEpochMilli();
        SunPosition rome = new SunPosition(41.9, 12.5, equinox);
        // At the equinox the noon elevation is about 90 - 41.9 = 48.1 degrees, and 11:17 UTC lies
        // near Rome's solar noon, when the sun is due south.
        assertEquals(48, rome.getElevation(), 1);
        assertEquals(180, rome.getAzimuth(), 3);
        long rise = SunPosition.riseSet(equinox, 41.9, 12.5, true), set = SunPosition.riseSet(equinox, 41.9, 12.5, false);
        assertEquals(Instant.parse("2024-03-20T05:12:00Z").toEpochMilli(), rise, 180000);
        assertEquals(Instant.parse("2024-03-20T17:22:00Z").toEpochMilli(), set, 180000);
        // At latitude 80 in June the sun never sets, and riseSet answers -1.
        assertEquals(-1, SunPosition.riseSet(Instant.parse("2024-06-21T12:00:00Z").toEpochMilli(), 80, 0, true)); // midnight sun
        Configuration.Latitude = 41.9;
        Configuration.Longitude = 12.5;
        // Starting one second after today's sunrise, the next sunrise comes about one day, or
        // 86,400,000 ms, later.
        assertEquals(rise + 86400000L, util.getNextSunrise(rise + 1000, false), 180000);
    }

    @Test
    void driverHelpersReachTheirServers() throws Exception {
        // The date and audio commands are expected to show up in this file; deleting it first
        // leaves only this run's lines to check.
        Path calls = Path.of(System.getProperty("java.io.tmpdir"), "raldabex-stub-calls.log");
        Files.deleteIfExists(calls);
        GreenMail smtp = new GreenMail(new ServerSetup(18025, "127.0.0.1", "smtp"));
        smtp.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18087), 0);
        // Answers every request with its method, body and Authorization header joined by colons,
        // so the driver's stored result shows what was sent.
        http.createContext("/", x -> {
            byte[] b = (x.getRequestMethod() + ":" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + ":"
                    + x.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        // socat links two pseudo-terminals: tty0 for the driver and tty1 for the far end.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("tty0"), "pty,raw,echo=0,link=" + dir.resolve("tty1")).start();
        try {
            // Waits up to 5 s, in 50 polls of 100 ms, for socat to create the link.
            for (int i = 0; i < 50 && !dir.resolve("tty1").toFile().exists(); i++)
                Thread.sleep(100);
            Process echo = new ProcessBuilder("socat", dir.resolve("tty1").toString() + ",raw,echo=0", "exec:cat").start(); // the device echoes
            start(dir, "http.port = 18088\nmail.server = 127.0.0.1:18025\n"
                    + "ioserver = t, servicetest, , url=http://127.0.0.1:18087/p, comm=" + dir.resolve("tty0") + "\n");
            for (String c : new String[] { "mail=hello", "get=http://127.0.0.1:18087/g", "post=data", "serial=ping", "date=1", "audio=/x.wav" })
                post("http://127.0.0.1:18088/api/io", "name=t." + c.replace("=", "&value="));
            assertEquals("0", await("t.mail", 10000));
            assertEquals("hello", smtp.getReceivedMessages()[0].getContent().toString().trim());
            // The result is the HTTP status followed by the echoed method, body and header; the
            // POST below carries no Authorization, so it ends in null.
            assertEquals("200:GET::Basic dTpw", await("t.get", 5000));
            assertEquals("200:POST:data:null", await("t.post", 5000));
            assertEquals("ping", await("t.serial", 5000));
            assertEquals("true", await("t.date", 5000));
            assertEquals("0,0", await("t.audio", 5000));
            String log = Files.readString(calls);
            assertTrue(log.contains("date 010203042030.05") && log.contains("hwclock"), log);
            assertTrue(log.contains("aplay -q /x.wav") && log.contains("espeak-ng -v en /x.wav"), log);
            echo.destroy();
        } finally {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
            http.stop(0);
            smtp.stop();
        }
    }
}
