package drivers.tsecmacs;

import com.raldabex.raldabex;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class httpUtils {

	// controller API (JSON over HTTP):
	//  POST /api/login                    {"User","Password","Mode"} -> {"Result","Extra":token}
	//  GET  /api/<Sensors|Zones>          -> {"<type>":[...]}
	//  GET  /api/<Sensors|Zones>/alarms   -> {"<type>":[{"Id","Alarms"}]}
	//  POST /api/sensors/<n>/enable?value=<0|1> -> {"Result"}
	// every request after login carries "Authorization: Bearer <token>"

	public static boolean obtainToken(Driver driver, int mode, String address, String port,
			String username, String password) {
		try {
			JSONObject body = new JSONObject();
			body.put("User", username);
			body.put("Password", password);
			body.put("Mode", mode);

			HttpURLConnection con = open(driver, "POST", address, port, "/api/login");
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}

			return Utils.loginDataExtractor(driver, con, address, port, username, password);
		} catch (Exception e) {
			raldabex.errorLog(driver.driverName + " - Exception - Login request failed: " + e.toString());
		}
		return false;
	}

	public static void getData(Driver driver, String address, String port, String type) {
		try {
			Utils.dataExtractor(driver, open(driver, "GET", address, port, "/api/" + type), type);
		} catch (Exception e) {
			raldabex.errorLog(driver.driverName + " - Exception - " + type + " request failed: " + e.toString());
		}
	}

	// returns whether the controller answered the request
	public static boolean getAlarmsData(Driver driver, String address, String port, String type) {
		try {
			HttpURLConnection con = open(driver, "GET", address, port, "/api/" + type + "/alarms");
			boolean answered = con.getResponseCode() == HttpURLConnection.HTTP_OK;
			Utils.dataAlarmsExtractor(driver, con, type);
			return answered;
		} catch (Exception e) {
			raldabex.errorLog(driver.driverName + " - Exception - " + type + " alarms request failed: " + e.toString());
		}
		return false;
	}

	public static boolean setSensorStatus(Driver driver, String sensorNum, String status, String address, String port) {
		try {
			HttpURLConnection con = open(driver, "POST", address, port, "/api/sensors/"
					+ URLEncoder.encode(sensorNum, StandardCharsets.UTF_8) + "/enable?value=" + status);
			boolean ok = Utils.sesnorStatusExtractor(con);
			if (!ok)
				raldabex.errorLog(driver.driverName + " - sensor " + sensorNum + " status " + status + " refused");
			return ok;
		} catch (Exception e) {
			raldabex.errorLog(driver.driverName + " - Exception - sensor status request failed: " + e.toString());
		}
		return false;
	}

	private static HttpURLConnection open(Driver driver, String method, String address, String port, String path)
			throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + address + ":" + port + path).openConnection();
		con.setRequestMethod(method);
		con.setConnectTimeout(5000);
		con.setReadTimeout(5000);
		con.setRequestProperty("Accept", "application/json");
		if (driver.token != null)
			con.setRequestProperty("Authorization", "Bearer " + driver.token);
		return con;
	}
}
