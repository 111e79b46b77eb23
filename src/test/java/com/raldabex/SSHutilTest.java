/*
 * Starts an SSH server over a board folder and checks SSHutil against it: a wrong password gives
 * no connection, a command runs in a given remote folder and returns its output lines, and an
 * upload lands under the board root.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gpiolares.Board;
import gpiolares.BoardSshServer;

class SSHutilTest {
    @TempDir
    Path dir;

    @Test
    void passwordLoginExecAndScpUpload() throws Exception {
        Board board = new Board(dir.resolve("board"));
        SshServer sshd = BoardSshServer.start(board, 18524, "pi", "raspberry");
        try {
            // connect returns null when the password is refused.
            assertNull(new SSHutil().connect("127.0.0.2", 18524, "pi", "wrong"));
            SSHutil ssh = new SSHutil();
            assertNotNull(ssh.connect("127.0.0.2", 18524, "pi", "raspberry"));
            // 2>&1 folds the error for the missing file into the output, so both lines come back
            // in order.
            assertArrayEquals(new String[] {"4500", "cat: nothere: No such file or directory"},
                    ssh.execToStringArray("/sys/devices/virtual/stratopimax", "cat fan/temp_off nothere 2>&1", 3));
            // only files below the working folder are sent
            Path f = Files.writeString(Path.of("target", "scp-upload.txt"), "upload\n");
            assertTrue(ssh.put(f.toString(), "/bin/scp-upload.txt"));
            assertEquals("upload\n", Files.readString(board.root.resolve("bin/scp-upload.txt")));
            // /etc/hostname lies outside the working folder, so nothing is sent.
            assertFalse(ssh.put("/etc/hostname", "/bin/hostname"));
            ssh.disconnect();
        } finally {
            // stop(true) ends the server at once, including when an assertion has failed.
            sshd.stop(true);
        }
    }
}
