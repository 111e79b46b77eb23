/*
 * Tests drive the KNX I/O server knx1 and its configuration plug-in from end to end. One gateway
 * object lives for the whole class, while each test starts the platform on its own HTTP port in
 * its own temp folder and stops it afterward. Helpers turn plug-in clicks and forms into posts
 * with prefixed field names, read plug-in UI values from /api/state and poll them until they hold
 * an expected part. Some steps go through the HTTP API and others call Knx's static methods
 * directly, and datapointValues checks encoding without starting anything.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import knxstub.KnxGateway;

// The KNX I/O server and the KnxUtil plug-in from the platform's start, against the KNXnet/IP gateway stand-in
class KnxTest {
    /**
     * This prefix goes on every plug-in id and UI key, and send and ui add it themselves, so
     * callers pass keys without it.
     */
    static final String P = "__raldabex__knxutil.";
    /**
     * The same gateway serves every test in the class; nothing here resets what it holds or has
     * received between tests.
     */
    static KnxGateway gw;

    @TempDir
    Path dir;

    @BeforeAll
    static void gateway() throws Exception {
        // This port must match the address that start writes into the ioserver line.
        gw = new KnxGateway(18771);
    }

    @AfterAll
    static void gatewayClose() {
        gw.close();
    }

    @AfterEach
    void stop() {
        raldabex.stop();
    }

    static String start(Path dir, int port) throws Exception {
        String api = PlatformTest.start(dir, "http.port = " + port + "\nioserver = knx1, knx, 127.0.0.1:18771\n");
        // Waits up to about 10 s (100 × 100 ms) for the first I/O server's flag;
        // Boolean.TRUE.equals counts a null entry as not ready, and on timeout it returns anyway,
        // leaving later asserts to fail.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(SystemState.ioServersInitialized.get(0)); i++)
            Thread.sleep(100);
        return api;
    }

    // a click or a form of the plug-in: its answer ("!", "!page:...")
    static String send(String api, String path, String id, String... fields) throws Exception {
        // For example, send(api, "/api/command", "dp.list", "value", "1/1/1") posts
        // session=t&id=__raldabex__knxutil.dp.list&value=1%2F1%2F1.
        StringBuilder form = new StringBuilder("session=t&id=" + P + id);
        // Fields come as name, value pairs, so an odd count would index past the array; only the
        // name "value" goes without the prefix.
        for (int i = 0; i < fields.length; i += 2)
            form.append('&').append(fields[i].equals("value") ? "" : P).append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        // optString gives "" when the reply has no result.
        return new JSONObject(PlatformTest.post(api + path, form.toString())).optString("result");
    }

    static String ui(String api, String key) throws Exception {
        // Gives null when the plug-in has no such UI key.
        return PlatformTest.get(api + "/api/state").getJSONObject("ui").optString(P + key, null);
    }

    static String awaitUi(String api, String key, String part) throws Exception {
        // Polls for up to about 10 s with two GETs per round, then returns whatever is there,
        // possibly null, for the caller's assert.
        for (int i = 0; i < 100 && (ui(api, key) == null || !ui(api, key).contains(part)); i++)
            Thread.sleep(100);
        return ui(api, key);
    }

    static String[] dp(String addr, String dpt, String id, String read) {
        // The description is id + " here", which later shows up in the list labels as "temp - temp
        // here".
        return new String[] { "dp.address", addr, "dp.dpt", dpt, "dp.id", id, "dp.descr", id + " here", "dp.priority", "low", "dp.read", read, "dp.icon", "", "dp.thumb", "" };
    }

    @Test
    void datapointsAndDevicesAreKeptAcrossARestart() throws Exception {
        // The temp datapoint is created with read=true and saved by the commit, so this value is
        // read on the second start.
        gw.set("1/1/2", "0C33"); // 21.5 on the bus, read at start
        String api = start(dir, 18781);
        assertEquals("knx1", ui(api, "server.list.values"));
        assertEquals("!page:close", send(api, "/api/submit", "dp.new", dp("1/1/1", "1", "light1", "false")));
        assertEquals("!page:close", send(api, "/api/submit", "dp.new", dp("1/1/2", "9", "temp", "true")));
        assertEquals("!page:close", send(api, "/api/submit", "light.new", "light.id", "1", "light.fb", "1/1/1", "light.cmd", "1/1/1", "light.on", "1",
                "light.descr", "Hall", "light.icon", "LIGHT", "light.thumb", ""));
        assertEquals("!page:close", send(api, "/api/command", "commit")); // no value: the plug-in took it for an error before

        // The restart uses the same folder and port, so the second start loads what the commit
        // saved.
        raldabex.stop();
        api = start(dir, 18781);
        assertEquals("21.5", PlatformTest.await("knx1.temp", 5000));
        assertTrue(ui(api, "dp.list.labels").contains("temp - temp here"));
        assertEquals("1/1/1", Knx.getLight("knx1", "1").cmd_onoff.addrString);
        assertEquals("!page:dpt_edit", send(api, "/api/command", "dp.list", "value", "1/1/1"));
        assertEquals("false", ui(api, "dp.dpt.enabled")); // a datapoint of a device keeps its DPT
    }

    @Test
    void busWritesReadsMonitorAndScan() throws Exception {
        String api = start(dir, 18782);
        Knx.addDatapoint("knx1", "1", null, "1/2/1", "lamp", "", "low", false, null, null);
        Knx.addDatapoint("knx1", "9", null, "1/2/2", "temp", "", "normal", false, null, null);

        assertTrue(PlatformTest.post(api + "/api/io", "name=knx1.lamp&value=1").contains("true"));
        assertEquals("1", PlatformTest.await("knx1.lamp", 5000)); // the gateway confirmed it
        assertEquals("s01", gw.value("1/2/1"));

        // The monitor must be running before the gateway sends, or the telegram would not appear
        // in the monitor list.
        assertEquals("!", send(api, "/api/command", "monitor.start"));
        // These are the bytes that datapointValues decodes to 21.52 for DPT 9.
        gw.send("1/2/2", "0C34");
        assertEquals("21.52", PlatformTest.await("knx1.temp", 5000));
        // temp was added with an empty description, so the label reads "temp - ".
        assertTrue(awaitUi(api, "monitor.list.labels", "[21.52]").contains("Destination: 1/2/2 (temp - ) Source: 1.1.10"));

        // The monitor form posts all of its fields, with empty values for the unused ones.
        assertEquals("!", send(api, "/api/submit", "monitor.read", "monitor.address", "1/2/2", "monitor.dpt", "9", "monitor.value", "", "monitor.value18", "", "monitor.scene18", ""));
        assertEquals("21.52", ui(api, "monitor.value.value"));
        // a read that fails gives the tools back; a malformed scan address is a warning
        assertEquals("!page:warning", send(api, "/api/submit", "monitor.read", "monitor.address", "1/9/1", "monitor.dpt", "9", "monitor.value", "", "monitor.value18", "", "monitor.scene18", ""));
        assertEquals("true", ui(api, "monitor.tools.enabled"));
        assertEquals("!page:warning", send(api, "/api/submit", "monitor.scan", "monitor.scan.from", "3/x/1", "monitor.scan.to", "3/0/3"));
        // A DPT 18 write with value18 1 and scene18 5 leaves "85" at the gateway; datapointValues
        // decodes the byte 0x85 back as "5/1".
        assertEquals("!", send(api, "/api/submit", "monitor.write", "monitor.address", "2/0/2", "monitor.dpt", "18", "monitor.value", "", "monitor.value18", "1", "monitor.scene18", "5"));
        assertEquals("85", gw.value("2/0/2"));

        assertEquals("!", send(api, "/api/submit", "monitor.scan", "monitor.scan.from", "3/0/1", "monitor.scan.to", "3/0/3"));
        // The scan runs after the answer comes back, so the test polls the gateway's log for up to
        // 5 s for the last address.
        for (int i = 0; i < 50 && !gw.received().contains("read 3/0/3"); i++)
            Thread.sleep(100);
        assertTrue(gw.received().containsAll(java.util.List.of("read 3/0/1", "read 3/0/2", "read 3/0/3")));
    }

    static String project(Path dir, String name, String addresses) throws Exception {
        // The .knxproj file is a zip with one entry, P-0001/0.xml, which holds the given group
        // addresses inside a single GroupRange.
        Path f = dir.resolve(name + ".knxproj");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f.toFile()))) {
            z.putNextEntry(new ZipEntry("P-0001/0.xml"));
            z.write(("<KNX xmlns=\"http://knx.org/xml/project/20\"><Project Id=\"P-0001\"><Installations><Installation><GroupAddresses><GroupRanges><GroupRange>"
                    + addresses + "</GroupRange></GroupRanges></GroupAddresses></Installation></Installations></Project></KNX>").getBytes(StandardCharsets.UTF_8));
        }
        // The path is passed as import.file, which the plug-in reads from disk.
        return f.toString();
    }

    @Test
    void etsImportAddsTypedAddressesAndListsTheOthers() throws Exception {
        String api = start(dir, 18783);
        // Addresses are in 16-bit form, main × 2048 + middle × 256 + sub: 2305 = 2048 + 256 + 1 is
        // 1/1/1, and 4097 further down is 2/0/1.
        String typed = project(dir, "typed", "<GroupAddress Id=\"a\" Address=\"2305\" Name=\"Lamp\" DatapointType=\"DPST-1-1\"/>"
                + "<GroupAddress Id=\"b\" Address=\"2306\" Name=\"Temp\" DatapointType=\"DPT-9\"/><GroupAddress Id=\"c\" Address=\"2307\" Name=\"Count\" DatapointType=\"DPST-7-1\"/>");
        assertEquals("!page:import_wait", send(api, "/api/submit", "import.ok", "import.file", typed, "import.keep", "true"));
        assertEquals("Import complete", awaitUi(api, "import.wait.message.text", "Import"));
        assertEquals("Lamp", Knx.getDatapoint("knx1", "1/1/1").description);
        assertTrue(Knx.getDatapoint("knx1", "1/1/2") instanceof Knx.DatapointDPT9);
        // DPST-7-1 has no class of its own here, so it becomes a generic datapoint of 2 bytes.
        assertEquals(2, ((Knx.DatapointGeneric) Knx.getDatapoint("knx1", "1/1/3")).bytes);

        String untyped = project(dir, "untyped", "<GroupAddress Id=\"d\" Address=\"4097\" Name=\"Spare\"/>");
        assertEquals("!page:import_wait", send(api, "/api/submit", "import.ok", "import.file", untyped, "import.keep", "true"));
        // An address without a DatapointType is reported in the errors and not added.
        assertTrue(awaitUi(api, "import.wait.message.text", "errors").contains("No DPT defined for Datapoints:<br />2/0/1 Spare"));
        assertNull(Knx.getDatapoint("knx1", "2/0/1"));
    }

    @Test
    void configurationRejectsWrongAddressesAndDatapoints() throws Exception {
        String api = start(dir, 18784);
        // A DPT 9 datapoint and a DPT 1 datapoint let the light form hit the "not DPT 1" check and
        // then pass it.
        Knx.addDatapoint("knx1", "9", null, "4/0/1", "t", "", "low", false, null, null);
        Knx.addDatapoint("knx1", "1", null, "4/0/2", "s", "", "low", false, null, null);
        // The array is reused: index 3 is the light.fb value, which is changed between submits.
        String[] light = { "light.id", "1", "light.fb", "9/9/9", "light.cmd", "", "light.on", "1", "light.descr", "", "light.icon", "LIGHT", "light.thumb", "" };
        assertEquals("!page:warning", send(api, "/api/submit", "light.new", light));
        assertEquals("Unknown datapoint '9/9/9'", ui(api, "warning.message.text"));
        light[3] = "4/0/1";
        send(api, "/api/submit", "light.new", light);
        assertEquals("Datapoint '4/0/1' is not DPT 1", ui(api, "warning.message.text"));
        light[3] = "4/0/2";
        assertEquals("!page:close", send(api, "/api/submit", "light.new", light));
        // Submitting the same id again is expected to fail.
        send(api, "/api/submit", "light.new", light);
        assertEquals("light '1' already exists", ui(api, "warning.message.text"));
        // With 4/0/2 now the feedback of light 1, the test expects deleting it, changing its DPT
        // to 5 and using it for a dimmer to throw.
        assertThrows(Exception.class, () -> Knx.deleteDatapoint("knx1", "4/0/2"));
        assertThrows(Exception.class, () -> Knx.editDatapoint("knx1", "5", null, "4/0/2", "s", "", "low", false, null, null));
        assertThrows(Exception.class, () -> Knx.addDimmer("knx1", "1", "", "4/0/2", "", "", "", "3", "1", "x", "", "", false));
        // Out-of-range addresses under 3-level limits (main 0–31, middle 0–7, sub 0–255), a
        // 2-level form, 0/0/0 and an address that already exists must all throw.
        for (String addr : new String[] { "0/0/0", "32/0/1", "1/8/1", "1/1/256", "1/1", "4/0/1" }) // 4/0/1 exists
            assertThrows(Exception.class, () -> Knx.addDatapoint("knx1", "1", null, addr, "", "", "low", false, null, null), addr);
        // The id t is already held by 4/0/1.
        assertThrows(Exception.class, () -> Knx.addDatapoint("knx1", "1", null, "4/0/3", "t", "", "low", false, null, null)); // id taken
        assertThrows(Exception.class, () -> Knx.addDatapoint("knx1", "x", null, "4/0/3", "", "", "low", false, null, null));
    }

    @Test
    void datapointValues() throws Exception {
        // 21.5 encodes to the same 0C33 that the restart test puts on the gateway.
        assertArrayEquals(new byte[] { 0x0c, 0x33 }, Knx.encode("9", "21.5"));
        assertEquals("21.52", Knx.decode("9", new byte[] { 0x0c, 0x34 }));
        assertEquals("1", Knx.decode("1", new byte[] { 0x01 }));
        assertEquals("200", Knx.decode("5", Knx.encode("5", "200")));
        assertEquals("11", Knx.decode("3", Knx.encode("3", "11")));
        assertEquals("r:10 g:20 b:30", Knx.decode("232", Knx.encode("232", "10 20 30")));
        assertEquals("5/1", Knx.decode("18", new byte[] { (byte) 0x85 }));
        // Hex input is accepted in lower case and decoded in upper case.
        assertEquals("04D2", Knx.decode("2B", Knx.encode("2B", "04d2")));
        // Each of these values is expected to be rejected for its DPT.
        assertThrows(Exception.class, () -> Knx.encode("3", "16"));
        assertThrows(Exception.class, () -> Knx.encode("1", "2"));
        assertThrows(Exception.class, () -> Knx.encode("2B", "04"));
        assertThrows(Exception.class, () -> Knx.encode("0B", "40"));
    }
}
