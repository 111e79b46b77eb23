package com.raldabex;

// No audio nodes exist in this installation: requests are logged and refused.
class AudioServer {
    static int file(String where, String path) {
        raldabex.messageLog("Audio - no audio node [" + where + "]: " + path);
        return (-1);
    }

    static int voice(String where, String voice, String text) {
        raldabex.messageLog("Audio - no audio node [" + where + "]: " + voice + ": " + text);
        return (-1);
    }
}
