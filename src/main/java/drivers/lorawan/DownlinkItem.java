/*
 * A pending downlink queued for a device, with the optional txpk, attempt count, two-byte token,
 * and last send time and gateway shared by all kinds. Join carries the device nonce, Ack adds
 * nothing, and Data builds its payload from user text.
 */
package drivers.lorawan;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownlinkItem {

	JSONObject txpk;
	int attempts = 1;
	byte[] lastSendToken = new byte[2];
	long lastSendTs;
	Gateway lastSendGw;
	
	public static class Join extends DownlinkItem {
		
		final byte[] devNonce;
		
		public Join(byte[] devNonce) {
			this.devNonce = devNonce;
		}
		
	}

	public static class Data extends DownlinkItem {
		
		byte port;
		byte[] data;					
		
		/**
		 * Text that parses as a JSON object supplies port, attempts and txpk, the first two
		 * falling back to device defaults; its "data" is hex text or a Cayenne object with
		 * channel, numeric value and optional type. Any other text is treated as raw hex with the
		 * device defaults.
		 */
		Data(Device device, String value) throws Exception {
			// either json or raw hex
			value = value.trim();
			try {
				JSONObject obj = new JSONObject(value);
				port = (byte) obj.optInt("port", device.downlinkPort);
				Object data = obj.opt("data"); // either raw or cayenne
				if (data == null) throw new Exception("No data specified");
				if (data instanceof String) {
					this.data = Driver.hexToBytes((String) data);
				} else {
					JSONObject dataObj = (JSONObject) data;
					int cayChannel;
					String cayValue;
					try {
						cayChannel = dataObj.getInt("channel");
						cayValue = dataObj.getDouble("value") + "";
					} catch (JSONException e) {
						throw new Exception(e.getMessage(), e);
					}
					int cayType = dataObj.optInt("type", -1);
					if (cayType >= 0) device.setCayenneType(cayChannel, cayType);					
					this.data = Driver.hexToBytes(device.getCayenneData(cayChannel, cayValue));
				}				
				attempts = obj.optInt("attempts", device.downlinkAttempts);
				txpk = obj.optJSONObject("txpk");
			} catch (JSONException e) {
				// raw data in hex
				this.data = Driver.hexToBytes(value);
				port = device.downlinkPort;
				attempts = device.downlinkAttempts;
			}
		}						
		
	}
	
	public static class Ack extends DownlinkItem {};	
	
}
