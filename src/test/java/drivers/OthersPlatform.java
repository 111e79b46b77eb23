/*
 * Static helpers that run one platform per test folder. httpPort is shared state set by start, so
 * ioSet only reaches the platform started last, and stop must run before the next start.
 */
package drivers;

import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// starts the platform from a raldabex.ini in a test folder and drives it through its HTTP API
public class OthersPlatform {
	private static int httpPort;

	public static void start(Path dir, int port, String... lines) throws Exception {
		httpPort = port;
		// verboselog = true is always added ahead of the caller's lines.
		List<String> ini = new ArrayList<>(List.of("http.port = " + port, "verboselog = true"));
		ini.addAll(List.of(lines));
		Path p = dir.resolve("raldabex.ini");
		Files.write(p, ini);
		raldabex.start(p.toString());
	}

	public static void stop() {
		raldabex.stop();
	}

	public static String get(String full) {
		// Reads the datapoint inside the process rather than over HTTP.
		return userBase.ioGet(full);
	}

	// waits up to ms for the condition, returns whether it held
	public static boolean waitFor(BooleanSupplier condition, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100))
			if (condition.getAsBoolean())
				return true;
		// One last check after the deadline, so a condition that turns true during the final sleep
		// still counts.
		return condition.getAsBoolean();
	}

	public static String waitFor(String full, String expected, long ms) throws Exception {
		waitFor(() -> expected.equals(get(full)), ms);
		// Returns the current value even on timeout, so an assertEquals on it shows what was
		// actually there.
		return get(full);
	}

	// POST /api/io name=<full>&value=<value>: the server's command(dp, value)
	public static String ioSet(String full, String value) throws Exception {
		// Both parts are URL-encoded, so a value such as a=b&c is sent as a%3Db%26c.
		String form = "name=" + URLEncoder.encode(full, StandardCharsets.UTF_8) + "&value=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/api/io"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	public static String log(Path dir) throws Exception {
		return Files.readString(dir.resolve("logs").resolve("raldabex.log"));
	}
}
