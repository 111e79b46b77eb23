// Stand-in for Vivaldi Freenet multi-room amplifier units on their serial bus.
// Starts "socat" with a pty pair (<dir>/ttyVF0 for the driver's "comm" option, <dir>/ttyVF1 for
// the units) and answers the driver's frames: 0x01 query (22-byte status), 0x02 write (mask of
// power, volume, treble, bass, source, freq, mid; replies the new status), 0x03 text (RDS/DAB,
// CD, track), 0x04 media (cd, track, play/pause, radio seek). Each unit has its own checksum
// mode (XOR 0x55 or CRC-8 reflected 0x8c init 0x59); frames with a bad checksum or for an
// unknown address get no answer.
// Run: java vivaldifreenet.VivaldiFreenetStandIn <dir> [address[:crc] ...]   (default 1 2:crc)
package vivaldifreenet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VivaldiFreenetStandIn {

	public static class Unit {
		public final boolean crc;
		public volatile int power = 1, volume = 20, treble = 0, bass = 0, mid = 0, source = 1, freq = 985, cd = 1, trk = 1;
		public volatile boolean muted = false, playing = true;

		Unit(boolean crc) {
			this.crc = crc;
		}
	}

	public final Map<Integer, Unit> units = new ConcurrentHashMap<>();
	private Process socat;
	private InputStream in;
	private OutputStream out;
	private String driverPort;

	public VivaldiFreenetStandIn unit(int address, boolean crc) {
		units.put(address, new Unit(crc));
		return this;
	}

	// returns the pty path the driver opens
	public String start(File dir) throws Exception {
		File a = new File(dir, "ttyVF0"), b = new File(dir, "ttyVF1");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++)
			Thread.sleep(50);
		in = new FileInputStream(b);
		out = new FileOutputStream(b);
		Thread t = new Thread(this::serve, "vivaldifreenet stand-in");
		t.setDaemon(true);
		t.start();
		return driverPort = a.getPath();
	}

	public void stop() {
		if (socat != null)
			socat.destroy();
		try {
			in.close();
			out.close();
		} catch (Exception e) {
		}
	}

	private void serve() {
		byte[] buf = new byte[64];
		int n = 0;
		try {
			for (int c; (c = in.read()) >= 0;) {
				buf[n++] = (byte) c;
				// resynchronise on the frame header: [1] = 0xA0, [2] = 0x0C
				if ((n == 2 && buf[1] != (byte) 0xa0) || (n == 3 && buf[2] != (byte) 0x0c)) {
					System.arraycopy(buf, 1, buf, 0, --n);
					continue;
				}
				if (n >= 5 && n == (buf[4] == 0x02 ? 33 : 15)) {
					byte[] f = new byte[n];
					System.arraycopy(buf, 0, f, 0, n);
					n = 0;
					frame(f);
				}
			}
		} catch (Exception e) {
		}
	}

	private void frame(byte[] f) throws Exception {
		int address = f[0] == (byte) 0x80 ? 0 : f[0] & 0x7f;
		Unit u = units.get(address);
		if (u == null || f[f.length - 1] != checkSum(u.crc, f))
			return;
		switch (f[4]) {
		case 0x01:
			reply(u, status(address, u));
			break;
		case 0x02:
			int mask = ((f[5] & 0xff) << 8) | (f[6] & 0xff);
			if ((mask & 0x0001) != 0)
				u.power = f[7];
			if ((mask & 0x0002) != 0) {
				u.muted = f[8] == (byte) 0x80;
				if (!u.muted)
					u.volume = f[8];
			}
			if ((mask & 0x0004) != 0)
				u.treble = f[9] - 10;
			if ((mask & 0x0008) != 0)
				u.bass = f[10] - 10;
			if ((mask & 0x0010) != 0)
				u.source = f[11];
			if ((mask & 0x0200) != 0)
				u.freq = 875 + (f[16] & 0xff);
			if ((mask & 0x0400) != 0)
				u.mid = f[17] - 10;
			reply(u, status(address, u));
			break;
		case 0x03:
			String text = f[7] == 1 ? (u.source == 18 ? "DAB Radio One" : "FM " + u.freq / 10 + "." + u.freq % 10)
					: f[7] == 2 ? "CD " + u.cd : "Track " + u.trk;
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			t.write(new byte[] { 0, (byte) 0xa0, (byte) (text.length() + 3), (byte) address, (byte) 0x83 });
			t.write(text.getBytes("ASCII"));
			t.write(0);
			reply(u, t.toByteArray());
			break;
		case 0x04:
			u.cd = Math.max(1, u.cd + step(f[7]));
			u.trk = Math.max(1, u.trk + step(f[8]));
			if (f[9] != 0)
				u.playing = f[9] == 1;
			u.freq += 10 * step(f[11]);
			u.freq = u.freq > 1080 ? 875 : u.freq < 875 ? 1080 : u.freq;
			byte[] r = new byte[10];
			r[1] = (byte) 0xa0;
			r[2] = 7;
			r[3] = (byte) address;
			r[4] = (byte) 0x84;
			reply(u, r);
			break;
		}
	}

	private static int step(byte b) {
		return b == 2 ? 1 : b == 1 ? -1 : 0;
	}

	private static byte[] status(int address, Unit u) {
		byte[] r = new byte[22];
		r[1] = (byte) 0xa0;
		r[2] = 19;
		r[3] = (byte) address;
		r[4] = (byte) 0x81;
		r[5] = (byte) u.power;
		r[6] = u.muted ? (byte) 0x80 : (byte) u.volume;
		r[7] = (byte) (u.treble + 10);
		r[8] = (byte) (u.bass + 10);
		r[9] = (byte) u.source;
		r[14] = (byte) (u.freq - 875);
		r[15] = (byte) (u.mid + 10);
		return r;
	}

	private synchronized void reply(Unit u, byte[] r) throws Exception {
		r[r.length - 1] = checkSum(u.crc, r);
		out.write(r);
		out.flush();
	}

	// checksum over all bytes but the last
	static byte checkSum(boolean crc8, byte[] d) {
		int c = crc8 ? 0x59 : 0x55;
		for (int i = 0; i < d.length - 1; i++) {
			if (crc8) {
				int b = d[i] & 0xff;
				for (int j = 0; j < 8; j++, b >>= 1)
					c = ((c ^ b) & 1) != 0 ? (c >> 1) ^ 0x8c : c >> 1;
			} else {
				c ^= d[i] & 0xff;
			}
		}
		return (byte) c;
	}

	public static void main(String[] args) throws Exception {
		VivaldiFreenetStandIn s = new VivaldiFreenetStandIn();
		File dir = new File(args.length > 0 ? args[0] : "/tmp/vivaldifreenet");
		dir.mkdirs();
		for (int i = 1; i < args.length; i++)
			s.unit(Integer.parseInt(args[i].split(":")[0]), args[i].endsWith(":crc"));
		if (args.length < 2)
			s.unit(1, false).unit(2, true);
		System.out.println("vivaldifreenet stand-in: comm = " + s.start(dir));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		while (true) {
			Thread.sleep(5000);
			for (Map.Entry<Integer, Unit> e : s.units.entrySet())
				System.out.println("unit " + e.getKey() + ": power " + e.getValue().power + " volume "
						+ (e.getValue().muted ? "muted" : e.getValue().volume) + " source " + e.getValue().source
						+ " freq " + e.getValue().freq);
		}
	}
}
