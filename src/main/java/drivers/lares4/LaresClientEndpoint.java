/*
 * Receives JSON messages from an alarm panel over a WebSocket and turns them into I/O point
 * writes, UI updates and fields on the shared Driver. onMessage sorts each message by PAYLOAD_TYPE
 * and CMD: full status replies go to readAllStatuses, pushed changes go to readChangedStatuses,
 * and command, login and log replies set Driver fields. After storing a result it calls notifyAll
 * on the Driver's readLock or commandLock, so threads waiting on those monitors can read it. Both
 * parsers map panel codes to the same "0", "1" or "mem" strings and write them under keys such as
 * p<id>.armed, z<id>.alarm and o<id>.
 */
package drivers.lares4;

import com.raldabex.userBase;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaresClientEndpoint extends WebSocketClient {

	/**
	 * Shared with the rest of the driver: onMessage and both parsers write results into its fields
	 * and wake threads waiting on its readLock and commandLock.
	 */
	private Driver driver;
	
	@Override
	public void onOpen(ServerHandshake handshakedata) {
	}

	public LaresClientEndpoint(URI endpointURI) {
		super(endpointURI);		
	}
	
	/**
	 * Headers go to the WebSocket handshake; the driver passed here is the object every later
	 * message updates.
	 */
	public LaresClientEndpoint(Driver driver, URI endpointURI, Map<String, String> httpHeaders) {
		super(endpointURI, httpHeaders);
		this.uri = endpointURI;		
		this.driver = driver;
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {

	}

	@Override
	public void onError(Exception ex) {
		
	}

	@Override
	public void onMessage(String message) {
		// Set by a PAYLOAD_TYPE of ERROR or a RESULT of FAIL; it decides commandOk and isStatusOk
		// for the reply being handled.
		boolean payloadError = false;
		try {
			JSONObject json = new JSONObject(message);
			if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": panel json response: " + json.toString());
			
			// check if there is error code
			String payType = json.getString("PAYLOAD_TYPE");
			// An ERROR message only sets the flag: none of the branches below run for it, so no
			// field is written and no lock is notified.
			if (payType.equals("ERROR")) {
				payloadError = true;
			} else if ((payType.equals("CHANGES") || payType.equals("REGISTER_ACK"))) {
				// asynchronous change of the status received
				try {
					// try to parse asynchronous messages
					if (payType.equals("CHANGES"))
						readChangedStatuses(json.getJSONObject("PAYLOAD"));
				} catch (Exception e) {
					if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": asynchronous response from panel with no payload, skip: " + e.getMessage());
				}
				// Runs for both CHANGES and REGISTER_ACK even when change parsing failed above, so
				// any pushed message refreshes the timestamp, sets isStatusOk and releases readers
				// waiting on readLock.
				driver.lastMessageTimestamp = System.nanoTime();
				driver.isStatusOk = true;
				synchronized (driver.readLock) {
					driver.readLock.notifyAll();
				}
			} else {
				// A missing PAYLOAD or CMD throws a JSONException that the outer catch logs, so no
				// waiter is woken for that reply.
				JSONObject payload = json.getJSONObject("PAYLOAD");
				
				// Only the exact value FAIL marks an error; a missing RESULT leaves payloadError
				// false.
				if (payload.has("RESULT")) {
					String payRes = payload.getString("RESULT");
					if (payRes.equals("FAIL")) {
						payloadError = true;
					}
				}
				
				// get session ID
				if (payload.has("ID_LOGIN")) driver.setIdLogin(payload.getString("ID_LOGIN"));
				
				String cmd = json.getString("CMD");
				
				// The result is stored before the matching notifyAll below, so a thread woken on a
				// lock finds commandOk, responseLogs or the status points already set.
				if (cmd.equals("READ_RES")) {
					readAllStatuses(payload);
				} else if (cmd.equals("CMD_USR_RES")) {
					// For example a CMD_USR_RES whose RESULT is FAIL gives commandOk = false.
					driver.commandOk = !payloadError; 
				} else if (cmd.equals("LOGS_RES")) {
					driver.responseLogs = payload.getJSONArray("LOGS");
					driver.lastMessageTimestamp = System.nanoTime();
				}
				
				
				if (cmd.equals("CMD_USR_RES")) {
					synchronized (driver.commandLock) {
						driver.commandLock.notifyAll();
					}
				} else if (cmd.equals("READ_RES") || cmd.equals("LOGIN_RES") || cmd.equals("LOGS_RES")) {
					driver.isStatusOk = !payloadError;
					synchronized (driver.readLock) {
						driver.readLock.notifyAll();
					}
				}
			}
		} catch (Exception e) {
			// Any parse failure, including a missing PAYLOAD_TYPE or malformed text, ends here and
			// is logged only in verbose mode.
			if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": exception in parsing panel response - " + e.getMessage());
		}
	}
	
	/**
	 * Applies a full READ_RES snapshot. Partitions, zones, outputs, system and scenarios each sit
	 * in their own try block, so a missing or malformed section is skipped while the rest are
	 * still applied.
	 */
	private void readAllStatuses(JSONObject payload) throws Exception {
		try {
			
		try {
			// try to parse partitions array with descriptions
			JSONArray partitions = payload.getJSONArray("PARTITIONS");
			for (int i=0; i<partitions.length(); i++) {
				JSONObject partition = partitions.getJSONObject(i);
				// String ID, DES, CLA
				String id = partition.getString("ID");
				String desc = partition.getString("DES");
				driver.ioWrite("p"+id+".desc", desc);
				driver.partitionsDescs.put(id, desc);
			}
			
			
			// parse current status of all partitions
			partitions = payload.getJSONArray("STATUS_PARTITIONS");
			// partitionNum is the count of status entries, not the largest ID.
			driver.partitionNum = partitions.length();
			for (int i=0; i<partitions.length(); i++) {
				JSONObject partition = partitions.getJSONObject(i);
				// String ID, "ARM":"DS|DA|IA|...", "AST":"AL|OK", "TST": "TAM|OK", "ALARMED_ZONES":[]
				
				// ARM
				String id = partition.getString("ID");
				String arm = partition.getString("ARM");
				// Only DA and IA count as armed; DS and any other code give 0.
				if (arm.equals("DA") || arm.equals("IA")) {
					arm = "1";
				} else {
					arm = "0";
				}
				driver.ioWrite("p" + id + ".armed", arm);
				
				// ALARM
				String alarm = partition.getString("AST");
				if (alarm.equals("OK")) {
					alarm = "0";
				} else if (alarm.equals("AL")) {
					alarm = "1";
				} else {
					// Any AST other than OK or AL is written as mem, and likewise any TST other
					// than OK or TAM below.
					alarm = "mem";
				}
				driver.ioWrite("p" + id + ".alarm", alarm);
				
				// TAMPER
				String tamper = partition.getString("TST");
				if (tamper.equals("OK")) {
					tamper = "0";
				} else if (tamper.equals("TAM")) {
					tamper = "1";
				} else {
					tamper = "mem";
				}
				driver.ioWrite("p" + id + ".tamper", tamper);
				
			}
		} catch (Exception e) {
			if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": skip parsing json partitions status - " + e.getMessage());
		}
		
		
		
		try {
			// try to parse zones array with descriptions
			JSONArray zones = payload.getJSONArray("ZONES");
			for (int i=0; i<zones.length(); i++) {
				JSONObject zone = zones.getJSONObject(i);
				// String ID, DES, CLA
				String id = zone.getString("ID");
				String desc = zone.getString("DES");
				driver.ioWrite("z"+id+".desc", desc);
				driver.zonesDescs.put(id, desc);
			}

			
			// parse current status of all zones
			zones = payload.getJSONArray("STATUS_ZONES");
			StringBuilder values = new StringBuilder();
			StringBuilder labels = new StringBuilder();
			for (int i=0; i<zones.length(); i++) {
				
				JSONObject zone = zones.getJSONObject(i);
				// "ID":, "STA":"R|FM", "BYP":"NO", "T":"R",...
				
				String id = zone.getString("ID");
				String status = zone.getString("STA");
				String alarm;
				String mask;
				String error;
				String tamper;
				// STA sets exactly one of the four flags: R none, A alarm, FM mask, T tamper, any
				// other code error. For example STA T writes alarm 0, mask 0, error 0, tamper 1.
				if (status.equals("R")) {
					alarm = "0";
					mask = "0";
					error = "0";
					tamper = "0";
				} else if (status.equals("A")) {
					alarm = "1";
					mask = "0";
					error = "0";
					tamper = "0";
				} else if (status.equals("FM")) {
					alarm = "0";
					mask = "1";
					error = "0";
					tamper = "0";
				} else if (status.equals("T")) {
					alarm = "0";
					mask = "0";
					error = "0";
					tamper = "1";
				} else {
					alarm = "0";
					mask = "0";
					error = "1";
					tamper = "0";
				}
				
				driver.ioWrite("z" + id + ".alarm", alarm);
				driver.ioWrite("z" + id + ".mask", mask);
				driver.ioWrite("z" + id + ".tamper", tamper);
				driver.ioWrite("z" + id + ".error", error);
				String bypass = zone.getString("BYP");
				// Any BYP value other than NO counts as bypassed.
				if (bypass.equals("NO")) bypass = "0"; else bypass = "1";
				driver.ioWrite("z" + id + ".bypass", bypass);

				// add to lists
				values.append(","+id);
				String descInt = id;
				if (driver.zonesDescs.containsKey(descInt))
					descInt = driver.zonesDescs.get(id);
				labels.append(",Zone " + descInt);
				
				// When driver.gui is set, each flag also toggles visibility of the matching UI
				// element under UIPREFIX.
				if (driver.gui) {
					userBase.uiSet(driver.UIPREFIX + "z" + id + ".alarm", "visible", alarm.equals("1") ? "true" : "false");
					userBase.uiSet(driver.UIPREFIX + "z" + id + ".mask", "visible", mask.equals("1") ? "true" : "false");
					userBase.uiSet(driver.UIPREFIX + "z" + id + ".tamper", "visible", tamper.equals("1") ? "true" : "false");
					userBase.uiSet(driver.UIPREFIX + "z" + id + ".error", "visible", error.equals("1") ? "true" : "false");
					userBase.uiSet(driver.UIPREFIX + "z" + id + ".bypass", "visible", bypass.equals("1") ? "true" : "false");
				}
			}
			// With no zone entries the list keeps its previous values instead of being set empty.
			if (values.length() > 0) {
				userBase.uiSet(driver.UIPREFIX + "zones.list", "values", values.substring(1));
				userBase.uiSet(driver.UIPREFIX + "zones.list", "labels", labels.substring(1));
			}		
		} catch (Exception e) {
			if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": skip parsing json zones status - " + e.getMessage());
		}
		
		
		
		try {
			// try to parse outputs array with descriptions
			JSONArray outputs = payload.getJSONArray("OUTPUTS");
			for (int i=0; i<outputs.length(); i++) {
				JSONObject output = outputs.getJSONObject(i);
				// String ID, DES, CLA
				String id = output.getString("ID");
				String desc = output.getString("DES");
				// Output descriptions are written as points but not cached in a map, unlike
				// partitions and zones.
				driver.ioWrite("o"+id+".desc", desc);
			}

			
			// parse current status of all outputs
			outputs = payload.getJSONArray("STATUS_OUTPUTS");
			for (int i=0; i<outputs.length(); i++) {
				
				JSONObject output = outputs.getJSONObject(i);
				// "ID":, "STA":"ON|OFF", ...
				
				String id = output.getString("ID");
				String status = output.getString("STA");
				// Only ON maps to 1; OFF or any other code gives 0.
				if (status.equals("ON")) status = "1"; else status = "0";
				driver.ioWrite("o" + id, status);
			}
		} catch (Exception e) {
			if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": skip parsing json outputs status - " + e.getMessage());
		}
		
		
		
		// parse status system if present
		try {
			// Only the first STATUS_SYSTEM entry is read.
			JSONObject system = payload.getJSONArray("STATUS_SYSTEM").getJSONObject(0);
			// reset all fault statuses
			driver.ioWrite("voltage.low", "0");
			driver.ioWrite("batt.low", "0");
			driver.ioWrite("batt.fault", "0");
			driver.ioWrite("pstn.fault", "0");
			driver.ioWrite("credit.low", "0");
			driver.ioWrite("system.fault", "0");
			driver.ioWrite("mobile.fault", "0");
			
			JSONArray faults = system.getJSONArray("FAULT");
			for (int i=0; i<faults.length(); i++) {
				String fault = faults.getString(i);
				if (fault.equals("PS_LOW")) {
					driver.ioWrite("voltage.low", "1");
				} else if (fault.equals("LOW_BATT")) {
					driver.ioWrite("batt.low", "1");
				} else if (fault.equals("BAD_BATT")) {
					driver.ioWrite("batt.fault", "1");
				} else if (fault.equals("PSTN")) {
					driver.ioWrite("pstn.fault", "1");
				} else if (fault.equals("SIM_CRE")) {
					driver.ioWrite("credit.low", "1");
				} else if (fault.equals("SYSTEM")) {
					driver.ioWrite("system.fault", "1");
				} else if (fault.equals("MOBILE")) {
					driver.ioWrite("mobile.fault", "1");
				}				
			}
		} catch (Exception e) {
			// Unlike the other sections, this skip is logged even without verbose mode.
			userBase.messageLog("skip parsing json system status - " + e.getMessage());
		}
		
		
		try {
			// try to parse scenarios array with descriptions
			JSONArray scenes = payload.getJSONArray("SCENARIOS");
			// Scenarios carry only descriptions; no state is written for them.
			for (int i=0; i<scenes.length(); i++) {
				JSONObject scene = scenes.getJSONObject(i);
				// String ID, DES, CLA
				String id = scene.getString("ID");
				String desc = scene.getString("DES");
				driver.ioWrite("s"+id+".desc", desc);
			}
		} catch (Exception e) {
			if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": skip parsing json scenarios status - " + e.getMessage());
		}
			
		} catch (JSONException e) {
			if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": error parsing json device status - " + e.getMessage());
		}
		
	}
	
	/**
	 * Applies a pushed CHANGES payload whose data sits under the key "0". Only sections present
	 * are touched, and all share one try block, so a JSONException in one section stops those
	 * after it; other exceptions propagate to onMessage, which logs them as an asynchronous
	 * response with no payload.
	 */
	private void readChangedStatuses(JSONObject payload) {
		try {
			// A CHANGES message without key 0 throws here and nothing is updated.
			JSONObject innerPayload = payload.getJSONObject("0");
			
			// read partition status
			if (innerPayload.has("STATUS_PARTITIONS")) {
				// parse partition status
				JSONArray statusPartitionsArray = innerPayload.getJSONArray("STATUS_PARTITIONS");
				if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": asynchronous response contains partition status: " + innerPayload.toString());
				for (int i=0; i<statusPartitionsArray.length(); i++) {
					JSONObject partition = statusPartitionsArray.getJSONObject(i);
					// String ID, "ARM":"DS|DA|IA|...", "AST":"AL|OK", "TST": "TAM|OK", "ALARMED_ZONES":[]
					
					// ARM
					String id = partition.getString("ID");
					String arm = partition.getString("ARM");
					// Same code mapping as the full read: DA or IA armed, and any AST or TST
					// outside OK, AL or TAM gives mem.
					if (arm.equals("DA") || arm.equals("IA")) {
						arm = "1";
					} else {
						arm = "0";
					}
					driver.ioWrite("p" + id + ".armed", arm);
					
					// ALARM
					String alarm = partition.getString("AST");
					if (alarm.equals("OK")) {
						alarm = "0";
					} else if (alarm.equals("AL")) {
						alarm = "1";
					} else {
						alarm = "mem";
					}
					driver.ioWrite("p" + id + ".alarm", alarm);
					
					// TAMPER
					String tamper = partition.getString("TST");
					if (tamper.equals("OK")) {
						tamper = "0";
					} else if (tamper.equals("TAM")) {
						tamper = "1";
					} else {
						tamper = "mem";
					}
					driver.ioWrite("p" + id + ".tamper", tamper);
				}
				
				// update all UI partitions status
				driver.updatePartitionsUIStatus();

				// reset loop counter
				driver.loopCounter = 10;
			}
			
			// read zone status
			if (innerPayload.has("STATUS_ZONES")) {
				// parse zones status
				JSONArray statusZonesArray = innerPayload.getJSONArray("STATUS_ZONES");
				if (driver.isDriverInVerboseLog()) userBase.messageLog(driver.name + ": asynchronous response contains zones status: " + innerPayload.toString());
				for (int i=0; i<statusZonesArray.length(); i++) {
					JSONObject statusZone = statusZonesArray.getJSONObject(i);
					// "ID":, "STA":"R|FM", "BYP":"NO", "T":"R",...
					
					String id = statusZone.getString("ID");
					String status = statusZone.getString("STA");
					String alarm;
					String mask;
					String error;
					String tamper;
					// Same mapping as readAllStatuses; here zones.list values and labels are not
					// rebuilt, only the per-zone points and their visibility.
					if (status.equals("R")) {
						alarm = "0";
						mask = "0";
						error = "0";
						tamper = "0";
					} else if (status.equals("A")) {
						alarm = "1";
						mask = "0";
						error = "0";
						tamper = "0";
					} else if (status.equals("FM")) {
						alarm = "0";
						mask = "1";
						error = "0";
						tamper = "0";
					} else if (status.equals("T")) {
						alarm = "0";
						mask = "0";
						error = "0";
						tamper = "1";
					} else {
						alarm = "0";
						mask = "0";
						error = "1";
						tamper = "0";
					}
					
					driver.ioWrite("z" + id + ".alarm", alarm);
					driver.ioWrite("z" + id + ".mask", mask);
					driver.ioWrite("z" + id + ".tamper", tamper);
					driver.ioWrite("z" + id + ".error", error);
					String bypass = statusZone.getString("BYP");
					if (bypass.equals("NO")) bypass = "0"; else bypass = "1";
					driver.ioWrite("z" + id + ".bypass", bypass);
					
					if (driver.gui) {
						userBase.uiSet(driver.UIPREFIX + "z" + id + ".alarm", "visible", alarm.equals("1") ? "true" : "false");
						userBase.uiSet(driver.UIPREFIX + "z" + id + ".mask", "visible", mask.equals("1") ? "true" : "false");
						userBase.uiSet(driver.UIPREFIX + "z" + id + ".tamper", "visible", tamper.equals("1") ? "true" : "false");
						userBase.uiSet(driver.UIPREFIX + "z" + id + ".error", "visible", error.equals("1") ? "true" : "false");
						userBase.uiSet(driver.UIPREFIX + "z" + id + ".bypass", "visible", bypass.equals("1") ? "true" : "false");
					}
				}
				
				// update all UI zones statuses
				for (String session : driver.sessions) {
					driver.updateZoneUIStatuses(session);
				}
			}

			// read output status
			if (innerPayload.has("STATUS_OUTPUTS")) {
				// parse outputs status
				JSONArray statusOutputsArray = innerPayload.getJSONArray("STATUS_OUTPUTS");
				if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": asynchronous response contains outputs status: " + innerPayload.toString());
				for (int i=0; i<statusOutputsArray.length(); i++) {
					JSONObject output = statusOutputsArray.getJSONObject(i);
					// "ID":, "STA":"ON|OFF", ...
					
					String id = output.getString("ID");
					String status = output.getString("STA");
					// Only ON maps to 1; OFF or any other code gives 0.
					if (status.equals("ON")) status = "1"; else status = "0";
					driver.ioWrite("o" + id, status);
				}
			}
			if (innerPayload.has("STATUS_SYSTEM")) {
				JSONArray statusSysArray = innerPayload.getJSONArray("STATUS_SYSTEM");
				if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": asynchronous response contains system status: " + statusSysArray.toString());
				// Every STATUS_SYSTEM entry that has FAULT is applied in turn, so with several
				// such entries the last one's flags win.
				for (int i=0;i<statusSysArray.length(); i++) {
					JSONObject innerStatusSysArray = statusSysArray.getJSONObject(i);
					if (innerStatusSysArray.has("FAULT")) {
						if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": asynchronous response contains system fault");
						// Index order matches the writes below: 0 voltage.low, 1 batt.low, 2
						// batt.fault, 3 pstn.fault, 4 credit.low, 5 system.fault, 6 mobile.fault.
						// Flags start false, so each point not listed is written 0; an entry
						// without FAULT leaves all seven points unchanged.
						boolean[] systeStatusArray = new boolean[7];
				        JSONArray faults = innerStatusSysArray.getJSONArray("FAULT");
				        for (int j=0; j<faults.length(); j++) {
				        	String fault = faults.getString(j);
				        	if (fault.equals("PS_LOW")) {
				        		systeStatusArray[0] = true;
							} else if (fault.equals("LOW_BATT")) {
								systeStatusArray[1] = true;
							} else if (fault.equals("BAD_BATT")) {
								systeStatusArray[2] = true;
							} else if (fault.equals("PSTN")) {
								systeStatusArray[3] = true;
							} else if (fault.equals("SIM_CRE")) {
								systeStatusArray[4] = true;
							} else if (fault.equals("SYSTEM")) {
								systeStatusArray[5] = true;
							} else if (fault.equals("MOBILE")) {
								systeStatusArray[6] = true;
							}
				        }
				        
				        if (systeStatusArray[0]) {
							driver.ioWrite("voltage.low", "1");
						} else {
							driver.ioWrite("voltage.low", "0");
						}
				        
				        if (systeStatusArray[1]) {
							driver.ioWrite("batt.low", "1");
						} else {
							driver.ioWrite("batt.low", "0");
						}

				        if (systeStatusArray[2]) {
							driver.ioWrite("batt.fault", "1");
						} else {
							driver.ioWrite("batt.fault", "0");
						}

				        if (systeStatusArray[3]) {
							driver.ioWrite("pstn.fault", "1");
						} else {
							driver.ioWrite("pstn.fault", "0");
						}

				        if (systeStatusArray[4]) {
							driver.ioWrite("credit.low", "1");
						} else {
							driver.ioWrite("credit.low", "0");
						}

				        if (systeStatusArray[5]) {
							driver.ioWrite("system.fault", "1");
						} else {
							driver.ioWrite("system.fault", "0");
						}

				        if (systeStatusArray[6]) {
							driver.ioWrite("mobile.fault", "1");
						} else {
							driver.ioWrite("mobile.fault", "0");
						}
	                }
				}
				return;
			}
		} catch (JSONException e) {
			// Logged only in verbose mode; points written before the failure keep their new
			// values.
			if (driver.isDriverInVerboseLog()) userBase.errorLog(driver.name + ": asynchronous response parsing error: " + e.getMessage());
		}
		
	}

}
