// Stand-in for the SSH server of a remote Iono Pi / Iono Pi Max / Strato Pi Max board (SSHutil, the
// drivers' remote kernel mode). Listens on 127.0.0.2 (the drivers take 127.0.0.1 as local mode) with
// password login and the older algorithms ganymed-ssh2 speaks; runs each exec request with /bin/sh -c in
// the Board folder, where the board's /sys is <root>/sys (paths rewritten both ways) and sudo is the
// board's refusing stand-in; cat gives each file as one line (as sysfs does); SCP uploads land under <root> (the board's /).
// Run: BoardSshServer <root> <port> <user> <password> [flipSeconds]
package gpiolares;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class BoardSshServer {
    public static final String HOST = "127.0.0.2";

    public static SshServer start(Board board, int port, String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        sshd.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
        sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(board.root));
        sshd.setCommandFactory(new ScpCommandFactory.Builder()
                .withDelegate((channel, command) -> new Exec(board, command)).build());
        sshd.start();
        return sshd;
    }

    // one exec request: /bin/sh -c <command> with /sys mapped to the board folder
    static class Exec implements Command, Runnable {
        private final Board board;
        private final String command;
        private OutputStream out, err;
        private ExitCallback exit;
        private Process process;

        Exec(Board board, String command) {
            this.board = board;
            this.command = command;
        }

        public void setInputStream(InputStream in) {
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) throws IOException {
            String root = board.root.toString();
            // as a sysfs attribute, each file reads as one line ending in a newline
            String cmd = "cat() { for f in \"$@\"; do if [ -f \"$f\" ]; then printf '%s\\n' \"$(command cat -- \"$f\")\"; "
                    + "else command cat \"$f\"; fi; done; }; " + command.replaceAll("(^|[\\s\"';])/sys/", "$1" + Matcher.quoteReplacement(root) + "/sys/");
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd).directory(board.root.toFile());
            pb.environment().put("PATH", root + "/bin:" + System.getenv("PATH"));
            process = pb.start();
            process.getOutputStream().close();
            new Thread(this).start();
        }

        public void run() {
            int code = -1;
            try {
                Thread errPump = new Thread(() -> pump(process.getErrorStream(), err));
                errPump.start();
                pump(process.getInputStream(), out);
                errPump.join();
                code = process.waitFor();
            } catch (Exception e) {
            }
            exit.onExit(code);
        }

        // copies the lines back with the board folder taken out of the paths
        private void pump(InputStream in, OutputStream to) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    to.write((line.replace(board.root.toString(), "") + "\n").getBytes(StandardCharsets.UTF_8));
                    to.flush();
                }
            } catch (IOException e) {
            }
        }

        public void destroy(ChannelSession channel) {
            if (process != null)
                process.destroy();
        }
    }

    public static void main(String[] args) throws Exception {
        Board board = new Board(Paths.get(args[0]));
        board.start();
        start(board, Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("board SSH server on " + HOST + ":" + args[1] + ", board folder " + board.root);
        Board.play(board, args.length > 4 ? Integer.parseInt(args[4]) : 10);
    }
}
