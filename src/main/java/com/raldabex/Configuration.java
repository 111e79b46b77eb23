/*
 * Holds the process-wide settings as static fields, filled from a "key = value" ini file by load.
 * load first calls clear so a reload starts from the defaults, then sends ioserver lines to
 * addIoServer, scheduler.group.name lines to schedulerGroups and event. lines to eventRules, and
 * stores every other key, lowercased, in values. The typed fields are parsed from values once the
 * whole file has been read. The five ioServers vectors are parallel: one index gives the name,
 * type, address, options and command queue of one I/O server, so they only grow together in
 * addIoServer.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public class Configuration {
    public static boolean verboseLog = false;
    public static boolean eventsLog = false;
    public static boolean eventsJavaScriptGlobalScope = false;
    public static boolean systemtopoDiscovery = false;
    public static int userCommandMode = 0;
    public static String timeNtpServer = null;
    public static TimeZone timeZone = TimeZone.getDefault();
    public static boolean timeAutoUpdate = false;
    public static boolean timeConfigured = false;
    public static double Latitude = 0, Longitude = 0;
    public static String RootBackupDay = null;
    public static Object RootBackupDestinations = null;
    public static String databaseCompact = null;
    public static final Hashtable<String, Hashtable<String, Integer>> schedulerGroups = new Hashtable<String, Hashtable<String, Integer>>();
    /**
     * Declared volatile so a value written by one thread is seen by others without locking;
     * neither clear nor load changes it.
     */
    public static volatile long schedulerGroupsRefresh = 0;

    public static final Vector<String> ioServersName = new Vector<String>();
    /**
     * The same Vector object as ioServersName, not a copy, so a change made through either name is
     * seen through both.
     */
    public static final Vector<String> ioServers = ioServersName;
    public static final Vector<String> ioServersType = new Vector<String>();
    public static final Vector<InetSocketAddress> ioServersTCPAddress = new Vector<InetSocketAddress>();
    public static final Vector<String> ioServersOptions = new Vector<String>();
    public static final Vector<ArrayBlockingQueue<String>> ioQueueTx = new Vector<ArrayBlockingQueue<String>>();

    /**
     * Defaults to the working directory until load sets it to the ini file's folder; HTTPServer
     * reads access.ini from here and Knx keeps its data folder under it.
     */
    static File home = new File(".");
    static String httpBind = "127.0.0.1";
    static int httpPort = 8080;
    static String mailServer = null, mailUser = null, mailPassword = null;
    static String eventsJavaScript = null;
    static final Hashtable<String, String> eventRules = new Hashtable<String, String>();
    /**
     * Keys are lowercased by load, so get must be asked with lowercase keys.
     */
    static final Hashtable<String, String> values = new Hashtable<String, String>();

    public static String ioServersGetName(int index) {
        return (ioServersName.elementAt(index));
    }

    public static String ioServersGetTypeByName(String name) {
        // indexOf returns the first matching name, so when two servers share a name the type of
        // the later one is never returned.
        int i = ioServersName.indexOf(name);
        return (i < 0 ? null : ioServersType.elementAt(i));
    }

    static String get(String key, String def) {
        String v = values.get(key);
        return (v == null ? def : v);
    }

    /**
     * Resets every field load can set and empties the five parallel I/O server vectors together so
     * their indices stay aligned; home is left unchanged.
     */
    static void clear() {
        verboseLog = eventsLog = eventsJavaScriptGlobalScope = systemtopoDiscovery = timeAutoUpdate = timeConfigured = false;
        userCommandMode = 0;
        timeNtpServer = RootBackupDay = databaseCompact = mailServer = mailUser = mailPassword = eventsJavaScript = null;
        RootBackupDestinations = null;
        timeZone = TimeZone.getDefault();
        Latitude = Longitude = 0;
        httpBind = "127.0.0.1";
        httpPort = 8080;
        schedulerGroups.clear();
        ioServersName.clear();
        ioServersType.clear();
        ioServersTCPAddress.clear();
        ioServersOptions.clear();
        ioQueueTx.clear();
        eventRules.clear();
        values.clear();
    }

    // raldabex.ini: "key = value" lines; "ioserver = name, type, [host[:port]], option=value, ..."
    static void load(File ini) throws Exception {
        clear();
        // The parent folder of the absolute path: an ini at /opt/r/raldabex.ini makes home /opt/r.
        home = ini.getAbsoluteFile().getParentFile();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(ini), StandardCharsets.UTF_8));
        try {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            int eq = line.indexOf('=');
            // Blank lines, lines starting with '#' and lines with no '=' are skipped; eq is found
            // on the trimmed line.
            if (line.isEmpty() || line.startsWith("#") || eq < 0)
                continue;
            // Only the first '=' splits, so "a = b=c" stores key "a" with value "b=c".
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            String lkey = key.toLowerCase();
            if (lkey.equals("ioserver"))
                addIoServer(value);
            else if (lkey.startsWith("scheduler.") && lkey.indexOf('.', 10) > 0) {
                String group = key.substring(10, key.indexOf('.', 10)), sched = key.substring(key.indexOf('.', 10) + 1);
                Hashtable<String, Integer> g = schedulerGroups.get(group);
                if (g == null)
                    schedulerGroups.put(group, g = new Hashtable<String, Integer>());
                // Integer.valueOf throws on a non-integer, which ends load and leaves the typed
                // fields below at their cleared defaults.
                g.put(sched, Integer.valueOf(value));
            } else if (lkey.startsWith("event."))
                eventRules.put(key.substring(6).toUpperCase(), value);
            else
                values.put(lkey, value);
        }
        } finally {
            in.close();
        }
        // parseBoolean is true only for "true" in any case; any other text counts as false.
        verboseLog = Boolean.parseBoolean(get("verboselog", "false"));
        eventsLog = Boolean.parseBoolean(get("eventslog", "false"));
        // A malformed number here throws out of load after the file is read, leaving the fields
        // after it at their defaults.
        userCommandMode = Integer.parseInt(get("usercommandmode", "0"));
        Latitude = Double.parseDouble(get("latitude", "0"));
        Longitude = Double.parseDouble(get("longitude", "0"));
        timeNtpServer = get("time.ntpserver", null);
        timeAutoUpdate = Boolean.parseBoolean(get("time.autoupdate", "false"));
        if (get("timezone", null) != null)
            timeZone = TimeZone.getTimeZone(get("timezone", null));
        // True when any of the three time keys is present, even with an empty value.
        timeConfigured = values.containsKey("timezone") || values.containsKey("time.autoupdate") || values.containsKey("time.ntpserver");
        httpBind = get("http.bind", "127.0.0.1");
        httpPort = Integer.parseInt(get("http.port", "8080"));
        mailServer = get("mail.server", null);
        mailUser = get("mail.user", null);
        mailPassword = get("mail.password", null);
        eventsJavaScript = get("events.javascript", null);
        eventsJavaScriptGlobalScope = Boolean.parseBoolean(get("events.javascript.globalscope", "false"));
        RootBackupDay = get("backup.day", null);
        // Split on ';' with blank entries dropped: "a; b;;c" gives [a, b, c]. Without the key the
        // field stays null from clear.
        if (get("backup.destinations", null) != null) {
            Vector<String> d = new Vector<String>();
            for (String s : get("backup.destinations", "").split(";"))
                if (!s.trim().isEmpty())
                    d.add(s.trim());
            RootBackupDestinations = d;
        }
        databaseCompact = get("database.compact", null);
        // An empty value counts as unset.
        if (databaseCompact != null && databaseCompact.isEmpty())
            databaseCompact = null;
    }

    /**
     * Splits on every comma: "hall, KNX, gw:3671, a=1, , b=2" gives name hall, type knx, address
     * gw port 3671 and options "a=1,b=2".
     */
    static void addIoServer(String value) {
        String[] p = value.split(",");
        String name = p[0].trim(), type = p.length > 1 ? p[1].trim().toLowerCase() : "";
        String address = p.length > 2 ? p[2].trim() : "";
        InetSocketAddress tcp = null;
        if (!address.isEmpty()) {
            // The last ':' separates the port; without a colon the port is the driver's
            // DEFAULTSOCKETPORT, or 0 when the driver has none.
            int colon = address.lastIndexOf(':');
            int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : ioMonitor.driverStaticInt(type, "DEFAULTSOCKETPORT", 0);
            tcp = new InetSocketAddress(colon > 0 ? address.substring(0, colon) : address, port);
        }
        StringBuilder options = new StringBuilder();
        for (int i = 3; i < p.length; i++)
            if (!p[i].trim().isEmpty())
                options.append(options.length() > 0 ? "," : "").append(p[i].trim());
        ioServersName.add(name);
        ioServersType.add(type);
        ioServersTCPAddress.add(tcp);
        ioServersOptions.add(options.toString());
        // Queue capacity comes from the driver's COMMANDSQUEUESIZE, 256 by default; each of the
        // five vectors receives one entry, so index i keeps naming the same server.
        ioQueueTx.add(new ArrayBlockingQueue<String>(ioMonitor.driverStaticInt(type, "COMMANDSQUEUESIZE", 256)));
    }
}
