/*
 * Finds plug-in classes by scanning every "plugins" resource the class loader returns, whether a
 * jar or a directory. It keeps the classes that extend userBase and whose requiredDrivers() names
 * a configured I/O server type. Events reach them through reflective static-method calls. load()
 * clears and refills the shared list, so dispatch sees plug-ins only after it runs, and dispatch
 * walks a snapshot copy of the list.
 */
package com.raldabex;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;

// Configuration plug-ins: the classes of package "plugins" whose requiredDrivers() names a configured I/O server type
public class PluginsWrapper {
    /**
     * Ordered by sorted class name, so the alphabetically first loaded plug-in is the first asked
     * in interceptUserKeys.
     */
    static final List<Class<?>> plugins = new ArrayList<Class<?>>();
    /**
     * Maps a name to {code, object}; load() empties it, so registrations are lost on every reload.
     */
    static final Hashtable<String, Object[]> registered = new Hashtable<String, Object[]>();

    static synchronized void load() {
        plugins.clear();
        registered.clear();
        // A sorted set drops names found under more than one root and fixes the load order.
        TreeSet<String> names = new TreeSet<String>();
        try {
            Enumeration<URL> roots = PluginsWrapper.class.getClassLoader().getResources("plugins");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    // Entries in subpackages are included too, so "plugins/a/B.class" becomes
                    // "plugins.a.B".
                    for (JarEntry e : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries()))
                        if (e.getName().startsWith("plugins/") && e.getName().endsWith(".class"))
                            names.add(e.getName().replace('/', '.').replace(".class", ""));
                } else
                    listClasses(new File(root.toURI()), "plugins", names);
            }
        } catch (Exception e) {
            // A failure here ends the scan, but names already gathered are still loaded below.
            raldabex.errorLog("Plug-ins - " + e);
        }
        for (String name : names) {
            // Nested classes are skipped; only top-level classes can be plug-ins.
            if (name.contains("$"))
                continue;
            try {
                Class<?> c = Class.forName(name);
                if (!userBase.class.isAssignableFrom(c))
                    continue;
                // getMethod needs a public requiredDrivers, and invoke(null) needs it static; a
                // missing method, non-String result or null is caught and logged below.
                String required = (String) c.getMethod("requiredDrivers").invoke(null);
                // Each listed type is trimmed and lower-cased, so " Modbus" matches "modbus"; the
                // break stops a class being added once per matching type.
                for (String type : required.split(","))
                    if (Configuration.ioServersType.contains(type.trim().toLowerCase())) {
                        plugins.add(c);
                        raldabex.messageLog("Plug-in loaded: " + c.getSimpleName());
                        break;
                    }
            } catch (Throwable e) {
                raldabex.errorLog("Plug-in not loaded: " + name + " - " + e);
            }
        }
    }

    private static void listClasses(File dir, String pkg, TreeSet<String> names) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isDirectory())
                listClasses(files[i], pkg + "." + files[i].getName(), names);
            else if (files[i].getName().endsWith(".class"))
                names.add(pkg + "." + files[i].getName().replace(".class", ""));
    }

    /**
     * Methods match on name, argument count and being static, not on parameter types. If a match
     * throws, the next match is tried, and null means none matched or all failed. setAccessible
     * lets non-public methods be called.
     */
    private static Object invoke(Class<?> plugin, String method, Object... args) {
        for (Method m : plugin.getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers()))
                try {
                    m.setAccessible(true);
                    return (m.invoke(null, args));
                } catch (Throwable e) {
                    raldabex.errorLog("Plug-in " + plugin.getSimpleName() + "." + method + "() - " + (e.getCause() != null ? e.getCause() : e));
                }
        return (null);
    }

    // an event for every plug-in that has it
    static void call(String method, Object... args) {
        for (Class<?> plugin : new ArrayList<Class<?>>(plugins))
            invoke(plugin, method, args);
    }

    // a user click (fields == null) or form submit: the first plug-in that answers takes it
    static String interceptUserKeys(String session, String user, String cmd, String param, HashMap<String, String> fields) {
        for (Class<?> plugin : new ArrayList<Class<?>>(plugins)) {
            // Any non-null return counts as an answer and is turned into a string.
            Object r = fields == null ? invoke(plugin, "userCommand", session, user, cmd, param) : invoke(plugin, "userSubmit", session, user, cmd, fields);
            if (r != null)
                return (r.toString());
        }
        return (null);
    }

    static void register(String name, int code, Object obj) {
        // The code is boxed to an Integer, and a later call with the same name replaces the
        // earlier entry.
        registered.put(name, new Object[] { code, obj });
    }
}
