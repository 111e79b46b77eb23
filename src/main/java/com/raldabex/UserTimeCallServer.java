/*
 * Runs as an endless thread that wakes once per minute and hands the periodic work to a shared
 * cached thread pool, so the loop never waits on user code. Each pass fires the user TimeEvent and
 * "TIME" events, then recomputes the sun position from Configuration coordinates and fires sun
 * events only when azimuth or elevation changed. It then schedules a maintenance task that
 * backupSemaphore limits to one at a time. A database compaction check may write a marker file and
 * set the exit request. An exception in a pass is logged and the loop continues.
 */
package com.raldabex;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class UserTimeCallServer extends Thread {
    /**
     * Set to the wall-clock time at the top of every pass, so it stops advancing if the loop
     * blocks.
     */
    public long heartbeat = 0; // system time heartbeat
    /**
     * Unbounded pool shared by all instances: each task gets an idle or new thread, so slow user
     * code or backups never delay the next minute's tick.
     */
    private static final Executor exec = Executors.newCachedThreadPool();
    /**
     * Start of the 24-hour housekeeping window. It is set when the class loads and reset by the
     * maintenance task whenever housekeeping runs.
     */
    private static long defragtime = System.currentTimeMillis();
    /**
     * True while a maintenance task is running; it is read and written only inside blocks
     * synchronized on the class.
     */
    private static Boolean backupSemaphore = false;

    public void run() {
        Calendar calNow = Calendar.getInstance();
        // Starting at -1 means the first pass normally sees a change and publishes the initial
        // position.
        int oldAzimuth = -1, oldElevation = -1;
        long wi;

        raldabex.messageLog("User Time Callback Server started");

        while (true) {
            try {
                heartbeat = System.currentTimeMillis();
                calNow.setTimeInMillis(heartbeat);
                // Example: at 10:15:42.300 the wait is 500 + 18*1000 - 300 = 18,200 ms, waking at
                // 10:16:00.500. The extra half second keeps the wake-up clear of the minute
                // boundary.
                wi = 500 + ((60 - calNow.get(Calendar.SECOND)) * 1000) - calNow.get(Calendar.MILLISECOND);// wake up just after the start of the next minute
                Thread.sleep(wi);

                // Captured once so the user event, the events and the maintenance task all see the
                // same instant.
                final long t = System.currentTimeMillis();
                Runnable task = new Runnable() {
                    public void run() {
                        try {
                            userCode.TimeEvent(t);
                        } catch (Exception e) {
                            raldabex.errorLog("Exception in user event call: TimeEvent()" + e);
                        }

                        // "TIME" events run on the same pool thread after TimeEvent returns or
                        // fails.
                        events.eventsExec("TIME", 0, 0, null);
                    }
                };
                exec.execute(task); // fork for execution

                SunPosition pos = new SunPosition(Configuration.Latitude, Configuration.Longitude);
                final int azimuth = pos.getAzimuth(), elevation = pos.getElevation();
                boolean azchange = false, elchange = false;

                if (azimuth != oldAzimuth) {
                    azchange = true;
                    oldAzimuth = azimuth;
                }

                if (elevation != oldElevation) {
                    elchange = true;
                    oldElevation = elevation;
                }

                if (azchange || elchange) {
                    // Shared state is updated on the loop thread before the user event is queued.
                    SystemState.sunPositionSet(azimuth, elevation);

                    final int az = azimuth, el = elevation;
                    Runnable sun = new Runnable() {
                        public void run() {
                            try {
                                userCode.SunPositionEvent(az, el);
                            } catch (Exception e) {
                                raldabex.errorLog("Exception in user event call: SunPositionEvent()" + e);
                            }
                        }
                    };
                    exec.execute(sun); // fork for execution
                }

                if (azchange) {
                    final int az = azimuth;
                    Runnable sun = new Runnable() {
                        public void run() {
                            events.eventsExec("SUNAZIMUTH", az, 0, null);
                        }
                    };
                    exec.execute(sun); // fork for execution
                }

                if (elchange) {
                    final int el = elevation;
                    Runnable sun = new Runnable() {
                        public void run() {
                            events.eventsExec("SUNELEVATION", el, 0, null);
                        }
                    };

                    exec.execute(sun); // fork for execution
                }

                Runnable backup = new Runnable() {
                    public void run() {
                        boolean acquired = false;

                        // Check-and-set under the class lock: a task that finds a previous
                        // maintenance task still running skips all its work rather than waiting.
                        synchronized (UserTimeCallServer.class) {
                            if (!backupSemaphore) {
                                backupSemaphore = true;
                                acquired = true;
                            }
                        }

                        if (acquired) try {
                            // database checkpoint
                            SystemState.raldabexDatabaseCheckPoint();

                            // Keep mirror in sync
                            DualFSTools.mirror();

                            // scheduled /root backup
                            if (Configuration.RootBackupDay != null)
                                if (raldabex.rootBackupTimeCheck()) {
                                    // Resetting defragtime here keeps the 24-hour housekeeping
                                    // below from repeating right after this run.
                                    SystemState.raldabexDatabaseHousekeeping(); //everyday before backup
                                    defragtime = t; // sync defrag time
                                    if (Configuration.RootBackupDestinations != null)
                                        raldabex.rootBackup();
                                }

                            // database housekeeping every 24 hours
                            if (t > (defragtime + 24 * 3600 * 1000L)) {
                                // The window is 24*3600*1000L = 86,400,000 ms; the L keeps the
                                // product in long arithmetic.
                                SystemState.raldabexDatabaseHousekeeping();
                                defragtime = t;
                            }

                        } finally {
                            synchronized (UserTimeCallServer.class) {
                                // Released in finally so an exception in any step cannot block
                                // later maintenance passes.
                                backupSemaphore = false;
                            }
                        }
                    }
                };

                exec.execute(backup); // fork for execution

                // if database optimization enabled
                if (raldabex.databaseCompactTimeCheck()) {
                    // marker file requesting database compaction
                    FileOutputStream fos = new FileOutputStream(".dbcompact");
                    fos.write('B');
                    fos.close();

                    raldabex.messageLog("RALDABEX Database: Initiating optimization procedure. RALDABEX will restart shortly...");

                    // quit directly
                    SystemState.exitRequest = true;
                }

                // This pause moves the clock well past the minute just handled, so a wake-up that
                // lands slightly early cannot trigger a second pass moments later.
                Thread.sleep(30000);
            } catch (Exception e) {
                raldabex.errorLog("Exception in user time server main loop - " + e);
            }
        }
    }
}
