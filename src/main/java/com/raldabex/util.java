/*
 * Static helpers shared by the program: big-endian float and double decoding, timestamped appends
 * to a log file, serial port I/O over ports cached by name, SMTP mail, HTTP GET/POST with optional
 * Basic auth, and the next sunrise or sunset from the configured coordinates. port() opens serial
 * ports when they are first used, and they stay in the shared table until closeComm removes them.
 * readComm and writeComm are the text forms of readCommBytes and writeCommBytes. Serial reads,
 * mail and HTTP report failure as null or -1 instead of throwing.
 */
package com.raldabex;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPort;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

class util {
    /**
     * Open ports, keyed by the name given to port(); because port() and closeComm are
     * synchronized, the check-then-open-then-put sequence cannot open one name twice at the same
     * time.
     */
    private static final Hashtable<String, SerialPort> ports = new Hashtable<String, SerialPort>();

    static Float decodeFloat(byte[] b) {
        // Reads the first four bytes big-endian, the ByteBuffer default: {0x3F, 0x80, 0x00, 0x00}
        // gives 1.0. Fewer than four bytes throws BufferUnderflowException, and extra bytes are
        // ignored.
        return (ByteBuffer.wrap(b).getFloat());
    }

    static Double decodeDouble(byte[] b) {
        // Same as decodeFloat, but over eight big-endian bytes.
        return (ByteBuffer.wrap(b).getDouble());
    }

    /**
     * Appends one line per call, timestamped to the millisecond in local time; the file is created
     * if absent, and a failure goes to the error log instead of to the caller.
     */
    static void fileLog(String pathname, String message) {
        try (FileWriter w = new FileWriter(pathname, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message + "\n");
        } catch (Exception e) {
            raldabex.errorLog("fileLog failed: " + pathname + " - " + e);
        }
    }

    // serial ports are opened on first use, by name, and kept open
    private static synchronized SerialPort port(String name) {
        SerialPort p = ports.get(name);
        // A cached port that has since been closed falls through here and is reopened, replacing
        // its table entry.
        if (p != null && p.isOpen())
            return (p);
        p = SerialPort.getCommPort(name);
        // In semi-blocking mode, readBytes returns as soon as at least one byte is there, or
        // returns 0 after 100 ms; readCommBytes builds its inter-byte gap on this.
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        // A port that fails to open is not cached, so the next call tries again.
        if (!p.openPort()) {
            raldabex.errorLog("Serial port not available: " + name);
            return (null);
        }
        ports.put(name, p);
        return (p);
    }

    // len 0: flush the input; else up to len bytes within about one second, 100 ms at most between bytes
    static byte[] readCommBytes(String portName, int len) {
        try {
            SerialPort p = port(portName);
            if (p == null)
                return (null);
            // Drains whatever is buffered, in chunks of at most 256 bytes, and returns an empty
            // array, so stale input is discarded.
            if (len == 0) {
                byte[] junk = new byte[256];
                while (p.bytesAvailable() > 0 && p.readBytes(junk, Math.min(junk.length, p.bytesAvailable())) > 0)
                    ;
                return (new byte[0]);
            }
            byte[] b = new byte[len];
            int n = 0;
            // Overall one-second deadline; each readBytes call can still block up to 100 ms, so
            // the loop may end slightly later.
            long end = System.currentTimeMillis() + 1000;
            while (n < len && System.currentTimeMillis() < end) {
                int r = p.readBytes(b, len - n, n);
                if (r < 0)
                    return (null);
                // Once data has started, a 100 ms silence ends the read; before the first byte
                // arrives, empty reads just repeat until the deadline.
                if (r == 0 && n > 0)
                    break;
                n += r;
            }
            // The result can be shorter than len, and is empty if nothing arrived within the
            // second, so callers must check its length.
            byte[] out = new byte[n];
            System.arraycopy(b, 0, out, 0, n);
            return (out);
        } catch (Exception e) {
            return (null);
        }
    }

    static int writeCommBytes(String portName, byte[] data) {
        SerialPort p = port(portName);
        // Returns -1 when the port cannot be opened, otherwise the value writeBytes returns.
        return (p == null ? -1 : p.writeBytes(data, data.length));
    }

    static String readComm(String portName, int len) {
        byte[] b = readCommBytes(portName, len);
        // ISO-8859-1 maps each byte to the char of the same value (0x00-0xFF), so binary data
        // survives the trip through a String and back through writeComm.
        return (b == null ? null : new String(b, StandardCharsets.ISO_8859_1));
    }

    static int writeComm(String portName, String data) {
        return (writeCommBytes(portName, data.getBytes(StandardCharsets.ISO_8859_1)));
    }

    static synchronized void closeComm(String portName) {
        // Removing the entry first means the next port() call for this name opens a fresh port.
        SerialPort p = ports.remove(portName);
        if (p != null)
            p.closePort();
    }

    // SMTP through mail.server (host[:port]); 0 sent, -1 error
    static int sendMail(String to, String from, String subject, Vector<String> body) {
        if (Configuration.mailServer == null)
            return (-1);
        // 'mail.local:587' gives host mail.local and port 587; without a colon the port defaults
        // to 25.
        String[] hp = Configuration.mailServer.split(":");
        Properties props = new Properties();
        props.put("mail.smtp.host", hp[0]);
        props.put("mail.smtp.port", hp.length > 1 ? hp[1] : "25");
        // Authentication is on exactly when a user is configured, which matches the choice of
        // Transport.send below.
        props.put("mail.smtp.auth", String.valueOf(Configuration.mailUser != null));
        // 30 s connect and socket read timeouts keep an unresponsive server from blocking the
        // caller indefinitely.
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "30000");
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(props));
            m.setFrom(new InternetAddress(from));
            // InternetAddress.parse accepts a comma-separated list, so to may name several
            // recipients.
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            m.setSubject(subject, "UTF-8");
            // Body lines are joined with '\n'; an empty Vector gives an empty text.
            m.setText(String.join("\n", body), "UTF-8");
            if (Configuration.mailUser != null)
                Transport.send(m, Configuration.mailUser, Configuration.mailPassword);
            else
                Transport.send(m);
            return (0);
        } catch (Exception e) {
            raldabex.errorLog("sendMail failed: " + to + " - " + e.getMessage());
            return (-1);
        }
    }

    static HttpResponse httpGet(URL url, String user, String password) {
        return (http(url, null, null, user, password));
    }

    static HttpResponse httpPostRead(URL url, String contentType, String data, String user, String password) {
        // A null body becomes an empty one so that http() still sends a POST; only httpGet passes
        // null data.
        return (http(url, contentType, data == null ? "" : data, user, password));
    }

    private static HttpResponse http(URL url, String contentType, String data, String user, String password) {
        HttpResponse r = new HttpResponse();
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // Allows 10 s to connect and 30 s for each read of the response.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (user != null)
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            // Null data leaves the default GET; any non-null data, even empty, switches to POST
            // with a body.
            if (data != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                if (contentType != null)
                    c.setRequestProperty("Content-Type", contentType);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which can be null; a
            // missing stream yields empty content.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                r.content = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The code is stored only after the body is read, so any failure along the way,
            // including while reading the body, leaves -1.
            r.code = code;
        } catch (Exception e) {
            r.code = -1;
        }
        return (r);
    }

    static long getNextSunrise(long now, boolean withOffset) {
        // Offsets are configured in minutes: a sunrise.offset of '-30' moves the result 1,800,000
        // ms earlier; a non-numeric value throws NumberFormatException.
        return (nextSunEvent(now, true, withOffset ? Long.parseLong(Configuration.get("sunrise.offset", "0")) * 60000 : 0));
    }

    static long getNextSunset(long now, boolean withOffset) {
        return (nextSunEvent(now, false, withOffset ? Long.parseLong(Configuration.get("sunset.offset", "0")) * 60000 : 0));
    }

    // the first sunrise or sunset (plus offset) after now, within a year; -1 if none
    private static long nextSunEvent(long now, boolean rise, long offset) {
        // Checks 368 days, from yesterday through 366 days ahead. An event from the previous day
        // still counts if it, plus the offset, lies after now, and more than a full year is
        // covered.
        for (int d = -1; d <= 366; d++) {
            long t = SunPosition.riseSet(now + d * 86400000L, Configuration.Latitude, Configuration.Longitude, rise);
            // A -1 from riseSet skips a day without that event; the first day that qualifies is
            // returned.
            if (t != -1 && t + offset > now)
                return (t + offset);
        }
        return (-1);
    }
}
