/*
 * Sets, synchronises and reports the host clock and time zone by launching system commands through
 * Runtime.exec, and adjusts the kernel clock source through files under /proc and /sys. Each
 * command follows the same pattern: start the process, read its standard output to the end so it
 * cannot block on a full pipe, sometimes wait for its exit code, then destroy it and close both
 * readers. Most actions run only when raldabex.OS is 1, and execDate also accepts 2. The string
 * overload of execDate parses text into fields and delegates to the numeric overload.
 * reqCurrentLocalTime builds a JSON status string from the default calendar and Configuration. The
 * other methods swallow exceptions and report failure as false or not at all.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SystemTime {
    // execute ntpdate with the configured NTP server or the default one, then update the hardware clock
    static boolean execNtpdate() {
        // When Configuration.timeNtpServer is null, a built-in default host is used instead.
        String[] cmd = {"ntpdate", (Configuration.timeNtpServer == null) ? "ntp.ubuntu.com" : Configuration.timeNtpServer};
        String[] hwclockCmd = {"hwclock", "--utc", "--systohc"};
        BufferedReader brerr, brout;
        // Stays -1 unless a process actually ran, so a non-matching OS or any exception yields
        // false.
        int ret = -1;

        try {
            Runtime rt = Runtime.getRuntime();

            if (raldabex.OS == 1) {
                Process proc = rt.exec(cmd);

                brerr = new BufferedReader(new InputStreamReader(
                        proc.getErrorStream()));
                brout = new BufferedReader(new InputStreamReader(
                        proc.getInputStream()));

                // drain process output
                while (brout.readLine() != null);

                // The hardware clock step depends on this exit code, so the wait must finish
                // before the check below.
                ret = proc.waitFor();

                proc.destroy();
                brerr.close();
                brout.close();

                // hwclock copies the freshly synchronised system time to the hardware clock in
                // UTC. It runs only after a successful sync, and its exit code becomes the overall
                // result.
                if (ret == 0) {
                    proc = rt.exec(hwclockCmd);

                    brerr = new BufferedReader(new InputStreamReader(
                            proc.getErrorStream()));
                    brout = new BufferedReader(new InputStreamReader(
                            proc.getInputStream()));

                    // drain process output
                    while (brout.readLine() != null);

                    ret = proc.waitFor();

                    proc.destroy();
                    brerr.close();
                    brout.close();
                }
            }
        } catch (Exception e) {
        }

        return (ret == 0) ? true : false;
    }

    /**
     * Writes the zone ID to /etc/timezone, runs timedatectl, reconfigures tzdata noninteractively,
     * and finally changes the JVM default so later Calendar calls use the new zone. Returns false
     * when raldabex.OS is not 1, when the zone already equals the JVM default, when timedatectl
     * exits non-zero, or on any exception.
     */
    static boolean execTimeZone(TimeZone zone) {
        String[] cmd = {"timedatectl", "set-timezone", null};
        String[] dpkgCmd = {"dpkg-reconfigure", "--frontend", "noninteractive", "tzdata"};
        BufferedReader brerr, brout;

        try {
            if (raldabex.OS != 1) return (false);

            String zoneID = zone.getID();

            // A zone that is already current runs no commands; this no-op case also returns false.
            if (TimeZone.getDefault().getID().equals(zoneID))
                return (false);

            Runtime rt = Runtime.getRuntime();

            if (zoneID.startsWith("GMT+")) {
                // invert GMT+ and GMT- for Unix timezones
                zoneID = "Etc/GMT-" + zoneID.substring(4);
                // Etc zone names use the opposite sign to the usual offset notation. Example:
                // "GMT+05:00" becomes "Etc/GMT-05:00", then "Etc/GMT-5:00", then "Etc/GMT-5";
                // "GMT+10:00" keeps both digits and ends as "Etc/GMT-10". IDs that start with
                // neither prefix pass through unchanged.
                zoneID = zoneID.replace("-0", "-").replace(":00", "");
            } else if (zoneID.startsWith("GMT-")) {
                // Mirror of the branch above: "GMT-03:00" ends as "Etc/GMT+3".
                zoneID = "Etc/GMT+" + zoneID.substring(4);
                zoneID = zoneID.replace("+0", "+").replace(":00", "");
            }

            File file = new File("/etc/timezone");
            FileWriter fw = new FileWriter(file, false); //false:overwrite
            fw.write(zoneID);
            fw.close();

            // Both the file and timedatectl receive the converted ID, not zone.getID().
            cmd[2] = zoneID;
            Process proc = rt.exec(cmd);

            brerr = new BufferedReader(new InputStreamReader(
                    proc.getErrorStream()));
            brout = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));

            // drain process output
            while (brout.readLine() != null);

            int ret = proc.waitFor();

            proc.destroy();
            brerr.close();
            brout.close();

            if (ret != 0) return (false);

            // dpkg-reconfigure tzdata
            proc = rt.exec(dpkgCmd);

            // Unlike the timedatectl step, the exit code of dpkg-reconfigure is not read, so its
            // outcome does not change the result.
            brerr = new BufferedReader(new InputStreamReader(
                    proc.getErrorStream()));
            brout = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));

            // drain process output
            while (brout.readLine() != null);

            proc.destroy();
            brerr.close();
            brout.close();

            // update default timezone
            TimeZone.setDefault(zone);

            // Reached only after timedatectl succeeded and TimeZone.setDefault changed the JVM
            // default.
            return (true);

        } catch (Exception e) {
        }

        return (false);
    }

    /**
     * Builds the status JSON by string concatenation, with every value quoted as a string. The
     * date and time fields come from the current instant in the JVM default zone, while the zone
     * label comes from Configuration.timeZone.
     */
    static String reqCurrentLocalTime() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"currentlocaltime\":{\"year\":\"");
        Calendar cal = Calendar.getInstance();

        // This flag sets the "dst" field and also picks the daylight or standard display name of
        // the zone below.
        boolean dst = TimeZone.getDefault().inDaylightTime(cal.getTime());

        sb.append(cal.get(Calendar.YEAR));

        sb.append("\",\"month\":\"");
        // Calendar.MONTH is zero-based, hence the test against 9 and the +1: MONTH 8 prints "09"
        // and MONTH 9 prints "10".
        sb.append((cal.get(Calendar.MONTH) < 9) ? "0" + (cal.get(Calendar.MONTH) + 1) : cal.get(Calendar.MONTH) + 1);

        sb.append("\",\"day\":\"");
        sb.append((cal.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + cal.get(Calendar.DAY_OF_MONTH) : cal.get(Calendar.DAY_OF_MONTH));

        sb.append("\",\"hours\":\"");
        sb.append((cal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR_OF_DAY));

        sb.append("\",\"minutes\":\"");
        sb.append((cal.get(Calendar.MINUTE) < 10) ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));

        sb.append("\",\"seconds\":\"");
        sb.append((cal.get(Calendar.SECOND) < 10) ? "0" + cal.get(Calendar.SECOND) : cal.get(Calendar.SECOND));

        sb.append("\",\"millis\":\"");
        // Milliseconds are not padded, so 7 ms prints as "7", not "007".
        sb.append(cal.get(Calendar.MILLISECOND));

        sb.append("\",\"dst\":\"");
        sb.append((dst) ? "on" : "off");

        sb.append("\",\"zone\":\"");
        // The label is the ID followed by its long name in parentheses, with the daylight variant
        // chosen when dst is true.
        sb.append(Configuration.timeZone.getID() + " (" + Configuration.timeZone.getDisplayName(dst, TimeZone.LONG) + ")");

        sb.append("\",\"auto\":\"");
        sb.append((Configuration.timeAutoUpdate) ? "on" : "off");

        sb.append("\"}}");

        return (sb.toString());
    }

    // date = '2020-01-25 07:32:00'
    static boolean execDate(String date) {
        // The first format tried is "yyyy-mm-dd hh:mm:ss". A missing part makes the indexing or
        // parseInt throw, which sends control to the fallbacks below.
        try {
            String[] dt = date.split(" ");
            String[] d = dt[0].split("[-]");
            String[] t = dt[1].split("[:]");

            return (execDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]),
                    Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2])));
        } catch (Exception e) {
            try {
                // The fallback is chosen by length alone: 14 characters are read as compact
                // yyyymmddhhmmss, and 13 characters as a millisecond epoch count. Any other length
                // falls through to false.
                switch (date.length()) {
                    case 14: // date = '20200125073200'
                        return (execDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)), Integer.parseInt(date.substring(6, 8)),
                                Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(10, 12)), Integer.parseInt(date.substring(12, 14))));

                    case 13: // date = timestamp
                        GregorianCalendar cal = new GregorianCalendar();
                        // The epoch value is converted in the JVM default zone. The +1 below turns
                        // Calendar's zero-based month into the 1..12 range the numeric overload
                        // expects.
                        cal.setTimeInMillis(Long.parseLong(date));
                        return (execDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
                }
            } catch (Exception ie) {
                return (false);
            }
        }

        return (false);
    }

    // set date and time (also hardware clock on Linux); month = 1->12
    static boolean execDate(int year, int month, int day, int hour, int minute, int second) {
        GregorianCalendar cal = new GregorianCalendar();
        String[] cmd = {"date", null};
        String[] hwclockCmd = {"hwclock", "--utc", "--systohc"};
        StringBuffer sb = new StringBuffer();

        try {
            if (raldabex.OS != 1 && raldabex.OS != 2) return (false);

            // Non-lenient mode makes out-of-range fields, such as month 13 or February 30, throw
            // when the calendar is computed instead of rolling over into the next month.
            cal.setLenient(false);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);

            // The computed value is discarded; the call only triggers that validation, whose
            // exception ends in a false return.
            cal.getTimeInMillis(); // check date consistency

            Runtime rt = Runtime.getRuntime();

            // Builds the MMDDhhmmCCYY.ss argument of the date command: 2020-01-25 07:32:00 becomes
            // "012507322020.00".
            sb.append((month < 10) ? "0" + month : month);
            sb.append((day < 10) ? "0" + day : day);
            sb.append((hour < 10) ? "0" + hour : hour);
            sb.append((minute < 10) ? "0" + minute : minute);
            // Two-digit years get a "20" prefix, so 21 is written as 2021.
            sb.append((year < 100) ? "20" + year : year);
            sb.append('.');
            sb.append((second < 10) ? "0" + second : second);

            cmd[1] = sb.toString();

            Process proc = rt.exec(cmd);

            BufferedReader brerr = new BufferedReader(new InputStreamReader(
                    proc.getErrorStream()));
            BufferedReader brout = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));

            // drain process output
            while (brout.readLine() != null);

            // The exit code of date is not read, so a true result means only that the process was
            // launched without an exception.
            proc.destroy();
            brerr.close();
            brout.close();

            // if Linux, update hardware clock
            if (raldabex.OS == 1) {
                proc = rt.exec(hwclockCmd);

                brerr = new BufferedReader(new InputStreamReader(
                        proc.getErrorStream()));
                brout = new BufferedReader(new InputStreamReader(
                        proc.getInputStream()));

                // drain process output
                while (brout.readLine() != null);

                proc.destroy();
                brerr.close();
                brout.close();
            }

            return (true);
        } catch (Exception e) {
        }

        return (false);
    }

    // enable/disable network NTP updates (systemd-timesyncd)
    static void networkUpdateService(boolean on) {
        // The null slot receives "enable" or "disable". With --now, systemctl also starts or stops
        // the service immediately instead of only changing its boot setting.
        String[] cmd = {"systemctl", "--now", null, "systemd-timesyncd.service"};

        try {
            if (raldabex.OS == 1) {
                Runtime rt = Runtime.getRuntime();

                cmd[2] = (on) ? "enable" : "disable";

                Process proc = rt.exec(cmd);

                BufferedReader brerr = new BufferedReader(new InputStreamReader(
                        proc.getErrorStream()));
                BufferedReader brout = new BufferedReader(new InputStreamReader(
                        proc.getInputStream()));

                // drain process output
                while (brout.readLine() != null);

                // The exit status is not read and errors are swallowed, so callers get no
                // indication of the outcome.
                proc.destroy();
                brerr.close();
                brout.close();
            }
        } catch (Exception e) {
        }
    }

    // on U1900/J1900 CPUs, switch the clock source to acpi_pm
    static boolean clockSourcePatch() {
        final File CPUINFO_FILE = new File("/proc/cpuinfo");
        final File CLOCKSOURCE_FILE = new File("/sys/devices/system/clocksource/clocksource0/current_clocksource");
        // Becomes true only when the first "model name" line in cpuinfo names one of the two
        // listed CPU models. The method returns true only when the clock source was actually
        // rewritten.
        boolean patch = false;

        try {
            if (raldabex.OS == 1) {
                String line;
                FileReader fr = new FileReader(CPUINFO_FILE);
                BufferedReader br = new BufferedReader(fr);

                // The loop breaks at the first "model name" line, so later cores are not examined.
                while ((line = br.readLine()) != null)
                    if (line.startsWith("model name")) {
                        patch = (line.contains("U1900") || line.contains("J1900")) ? true : false;
                        break;
                    }

                br.close();
                fr.close();

                if (patch) {
                    fr = new FileReader(CLOCKSOURCE_FILE);
                    br = new BufferedReader(fr);
                    line = br.readLine();
                    br.close();
                    fr.close();

                    // Nothing is done when the current clock source cannot be read or is already
                    // acpi_pm; false here separates this case from an actual switch.
                    if (line == null || line.trim().equals("acpi_pm"))
                        return (false);

                    // Writing a name into this sysfs file asks the kernel to change the active
                    // clock source. A write failure lands in the catch and reports false.
                    FileWriter fw = new FileWriter(CLOCKSOURCE_FILE, false); //false:overwrite
                    fw.write("acpi_pm");
                    fw.close();
                }
            }
        } catch (Exception e) {
            patch = false;
        }

        return (patch);
    }

}
