/*
 * Polls a fire panel over MODBUS TCP and mirrors each loop's condition into I/O data points and,
 * when enabled, UI objects. readCumulativeStatus walks panels 1 to panelsNumber and reads one
 * block of 16 holding registers per panel. For each of the first loopsNumber registers it
 * publishes the raw value plus eight mutually exclusive status points. Writes happen only when the
 * value differs from the one stored under the loop's value key, so an unchanged loop costs one
 * lookup and nothing more. A failed or rejected read sets online and readError, and both stay set
 * after the method returns.
 */
package drivers.teledata;

import com.raldabex.driverBase;
import com.raldabex.userBase;

public class Driver extends driverBase {
	/**
	 * Address passed to every MODBUS read; each read uses whatever value it holds at that moment.
	 */
	private String host = null;
	/**
	 * MODBUS unit identifier sent with each request; defaults to 1.
	 */
	private int unitid = 1;
	
	/**
	 * When true, every value or status write is also pushed to the UI through uiSet; when false
	 * only the I/O points change.
	 */
	private boolean gui = true;
	/**
	 * Chooses between ioWrite when true and ioWriteNoEvents when false, for every data point
	 * written during a poll.
	 */
	private boolean startupevent = true;
	
	/**
	 * Prefix of the keys read back with ioGet and of every log line.
	 */
	private String name = null;
	/**
	 * Starts at -1, and a failed or rejected read sets it to 0. The failure branches compare it
	 * against 0 so they act only on the first failure in a row.
	 */
	private int online = -1;
	
	/**
	 * Loops decoded per panel. Decoding also stops when the response runs out of register bytes,
	 * so one 16-register block never yields more than 16 loops.
	 */
	private int loopsNumber = 1;
	/**
	 * Number of panels polled; panel n reads its block starting at 61001 + 16 * (n - 1).
	 */
	private int panelsNumber = 1;
	
	/**
	 * Set together with online = 0 when a read fails; nothing in this method clears it.
	 */
	private boolean readError = false;
	
	/**
	 * Performs one full poll of every panel. Each panel gets its own request, so a failing panel
	 * is skipped while the loop goes on to the next one and still advances the register base.
	 */
	private void readCumulativeStatus() {
		// Base register for panel 1. After the += 16 at the end of each pass, panel 2 starts at
		// 61017 and panel 3 at 61033.
		int startingReg = 61001;
		for (int cPanel = 1; cPanel <= panelsNumber; cPanel++) {
			
			if (isVerboseLog()) messageLog(name + ": panel " + cPanel + " | cumulative status, starting register: " + startingReg);
			
			// Requests 16 registers, one per loop. A null result is handled below as no response.
			byte[] response = userBase.modbusReadHoldingRegisters(host, unitid, startingReg, 16);
			// Pauses after every request, even a failed one, so panels are never queried back to
			// back.
			sleep(200);
	
			// Everything that follows applies to this panel only; a null response leads to the
			// offline branch at the end.
			if (response != null) {
				// The hex form is used only for the function-code check and for logging.
				String responseHex = bytesToHex(response);
				
				if (isVerboseLog()) messageLog(name + ": panel " + cPanel + " | cumulative status, response: " + bytesToHex(response));
				
				// A good reply starts with the read-holding-registers function code 03. Any other
				// leading byte, such as a MODBUS exception code, is treated as a read failure.
				if (responseHex.startsWith("03")) {
					// cLoop counts loops from 1, independently of the byte index i.
					int cLoop = 1;
					// One 16-bit register per loop, after the two header bytes
					for (int i = 2; i < response.length; i += 2) {
						// Byte index i maps to loop i / 2: bytes 2 and 3 are loop 1, and bytes 4
						// and 5 are loop 2. The pair is passed to byteArrayToInt in the order
						// received.
						byte[] reg = { response[i], response[i+1] };
						int cValue = byteArrayToInt(reg);
						boolean set = false;
						// Value stored by the previous publish, compared as text with the fresh
						// register value. The lookup key carries the name prefix, while the writes
						// below pass the key without it.
						String lastValue = userBase.ioGet(name + ".panel." + cPanel + ".loop." + cLoop + ".value");
						// Text form of the decoded value, used both for the comparison and as the
						// value written.
						String currValue = String.valueOf(cValue);
						
						if (isVerboseLog()) messageLog(name + ": cumulative status, last value: " + lastValue + " | current value: " + currValue);

						// Only a changed value triggers writes; an equal value leaves the value,
						// the status points and the UI untouched for this loop. When lastValue is
						// null, calling equalsIgnoreCase on it throws, and the catch below counts
						// that as a change, so a loop with no stored value is always written.
						try {
							if (!lastValue.equalsIgnoreCase(currValue)) {
								if (isVerboseLog()) messageLog(name + ": cumulative status, last value: " + lastValue + " | current value: " + cValue + " | set = true");
								set = true;
							} 
						} 
						
						catch (Exception e) {
							if (isVerboseLog()) messageLog(name + ": cumulative status, last value: " + lastValue + " | current value: " + cValue + " | EXCEPTION set = true");
							set = true;
						}
	
						// Publishes the raw value first, then rewrites all eight status points.
						// For values 0 to 7 exactly one point ends up at 1 and, with gui on,
						// exactly one object is visible.
						if (set) {
							// Set value
							if (startupevent) ioWrite("panel." + cPanel + ".loop." + cLoop + ".value", String.valueOf(cValue));
							else ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".value", String.valueOf(cValue));
							// The value object's "value" attribute mirrors the data point and,
							// like the point, changes only when the register changes.
							if (gui) uiSet("panel." + cPanel + ".loop." + cLoop + ".value", "value", String.valueOf(cValue));
							
							// Set status
							switch(cValue) {
							
							// Value 0 sets only normal. Every case writes all eight points rather
							// than just the one that changes, because the previous state is not
							// tracked here; going from 1 to 0, for example, must clear fire as
							// well as set normal.
							case 0:		
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								// Visibility mirrors the points: the one visible object is the one
								// whose point was just set to 1.
								if (gui) {	
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 1 sets only fire.
							case 1:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 2 sets only fault.
							case 2:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 3 sets the single combined firefault point; the separate fire
							// and fault points are cleared, not set.
							case 3:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 4 sets only prealarm.
							case 4:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 5 sets fireprealarm alone, with fire and prealarm both
							// cleared.
							case 5:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 6 sets only faultprealarm.
							case 6:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "1");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "1");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "0");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "true");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "false");
								}
								break;
								
							// Value 7 sets only firefaultprealarm, clearing every other point
							// including fire, fault and prealarm.
							case 7:
								if (startupevent) {
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWrite("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "1");
								}
								else {
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".normal", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fire", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefault", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".prealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "0");
									ioWriteNoEvents("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "1");
								}
								if (gui) {
									uiSet("panel." + cPanel + ".loop." + cLoop + ".normal", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fire", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefault", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".prealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".fireprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".faultprealarm", "visible", "false");
									uiSet("panel." + cPanel + ".loop." + cLoop + ".firefaultprealarm", "visible", "true");
								}
								break;
								
							// A value outside 0 to 7 still has its raw value written above, but
							// the eight status points and their visibility keep whatever they held
							// before.
							default:
								break;
							}
						}
	
						cLoop++;
						// Stops after the configured number of loops. With loopsNumber = 3, the
						// bytes at 2, 4 and 6 are decoded, cLoop then becomes 4, and the rest of
						// the block is ignored.
						if (cLoop > loopsNumber) break;
					}
				} else {
					// On a rejected reply the whole panel is skipped and none of its loop points
					// change, so they keep their last published state.
					if (isVerboseLog()) messageLog(name + ": response error code: " + responseHex);
					// Only the change to offline sets these fields; while online is already 0,
					// further failures just log.
					if (online != 0) {
						online = 0;
						readError = true;
					}
				}
			} else {
				// A read that returns nothing is treated the same way as a rejected reply.
				if (isVerboseLog()) messageLog(name + ": no MODBUS TCP response");
				if (online != 0) {
					online = 0;
					readError = true;
				}
			}
			
			// Advanced on every pass, including failed ones, so each panel always reads its own
			// block.
			startingReg += 16;
		}
	}
	
	/**
	 * Delegates to readSensorsStatus with the caller's starting register and adds no logic of its
	 * own.
	 */
	private void readPanelStatus(int startingReg) {
		readSensorsStatus(startingReg);
	}
	
}
