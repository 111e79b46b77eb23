// Stand-in for a hotel PMS FIAS link (TCP server, ASCII records framed STX <TYPE>|<FF><value>|... ETX).
// On accept it sends Link Start (LS); it answers a received LS with LS and each Link Alive (LA)
// with LA; it keeps the Link Description (LD) and Link Records (LR) the client subscribes with,
// and every other record the client sends (the driver's "msg" command).
// send(record) pushes a record (e.g. GI/GC/GO guest data) to the connected client.
// Run: java fias.FiasStandIn [port]   (lines typed on stdin are sent as records)
package fias;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FiasStandIn {
	private static final int STX = 0x02, ETX = 0x03;

	private ServerSocket server;
	private volatile Socket client;
	private final List<String> linkRecords = new ArrayList<>();
	private final List<String> received = new ArrayList<>();

	public void start(int port) throws Exception {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					client = s;
					send(linkStart());
					serve(s.getInputStream());
				} catch (Exception e) {
				}
			}
		}, "fias stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			server.close();
			client.close();
		} catch (Exception e) {
		}
	}

	private void serve(InputStream in) throws Exception {
		StringBuilder rec = null;
		for (int c; (c = in.read()) >= 0;) {
			if (c == STX) {
				rec = new StringBuilder();
			} else if (c == ETX && rec != null) {
				record(rec.toString());
				rec = null;
			} else if (rec != null) {
				rec.append((char) c);
			}
		}
	}

	private void record(String r) throws Exception {
		System.out.println("fias stand-in <<< " + r);
		String type = r.length() >= 2 ? r.substring(0, 2) : r;
		synchronized (this) {
			if (type.equals("LD") || type.equals("LR"))
				linkRecords.add(r);
			else if (!type.equals("LS") && !type.equals("LA"))
				received.add(r);
		}
		if (type.equals("LS"))
			send(linkStart());
		else if (type.equals("LA"))
			send("LA|" + dateTime());
	}

	public synchronized void send(String record) throws Exception {
		OutputStream out = client.getOutputStream();
		out.write(STX);
		out.write(record.getBytes(StandardCharsets.US_ASCII));
		out.write(ETX);
		out.flush();
	}

	public synchronized List<String> linkRecords() {
		return new ArrayList<>(linkRecords);
	}

	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	private static String linkStart() {
		return "LS|" + dateTime();
	}

	private static String dateTime() {
		Date d = new Date();
		return "DA" + new SimpleDateFormat("yyMMdd").format(d) + "|TI" + new SimpleDateFormat("HHmmss").format(d) + "|";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18810;
		FiasStandIn f = new FiasStandIn();
		f.start(port);
		System.out.println("fias stand-in on 127.0.0.1:" + port);
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		for (String l; (l = r.readLine()) != null;) {
			try {
				f.send(l.trim());
			} catch (Exception e) {
				System.out.println("no client: " + e);
			}
		}
		Thread.currentThread().join();
	}
}
