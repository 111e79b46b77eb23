/*
 * Runs one configured I/O server on its own daemon thread, looping until quit or exitRequest: it
 * starts the server, waits up to ten seconds after it ends or fails, and starts it again. Built-in
 * types are found by class name and their private monitor method is called by reflection; other
 * types are loaded as driverBase subclasses and driven by runDriver. For a driver, a second thread
 * takes "dp=value" commands off the server's queue and hands them to driver.command while the
 * monitor thread calls driver.loop and stamps heartbeat. Startup events fire after each successful
 * driver init.
 */
package com.raldabex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Runs one I/O server: a built-in server (bacnet, knx) or drivers.<type>.Driver, restarted after a failure
class ioMonitor extends Thread {
    volatile boolean quit = false;
    /**
     * Time of the last driver loop() that returned true; 0 until then. The main loop warns when it
     * goes stale.
     */
    volatile long heartbeat = 0;
    boolean dispatcher = true;
    /**
     * The driver of the current run, null before init succeeds and after the run ends.
     */
    volatile driverBase driver = null;
    final int ioIndex;
    final String name, type;

    ioMonitor(int ioIndex) {
        this.ioIndex = ioIndex;
        name = Configuration.ioServersName.elementAt(ioIndex);
        type = Configuration.ioServersType.elementAt(ioIndex);
        setName("ioMonitor-" + name);
        setDaemon(true);
    }

    /**
     * A null result means the type is loaded as drivers.<type>.Driver.
     */
    static String builtIn(String type) {
        return (type.equals("bacnet") ? "com.raldabex.BACnet" : type.equals("knx") ? "com.raldabex.Knx" : null);
    }

    // a "public static final int" of the type's driver class, as COMMANDSQUEUESIZE or DEFAULTSOCKETPORT
    static int driverStaticInt(String type, String field, int def) {
        // Any failure, such as a missing class or field or a non-int field, returns def.
        try {
            return (Class.forName(builtIn(type) != null ? builtIn(type) : "drivers." + type + ".Driver").getField(field).getInt(null));
        } catch (Throwable e) {
            return (def);
        }
    }

    /**
     * Options "a, B=2 ,c= x" give {a=true, b=2, c=x}: keys are trimmed and lower-cased, values
     * trimmed, an option without "=" becomes "true" and blank entries are skipped. A configured
     * TCP address then sets host and port, replacing options of those names.
     */
    HashMap<String, String> driverConfig() {
        HashMap<String, String> config = new HashMap<String, String>();
        for (String option : Configuration.ioServersOptions.elementAt(ioIndex).split(",")) {
            int eq = option.indexOf('=');
            if (!option.trim().isEmpty())
                config.put((eq < 0 ? option : option.substring(0, eq)).trim().toLowerCase(), eq < 0 ? "true" : option.substring(eq + 1).trim());
        }
        InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
        if (address != null) {
            config.put("host", address.getHostString());
            config.put("port", String.valueOf(address.getPort()));
        }
        return (config);
    }

    public void run() {
        raldabex.messageLog("ioMonitor - started [" + name + "] type " + type);
        while (!quit && !SystemState.exitRequest) {
            try {
                // The built-in constructor and its monitor(int, ioMonitor) method are made
                // accessible, and monitor is passed this object; the run lasts as long as that
                // call.
                if (builtIn(type) != null) {
                    Constructor<?> c = Class.forName(builtIn(type)).getDeclaredConstructor();
                    c.setAccessible(true);
                    Method monitor = c.getDeclaringClass().getDeclaredMethod("monitor", int.class, ioMonitor.class);
                    monitor.setAccessible(true);
                    monitor.invoke(c.newInstance(), ioIndex, this);
                } else
                    runDriver((driverBase) Class.forName("drivers." + type + ".Driver").getDeclaredConstructor().newInstance());
            } catch (Throwable e) {
                // Reflection wraps an exception thrown inside monitor, so the cause is logged when
                // there is one.
                raldabex.errorLog("ioMonitor - I/O server failed [" + name + "] type " + type + " - " + (e.getCause() != null ? e.getCause() : e));
            }
            // Marked uninitialized after every run, whether it ended normally or failed.
            SystemState.ioServersInitializedSet(ioIndex, false);
            // 100 sleeps of 100 ms give the ten-second pause, with quit checked between them; an
            // interrupt only ends the current sleep.
            for (int i = 0; i < 100 && !quit && !SystemState.exitRequest; i++)
                try {
                    Thread.sleep(100); // retry later
                } catch (InterruptedException e) {
                }
        }
        raldabex.messageLog("ioMonitor - quit [" + name + "]");
    }

    private void runDriver(final driverBase driver) throws Exception {
        // After a failed init the driver is ended and run waits and retries.
        if (!driver.init(name, driverConfig())) {
            raldabex.errorLog("ioMonitor - driver init failed [" + name + "]");
            driver.end();
            return;
        }
        // Commands queued by startup event handlers wait in the queue until the dispatcher starts
        // just below.
        SystemState.ioServersInitializedSet(ioIndex, true);
        this.driver = driver;
        startupEvents();
        final ArrayBlockingQueue<String> queue = Configuration.ioQueueTx.elementAt(ioIndex);
        final AtomicBoolean running = new AtomicBoolean(true);
        Thread commands = new Thread("ioDispatcher-" + name) {
            public void run() {
                while (running.get()) {
                    try {
                        // The one-second timeout lets the thread see running turn false within
                        // about a second.
                        String c = queue.poll(1, TimeUnit.SECONDS);
                        if (c == null)
                            continue;
                        int eq = c.indexOf('=');
                        // A command without "=" gets an empty value; a failing command is logged
                        // and the dispatcher goes on with the next.
                        driver.command(eq < 0 ? c : c.substring(0, eq), eq < 0 ? "" : c.substring(eq + 1));
                    } catch (Throwable e) {
                        raldabex.errorLog("ioMonitor - command failed [" + name + "] - " + e);
                    }
                }
            }
        };
        commands.setDaemon(true);
        commands.start();
        try {
            // The run ends when loop returns false, throws, or a stop is requested; each case goes
            // on to the cleanup below.
            while (!quit && !SystemState.exitRequest && driver.loop())
                heartbeat = System.currentTimeMillis();
        } catch (Throwable e) {
            raldabex.errorLog("ioMonitor - driver loop failed [" + name + "] - " + e);
        }
        // The dispatcher is told to stop and the driver is cleared before end is called, and the
        // monitor then waits up to 2 s for the dispatcher.
        running.set(false);
        this.driver = null;
        try {
            driver.end();
        } catch (Throwable e) {
            raldabex.errorLog("ioMonitor - driver end failed [" + name + "] - " + e);
        }
        commands.join(2000);
    }

    /**
     * User code and plug-ins run before the rules. Index 0 fires IOSTART, others IOSTART<n>, and
     * every server also fires IOSTART<name>, so index 2 named plc fires IOSTART2 and IOSTARTPLC.
     */
    void startupEvents() {
        try {
            userCode.IOStartupEvent(ioIndex);
        } catch (Throwable e) {
            raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
        }
        events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
        events.eventsExec("IOSTART" + name, 0, 0, null);
    }
}
