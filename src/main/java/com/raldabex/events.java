/*
 * Maps a trigger to its configured list of I/O commands and sends each through SystemState.ioSet.
 * Trigger keys are upper-cased; TIME gets the current local minute appended and the sun triggers
 * the first numeric argument, so a bare TIME at 7:05 looks up TIME07:05 and SUNAZIMUTH with a =
 * 180 looks up SUNAZIMUTH180.
 */
package com.raldabex;

import java.text.SimpleDateFormat;
import java.util.Date;

// Rules from raldabex.ini: "event.<TRIGGER> = <server.dp>=<value>[; <server.dp>=<value> ...]".
// Triggers: USER<key>, IO<server.dp>, IOSTART[<n>|<name>], TIME<HH:MM>, SUNAZIMUTH<deg>, SUNELEVATION<deg>.
class events {
    static void eventsExec(String trigger, int a, int b, String param) {
        String key = trigger.toUpperCase();
        if (key.equals("TIME"))
            key += new SimpleDateFormat("HH:mm").format(new Date());
        else if (key.equals("SUNAZIMUTH") || key.equals("SUNELEVATION"))
            key += a;
        if (Configuration.eventsLog)
            raldabex.messageLog("Event: " + key + (param != null ? " = " + param : ""));
        run(Configuration.eventRules.get(key));
    }

    private static void run(String actions) {
        if (actions == null)
            return;
        // Each action is split at its first "=", so "plc.dp=a=b" sends value "a=b"; an action
        // without "=", or starting with one, is skipped.
        for (String action : actions.split(";")) {
            int eq = action.indexOf('=');
            if (eq > 0) {
                if (Configuration.eventsLog)
                    raldabex.messageLog("Event action: " + action.trim());
                SystemState.ioSet(action.substring(0, eq).trim(), action.substring(eq + 1).trim());
            }
        }
    }
}
