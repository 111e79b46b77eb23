package com.raldabex;

// Site-specific user code: replace this class to handle user commands and events.
public class user {
    public static void userCommand(String name, String param) {
    }

    public static void userCommand(String session, String name, String param) {
    }

    public static void userCommand(String session, String user, String name, String param) {
    }

    public static void virtualRemote(String name, String param) {
    }
}
