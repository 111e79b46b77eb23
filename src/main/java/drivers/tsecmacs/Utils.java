/*
 * Turns JSON replies read from an HttpURLConnection into driver items or status results, and
 * provides the bit helpers the alarm code uses. Each extractor reads the whole body into one
 * string and parses it with org.json. It logs JSON and I/O errors instead of throwing them, and
 * closes the reader in finally. Data replies become sensor or zone items through Driver.ioWrite,
 * alarm replies go entry by entry to alarmsUtils.setAlarms, and login replies store a token on the
 * driver. genErrorCode, reverse and toChar split an alarm bitmask into per-bit "1"/"0" values.
 */
package drivers.tsecmacs;

import com.raldabex.raldabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static void dataExtractor(Driver driver, HttpURLConnection con, String type) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			// readLine strips line breaks, and the concatenated text is still valid JSON.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			JSONObject result = new JSONObject(response.toString());
			// If the key is missing, a JSONException is logged below. Items written from earlier
			// array entries stay written.
			JSONArray arr = result.getJSONArray(type);

			// Any type other than "Sensors" is handled as zone data.
			if (type.equals("Sensors")) {
				for (Object o : arr) {

					// Array elements that are not objects are skipped, but an object missing one
					// of the keys throws and stops the loop.
					if (o instanceof JSONObject) {
						JSONObject obj = (JSONObject) o;

						int id = obj.getInt("Id");
						int zoneid = obj.getInt("ZoneId");
						int isenabled = obj.getInt("IsEnable");

						driver.ioWrite("sensor."+id+".zoneid", String.valueOf(zoneid));
						driver.ioWrite("sensor."+id+".isenabled", String.valueOf(isenabled));					
					}	
				}
			}else{

				for (Object o : arr) {

					if (o instanceof JSONObject) {
						JSONObject obj = (JSONObject) o;

						int id = obj.getInt("Id");
						int outputid = obj.getInt("OutputId");
						String name = obj.getString("Name");

						driver.ioWrite("zone."+id+".outputid", String.valueOf(outputid));
						driver.ioWrite("zone."+id+".name", name);
					}	
				}
			}




		} catch (JSONException f) {
			raldabex.errorLog("Token json error: " + f.toString());
		} catch (IOException e) {
			raldabex.errorLog("Exception into stream in request login: " + e.toString());
		} finally {
			try {
				// If getInputStream threw, in is still null, and the resulting exception is
				// discarded by the empty catch.
				in.close();
			} catch (Exception e) {
			}
		}	
	}

	public static void dataAlarmsExtractor(Driver driver, HttpURLConnection con, String type) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			JSONObject result = new JSONObject(response.toString());
			JSONArray arr = result.getJSONArray(type);

			// Each entry's Alarms value is passed on as a bitmask, together with the reply type
			// that names the item prefix.
			for (Object o : arr) {

				if (o instanceof JSONObject) {
					JSONObject obj = (JSONObject) o;

					int id = obj.getInt("Id");
					int alarms = obj.getInt("Alarms");
					alarmsUtils.setAlarms(type, id, alarms, driver);
				}	
			}	




		} catch (JSONException f) {
			raldabex.errorLog("Token json error: " + f.toString());
		} catch (IOException e) {
			raldabex.errorLog("Exception into stream in request login: " + e.toString());
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}	
	}

	public static boolean sesnorStatusExtractor(HttpURLConnection con) {
		BufferedReader in = null;

		try {
			in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			JSONObject result = new JSONObject(response.toString());
			int code = result.getInt("Result");


			// Only Result 100 counts as success. The finally block still closes the reader before
			// either return takes effect.
			switch (code) {
			case 100:
				return true;
			default:
				return false;
			}	
		} catch (JSONException f) {
			raldabex.errorLog("Token json error: " + f.toString());
		} catch (IOException e) {
			raldabex.errorLog("Exception into stream in request login: " + e.toString());
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}	
		return false;
	}


	public static boolean loginDataExtractor(Driver driver, HttpURLConnection con, String address, String port,
			String username, String password) {
		BufferedReader in = null;

		try {
			in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			JSONObject result = new JSONObject(response.toString());
			int code = result.getInt("Result");


			// 0 stores the token; 10, 11 and 13 log a reason and fall through to return false. Any
			// other code also returns false, with no log.
			switch (code) {
			case 0:
				getToken(driver, result);
				return true;
			case 10:
				raldabex.errorLog(driver.driverName+" - Exception - Login error: User not found");
				break;
			case 11:
				raldabex.errorLog(driver.driverName+" - Exception - Login error: Wrong passowrd");
				break;
			case 12:
				// Code 12 stores the token and then calls obtainToken again with mode 2. This path
				// returns true whatever that call reports.
				getToken(driver, result);

				httpUtils.obtainToken(driver, 2, address, port, username, password);
				return true;
			case 13:
				raldabex.errorLog(driver.driverName+" - Exception - Login error: Generic error");
				break;
			}
		} catch (JSONException f) {
			raldabex.errorLog("Token json error: " + f.toString());
		} catch (IOException e) {
			raldabex.errorLog("Exception into stream in request login: " + e.toString());
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}	
		return false;
	}

	private static void getToken(Driver driver, JSONObject result) {
		// getString throws if "Extra" is absent. The caller's try catches it, the token stays
		// unchanged, and the login returns false.
		String token = result.getString("Extra");
		driver.setToken(token);
	}

	public static boolean[] reverse(boolean[] array) {
		int maxIndex = array.length - 1;
		int halfLength = array.length / 2;
		// Reverses in place and returns the same array. For length 5, it swaps indexes 0↔4 and
		// 1↔3, and index 2 stays.
		for (int i = 0; i < halfLength; i++) {
			boolean temp = array[i];
			array[i] = array[maxIndex - i];
			array[maxIndex - i] = temp;
		}
		return array;
	}

	public static HashMap<Integer, Boolean> genErrorCode(int num) {
		boolean ret[] = new boolean[32];
		for (int i = 0; i < 32; i++) {
			// Bit i goes to index 31-i. For num 6 (bits 1 and 2), ret[30] and ret[29] are true. A
			// negative num sets index 0, from bit 31.
			ret[31 - i] = ((1 << i & num) != 0);
		}
		HashMap<Integer, Boolean> error = new HashMap<Integer, Boolean>();
		int i = 0;
		// After reversal, index i holds bit i, so the map always has 32 keys, 0 to 31. For 6, it
		// gives {1:true, 2:true}, with every other key false.
		for (boolean bool : reverse(ret)) {
			error.put(i, bool);
			i++;
		}					
		return error;
	}



	public static String toChar(Boolean b) {
        return (b == null) ? "?" : (b ? "1" : "0");
    }

}
