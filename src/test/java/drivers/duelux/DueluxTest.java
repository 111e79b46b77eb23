/*
 * Runs the duelux driver inside the platform against a gateway object on a local port and checks
 * its datapoints, its tools proxy and raw frames. Each test first builds the gateway, then starts
 * the platform with one ioserver line whose address points at that gateway's port. tearDown stops
 * the platform before the gateway, so the driver is gone before its peer closes. The plain duelux
 * type is refused at its licence check, so only the dueluxlicensed type reaches outputs and
 * commands.
 */
package drivers.duelux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lighting.DueluxGatewayStandIn;
import lighting.Platform;

class DueluxTest {
    @TempDir
    Path dir;
    DueluxGatewayStandIn gateway;

    @AfterEach
    void tearDown() throws Exception {
        Platform.stop();
        gateway.stop();
    }

    // from the program's start the real driver stops at the I/O licence check; its tools hook goes with it
    @Test
    void stopsAtLicenceCheck() throws Exception {
        gateway = new DueluxGatewayStandIn(18411, "4ch");
        Platform.start(dir, 18481, "ioserver = gw, duelux, 127.0.0.1:18411, toolsproxy=true");
        // A refused I/O reservation shows as gw.error.iolimit set to 1, after which the connection
        // reads offline.
        assertEquals("1", Platform.await("gw.error.iolimit", "1", 10000));
        assertEquals("offline", Platform.await("gw.connection", null, 5000));
        Thread.sleep(1000); // ioMonitor ends the driver after the failed init
        // With the driver ended, the tools path for gw answers no such gateway, even though
        // toolsproxy=true was configured.
        assertEquals("no such gateway", Platform.http("GET", "/tools/gw/index.html", null));
    }

    // behind the check (test subclass): outputs, groups, scenarios, a command, the tools proxy and raw mode
    @Test
    void dlcp4ChannelGateway() throws Exception {
        gateway = new DueluxGatewayStandIn(18412, "4ch");
        // toolspassword=pw is what follows the colon in the /fxpxt/gw4:pw path used further down.
        Platform.start(dir, 18482, "ioserver = gw4, dueluxlicensed, 127.0.0.1:18412, toolsproxy=true, toolspassword=pw");
        assertEquals("online", Platform.await("gw4.connection", "online", 10000));
        assertEquals("40%", Platform.await("gw4.1.o1", null, 5000));
        assertEquals("40%", Platform.await("gw4.1.g1", null, 5000));
        assertEquals("off", Platform.await("gw4.1.o3", null, 5000));
        assertEquals("1", Platform.await("gw4.a1.s1.auto", null, 5000));

        Platform.command("gw4.1.o1", "75%");
        assertEquals("75%", Platform.await("gw4.1.o1", "75%", 5000));
        // The 75% command ends up in the gateway's memory as the plain number 75.
        assertEquals(75, gateway.ram(0x4401));

        String page = Platform.http("GET", "/tools/gw4/index.html?x=1", null);
        // The query string passes through the proxy unchanged, because the page echoes back the
        // request line it received.
        assertTrue(page.contains("<h1>DLCP 4CH</h1>") && page.contains("GET /index.html?x=1"), page);

        byte[] id = { 0, 0x73, 2, 'I', 'D', 0, 0 };
        // The checksum is the inverted 16-bit sum of bytes 1 to 4. Here 0x73 + 2 + 0x49 + 0x44 =
        // 0x102, so ck = 0xFEFD, which is stored high byte first as FE FD.
        int ck = ~(0x73 + 2 + 'I' + 'D') & 0xFFFF;
        id[5] = (byte) (ck >> 8);
        id[6] = (byte) ck;
        byte[] r = Platform.http("POST", "/fxpxt/gw4:pw", "application/octet-stream", id);
        // Bytes 3 to 10 of the reply must spell the gateway's eight-character name.
        assertArrayEquals("DLCP 4CH".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(r, 3, 11));
    }

    // model 0: "broadcast = on" restores the last broadcast level (broadcastValue was never set: always 100)
    @Test
    void broadcastOnRestoresLastLevel() throws Exception {
        gateway = new DueluxGatewayStandIn(18413, "0");
        Platform.start(dir, 18483, "ioserver = gw0, dueluxlicensed, 127.0.0.1:18413");
        assertEquals("50%", Platform.await("gw0.o1", "50%", 10000));
        Platform.command("gw0.broadcast", "60%");
        assertEquals("60%", Platform.await("gw0.broadcast", "60%", 5000));
        Platform.command("gw0.broadcast", "off");
        assertEquals("off", Platform.await("gw0.broadcast", "off", 5000));
        Platform.command("gw0.broadcast", "on");
        // Switching to on brings back 60, the level set before off, rather than full level.
        assertEquals("60%", Platform.await("gw0.broadcast", "60%", 5000));
        // The restored level is also what the gateway holds in memory.
        assertEquals(60, gateway.ram(0x22C1));
    }
}
