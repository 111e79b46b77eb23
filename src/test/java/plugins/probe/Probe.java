package plugins.probe;

import java.util.HashMap;
import java.util.Vector;

import com.raldabex.userBase;

// A plug-in for the platform tests: records the IO events it gets and answers its own user keys
public class Probe extends userBase {
    public static final Vector<String> events = new Vector<String>();

    public static String requiredDrivers() {
        return "SIASERVER";
    }

    public static void IOEvent(String name, String value) {
        events.add(name + "=" + value);
    }

    public static String userCommand(String session, String uid, String cmd, String param) {
        return cmd.startsWith("__raldabex__probe.") ? "!page:probe" : null;
    }

    public static String userSubmit(String session, String uid, String cmd, HashMap<String, String> fields) {
        return cmd.startsWith("__raldabex__probe.") ? "!" + fields.get("a") : null;
    }
}
