// Stand-in for the Iono Pi, Iono Pi Max and Strato Pi Max boards: their kernel modules' /sys trees
// (devices/virtual/ionopi|ionopimax|stratopimax, the 1-Wire bus, the CPU thermal zone) as plain files
// under <root>/sys, with the permission modes the drivers look for over SSH (0440 read-only, 0660
// read-write, 0220 write-only). The stand-in plays the boards: it flips inputs (set(), or every
// <flipSeconds> from main), reads the outputs back as the drivers write them (logged), turns the
// Iono Pi Max watchdog heartbeat "F" into a toggled 0/1 and takes the Strato Pi Max heartbeat "1".
// The drivers reach it through their "sysroot" option (<root>/sys), or over SSH through BoardSshServer.
// Run: Board <root> [flipSeconds]
package gpiolares;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Board extends Thread {
    public final Path root;
    public final Path sys;
    public final AtomicInteger ionopimaxHeartbeats = new AtomicInteger();
    public final AtomicInteger stratopimaxHeartbeats = new AtomicInteger();
    private final Map<Path, String> lastValues = new LinkedHashMap<>();
    private volatile boolean quit = false;

    public Board(Path root) throws IOException {
        this.root = root.toAbsolutePath();
        this.sys = this.root.resolve("sys");
        setDaemon(true);
        String io = "devices/virtual/ionopi/";
        file(io + "led/status", "660", "0");
        for (int i = 1; i <= 4; i++) file(io + "relay/o" + i, "660", "0");
        for (int i = 1; i <= 3; i++) file(io + "open_coll/oc" + i, "660", "0");
        for (int i = 1; i <= 6; i++) {
            file(io + "digital_in/di" + i, "440", "0");
            // Debounce times are only stored; set() changes an input at once, whatever they hold.
            file(io + "digital_in/di" + i + "_deb_on_ms", "660", "50");
            file(io + "digital_in/di" + i + "_deb_off_ms", "660", "50");
        }
        for (int i = 1; i <= 4; i++) file(io + "analog_in/ai" + i + "_raw", "440", i <= 2 ? "683" : "6897"); // about 5 V
        file(io + "wiegand/w1_enabled", "660", "0");
        file(io + "wiegand/w2_enabled", "660", "0");
        file(io + "wiegand/w1_data", "440", "0 0 0");
        file(io + "wiegand/w2_data", "440", "0 0 0");
        file(io + "sec_elem/serial_num", "440", "01234567890ABCDEF0");
        // These temperatures and the analog inputs keep their values unless set() changes them,
        // where on a board they follow the sensors.
        file("devices/w1_bus_master1/28-000001/temperature", "444", "21500");
        file("class/thermal/thermal_zone0/temp", "444", "45000");

        String max = "devices/virtual/ionopimax/";
        file(max + "watchdog/enabled", "660", "0");
        file(max + "watchdog/enable_mode", "660", "D");
        // Nothing here counts down the timeout, so expired stays 0 whatever the heartbeat does,
        // unlike a board, whose watchdog runs out when heartbeats stop.
        file(max + "watchdog/expired", "440", "0");
        file(max + "watchdog/heartbeat", "660", "0");
        file(max + "watchdog/sd_switch", "660", "0");
        file(max + "watchdog/timeout", "660", "60");
        file(max + "mcu/config", "220", "");
        file(max + "sd/sd1_enabled", "660", "0");
        file(max + "ups/battery", "440", "0");
        file(max + "led/l4_g", "660", "0");
        file(max + "buzzer/beep", "220", "");
        file(max + "power/down_enable_mode", "660", "I");
        file(max + "power/down_delay", "660", "60");
        file(max + "power/down_enabled", "660", "0");
        for (int i = 1; i <= 4; i++) {
            file(max + "digital_in/di" + i, "440", "0");
            file(max + "digital_out/o" + i, "660", "0");
        }

        String strato = "devices/virtual/stratopimax/";
        for (String f : new String[] {"enabled", "enabled_config", "heartbeat", "pcie_switch_config"})
            file(strato + "watchdog/" + f, "660", "0");
        file(strato + "watchdog/timeout", "660", "60");
        file(strato + "watchdog/timeout_config", "660", "60");
        file(strato + "watchdog/expired", "440", "0");
        file(strato + "ups/battery", "440", "0");
        file(strato + "ups/status", "440", "0");
        file(strato + "exp_boards/s1_type", "440", "2");
        file(strato + "fan/temp_off", "660", "4500");
        file(strato + "fan/temp_on", "660", "5000");
        file(strato + "buzzer/beep", "220", "");
        file(strato + "power/down_delay_config", "660", "60");
        file(strato + "power/down_enabled", "660", "0");
        file(strato + "led/red", "660", "0");
        file(strato + "led/green", "660", "0");
        file(strato + "relay/o1", "660", "0");
        file(strato + "digital_in/di1", "440", "0");

        // the board's sudo (clock commands over SSH): runs nothing on this machine
        Path sudo = this.root.resolve("bin/sudo");
        Files.createDirectories(sudo.getParent());
        // Every command given to this sudo fails with exit status 1.
        Files.writeString(sudo, "#!/bin/sh\necho \"sudo: not allowed on the stand-in board: $*\" >&2\nexit 1\n");
        Files.setPosixFilePermissions(sudo, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    private void file(String rel, String mode, String value) throws IOException {
        Path p = sys.resolve(rel);
        Files.createDirectories(p.getParent());
        write(p, value, mode);
        if (!mode.equals("440") && !mode.equals("444"))
            lastValues.put(p, value);
    }

    private static Set<PosixFilePermission> perms(String mode) {
        String s = "";
        for (char c : mode.toCharArray()) {
            int d = c - '0';
            s += ((d & 4) != 0 ? "r" : "-") + ((d & 2) != 0 ? "w" : "-") + ((d & 1) != 0 ? "x" : "-");
        }
        return PosixFilePermissions.fromString(s);
    }

    private static void write(Path p, String value, String mode) throws IOException {
        write(p, value, perms(mode));
    }

    // replaces the file in one step (a reader never sees it empty), with the given mode
    private static void write(Path p, String value, Set<PosixFilePermission> perms) throws IOException {
        Path tmp = p.resolveSibling("." + p.getFileName() + ".tmp");
        Files.writeString(tmp, value.isEmpty() ? "" : value + "\n");
        Files.setPosixFilePermissions(tmp, perms);
        Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // sets an input of the board, e.g. set("devices/virtual/ionopi/digital_in/di1", "1")
    public void set(String rel, String value) throws IOException {
        Path p = sys.resolve(rel);
        write(p, value, Files.getPosixFilePermissions(p));
    }

    // first line of a board file, as the board reads it back
    public String get(String rel) {
        try {
            String s = Files.readString(sys.resolve(rel), StandardCharsets.UTF_8);
            int nl = s.indexOf('\n');
            return nl < 0 ? s : s.substring(0, nl);
        } catch (IOException e) {
            return null;
        }
    }

    public void run() {
        while (!quit) {
            synchronized (lastValues) {
                for (Map.Entry<Path, String> e : lastValues.entrySet()) {
                    String rel = sys.relativize(e.getKey()).toString();
                    String v = get(rel);
                    if (v == null || v.isEmpty())
                        continue;
                    try {
                        if (v.equals(e.getValue()))
                            continue;
                        if (rel.equals("devices/virtual/ionopimax/watchdog/heartbeat") && v.equals("F")) {
                            v = "0".equals(e.getValue()) ? "1" : "0";  // the MCU flips the heartbeat
                            write(e.getKey(), v, "660");
                            ionopimaxHeartbeats.incrementAndGet();
                        } else if (rel.equals("devices/virtual/stratopimax/watchdog/heartbeat") && v.equals("1")) {
                            v = "0";                                  // heartbeat taken
                            write(e.getKey(), v, "660");
                            stratopimaxHeartbeats.incrementAndGet();
                        } else {
                            System.out.println("board: " + rel + " = " + v);
                        }
                    } catch (IOException ex) {
                        System.out.println("board: " + rel + " - " + ex);
                    }
                    e.setValue(v);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void quit() {
        quit = true;
        interrupt();
    }

    public static void main(String[] args) throws Exception {
        Board b = new Board(Paths.get(args.length > 0 ? args[0] : "board"));
        b.start();
        play(b, args.length > 1 ? Integer.parseInt(args[1]) : 10);
    }

    // flips the boards' first digital input every flip seconds
    static void play(Board b, int flip) throws Exception {
        System.out.println("board: /sys tree at " + b.sys + ", inputs digital_in/di1 flip every " + flip + " s");
        for (int n = 1; ; n++) {
            Thread.sleep(flip * 1000L);
            String v = Integer.toString(n % 2);
            b.set("devices/virtual/ionopi/digital_in/di1", v);
            b.set("devices/virtual/ionopimax/digital_in/di1", v);
            b.set("devices/virtual/stratopimax/digital_in/di1", v);
            System.out.println("board: digital_in/di1 = " + v + " (heartbeats ionopimax " + b.ionopimaxHeartbeats + ", stratopimax " + b.stratopimaxHeartbeats + ")");
        }
    }
}
