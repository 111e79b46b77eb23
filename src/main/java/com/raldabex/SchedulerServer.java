/*
 * Calls userCode.SchedulerEvent(group, name) for each schedule of one group at its interval, in
 * milliseconds on the monotonic clock. Each outer pass copies the group's table from
 * Configuration.schedulerGroups under its lock and derives a tick. The inner loop then fires due
 * schedules until quit is set or Configuration.schedulerGroupsRefresh changes, which forces a
 * reload. The thread ends when the group has no schedules or on any exception.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class SchedulerServer extends Thread {
	public boolean quit;

	public long heartbeat = 0;
	public String group = null;
	
	public SchedulerServer(String group) {
		this.group = new String(group);
	}
	
	/**
	 * Euclid's algorithm: gcd(1500, 1000) becomes gcd(1000, 500), then gcd(500, 0), which is 500.
	 */
	private static long gcd(long a, long b) {
		if (b==0) return a;
		return gcd(b, a%b);
	}

	@Override
	public void run() {
		class pollingdetails {
			String name;
			int interval;
			long timestamp;
			pollingdetails(String name, int interval) {
				this.name = new String(name);
				this.interval = interval;
				timestamp = 0;
			}
		}

		Vector <pollingdetails> pollingvector = new Vector<pollingdetails>();

		// Not reset on reload, so after the first schedule the tick can only shrink. For example,
		// intervals 1500 and 1000 give 1500 first, then gcd 500.
		long sleepmillis = -1;
		long shedrefreshts = 0;
		
		raldabex.messageLog("Scheduler - started [" + group + "]");

		while (!quit) {
			try {
				pollingvector.clear();
				long base;
				synchronized(Configuration.schedulerGroups) {
					Hashtable<String, Integer> scheds = Configuration.schedulerGroups.get(group);
					if (scheds != null && scheds.size() > 0) {
						Enumeration<String> esched = scheds.keys();
						while (esched.hasMoreElements()) {
							String sched = esched.nextElement();
							int interval = scheds.get(sched).intValue();
							pollingvector.add(new pollingdetails(sched, interval));
							// the loop tick is the greatest common divisor of all intervals
							if (sleepmillis == -1) {
								if (interval >= 60000) {
									sleepmillis = 60000;
								} else if (interval >= 1) {
									sleepmillis = interval;
								} else {
									sleepmillis = 1;
								}
							} else {
								long divisor = gcd(interval, sleepmillis);
								if (divisor < sleepmillis) {
									sleepmillis = (divisor >= 1) ? divisor : 1;
								}
							}
						}
						shedrefreshts = Configuration.schedulerGroupsRefresh;
						base = 0;
					} else {
						quit = true;
						break;
					}
				}
				while (!quit && shedrefreshts == Configuration.schedulerGroupsRefresh) {
					heartbeat = System.currentTimeMillis();

					long now = System.nanoTime() / 1000000;
					long wait = base+sleepmillis-now;
					// The tick never exceeds 60000 ms, so a longer wait means base ran ahead of
					// the clock. A late tick resets base to now instead of catching up.
					if (wait > 60000) {
						raldabex.errorLog("Scheduler - Exception in thread loop [" + group + "] - off-scale time adjustment");
						quit = true;
					} else if (wait > 0) {
						sleep(wait);
						base += sleepmillis;
					} else {
						base = now;
					}
					for (int i=0; i<pollingvector.size(); i++) {
						pollingdetails item = pollingvector.elementAt(i);
						// A due schedule is rescheduled from base, so an interval of 1500 on a 500
						// tick fires every third tick.
						if (item.timestamp <= base) {
							item.timestamp = base + item.interval;
							userCode.SchedulerEvent(group, item.name);
						}
					}
				}
			} catch (Exception e) {
				raldabex.errorLog("Scheduler - Exception in thread loop [" + group + "] - " + e.getLocalizedMessage());
				quit = true;
			}
		}
		if (Configuration.verboseLog) raldabex.messageLog("Scheduler - quit [" + group + "]");
	}
}
