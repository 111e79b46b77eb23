package alarm;

import com.raldabex.raldabex;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

// Starts the program from a raldabex.ini in a test folder and talks to its HTTP API
class Platform {
    private static final HttpClient http = HttpClient.newHttpClient();
    private final int httpPort;

    Platform(Path dir, int httpPort, String... ioservers) throws Exception {
        this.httpPort = httpPort;
        StringBuilder ini = new StringBuilder("http.port = " + httpPort + "\n");
        for (String s : ioservers) ini.append("ioserver = ").append(s).append('\n');
        Path file = dir.resolve("raldabex.ini");
        Files.writeString(file, ini);
        raldabex.start(file.toString());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
            if (!http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/api/state")).build(),
                    HttpResponse.BodyHandlers.ofString()).body().contains("\"initialized\":false"))
                break;
    }

    void stop() {
        raldabex.stop();
    }

    String get(String name) throws Exception {
        String body = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/api/io?name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
        return new JSONObject(body).optString("value", null);
    }

    void set(String name, String value) throws Exception {
        String form = "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&value=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/api/io"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    // the datapoint's value once it holds what the predicate accepts, or its last value after the timeout
    String await(String name, java.util.function.Predicate<String> ok, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String v;
        while (!ok.test(v = get(name)) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        return v;
    }

    String await(String name, String expected, long millis) throws Exception {
        return await(name, expected::equals, millis);
    }
}
