package com.raldabex;

// Base of the configuration plug-ins, and the platform's services for user code and drivers
public class userBase {
    public static void messageLog(String message) {
        raldabex.messageLog(message);
    }

    public static void errorLog(String message) {
        raldabex.errorLog(message);
    }

    public static void uiSet(String id, String attr, String value) {
        SystemState.uiSet(id, attr, value);
    }

    public static void uiSet(String session, String id, String attr, String value) {
        SystemState.uiSet(session, id, attr, value);
    }

    public static String uiGet(String id, String attr) {
        return (SystemState.uiGet(id, attr));
    }

    public static String uiGet(String session, String id, String attr) {
        return (SystemState.uiGet(session, id, attr));
    }

    public static String ioGet(String name) {
        return (SystemState.ioGet(name));
    }

    public static String varGet(String name) {
        return (SystemState.varGet(name));
    }

    public static void varSet(String name, String value) {
        SystemState.varSet(name, value);
    }
}
