/*
 * Runs an external audio player on this machine and blocks until it exits, returning 0 on success
 * and -1 after logging a failure.
 */
package com.raldabex;

// Plays on this machine: sound files through aplay, text through espeak-ng; 0 played, -1 error
class AudioServer {
    static int file(String where, String path) {
        return (run(where, "aplay", "-q", path));
    }

    static int voice(String where, String voice, String text) {
        return (voice == null ? run(where, "espeak-ng", text) : run(where, "espeak-ng", "-v", voice, text));
    }

    /**
     * Merges stderr into stdout and reads all of it before waitFor, so a player that writes a lot
     * can't stall on a full pipe; where only labels the log line.
     */
    private static int run(String where, String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() == 0)
                return (0);
            raldabex.errorLog("Audio - " + cmd[0] + " failed [" + where + "]");
        } catch (Exception e) {
            raldabex.errorLog("Audio - " + cmd[0] + " not available [" + where + "] - " + e.getMessage());
        }
        return (-1);
    }
}
