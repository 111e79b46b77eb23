/*
 * Builds the environment for one LoRaWAN driver test. It writes lorawan.ini and raldabex.ini,
 * starts the platform in this JVM, and opens a packet forwarder bound to the driver's port with
 * two devices. Devices d1 and d2 carry the same addresses and keys as the ABP and OTAA ini lines,
 * so frames they build verify at the driver. close must run after each rig, because the ini file
 * is shared in the working folder and the platform is started statically.
 */
package drivers.lorawan;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.raldabex.SystemState;
import com.raldabex.raldabex;

import lorawan.PacketForwarder;
import lorawan.PacketForwarder.EndDevice;

// Test helper: the platform started from a raldabex.ini in a temporary folder, lorawan.ini in the working folder
// (where the driver reads it), the packet forwarder stand-in and its devices
public class LoRaWanRig implements AutoCloseable {

	public static final String GW = "AA555A0000000001";
	public static final String ABP = "lw.dev.d1: addr=26011BDA, nwkSKey=000102030405060708090A0B0C0D0E0F, appSKey=0F0E0D0C0B0A09080706050403020100, cayenne=true\n";
	public static final String OTAA = "lw.dev.d2: addr=26011BDB, devEui=0004A30B001C0530, joinEui=70B3D57ED0000001, appKey=2B96DC16D895EAC5D16AA9E46EF442DD, cayenne=true\n";
	public static final File LORAWAN_INI = new File("lorawan.ini");

	public final String api;
	public final int driverPort;
	public final PacketForwarder gw;
	/**
	 * These keys must stay equal to those in ABP, or the driver rejects the frames d1 builds.
	 */
	public final EndDevice d1 = EndDevice.abp("26011BDA", "000102030405060708090A0B0C0D0E0F", "0F0E0D0C0B0A09080706050403020100");
	public final EndDevice d2 = EndDevice.otaa("0004A30B001C0530", "70B3D57ED0000001", "2B96DC16D895EAC5D16AA9E46EF442DD");

	// ports: HTTP 18680+n, driver 18600+n, stand-in 18640+n
	public LoRaWanRig(Path dir, int n, String type, String lorawanIni) throws Exception {
		// The ini is written before the platform starts, so the driver finds it at init.
		Files.writeString(LORAWAN_INI.toPath(), lorawanIni);
		driverPort = 18600 + n;
		File ini = dir.resolve("raldabex.ini").toFile();
		// The host field is left empty. The driver instead listens on localip and localport, which
		// is the port the forwarder sends to.
		Files.writeString(ini.toPath(), "http.port = " + (18680 + n) + "\nioserver = lw, " + type + ", , localip=127.0.0.1, localport=" + driverPort + "\n");
		raldabex.start(ini.getPath());
		api = "http://127.0.0.1:" + (18680 + n);
		gw = new PacketForwarder(driverPort, 18640 + n, GW);
		gw.devices.add(d1);
		gw.devices.add(d2);
	}

	/**
	 * Polls every 50 ms. A null value waits for any value at all. It returns the current value
	 * even after the timeout, so a failing assertEquals shows what was actually there.
	 */
	public static String await(String name, String value, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
			if (value == null ? SystemState.ioGet(name) != null : value.equals(SystemState.ioGet(name)))
				break;
		return SystemState.ioGet(name);
	}

	public String get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	public String post(String path, String form) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	// PULL_DATA until acked: the driver may not listen yet
	public boolean pull() throws Exception {
		// At most five PULL_DATA tries are made before reporting failure.
		for (int i = 0; i < 5; i++)
			if (gw.pull())
				return true;
		return false;
	}

	// a one-byte datagram the driver ignores: its loop() returns from receive() at once
	public void wake() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), driverPort));
		}
	}

	@Override
	public void close() throws Exception {
		// While stop runs, a datagram every 100 ms makes the driver's blocking receive() return,
		// so its loop can see the stop.
		Thread waker = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
				try {
					wake();
					Thread.sleep(100);
				} catch (Exception e) {
					return;
				}
		});
		waker.start();
		raldabex.stop();
		// The interrupt ends the waker: either the loop test sees it, or sleep throws and the
		// lambda returns.
		waker.interrupt();
		gw.close();
		// Both files in the working folder are removed so the next rig starts with its own ini.
		LORAWAN_INI.delete();
		new File("lorawan.ini.tmp").delete();
	}

}
