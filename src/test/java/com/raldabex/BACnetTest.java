package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// The BACnet server from a raldabex.ini, with the stand-in devices of stubs/bacnet in a network namespace of their own.
// Loopback has no broadcast address, so this runs only in a network namespace made for it: unshare -n mvn -o test ...
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BACnetTest {
	static final String P = "__raldabex__bacnet";
	@TempDir
	static Path dir;
	static Process devices;

	@BeforeAll
	static void start() throws Exception {
		Assumptions.assumeTrue(Files.readAllLines(Paths.get("/proc/self/net/dev")).stream().skip(2).allMatch(l -> l.matches(" *(lo|vbA):.*")),
				"needs a network namespace of its own: unshare -n mvn -o test");
		List<String> args = new ArrayList<>(List.of("sh", "stubs/bacnet/netns.sh",
				new File(bacnet.BACnetDevice.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "18108",
				"1234@127.47.0.2", "objects=300", "delay=100", "2001@127.47.0.3", "objects=25", "delay=0"));
		for (int i = 3001; i <= 3011; i++)
			args.add(i + "@127.47.0." + (i - 2990));
		devices = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		new BufferedReader(new InputStreamReader(devices.getInputStream())).readLine(); // the stand-in is up
		Files.writeString(dir.resolve("raldabex.ini"), "http.port = 18180\nverboselog = true\nioserver = bac, bacnet, 127.47.0.255:18108, deviceid=590001, gui=true\n");
		raldabex.start(dir.resolve("raldabex.ini").toString());
	}

	@AfterAll
	static void stop() {
		raldabex.stop();
		if (devices != null)
			devices.descendants().forEach(ProcessHandle::destroy);
	}

	static String await(Supplier<String> value, String expected) throws Exception {
		for (int i = 0; i < 100 && !expected.equals(value.get()); i++)
			Thread.sleep(100);
		return value.get();
	}

	static String io(String dp) {
		return SystemState.ioGet("bac." + dp);
	}

	static String ui(String id) {
		try {
			return http("/api/state", "").getJSONObject("ui").optString(P + "." + id + ".value", null);
		} catch (Exception e) {
			return e.toString();
		}
	}

	static JSONObject http(String path, String... form) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2)
			b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18180" + path));
		if (form.length > 1)
			r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(b.toString()));
		return new JSONObject(HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	static void set(String dp, String value) throws Exception {
		http("/api/io", "name", "bac." + dp, "value", value);
	}

	@Test
	@Order(1)
	void discoversReadsWritesSubscribesAndGoesOnAfterAnError() throws Exception {
		http("/api/submit", "id", P + ".browse", P + ".browse.server.id", "bac");
		assertEquals("1234", await(() -> ui("device.id.0"), "1234"));
		set("1234.analogvalue.1", "readproperty:presentvalue");
		assertEquals("21.5", await(() -> io("1234.analogvalue.1.presentvalue"), "21.5"));
		set("1234.analogvalue.1", "writeproperty/8:presentvalue:42.5");
		set("1234.analogvalue.1", "readproperty:presentvalue");
		assertEquals("42.5", await(() -> io("1234.analogvalue.1.presentvalue"), "42.5"));
		set("1234.multistatevalue.1", "subscribecov");
		assertEquals("1", await(() -> io("1234.multistatevalue.1.presentvalue"), "1"));
		set("1234.multistatevalue.1", "writeproperty:presentvalue:3");
		assertEquals("3", await(() -> io("1234.multistatevalue.1.presentvalue"), "3"));
		set("1234.analogvalue.1", "readproperty:description");
		set("1234.analogvalue.1", "readproperty:units");
		assertEquals("62", await(() -> io("1234.analogvalue.1.units"), "62"));
		assertTrue(Files.readString(dir.resolve("logs/raldabex.log")).matches("(?s).*Unicast Error-PDU: Invoke Id=\\d+ Service Choice=12 Error Class=2 Error Choice=32.*"));
	}

	@Test
	@Order(5)
	void browserSelectsAndWrites() throws Exception {
		http("/api/submit", "id", P + ".browse", P + ".browse.server.id", "bac", P + ".browse.device.id", "3001");
		assertEquals("analogvalue.1", await(() -> ui("object.1"), "analogvalue.1"));
		http("/api/command", "id", P + ".object.select", "value", "1");
		assertEquals("analogvalue.1.presentvalue", await(() -> ui("name.3"), "analogvalue.1.presentvalue"));
		assertEquals("21.5", ui("value.3"));
		http("/api/command", "id", P + ".select", "value", "3");
		assertEquals("presentvalue", ui("object.name"));
		http("/api/submit", "id", P + ".write", P + ".object.type", ui("object.type"), P + ".object.id", ui("object.id"), P + ".object.name",
				"presentvalue", P + ".object.value", "30.5", P + ".object.priority", "", P + ".object.index", "");
		set("3001.analogvalue.1", "readproperty:presentvalue");
		assertEquals("30.5", await(() -> io("3001.analogvalue.1.presentvalue"), "30.5"));
	}

	@Test
	@Order(6)
	void rowsOnPageTwoPickThatPagesDeviceAndObject() throws Exception {
		http("/api/submit", "id", P + ".browse", P + ".browse.server.id", "bac");
		assertEquals("1 / 2", await(() -> ui("device.pagenumber"), "1 / 2"));
		http("/api/command", "id", P + ".device.forward", "value", "");
		String device = ui("device.id.0");
		assertNotEquals("1234", device);
		http("/api/command", "id", P + ".device.select", "value", "0");
		assertEquals("device." + device, await(() -> ui("object.0"), "device." + device));
		assertEquals("1 / 2", await(() -> ui("object.pagenumber"), "1 / 2"));
		http("/api/command", "id", P + ".object.forward", "value", "");
		String object = ui("object.0");
		http("/api/command", "id", P + ".object.select", "value", "0");
		assertEquals(object + ".objectidentifier", await(() -> ui("name.0"), object + ".objectidentifier"));
	}

	@Test
	@Order(4)
	void unconfirmedCOVNotificationIsDecoded() throws Exception {
		set("1234.binaryvalue.1", "subscribecov:unconfirmed");
		set("1234.binaryvalue.1", "writeproperty:presentvalue:1");
		assertEquals("1", await(() -> io("1234.binaryvalue.1.presentvalue"), "1"));
	}

	@Test
	@Order(3) // before the browser's scans: no other answer comes between its two reads
	void booleanTrueIsOneValue() throws Exception {
		set("1234.binaryvalue.1", "readproperty:objectname"); // a longer answer before: its bytes follow the next one in the receive buffer
		assertEquals("bv 1", await(() -> io("1234.binaryvalue.1.objectname"), "bv 1"));
		set("1234.binaryvalue.1", "readproperty:outofservice");
		assertEquals("1", await(() -> io("1234.binaryvalue.1.outofservice"), "1"));
		assertNull(io("1234.binaryvalue.1.outofservice[1]"));
	}

	@Test
	@Order(2) // before the browser scans a device: its object-list reads go to the browser only
	void segmentedAnswerIsAcknowledgedWithItsInvokeId() throws Exception {
		set("2001.analogvalue.2", "readproperty:presentvalue"); // answered while the next read waits for its segments
		set("2001.device.2001", "readproperty:objectlist");
		assertEquals("multistatevalue.1", await(() -> io("2001.device.2001.objectlist[303]"), "multistatevalue.1"));
	}
}
