package plugins.knxutil;

import com.raldabex.Knx;

/**
 * Walks the group addresses from f1/f2/f3 to t1/t2/t3 issuing a group read
 * for each; the responses show in the bus monitor.
 */
public class Scanner extends Thread {
	static final long DELAY = 100; // [ms] between reads

	private final Knx server;
	private final int from;
	private final int to;

	Scanner(Knx server, int f1, int f2, int f3, int t1, int t2, int t3) {
		this.server = server;
		this.from = (f1 << 11) | (f2 << 8) | f3;
		this.to = (t1 << 11) | (t2 << 8) | t3;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		KnxUtil.log(KnxUtil.LOG_MESSAGE, "scan " + address(from) + " - " + address(to) + " started");
		try {
			for (int a = from; a <= to && !isInterrupted(); a++) {
				server.read(null, null, address(a), false);
				Thread.sleep(DELAY);
			}
			KnxUtil.log(KnxUtil.LOG_MESSAGE, "scan " + address(from) + " - " + address(to) + (isInterrupted() ? " stopped" : " done"));
		} catch (InterruptedException e) {
			KnxUtil.log(KnxUtil.LOG_MESSAGE, "scan stopped");
		} catch (Exception e) {
			KnxUtil.log(KnxUtil.LOG_ERROR, "scan failed - " + e.getLocalizedMessage());
		}
	}

	private static String address(int a) {
		return (a >> 11) + "/" + ((a >> 8) & 7) + "/" + (a & 255);
	}
}
