/*
 * Dispatches each platform event to up to three handlers in turn: a public static method of the
 * user class with the same name and argument count, the plug-ins through PluginsWrapper for the
 * startup and I/O events, and a function in the optional JavaScript events file. init loads that
 * file: it scans it for top-level functions, builds a ScriptFunction for each whose id keys the
 * function table, checks the script on a test engine, and only then installs the new engine and
 * table. Each event method passes a fixed id, and js calls the script function registered under
 * it, or nothing.
 */
package com.raldabex;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.script.Invocable;

// User events: the site's user class, the plug-ins and the JavaScript events file
public class userCode {
    /**
     * Replaced whole by init; js reads it once into a local.
     */
    private static ScriptEngineBundle bundle = null;
    private static final Hashtable<Integer, String> functions = new Hashtable<Integer, String>(); // ScriptFunction id -> JS name

    // the object the script sees as "raldabex"
    public static class Bridge {
        public void ioSet(String name, String value) { SystemState.ioSet(name, value); }
        public String ioGet(String name) { return (SystemState.ioGet(name)); }
        public String varGet(String name) { return (SystemState.varGet(name)); }
        public void varSet(String name, String value) { SystemState.varSet(name, value); }
        public void uiSet(String session, String id, String attr, String value) { SystemState.uiSet(session, id, attr, value); }
        public void messageLog(String message) { raldabex.messageLog(message); }
        public void errorLog(String message) { raldabex.errorLog(message); }
    }

    /**
     * With no events file configured, script events are turned off. A relative path is taken under
     * home. A failure before the table swap leaves the previous script and functions in place; a
     * function whose ScriptFunction cannot be built is logged and left out while the rest load.
     */
    static synchronized void init() {
        if (Configuration.eventsJavaScript == null) {
            bundle = null;
            functions.clear();
            return;
        }
        File file = new File(Configuration.eventsJavaScript);
        if (!file.isAbsolute())
            file = new File(Configuration.home, Configuration.eventsJavaScript);
        try {
            String script = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Hashtable<Integer, String> found = new Hashtable<Integer, String>();
            for (String[] f : topLevelFunctions(script)) {
                // "a, b" gives {"a", "b"}; an empty list gives no parameters.
                String[] params = f[2].trim().isEmpty() ? new String[0] : f[2].split("\\s*,\\s*");
                try {
                    ScriptFunction sf = new ScriptFunction(f[0], file.getName(), Integer.parseInt(f[1]), params, f[3]);
                    found.put(sf.id, f[0]);
                } catch (Exception e) {
                    raldabex.errorLog("JavaScript " + file.getName() + ":" + f[1] + " - " + e.getMessage() + ": " + f[0] + "(" + f[2].trim() + ")");
                }
            }
            ScriptEngineBundle b = new ScriptEngineBundle();
            b.engineTest.eval(script); // check the script before it replaces the running one
            // Put before eval so top-level script code can already use raldabex.
            b.engine.put("raldabex", new Bridge());
            b.engine.eval(script);
            functions.clear();
            functions.putAll(found);
            bundle = b;
            raldabex.messageLog("JavaScript events loaded: " + file.getName() + " (" + found.size() + " functions)");
        } catch (Throwable e) {
            raldabex.errorLog("JavaScript events not loaded: " + file + " - " + e.getMessage());
        }
    }

    // {name, line, params, body} of each function declared at the top level
    static List<String[]> topLevelFunctions(String s) {
        List<String[]> list = new ArrayList<String[]>();
        int depth = 0, line = 1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n')
                line++;
            else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/')
                i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i) - 1;
            else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                // An unclosed comment runs to the end of the text, and the jump then ends the
                // scan.
                int end = s.indexOf("*/", i + 2) < 0 ? s.length() : s.indexOf("*/", i + 2);
                line += s.substring(i, end).split("\n", -1).length - 1;
                i = end + 1;
            } else if (c == '"' || c == '\'') {
                // A backslash skips the character after it, so an escaped quote does not end the
                // string.
                for (i++; i < s.length() && s.charAt(i) != c; i++)
                    if (s.charAt(i) == '\\')
                        i++;
            } else if (c == '{')
                depth++;
            else if (c == '}')
                depth--;
            else if (depth == 0 && s.startsWith("function", i) && (i == 0 || !Character.isJavaIdentifierPart(s.charAt(i - 1)))) {
                // Without a parameter list and an opening brace after it, scanning stops for the
                // rest of the text.
                int open = s.indexOf('(', i), close = s.indexOf(')', open + 1), brace = s.indexOf('{', close + 1);
                if (open < 0 || close < 0 || brace < 0)
                    break;
                String name = s.substring(i + 8, open).trim();
                if (name.isEmpty())
                    continue;
                // The body's end is found by its own brace count from the opening brace; when
                // unbalanced it runs to the end of the text.
                int d = 0, end = brace;
                for (; end < s.length(); end++)
                    if (s.charAt(end) == '{')
                        d++;
                    else if (s.charAt(end) == '}' && --d == 0)
                        break;
                list.add(new String[] { name, String.valueOf(line), s.substring(open + 1, close), s.substring(brace + 1, Math.min(end, s.length())) });
                // Adds the newlines inside the function, since the jump to its end skips the
                // per-character count.
                line += s.substring(i, Math.min(end, s.length())).split("\n", -1).length - 1;
                i = end;
            }
        }
        return (list);
    }

    /**
     * Does nothing without a loaded script or a function for id. Calls on one engine are
     * serialised by locking it, and script exceptions are logged.
     */
    private static void js(int id, Object... args) {
        ScriptEngineBundle b = bundle;
        String name = functions.get(id);
        if (b == null || name == null)
            return;
        try {
            synchronized (b) {
                ((Invocable) b.engine).invokeFunction(name, args);
            }
        } catch (Throwable e) {
            raldabex.errorLog("JavaScript exception in " + name + "() - " + e.getMessage());
        }
    }

    // optional static event methods of the site's user class
    private static void user(String method, Object... args) {
        // Every public method of that name and argument count is called, inherited ones included;
        // with a null target only static methods can succeed, and a failure is logged.
        for (Method m : user.class.getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length)
                try {
                    m.invoke(null, args);
                } catch (Throwable e) {
                    raldabex.errorLog("Exception in user event call: " + method + "() - " + e);
                }
    }

    static void StartupEvent() {
        user("StartupEvent");
        PluginsWrapper.call("StartupEvent");
        js(1);
    }

    static void IOStartupEvent(int ioIndex) {
        user("IOStartupEvent", ioIndex);
        PluginsWrapper.call("IOStartupEvent", ioIndex);
        js(4, ioIndex);
    }

    static void IOEvent(String name, String value) {
        user("IOEvent", name, value);
        PluginsWrapper.call("IOEvent", name, value);
        js(9, name, value);
    }

    /**
     * Time, sun position and scheduler events go to the user class and script only, not to the
     * plug-ins.
     */
    static void TimeEvent(long time) {
        user("TimeEvent", time);
        js(5, time);
    }

    static void SunPositionEvent(int azimuth, int elevation) {
        user("SunPositionEvent", azimuth, elevation);
        js(6, azimuth, elevation);
    }

    static void SchedulerEvent(String group, String name) {
        user("SchedulerEvent", group, name);
        js(24, group, name);
    }

    /**
     * User commands reach only the script, as function id 26.
     */
    static void userCommand(String session, String user, String name, String param) {
        js(26, session, user, name, param);
    }
}
