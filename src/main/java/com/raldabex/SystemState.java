/*
 * Holds the process-wide shared state in static maps: I/O datapoint values, device records, UI
 * attributes per session scope and user variables, of which those named with a trailing "!" are
 * saved to disk. Every I/O write goes through one store routine that detects a change, optionally
 * logs it and queues an event on a single-thread executor, so user code and configured rules see
 * changes in write order. ioSet leaves the io map untouched and only enqueues a "dp=value" command
 * for the named server. reset empties every map and replaces the executor, so it must run before a
 * fresh start.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemState {
    /**
     * Volatile so the main loop and the ioMonitor loops, which use it as their stop condition, see
     * a change made on another thread.
     */
    public static volatile boolean exitRequest = false;

    /**
     * Datapoint name to last stored value; a null write is stored as the string "null".
     */
    static final Map<String, String> io = new ConcurrentHashMap<String, String>();
    /**
     * Device name to {function as decimal text, state, comment}, as built by deviceSet.
     */
    static final Map<String, String[]> devices = new ConcurrentHashMap<String, String[]>();
    static final Map<String, Map<String, String>> ui = new ConcurrentHashMap<String, Map<String, String>>(); // scope -> "id.attr" -> value
    /**
     * Key of the shared table in ui; session-scoped reads fall back to it when the session has no
     * value.
     */
    static final String GLOBAL = "";
    /**
     * Names ending in "!" are persistent: setting or removing one marks varsDirty, and only those
     * names are written by the checkpoint.
     */
    static final Map<String, String> vars = new ConcurrentHashMap<String, String>();
    /**
     * Server index to whether its driver is initialized; ioMonitor sets true after a successful
     * init and false after every run ends.
     */
    static final Hashtable<Integer, Boolean> ioServersInitialized = new Hashtable<Integer, Boolean>();
    static volatile boolean varsDirty = false;
    /**
     * Both stay -1 until sunPositionSet is first called.
     */
    static volatile int sunAzimuth = -1, sunElevation = -1;
    private static ExecutorService eventQueue = Executors.newSingleThreadExecutor(); // IO events in order

    /**
     * shutdown lets events already queued on the old executor finish, while every event queued
     * after this goes to the new one.
     */
    static void reset() {
        io.clear();
        devices.clear();
        ui.clear();
        vars.clear();
        ioServersInitialized.clear();
        exitRequest = false;
        varsDirty = false;
        eventQueue.shutdown();
        eventQueue = Executors.newSingleThreadExecutor();
    }

    public static String ioGet(String name) {
        return (io.get(name));
    }

    /**
     * The value is stored first, then compared with the previous one; a missing previous value
     * counts as a change. Without a change nothing is logged or fired unless forced, so writing
     * "1" over "1" with ioWrite does nothing visible, while ioWriteForced logs it and fires the
     * event again. log and fire are independent switches.
     */
    private static void ioStore(final String name, String v, boolean log, boolean fire, boolean forced) {
        final String value = String.valueOf(v); // a Null value is kept as "null"
        String old = io.put(name, value);
        boolean changed = old == null || !old.equals(value);
        if (!changed && !forced)
            return;
        if (log && Configuration.eventsLog)
            raldabex.messageLog("IO " + name + " = " + value);
        // The user IOEvent and the rule lookup run one after the other on the single executor
        // thread; an exception from user code is logged and the rule still runs.
        if (fire)
            eventQueue.execute(new Runnable() {
                public void run() {
                    try {
                        userCode.IOEvent(name, value);
                    } catch (Throwable e) {
                        raldabex.errorLog("Exception in user event call: IOEvent(" + name + ") - " + e);
                    }
                    // Looked up as the rule key "IO<name>", upper-cased in eventsExec.
                    events.eventsExec("IO" + name, 0, 0, value);
                }
            });
    }

    public static void ioWrite(String name, String value) {
        ioStore(name, value, true, true, false);
    }

    public static void ioWriteNoLog(String name, String value) {
        ioStore(name, value, false, true, false);
    }

    public static void ioWriteNoEvents(String name, String value) {
        ioStore(name, value, true, false, false);
    }

    public static void ioWriteNoEventsNoLog(String name, String value) {
        ioStore(name, value, false, false, false);
    }

    public static void ioWriteForced(String name, String value) {
        ioStore(name, value, true, true, true);
    }

    public static void ioWriteForcedNoLog(String name, String value) {
        ioStore(name, value, false, true, true);
    }

    // "<server>.<dp>" -> "<dp>=<value>" on that server's command queue
    public static boolean ioSet(String name, String value) {
        // Only the first dot splits, so "plc.a.b" targets server "plc" with datapoint "a.b"; a
        // name with no dot, or starting with one, gives index -1.
        int dot = name.indexOf('.');
        int index = dot > 0 ? Configuration.ioServersName.indexOf(name.substring(0, dot)) : -1;
        if (index < 0) {
            raldabex.errorLog("ioSet - unknown I/O server: " + name);
            return (false);
        }
        // offer does not block; when the server's queue is full the command is dropped and false
        // is returned.
        if (!Configuration.ioQueueTx.elementAt(index).offer(name.substring(dot + 1) + "=" + value)) {
            raldabex.errorLog("ioSet - commands queue full: " + name);
            return (false);
        }
        return (true);
    }

    /**
     * A null comment keeps the comment already stored for that device.
     */
    public static void deviceSet(boolean ha, int function, String name, String state, String comment) {
        String[] old = devices.get(name);
        devices.put(name, new String[] { String.valueOf(function), state, comment == null && old != null ? old[2] : comment });
    }

    /**
     * Creates and keeps an empty table on first access, so even a read for an unknown session
     * leaves one behind.
     */
    private static Map<String, String> uiTable(String scope) {
        return (ui.computeIfAbsent(scope, k -> new ConcurrentHashMap<String, String>()));
    }

    /**
     * Stored under the key "id.attr"; a null value removes the entry.
     */
    public static void uiSet(String id, String attr, String value) {
        if (value == null)
            uiTable(GLOBAL).remove(id + "." + attr);
        else
            uiTable(GLOBAL).put(id + "." + attr, value);
    }

    // per session; a scope ("...!") is shared, so it is kept in the global table too
    public static void uiSet(String session, String id, String attr, String value) {
        // A null session writes only the global table; a session ending in "!" writes both the
        // global and its own table; any other session writes only its own.
        if (session == null || session.endsWith("!"))
            uiSet(id, attr, value);
        if (session == null)
            return;
        if (value == null)
            uiTable(session).remove(id + "." + attr);
        else
            uiTable(session).put(id + "." + attr, value);
    }

    public static String uiGet(String id, String attr) {
        return (uiTable(GLOBAL).get(id + "." + attr));
    }

    /**
     * The session's own value wins; otherwise the global value, or null when neither exists.
     */
    public static String uiGet(String session, String id, String attr) {
        String v = session == null ? null : uiTable(session).get(id + "." + attr);
        return (v != null ? v : uiGet(id, attr));
    }

    /**
     * Later reads for this session fall back to the global table until it sets values again.
     */
    public static void uiClear(String session) {
        ui.remove(session);
    }

    /**
     * A sorted copy, so later changes to the live table do not show in the returned map.
     */
    static Map<String, String> uiState(String session) {
        return (new TreeMap<String, String>(uiTable(session == null ? GLOBAL : session)));
    }

    public static String varGet(String name) {
        return (vars.get(name));
    }

    /**
     * A removal of a "!" name also marks dirty, so the name disappears from the file at the next
     * checkpoint.
     */
    public static void varSet(String name, String value) {
        if (value == null)
            vars.remove(name);
        else
            vars.put(name, value);
        if (name.endsWith("!"))
            varsDirty = true;
    }

    static File varsFile() {
        return (new File(new File(Configuration.home, "data"), "vars.properties"));
    }

    /**
     * A missing or unreadable file leaves vars as it is; every key found in the file is loaded.
     */
    static void varsLoad() {
        try (FileInputStream in = new FileInputStream(varsFile())) {
            Properties p = new Properties();
            p.load(in);
            for (String k : p.stringPropertyNames())
                vars.put(k, p.getProperty(k));
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so two checkpoints never write the temp file at once. The flag is cleared
     * before the write, so a varSet during the write sets it again and the next call saves again.
     */
    public static synchronized void raldabexDatabaseCheckPoint() {
        if (!varsDirty)
            return;
        varsDirty = false;
        Properties p = new Properties();
        for (Map.Entry<String, String> e : vars.entrySet())
            if (e.getKey().endsWith("!"))
                p.setProperty(e.getKey(), e.getValue());
        // The content is written in full under a .tmp name first, so vars.properties is only
        // replaced by a complete file.
        File f = varsFile(), tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        } catch (Exception e) {
            raldabex.errorLog("Database checkpoint failed: " + e);
            // Restored so the next checkpoint retries the write.
            varsDirty = true;
            return;
        }
        if (!tmp.renameTo(f))
            raldabex.errorLog("Database checkpoint failed: " + f);
    }

    public static void raldabexDatabaseHousekeeping() {
    }

    public static boolean haActiveStateGet() {
        return (true);
    }

    public static void sunPositionSet(int azimuth, int elevation) {
        sunAzimuth = azimuth;
        sunElevation = elevation;
    }

    public static void ioServersInitializedSet(int index, boolean initialized) {
        ioServersInitialized.put(index, initialized);
    }
}
