/*
 * Publishes one sensor's or zone's alarm bitmask as a set of per-bit items plus a cumulative flag.
 * setAlarms builds the item prefix from the reply type. For a nonzero mask it splits the mask with
 * Utils.genErrorCode and lets switchCase write each mapped bit; for a zero mask, setAllZero writes
 * "0" to the cumulative item and to every mapped item. A nonzero mask also sets Driver.alarm,
 * which Driver.loop cleared before the requests. The switchCase cases and the setAllZero list name
 * the same 24 items and must be kept in step.
 */
package drivers.tsecmacs;

import java.util.HashMap;
import java.util.Map;

public class alarmsUtils {

	public static void setAlarms(String type, int id, int alarms, Driver driver) {
		// Lowercases the type and drops its last character: "Sensors" becomes "sensor" and "Zones"
		// becomes "zone". An empty type would throw.
		type = type.toLowerCase().substring(0, type.length()-1);
		if (alarms != 0)
		{
			HashMap<Integer, Boolean> error = Utils.genErrorCode(alarms);
			String err = "";
			// All 32 keys are visited, but switchCase writes only the bits that have a case.
			for (Map.Entry<Integer, Boolean> entry : error.entrySet()) {
				Integer key = entry.getKey();
				Boolean value = entry.getValue();
				err = Utils.toChar(value);
				switchCase(type, id, driver, key, err);
			}

			String errValue = "";
			String errValueB = "";
			// alarms is nonzero here, so at least one entry is true. The cumulative value is
			// therefore "1", and driver.alarm becomes true.
			if (error.containsValue(true))
			{
				errValue = "true";
				errValueB = "1";
			}
			else
			{
				errValue = "false";
				errValueB = "0";
			}
			if (errValueB.equals("1"))
				driver.alarm = true;
			// For example, setAlarms("Zones", 4, 5, d) writes zone.4.alarm.cumulative = 1 after
			// setting the per-bit items.
			driver.ioWrite(type + "." + id +".alarm.cumulative", errValueB);
			
			if (driver.gui){
				driver.uiSetVisible(type + "." + id +".alarm.cumulative", errValue);
			}
		}else{
			setAllZero(driver, type, id, "0");	
		}
	}

	public static void switchCase(String type, int id, Driver driver,
			int key, String err) {
		String errType = "";
		// Maps a bit position to an item suffix. Bits 6, 13–15 and 26–29 have no case and return
		// without writing.
		switch (key) {

		case 0:
			errType = ".persistent.perturbation.alarm";
			break;
		case 1:
			errType = ".persistent.perturbation.prealarm";
			break;
		case 2:
			errType = ".climbing.alarm";
			break;
		case 3:
			errType = ".climbing.prealarm";
			break;	
		case 4:
			errType = ".remove.alarm";
			break;
		case 5:
			errType = ".magnetic.attack.alarm";
			break;
		case 7:
			errType = ".accelerometer.fault";
			break;
		case 8:
			errType = ".sensor.fault";
			break;
		case 9:
			errType = ".cut.alarm";
			break;
		case 10:
			errType = ".sporadic.cut.alarm";
			break;
		case 11:
			errType = ".cut.prealarm";
			break;
		case 12:
			errType = ".sporadic.cut.prealarm";
			break;


		case 16:
			errType = ".communication.with.sensor.failed";
			break;
		case 17:
			errType = ".sensor.not.found";
			break;
		case 18:
			errType = ".bus.fault";
			break;
		case 19:
			errType = ".error.writing.parameters.on.sensor";
			break;
		case 20:
			errType = ".communication.security.problem";
			break;
		case 21:
			errType = ".tamper.mas";
			break;
		case 22:
			errType = ".sd.card.not.inserted.or.damaged";
			break;
		case 23:
			errType = ".communication.mas-eth.lost";
			break;
		case 24:
			errType = ".configuration.in.progress";
			break;
		case 25:
			errType = ".power.supply.problems";
			break;

		case 30:
			errType = ".consistency.error";
			break;
		case 31:
			errType = ".zone.or.output.not.use";
			break;
		default:
			return;
		}
		// For bit 0 of zone 4 this writes zone.4.alarm.persistent.perturbation.alarm with "1" or
		// "0".
		driver.ioWrite(type + "." + id +".alarm" + errType, err);
	}

	private static void setAllZero(Driver driver, String type, int id,
			String err) {

		// With a zero mask, the cumulative flag is cleared and, when gui is on, hidden.
		driver.ioWrite(type + "." + id +".alarm.cumulative", err);
		
		if (driver.gui){
			driver.uiSetVisible(type + "." + id +".alarm.cumulative", "false");
		}
		
		// Writes the same 24 suffixes that switchCase handles, in bit order, so the items of a
		// cleared mask read "0".
		driver.ioWrite(type + "." + id +".alarm" + ".persistent.perturbation.alarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".persistent.perturbation.prealarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".climbing.alarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".climbing.prealarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".remove.alarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".magnetic.attack.alarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".accelerometer.fault", err);
		driver.ioWrite(type + "." + id +".alarm" + ".sensor.fault", err);
		driver.ioWrite(type + "." + id +".alarm" + ".cut.alarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".sporadic.cut.alarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".cut.prealarm", err);
		driver.ioWrite(type + "." + id +".alarm" + ".sporadic.cut.prealarm", err);

		driver.ioWrite(type + "." + id +".alarm" + ".communication.with.sensor.failed", err);
		driver.ioWrite(type + "." + id +".alarm" + ".sensor.not.found", err);
		driver.ioWrite(type + "." + id +".alarm" + ".bus.fault", err);
		driver.ioWrite(type + "." + id +".alarm" + ".error.writing.parameters.on.sensor", err);
		driver.ioWrite(type + "." + id +".alarm" + ".communication.security.problem", err);
		driver.ioWrite(type + "." + id +".alarm" + ".tamper.mas", err);
		driver.ioWrite(type + "." + id +".alarm" + ".sd.card.not.inserted.or.damaged", err);
		driver.ioWrite(type + "." + id +".alarm" + ".communication.mas-eth.lost", err);
		driver.ioWrite(type + "." + id +".alarm" + ".configuration.in.progress", err);
		driver.ioWrite(type + "." + id +".alarm" + ".power.supply.problems", err);

		driver.ioWrite(type + "." + id +".alarm" + ".consistency.error", err);
		driver.ioWrite(type + "." + id +".alarm" + ".zone.or.output.not.use", err);
	}
}
