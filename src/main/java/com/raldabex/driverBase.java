/*
 * Base class for I/O drivers: the lifecycle methods (init, loop, end, command, user, hearbeat) are
 * defaults for subclasses to override. The protected helpers forward to SystemState, util,
 * raldabex and other services. Most I/O, device and UI helpers prefix identifiers with the driver
 * name plus a dot. That name is set by the protected init(name), which also binds ioqtx, the
 * command queue that commandPoll reads. Some registration hooks act only for specific driver
 * classes, matched by canonical class name, and do nothing for any other subclass.
 */
package com.raldabex;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class driverBase {
    /**
     * Placeholders until init(name) runs; helpers called earlier would use the "_NOTSET_." prefix.
     */
    private String driverName = "_NOTSET_", driverNamePrefix = "_NOTSET_.";
    protected static final int LIGHT = 1;
    protected static final int AUTOM = 2;
    protected static final int DIMMER = 11;
    protected static final int BINARY = 100;
    /**
     * Bound in init(name) to the queue at the same index as this driver's name in
     * Configuration.ioServersName. Until then it is null, so commandPoll catches the resulting
     * exception and returns null.
     */
    ArrayBlockingQueue<String> ioqtx;

    protected boolean init(String name) {
        driverName = new String(name);
        driverNamePrefix = driverName + ".";

        ioqtx = Configuration.ioQueueTx.elementAt(Configuration.ioServersName.indexOf(name));

        // Always returns false; subclasses call this overload only for its side effects.
        return (false);
    }

    // the driver's life, run by ioMonitor: loop() runs only if init() returned true
    public boolean init(String name, HashMap<String, String> config) {
        return (false);
    }

    public boolean loop() throws Exception {
        return (false);
    }

    public boolean end() {
        return (true);
    }

    public void command(String name, String value) {
    }

    // a user click or submit; a non-empty result stops its propagation
    public String user(String session, String user, String id, HashMap<String, String> fields) {
        // An empty string means not handled, which lets the event propagate.
        return ("");
    }

    public String getName() {
        return (driverName);
    }

    // main loop heartbeat of the drivers registered through registerMainLoopHeartbeat
    public void hearbeat() {
    }

    protected void enableSystemtopoDiscovery() {
        Configuration.systemtopoDiscovery = true;
    }

    protected boolean haActiveState() {
        return (SystemState.haActiveStateGet());
    }

    protected long getNextSunrise(long now, boolean withoffset) {
        return (util.getNextSunrise(now, withoffset));
    }

    protected long getNextSunset(long now, boolean withoffset) {
        return (util.getNextSunset(now, withoffset));
    }

    protected void ioSet(String name, String value) {
        // Example: for a driver named "drv", ioSet("lamp", "1") targets "drv.lamp". The ioWrite
        // variants, deviceSet and uiSet prefix their names the same way.
        SystemState.ioSet(driverNamePrefix + name, value);
    }

    protected void ioWrite(String name, String value) {
        SystemState.ioWrite(driverNamePrefix + name, value);
    }

    protected void ioWriteNoLog(String name, String value) {
        SystemState.ioWriteNoLog(driverNamePrefix + name, value);
    }

    protected void ioWriteNoEvents(String name, String value) {
        SystemState.ioWriteNoEvents(driverNamePrefix + name, value);
    }

    protected void ioWriteNoEventsNoLog(String name, String value) {
        SystemState.ioWriteNoEventsNoLog(driverNamePrefix + name, value);
    }

    protected void ioWriteForced(String name, String value) {
        SystemState.ioWriteForced(driverNamePrefix + name, value);
    }

    protected void ioWriteForcedNoLog(String name, String value) {
        SystemState.ioWriteForcedNoLog(driverNamePrefix + name, value);
    }

    protected void deviceSet(int function, String device, String state, String comment) {
        // The first argument passed to SystemState.deviceSet is always false here.
        SystemState.deviceSet(false, function, driverNamePrefix + device, state, comment);
    }

    protected void uiClear(String session) {
        // Only ids get the prefix; the session is passed as is.
        SystemState.uiClear(session);
    }

    protected void uiSet(String session, String id, String attr, String value) {
        SystemState.uiSet(session, driverNamePrefix + id, attr, value);
    }

    protected void uiSet(String id, String attr, String value) {
        SystemState.uiSet(driverNamePrefix + id, attr, value);
    }

    protected void messageLog(String message) {
        raldabex.messageLog(message);
    }

    protected void errorLog(String message) {
        raldabex.errorLog(message);
    }

    protected void fileLog(String pathname, String message) {
        util.fileLog(pathname, message);
    }

    protected boolean isVerboseLog() {
        return (Configuration.verboseLog);
    }

    protected void sleep(long millis) {
        try {
            // Interruption is swallowed: the method returns early, and Thread.sleep has already
            // cleared the interrupt flag.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    protected void sleepNano(long nanos) {
        try {
            // Converts to whole milliseconds by truncation: 1,500,000 ns sleeps 1 ms, and anything
            // under 1,000,000 ns sleeps 0 ms.
            Thread.sleep(nanos / 1000000);
        } catch (Exception e) {
        }
    }

    protected String readComm(String portName, int len) {
        return (util.readComm(portName, len));
    }

    protected byte[] readCommBytes(String portName, int len) {
        return (util.readCommBytes(portName, len));
    }

    protected int writeComm(String portName, String data) {
        return (util.writeComm(portName, data));
    }

    protected int writeCommBytes(String portName, byte[] data) {
        return (util.writeCommBytes(portName, data));
    }

    protected void closeComm(String portName) {
        util.closeComm(portName);
    }

    protected String varGet(String name) {
        // Variables are global, so the name is passed without the driver prefix.
        return (SystemState.varGet(name));
    }

    protected void varSet(String name, String value) {
        SystemState.varSet(name, value);
    }

    protected int sendMail(String to, String from, String subject, String body) {
        try {
            String[] ta = to.split("@");

            // The check needs exactly one "@" and a domain of at least four characters, as in
            // "b.ca". A failed check or a null body returns -1 without sending, and a null
            // recipient throws inside the try and also ends in -1.
            if (ta.length != 2 || ta[1].length() < 4 || body == null) // at least "a@b.ca"
                return (-1);

            Vector<String> bv = new Vector<String>();

            // Wraps the single body string in a one-element vector so both overloads end in the
            // same util.sendMail call.
            bv.add(body);

            return (util.sendMail(to, from, subject, bv));

        } catch (Exception e) {
        }

        return (-1);
    }

    protected int sendMail(String to, String from, String subject, Vector<String> body) {
        try {
            String[] ta = to.split("@");

            if (ta.length != 2 || ta[1].length() < 4 || body == null) // at least "a@b.ca"
                return (-1);

            return (util.sendMail(to, from, subject, body));
        } catch (Exception e) {
        }

        return (-1);
    }

    protected void user(String name, String param) {
        try {
            // A null result from the plugin interceptor means no plugin consumed the key, so the
            // command is dispatched. Configuration.userCommandMode picks which user.userCommand
            // arity is called, with virtualRemote for any other mode, and userCode.userCommand
            // runs afterwards in each dispatched case.
            if (PluginsWrapper.interceptUserKeys(null, null, name, param, null) == null) {
                switch (Configuration.userCommandMode) {
                    case 1:
                        user.userCommand(name, param);
                        break;
                    case 2:
                        user.userCommand(null, name, param);
                        break;
                    case 3:
                        user.userCommand(null, null, name, param);
                        break;
                    default:
                        user.virtualRemote(name, param); //behave like a virtual remote
                        break;
                }

                userCode.userCommand(null, null, name, param);
            }
        } catch (Exception e) {
            // The return skips the USER events below. When a plugin intercepts the key, dispatch
            // is skipped but those events still fire.
            errorLog("user command " + name + " error: " + e);
            return;
        }

        // finally, apply events
        events.eventsExec("USER" + name, 0, 0, param);
    }

    // play audio file on a node
    protected int audioPlay(String where, File file) {
        try {
            // The canonical path resolves relative parts and links before the audio server
            // receives it; any exception gives -1.
            return (AudioServer.file(where, file.getCanonicalPath()));
        } catch (Exception e) {
        }

        return (-1);
    }

    // play voice text-to-speech
    protected int audioPlay(String where, String voice, String text) {
        return (AudioServer.voice(where, voice, text));
    }

    // set local date and time ; month = 1->12
    protected boolean dateSet(int year, int month, int day, int hour, int minute, int second) {
        return (SystemTime.execDate(year, month, day, hour, minute, second));
    }

    protected static String urlGet(String url, String user, String password) {
        try {
            HttpResponse r;

            // A code of -1 from util is treated as failure and mapped to null.
            if ((r = util.httpGet(new URL(url), user, password)).code == -1)
                return (null);

            // Example: a 200 response with body "ok" returns "200:ok", so callers split at the
            // first colon to get the status.
            return (r.code + ":" + r.content); // check on code must be done by caller
        } catch (Exception e) {
        }

        return (null);
    }

    protected static String urlPost(String url, String contenttype, String data, String user, String password) {
        try {
            HttpResponse r;

            if ((r = util.httpPostRead(new URL(url), contenttype, data, user, password)).code == -1)
                return (null);

            return (r.code + ":" + r.content); // check on code must be done by caller
        } catch (Exception e) {
        }

        return (null);
    }

    protected String commandPoll(int millis) {
        try {
            // A positive millis waits up to that long for a command, while zero or negative polls
            // once without waiting. In both cases null means no command was available.
            if (millis > 0)
                return (ioqtx.poll(millis, TimeUnit.MILLISECONDS)); //wait
            else
                return (ioqtx.poll()); //nowait
        } catch (Exception e) {
            return (null);
        }
    }

    // raldabex hard exit request
    protected void exit() {
        // Only sets the shared flag and returns at once.
        SystemState.exitRequest = true;
    }

    // I/O limits reservation request
    protected int ioLimitsReservationRequest(int n) {
        return (raldabex.ioLimitsReservationRequest(n));
    }

    // register a Heartbeat hook in main loop for synchronization tasks
    protected void registerMainLoopHeartbeat(boolean register) {
        String className = getClass().getCanonicalName();

        // Only the three listed driver classes, matched by canonical class name, can register; a
        // call from any other subclass does nothing.
        if (className.equals("drivers.ionopimax.Driver") ||
                className.equals("drivers.strato.Driver") ||
                className.equals("drivers.stratopimax.Driver"))

            if (register)
                raldabex.registerMainLoopHeatbeatHook(this);
            else
                raldabex.unregisterMainLoopHeatbeatHook(this);
    }

    // register DualFS mirror on sync hook
    protected void registerDualFSSync(boolean register) {
        String className = getClass().getCanonicalName();

        if (className.equals("drivers.ionopimax.Driver") ||
                className.equals("drivers.strato.Driver")) {
            if (register)
                DualFSTools.registerHook(this);
            else
                DualFSTools.unregisterHook(this);
        } else if (className.equals("drivers.stratopimax.Driver")) {
            // This class registers with an extra argument of 1, unlike the two classes above.
            if (register)
                DualFSTools.registerHook(this, 1);
            else
                DualFSTools.unregisterHook(this);
        }
    }

    // register duelux controller download hooks
    protected void registerDueluxHook(String key, Object server, boolean register) {
        String className = getClass().getCanonicalName();

        // Only one driver class can register these hooks; calls from any other subclass are
        // ignored.
        if (className.equals("drivers.duelux.Driver")) {
            if (register)
                HTTPServer.registerDueluxHook(key, server);
            else
                HTTPServer.unregisterDueluxHook(key);
        }
    }

    // register duelux controller download (special raw mode)
    protected void registerDueluxFxpXtHook(String key, Object server) {
        String className = getClass().getCanonicalName();

        // Registration only; this class offers no matching unregister call for this hook.
        if (className.equals("drivers.duelux.Driver"))
            HTTPServer.registerDueluxFxpXtHook(key, server);
    }
}
