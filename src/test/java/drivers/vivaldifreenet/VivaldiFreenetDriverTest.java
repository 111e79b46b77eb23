package drivers.vivaldifreenet;

import static drivers.OthersPlatform.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import vivaldifreenet.VivaldiFreenetStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// needs socat (the stand-in units sit behind a socat pty pair)
class VivaldiFreenetDriverTest {
	@TempDir
	Path dir;
	// unit 1 answers XOR checksums, unit 2 CRC-8: the driver finds unit 2 by switching modes
	VivaldiFreenetStandIn bus = new VivaldiFreenetStandIn().unit(1, false).unit(2, true);

	@AfterEach
	void tearDown() {
		stop();
		bus.stop();
	}

	@Test
	void twoUnitsStatusAndCommands() throws Exception {
		String comm = bus.start(dir.toFile());
		start(dir, 18885, "ioserver = vf, vivaldifreenet, , addresslist=1;2, comm=" + comm);
		assertEquals("online", waitFor("vf.1.status", "online", 10000));
		assertEquals("online", waitFor("vf.2.status", "online", 15000));
		assertEquals("1", get("vf.2.power"));
		assertEquals("20", get("vf.2.volume"));
		assertEquals("radio", get("vf.1.source"));
		assertEquals("985", get("vf.1.freq"));
		assertEquals("FM 98.5", waitFor("vf.1.rds.text", "FM 98.5", 5000));

		ioSet("vf.2.power", "0");
		assertEquals("0", waitFor("vf.2.power", "0", 5000));
		assertEquals(0, bus.units.get(2).power);

		ioSet("vf.1.source", "cd");
		assertEquals("cd", waitFor("vf.1.source", "cd", 5000));
		assertEquals(2, bus.units.get(1).source);

		ioSet("vf.1.volume", "50");
		assertEquals("50", waitFor("vf.1.volume", "50", 5000));
		// one step up at the top stays at 50 (the device range)
		ioSet("vf.1.volume", "+");
		Thread.sleep(1500);
		assertEquals("50", get("vf.1.volume"));
		assertEquals(50, bus.units.get(1).volume);
		// and one step down at 0 stays at 0, not muted
		ioSet("vf.1.volume", "0");
		assertEquals("0", waitFor("vf.1.volume", "0", 5000));
		ioSet("vf.1.volume", "-");
		Thread.sleep(1500);
		assertEquals("0", get("vf.1.volume"));
		assertFalse(bus.units.get(1).muted);
	}
}
