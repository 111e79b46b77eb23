package com.raldabex;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class raldabex {
    static int OS = 0; // 1 Linux, 2 other Unix
    private static final Set<driverBase> heartbeatHooks = new CopyOnWriteArraySet<driverBase>();
    static final Vector<ioMonitor> monitors = new Vector<ioMonitor>();
    static UserTimeCallServer timeServer = null;
    static final Hashtable<String, SchedulerServer> schedulers = new Hashtable<String, SchedulerServer>();
    private static final SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static long lastRootBackup = 0, lastCompact = 0;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "raldabex.ini");
        while (!SystemState.exitRequest) {
            Thread.sleep(1000);
            long now = System.currentTimeMillis();
            boolean alive = timeServer == null || now - timeServer.heartbeat < 120000;
            for (SchedulerServer s : schedulers.values())
                alive &= s.quit || now - s.heartbeat < 120000;
            if (alive)
                for (driverBase d : heartbeatHooks)
                    try {
                        d.hearbeat();
                    } catch (Throwable e) {
                        errorLog("Exception in heartbeat hook: " + e);
                    }
            for (ioMonitor m : monitors)
                if (m.heartbeat != 0 && now - m.heartbeat > 120000 && now - m.heartbeat < 121000)
                    errorLog("ioMonitor - no heartbeat [" + m.name + "]");
        }
        stop();
        System.exit(0);
    }

    public static synchronized void start(String iniPath) throws Exception {
        String os = System.getProperty("os.name").toLowerCase();
        OS = os.contains("linux") ? 1 : (os.contains("mac") || os.contains("bsd") || os.contains("sunos")) ? 2 : 0;
        SystemState.reset();
        Configuration.load(new File(iniPath));
        new File(Configuration.home, "logs").mkdirs();
        new File(Configuration.home, "data").mkdirs();
        SystemState.varsLoad();
        messageLog("RALDABEX starting: " + new File(iniPath).getAbsolutePath());
        if (Configuration.timeConfigured && OS == 1) {
            SystemTime.clockSourcePatch();
            SystemTime.execTimeZone(Configuration.timeZone);
            SystemTime.networkUpdateService(Configuration.timeAutoUpdate);
            if (Configuration.timeAutoUpdate)
                SystemTime.execNtpdate();
        }
        PluginsWrapper.load();
        userCode.init();
        userCode.StartupEvent();
        for (int i = 0; i < Configuration.ioServersName.size(); i++) {
            ioMonitor m = new ioMonitor(i);
            monitors.add(m);
            m.start();
        }
        if (timeServer == null) {
            timeServer = new UserTimeCallServer();
            timeServer.setDaemon(true);
            timeServer.start();
        }
        for (String group : Configuration.schedulerGroups.keySet()) {
            SchedulerServer s = new SchedulerServer(group);
            schedulers.put(group, s);
            s.setDaemon(true);
            s.start();
        }
        HTTPServer.start(Configuration.httpBind, Configuration.httpPort);
    }

    public static synchronized void stop() {
        for (ioMonitor m : monitors)
            m.quit = true;
        for (ioMonitor m : monitors)
            try {
                m.interrupt();
                m.join(15000);
            } catch (InterruptedException e) {
            }
        monitors.clear();
        for (SchedulerServer s : schedulers.values())
            s.quit = true;
        schedulers.clear();
        HTTPServer.shutdown();
        SystemState.raldabexDatabaseCheckPoint();
        heartbeatHooks.clear();
        messageLog("RALDABEX stopped");
    }

    private static void log(String file, String line) {
        synchronized (stamp) {
            logFile(file, line);
        }
    }

    private static void logFile(String file, String line) {
        try (FileWriter w = new FileWriter(new File(new File(Configuration.home, "logs"), file), true)) {
            w.write(line + "\n");
        } catch (Exception e) {
        }
    }

    private static String now() {
        synchronized (stamp) {
            return (stamp.format(new Date()));
        }
    }

    public static void messageLog(String message) {
        String line = now() + " " + message;
        System.out.println(line);
        log("raldabex.log", line);
    }

    public static void errorLog(String message) {
        String line = now() + " ERROR " + message;
        System.err.println(line);
        log("raldabex.log", line);
    }

    public static void securityLog(String message) {
        log("security.log", now() + " " + message);
        messageLog("SECURITY " + message);
    }

    // I/O licence pool: no licence exists here, so nothing is granted and nothing is available
    static int ioLimitsReservationRequest(int n) {
        return (0);
    }

    static void registerMainLoopHeatbeatHook(driverBase driver) {
        heartbeatHooks.add(driver);
    }

    static void unregisterMainLoopHeatbeatHook(driverBase driver) {
        heartbeatHooks.remove(driver);
    }

    // "database.compact = HH:MM": true once a day at that minute
    static boolean databaseCompactTimeCheck() {
        if (Configuration.databaseCompact == null || !atTime(Configuration.databaseCompact, lastCompact))
            return (false);
        lastCompact = System.currentTimeMillis();
        return (true);
    }

    // "backup.day = <day of week 1-7 or *>[ HH:MM]"
    static boolean rootBackupTimeCheck() {
        String[] p = Configuration.RootBackupDay.trim().split("\\s+");
        Calendar c = Calendar.getInstance();
        if (!p[0].equals("*") && Integer.parseInt(p[0]) != c.get(Calendar.DAY_OF_WEEK))
            return (false);
        if (!atTime(p.length > 1 ? p[1] : "00:00", lastRootBackup))
            return (false);
        lastRootBackup = System.currentTimeMillis();
        return (true);
    }

    private static boolean atTime(String hhmm, long last) {
        Calendar c = Calendar.getInstance();
        String[] t = hhmm.trim().split(":");
        return (c.get(Calendar.HOUR_OF_DAY) == Integer.parseInt(t[0]) && c.get(Calendar.MINUTE) == Integer.parseInt(t[1])
                && System.currentTimeMillis() - last > 120000);
    }

    // copy the data folder into each destination
    @SuppressWarnings("unchecked")
    static void rootBackup() {
        Vector<String> dest = Configuration.RootBackupDestinations instanceof Vector ? (Vector<String>) Configuration.RootBackupDestinations
                : new Vector<String>(java.util.List.of(Configuration.RootBackupDestinations.toString()));
        File data = new File(Configuration.home, "data");
        for (String d : dest)
            try {
                File to = new File(d, "data_backup");
                to.mkdirs();
                File[] files = data.listFiles();
                for (int i = 0; files != null && i < files.length; i++)
                    if (files[i].isFile())
                        java.nio.file.Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                messageLog("Backup done: " + to);
            } catch (Exception e) {
                errorLog("Backup failed: " + d + " - " + e);
            }
    }
}
