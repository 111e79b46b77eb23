package lighting;

import com.raldabex.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

// Starts the platform from a raldabex.ini in a folder and talks to its HTTP API (lighting-media tests)
public final class Platform {
    private static int port;

    public static void start(Path dir, int httpPort, String... iniLines) throws Exception {
        // Stored first so every later request in this class goes to the same port written into the
        // ini.
        port = httpPort;
        Path ini = dir.resolve("raldabex.ini");
        Files.writeString(ini, "http.port = " + httpPort + "\n" + String.join("\n", iniLines) + "\n");
        raldabex.start(ini.toString());
    }

    public static void stop() {
        raldabex.stop();
    }

    // GET /api/io until the datapoint has the value (or any value when value is null); returns the last value read
    public static String await(String name, String value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String v;
        // The do/while reads at least once, even with millis 0, so v is always assigned before the
        // final return.
        do {
            // optString with a null default yields null when the reply has no value key, which
            // keeps the loop polling.
            v = new JSONObject(http("GET", "/api/io?name=" + name, null)).optString("value", null);
            if (v != null && (value == null || value.equals(v)))
                return v;
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        // On timeout the last value read, possibly null, is returned, so an assertEquals in the
        // caller shows the actual value.
        return v;
    }

    // POST /api/io name=...&value=...: the driver's command()
    public static void command(String name, String value) throws Exception {
        http("POST", "/api/io", "name=" + URLEncoder.encode(name, "UTF-8") + "&value=" + URLEncoder.encode(value, "UTF-8"));
    }

    public static String http(String method, String path, String form) throws Exception {
        // A null form sends no body, and the byte version then opens no output stream; otherwise
        // the form goes as UTF-8 form-urlencoded.
        return new String(http(method, path, "application/x-www-form-urlencoded", form == null ? null : form.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static byte[] http(String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        // The read timeout of 20 s bounds each call, so one await loop step cannot hang on a
        // silent server.
        c.setReadTimeout(20000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        // For status 400 and above getInputStream throws, so the error stream is read to return
        // the error body instead. getErrorStream can be null, hence the check below.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(b);
            return b.toByteArray();
        }
    }
}
