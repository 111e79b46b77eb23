/*
 * Backs a configuration and monitoring UI for KNX servers: it routes prefixed UI commands and form
 * submits to the Knx backend, fills form fields and selection lists through uiSet, and records bus
 * frames for a live monitor list. StartupEvent picks the first KNX server, and the static
 * selectedServerName then scopes every later backend call, list refresh and frame filter.
 * userCommand mostly prepares edit pages by copying an object's fields into the form. userSubmit
 * reads those fields back from the submitted map, calls the matching add, edit or delete in Knx,
 * and refreshes every list through showDatapoints. processFrame and the monitor commands share
 * monitorActive and the frames list, so the monitor shows only frames from the selected server
 * while monitoring is on.
 */
package plugins.knxutil;

import com.raldabex.Configuration;
import com.raldabex.Knx;
import com.raldabex.Knx.Autom;
import com.raldabex.Knx.Datapoint;
import com.raldabex.Knx.DatapointDPT1;
import com.raldabex.Knx.DatapointDPT232;
import com.raldabex.Knx.DatapointDPT3;
import com.raldabex.Knx.DatapointDPT5;
import com.raldabex.Knx.DatapointDPT9;
import com.raldabex.Knx.DatapointGeneric;
import com.raldabex.Knx.Dimmer;
import com.raldabex.Knx.Light;
import com.raldabex.Knx.RGB;
import com.raldabex.Knx.Thermostat;
import com.raldabex.userBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static, and the handlers never use their session or uid arguments, so the
 * selected server, monitor state and recorded frames are shared by every caller.
 */
public class KnxUtil extends userBase {
	/**
	 * Prefix for all UI commands to the plugin.
	 */
	static final String PREFIX = "__raldabex__knxutil.";

	/**
	 * Tags passed to log. The values only pick a branch of its switch and are not ordered by
	 * severity: 0 is errors and 1 is verbose output.
	 */
	static final int LOG_ERROR = 0;
	static final int LOG_VERBOSE = 1;
	static final int LOG_WARNING = 2;
	static final int LOG_MESSAGE = 3;

	/**
	 * Name of the server that every command, list refresh and frame filter works on. StartupEvent
	 * sets it to the first KNX server, and a successful server.list command replaces it. It stays
	 * unset when no KNX server is configured.
	 */
	private static String selectedServerName;
	/**
	 * Turned on by monitor.start and off by monitor.stop; processFrame records frames only while
	 * it is true.
	 */
	private static boolean monitorActive;
	/**
	 * Monitor frames, kept newest first because processFrame inserts at index 0. The server.list
	 * and monitor.clear commands empty it before redrawing monitor.list.
	 */
	private static ArrayList<Frame> frames = new ArrayList<Frame>();
	/**
	 * Latest scanner built by the monitor.scan submit. It is interrupted before a replacement is
	 * built, when the server changes and when monitoring stops. It stays null until the first
	 * scan.
	 */
	private static Scanner scanner;

	public static String requiredDrivers() {
		return "KNX";
	}

	/**
	 *  Fill the server list with the configured KNX servers and select the first one.
	 */
	public static void StartupEvent() throws Exception {
		// knxServers collects the KNX server names as one comma-separated string, used as both
		// values and labels of server.list. count decides whether anything is shown and whether
		// the list is enabled.
		String knxServers = "";
		int count = 0;
		String firstName = null;

		try {
			for (String name : Configuration.ioServersName) {
				String type = Configuration.ioServersGetTypeByName(name);
				// The type comparison ignores case, so a server typed KNX or Knx is included too.
				if ("knx".equalsIgnoreCase(type)) {
					// Only the first matching server becomes the selection; later ones are
					// appended after a comma. With servers A (knx), B (other) and C (knx), the
					// loop yields A,C and selects A.
					if (count == 0) {
						// new String gives distinct objects with the same content as name.
						firstName = new String(name);
						selectedServerName = new String(name);
						knxServers = firstName;

					} else {
						knxServers += "," + name;
					}
					count++;
				}
			}

			// With no KNX server the list is not touched and selectedServerName keeps whatever it
			// held.
			if (count > 0) {
				uiSet("server.list", "values", knxServers);
				uiSet("server.list", "labels", knxServers);
				uiSet("server.list", "value", firstName);
			}

			// The list is enabled only when there are at least two servers to choose from; with
			// one server this call is skipped.
			if (count > 1) {
				uiSet("server.list", "enabled", "true");
			}

		} catch (Throwable e) {
			// Any failure, including errors, is logged with its message and not rethrown.
			log(LOG_ERROR, "error in StartupEvent - " + getStackTrace(e));
		}
	}

	/**
	 * Handles single-value UI events for this plugin. Returns null for commands without PREFIX,
	 * "!" to stay on the page, "!page:" plus a name to switch page, and "!error" after logging an
	 * unexpected failure. A WarningException instead fills warning.message and returns
	 * "!page:warning".
	 */
	public static String userCommand(String session, String uid, String cmd, String param) {
		try {
			// Foreign commands return null before anything is logged or changed. The remaining
			// name drops the prefix, so PREFIX plus dp.add becomes dp.add.
			if (!cmd.startsWith(PREFIX)) return null;
			cmd = cmd.substring(PREFIX.length());
			log(LOG_VERBOSE, "processing command '" + cmd + " = " + param + "'");

			// A parameter ending in /close is checked before any command name and answered with
			// "!", so no branch below ever sees it.
			if (param != null && param.endsWith("/close")) {
				return "!";

			} else if (cmd.equals("server.list")) {
				// An empty parameter returns "!error" without a lookup. A new server takes effect
				// only when Knx.getInstance finds it. The lists are then reloaded for that server,
				// the scanner is stopped and the previous server's monitor frames are discarded.
				if (param.length() == 0) return "!error";
				Knx srv = Knx.getInstance(param);
				if (srv != null) {
					selectedServerName = param;
					uiSet("server.list", "value", param);
					showDatapoints();
					if (scanner != null) scanner.interrupt();
					frames.clear();
					updateSortedList(frames, "monitor.list");
					return "!";
				} else {
					return "!error";
				}

			} else {
				// Every other command needs a selected server; without one, a WarningException
				// shows the warning page. Families are matched by prefix and actions by suffix. A
				// family with no matching suffix falls through to the Unknown command exception,
				// which is logged and returned as "!error".
				Knx selectedServer = Knx.getInstance(selectedServerName);
				if (selectedServer == null) throw new WarningException("No KNX Server selected");

				if (cmd.startsWith("dp.")) {
					// Opens the datapoint form for a new entry, prefilled from the monitor's
					// address and DPT fields, with the id defaulting to that address. Address and
					// DPT stay editable, and only the new button is visible.
					if (cmd.endsWith("add")) {
						String writeAddr = uiGet("monitor.address", "value");
						// A null from uiGet becomes an empty field below.
						String writeDpt = uiGet("monitor.dpt", "value");
						uiSet("dp.address", "enabled", "true");
						uiSet("dp.address", "value", writeAddr == null ? "" : writeAddr);
						uiSet("dp.dpt", "enabled", "true");
						uiSet("dp.dpt", "value", writeDpt == null ? "" : writeDpt);
						uiSet("dp.id", "value", writeAddr == null ? "" : writeAddr);
						uiSet("dp.descr", "value", "");
						uiSet("dp.priority", "value", "low");
						uiSet("dp.read", "value", "true");
						uiSet("dp.dpt1", "enabled", "false");
						uiSet("dp.icon", "value", "");
						uiSet("dp.thumb", "value", "");
						uiSet("dp.del", "visible", "false");
						uiSet("dp.edit", "visible", "false");
						uiSet("dp.new", "visible", "true");
						return "!page:dpt_edit";

					} else if (cmd.endsWith("list")) {
						// param is a dp.list value, which getListId builds from the datapoint's
						// addrString, so the lookup is by address. The address field is disabled
						// while an existing entry is edited.
						Datapoint d = Knx.getDatapoint(selectedServerName, param);
						uiSet("dp.address", "enabled", "false");
						uiSet("dp.address", "value", d.addrString);
						// A datapoint for which belongsToVirtualDPs is true also gets its DPT
						// field disabled; any other datapoint keeps the DPT editable.
						if (d.belongsToVirtualDPs()) {
							uiSet("dp.dpt", "enabled", "false");
						} else {
							uiSet("dp.dpt", "enabled", "true");
						}
						uiSet("dp.dpt", "value", "" + d.dpt);
						uiSet("dp.id", "value", d.id);
						uiSet("dp.descr", "value", d.description);
						uiSet("dp.priority", "value", d.priorityString);
						uiSet("dp.read", "value", "" + d.read);
						// Icon and thumbnail apply only to DPT1 datapoints; a null icon or
						// thumbnail becomes an empty string. For other kinds the fields are
						// disabled and cleared.
						if (d instanceof DatapointDPT1) {
							uiSet("dp.dpt1", "enabled", "true");
							uiSet("dp.icon", "value", ((DatapointDPT1) d).icon != null ? ((DatapointDPT1) d).icon : "");
							uiSet("dp.thumb", "value", ((DatapointDPT1) d).thumbnail != null ? ((DatapointDPT1) d).thumbnail : "");
						} else {
							uiSet("dp.dpt1", "enabled", "false");
							uiSet("dp.icon", "value", "");
							uiSet("dp.thumb", "value", "");
						}
						uiSet("dp.del", "visible", "true");
						uiSet("dp.edit", "visible", "true");
						uiSet("dp.new", "visible", "false");
						return "!page:dpt_edit";

					} else if (cmd.endsWith("dpt")) {
						// Reacts to a DPT change in the form. Choosing 1 enables the icon fields
						// and sets the icon to STD; any other value disables them and clears the
						// icon.
						if (param.equals("1")) {
							uiSet("dp.dpt1", "enabled", "true");
							uiSet("dp.icon", "value", "STD");
							return "!";
						} else {
							uiSet("dp.dpt1", "enabled", "false");
							uiSet("dp.icon", "value", "");
							return "!";
						}
					}

				} else if (cmd.startsWith("light.")) {
					// New light form: the suggested id is the current light count plus one, so
					// with three lights it shows 4. The id stays editable and the on value
					// defaults to 1.
					if (cmd.endsWith("add")) {
						uiSet("light.id", "enabled", "true");
						uiSet("light.id", "value", "" + (Knx.getLightDPs(selectedServerName).size() + 1));
						uiSet("light.fb", "value", "");
						uiSet("light.cmd", "value", "");
						uiSet("light.on", "value", "1");
						uiSet("light.descr", "value", "");
						uiSet("light.icon", "value", "LIGHT");
						uiSet("light.thumb", "value", "");
						uiSet("light.del", "visible", "false");
						uiSet("light.edit", "visible", "false");
						uiSet("light.new", "visible", "true");
						return "!page:light_edit";

					} else if (cmd.endsWith("list")) {
						// param is the light id taken from light.list. Unset feedback or command
						// datapoints show as empty fields, set ones by their addrString.
						Knx.Light l = Knx.getLight(selectedServerName, param);
						uiSet("light.id", "enabled", "false");
						uiSet("light.id", "value", "" + l.id);
						uiSet("light.fb", "value", l.fb_onoff != null ? l.fb_onoff.addrString : "");
						uiSet("light.cmd", "value", l.cmd_onoff != null ? l.cmd_onoff.addrString : "");
						uiSet("light.on", "value", l.on);
						uiSet("light.descr", "value", l.description);
						uiSet("light.icon", "value", l.icon != null ? l.icon : "");
						uiSet("light.thumb", "value", l.thumbnail != null ? l.thumbnail : "");
						uiSet("light.del", "visible", "true");
						uiSet("light.edit", "visible", "true");
						uiSet("light.new", "visible", "false");
						return "!page:light_edit";
					}

				} else if (cmd.startsWith("dimm.")) {
					// New dimmer form: the id defaults to the dimmer count plus one, the step
					// value to 3, and dimming to off, which disables both trip fields.
					if (cmd.endsWith("add")) {
						uiSet("dimm.id", "enabled", "true");
						uiSet("dimm.id", "value", "" + (Knx.getDimmerDPs(selectedServerName).size() + 1));
						uiSet("dimm.fb.level", "value", "");
						uiSet("dimm.fb.onoff", "value", "");
						uiSet("dimm.cmd.level", "value", "");
						uiSet("dimm.cmd.onoff", "value", "");
						uiSet("dimm.cmd.step", "value", "");
						uiSet("dimm.on", "value", "1");
						uiSet("dimm.descr", "value", "");
						uiSet("dimm.thumb", "value", "");
						uiSet("dimm.stepval", "value", "3");
						uiSet("dimm.descr", "value", "");
						uiSet("dimm.thumb", "value", "");
						uiSet("dimm.dimming", "value", "false");
						uiSet("dimm.trip", "enabled", "false");
						uiSet("dimm.trip", "value", "");
						uiSet("dimm.trip.val", "enabled", "false");
						uiSet("dimm.trip.val", "value", "");
						uiSet("dimm.del", "visible", "false");
						uiSet("dimm.edit", "visible", "false");
						uiSet("dimm.new", "visible", "true");
						return "!page:dimm_edit";

					} else if (cmd.endsWith("list")) {
						Dimmer d = Knx.getDimmer(selectedServerName, param);
						uiSet("dimm.id", "enabled", "false");
						uiSet("dimm.id", "value", "" + d.id);
						uiSet("dimm.fb.level", "value", d.fb_level != null ? d.fb_level.addrString : "");
						uiSet("dimm.fb.onoff", "value", d.fb_onoff != null ? d.fb_onoff.addrString : "");
						uiSet("dimm.cmd.level", "value", d.cmd_level != null ? d.cmd_level.addrString : "");
						uiSet("dimm.cmd.onoff", "value", d.cmd_onoff != null ? d.cmd_onoff.addrString : "");
						uiSet("dimm.cmd.step", "value", d.cmd_step != null ? d.cmd_step.addrString : "");
						uiSet("dimm.on", "value", d.on);
						uiSet("dimm.stepval", "value", d.stepVal);
						uiSet("dimm.descr", "value", d.description);
						uiSet("dimm.thumb", "value", d.thumbnail != null ? d.thumbnail : "");
						// tripTime encodes the dimming mode. 0 means dimming off, a negative value
						// selects auto, and a positive value is shown as an explicit trip value:
						// tripTime 500 sets dimming true, trip to val and trip.val to 500.
						// userSubmit sends 0, auto or the typed value built from the same fields.
						if (d.tripTime == 0) {
							uiSet("dimm.dimming", "value", "false");
							uiSet("dimm.trip", "enabled", "false");
							uiSet("dimm.trip", "value", "");
							uiSet("dimm.trip.val", "enabled", "false");
							uiSet("dimm.trip.val", "value", "");
						} else if (d.tripTime < 0) {
							uiSet("dimm.dimming", "value", "true");
							uiSet("dimm.trip", "enabled", "true");
							uiSet("dimm.trip", "value", "auto");
							uiSet("dimm.trip.val", "enabled", "false");
							uiSet("dimm.trip.val", "value", "");
						} else {
							uiSet("dimm.dimming", "value", "true");
							uiSet("dimm.trip", "enabled", "true");
							uiSet("dimm.trip", "value", "val");
							uiSet("dimm.trip.val", "enabled", "true");
							uiSet("dimm.trip.val", "value", "" + d.tripTime);
						}
						uiSet("dimm.del", "visible", "true");
						uiSet("dimm.edit", "visible", "true");
						uiSet("dimm.new", "visible", "false");
						return "!page:dimm_edit";

					} else if (cmd.endsWith("dimming")) {
						// Turning dimming on selects auto trip with the value field disabled;
						// turning it off disables and clears both trip fields.
						if (param.equals("true")) {
							uiSet("dimm.trip", "enabled", "true");
							uiSet("dimm.trip", "value", "auto");
							uiSet("dimm.trip.val", "enabled", "false");
							uiSet("dimm.trip.val", "value", "");
							return "!";
						} else {
							uiSet("dimm.trip", "enabled", "false");
							uiSet("dimm.trip", "value", "");
							uiSet("dimm.trip.val", "enabled", "false");
							uiSet("dimm.trip.val", "value", "");
							return "!";
						}

					} else if (cmd.endsWith("trip")) {
						// An empty trip choice is treated like auto. Any other choice enables the
						// trip value field and clears it for input.
						if (param.length() == 0 || param.equals("auto")) {
							uiSet("dimm.trip", "value", "auto");
							uiSet("dimm.trip.val", "enabled", "false");
							uiSet("dimm.trip.val", "value", "");
							return "!";
						} else {
							uiSet("dimm.trip.val", "enabled", "true");
							uiSet("dimm.trip.val", "value", "");
							return "!";
						}
					}

				} else if (cmd.startsWith("rgb.")) {
					// New RGB form: the id defaults to the RGB count plus one and the on value to
					// 1. This form has no icon or thumbnail fields.
					if (cmd.endsWith("add")) {
						uiSet("rgb.id", "enabled", "true");
						uiSet("rgb.id", "value", "" + (Knx.getRgbDPs(selectedServerName).size() + 1));
						uiSet("rgb.fb.rgb", "value", "");
						uiSet("rgb.fb.onoff", "value", "");
						uiSet("rgb.cmd.rgb", "value", "");
						uiSet("rgb.cmd.onoff", "value", "");
						uiSet("rgb.on", "value", "1");
						uiSet("rgb.descr", "value", "");
						uiSet("rgb.descr", "value", "");
						uiSet("rgb.del", "visible", "false");
						uiSet("rgb.edit", "visible", "false");
						uiSet("rgb.new", "visible", "true");
						return "!page:rgb_edit";

					} else if (cmd.endsWith("list")) {
						// param is the RGB id; unset datapoints become empty fields.
						Knx.RGB d = Knx.getRgb(selectedServerName, param);
						uiSet("rgb.id", "enabled", "false");
						uiSet("rgb.id", "value", "" + d.id);
						uiSet("rgb.fb.rgb", "value", d.fb_rgb != null ? d.fb_rgb.addrString : "");
						uiSet("rgb.fb.onoff", "value", d.fb_onoff != null ? d.fb_onoff.addrString : "");
						uiSet("rgb.cmd.rgb", "value", d.cmd_rgb != null ? d.cmd_rgb.addrString : "");
						uiSet("rgb.cmd.onoff", "value", d.cmd_onoff != null ? d.cmd_onoff.addrString : "");
						uiSet("rgb.on", "value", d.on);
						uiSet("rgb.descr", "value", d.description);
						uiSet("rgb.del", "visible", "true");
						uiSet("rgb.edit", "visible", "true");
						uiSet("rgb.new", "visible", "false");
						return "!page:rgb_edit";
					}

				} else if (cmd.startsWith("autom.")) {
					// New autom form: the id defaults to the autom count plus one, with up value
					// 0, closed value 255, position use off, icon VSHUT and an empty trip time.
					if (cmd.endsWith("add")) {
						uiSet("autom.id", "enabled", "true");
						uiSet("autom.id", "value", "" + (Knx.getAutomDPs(selectedServerName).size() + 1));
						uiSet("autom.fb.moving", "value", "");
						uiSet("autom.fb.position", "value", "");
						uiSet("autom.fb.stopdown", "value", "");
						uiSet("autom.fb.stopup", "value", "");
						uiSet("autom.fb.updown", "value", "");
						uiSet("autom.cmd.stop", "value", "");
						uiSet("autom.cmd.updown", "value", "");
						uiSet("autom.cmd.position", "value", "");
						uiSet("autom.up", "value", "0");
						uiSet("autom.closed", "value", "255");
						uiSet("autom.position", "value", "false");
						uiSet("autom.trip", "value", "");
						uiSet("autom.descr", "value", "");
						uiSet("autom.icon", "value", "VSHUT");
						uiSet("autom.thumb", "value", "");
						uiSet("autom.del", "visible", "false");
						uiSet("autom.edit", "visible", "false");
						uiSet("autom.new", "visible", "true");
						return "!page:autom_edit";

					} else if (cmd.endsWith("list")) {
						// Fills the form from the autom with id param. A trip time of zero or less
						// shows as an empty field, matching the empty default of the add form.
						Knx.Autom a = Knx.getAutom(selectedServerName, param);
						uiSet("autom.id", "enabled", "false");
						uiSet("autom.id", "value", "" + a.id);
						uiSet("autom.fb.moving", "value", a.fb_moving != null ? a.fb_moving.addrString : "");
						uiSet("autom.fb.position", "value", a.fb_position != null ? a.fb_position.addrString : "");
						uiSet("autom.fb.stopdown", "value", a.fb_stopDown != null ? a.fb_stopDown.addrString : "");
						uiSet("autom.fb.stopup", "value", a.fb_stopUp != null ? a.fb_stopUp.addrString : "");
						uiSet("autom.fb.updown", "value", a.fb_upDown != null ? a.fb_upDown.addrString : "");
						uiSet("autom.cmd.stop", "value", a.cmd_stop != null ? a.cmd_stop.addrString : "");
						uiSet("autom.cmd.updown", "value", a.cmd_upDown != null ? a.cmd_upDown.addrString : "");
						uiSet("autom.cmd.position", "value", a.cmd_position != null ? a.cmd_position.addrString : "");
						uiSet("autom.up", "value", a.up);
						uiSet("autom.closed", "value", a.closed);
						uiSet("autom.position", "value", "" + a.usePosition);
						uiSet("autom.trip", "value", a.tripTime > 0 ? "" + a.tripTime : "");
						uiSet("autom.descr", "value", a.description);
						uiSet("autom.icon", "value", a.icon);
						uiSet("autom.thumb", "value", a.thumbnail != null ? a.thumbnail : "");
						uiSet("autom.del", "visible", "true");
						uiSet("autom.edit", "visible", "true");
						uiSet("autom.new", "visible", "false");
						return "!page:autom_edit";
					}

				} else if (cmd.startsWith("thermo.")) {
					// New thermostat form: the id defaults to the thermostat count plus one and
					// the unit to C.
					if (cmd.endsWith("add")) {
						uiSet("thermo.id", "enabled", "true");
						uiSet("thermo.id", "value", "" + (Knx.getThermostatDPs(selectedServerName).size() + 1));
						uiSet("thermo.fb.setpoint", "value", "");
						uiSet("thermo.fb.status", "value", "");
						uiSet("thermo.fb.temp", "value", "");
						uiSet("thermo.fb.mode", "value", "");
						uiSet("thermo.fb.heating.status", "value", "");
						uiSet("thermo.fb.cooling.status", "value", "");
						uiSet("thermo.cmd.setpoint", "value", "");
						uiSet("thermo.cmd.setpoint.mode", "value", "");
						uiSet("thermo.unit", "value", "C");
						uiSet("thermo.descr", "value", "");
						uiSet("thermo.del", "visible", "false");
						uiSet("thermo.edit", "visible", "false");
						uiSet("thermo.new", "visible", "true");
						return "!page:thermo_edit";

					} else if (cmd.endsWith("list")) {
						// Fills the form from the thermostat with id param; each unset datapoint
						// becomes an empty field.
						Knx.Thermostat t = Knx.getThermostat(selectedServerName, param);
						uiSet("thermo.id", "enabled", "false");
						uiSet("thermo.id", "value", "" + t.id);
						uiSet("thermo.fb.setpoint", "value", t.fb_setpoint != null ? t.fb_setpoint.addrString : "");
						uiSet("thermo.fb.status", "value", t.fb_status != null ? t.fb_status.addrString : "");
						uiSet("thermo.fb.temp", "value", t.fb_temp != null ? t.fb_temp.addrString : "");
						uiSet("thermo.fb.mode", "value", t.fb_mode != null ? t.fb_mode.addrString : "");
						uiSet("thermo.fb.heating.status", "value", t.fb_heating_status != null ? t.fb_heating_status.addrString : "");
						uiSet("thermo.fb.cooling.status", "value", t.fb_cooling_status != null ? t.fb_cooling_status.addrString : "");
						uiSet("thermo.cmd.setpoint", "value", t.cmd_setpoint != null ? t.cmd_setpoint.addrString : "");
						uiSet("thermo.cmd.setpoint.mode", "value", t.cmd_setpoint_mode != null ? t.cmd_setpoint_mode.addrString : "");
						uiSet("thermo.unit", "value", t.unit);
						uiSet("thermo.descr", "value", t.description);
						uiSet("thermo.del", "visible", "true");
						uiSet("thermo.edit", "visible", "true");
						uiSet("thermo.new", "visible", "false");
						return "!page:thermo_edit";
					}

				} else if (cmd.startsWith("import.")) {
					// Opening the import page clears the file path and presets import.keep to
					// true. userSubmit passes the negation of that flag to importETSProject.
					if (cmd.endsWith("open")) {
						uiSet("import.file", "value", "");
						uiSet("import.keep", "value", "true");
						return "!page:import";
					} else if (cmd.endsWith("close")) {
						return "!page:menu";
					}

				} else if (cmd.equals("commit")) {
					// Commits the selected server's configuration, then closes the page. A failure
					// here reaches the generic handler and returns "!error".
					Knx.commitConfiguration(selectedServerName);
					return "!page:close";

				} else if (cmd.startsWith("monitor.")) {
					// Starting the monitor swaps the start and stop buttons, enables the tools,
					// and sets monitorActive so processFrame begins recording. Existing frames are
					// kept.
					if (cmd.endsWith("start")) {
						uiSet("monitor.start", "visible", "false");
						uiSet("monitor.stop", "visible", "true");
						uiSet("monitor.tools", "enabled", "true");
						uiSet("monitor.status", "text", "Monitoring...");
						uiSet("monitor.status", "blink", "true");
						monitorActive = true;
						return "!";

					} else if (cmd.endsWith("stop")) {
						uiSet("monitor.start", "visible", "true");
						uiSet("monitor.stop", "visible", "false");
						uiSet("monitor.tools", "enabled", "false");
						uiSet("monitor.status", "text", "Stopped");
						uiSet("monitor.status", "blink", "false");
						monitorActive = false;
						if (scanner != null) scanner.interrupt();
						return "!";

					} else if (cmd.endsWith("list")) {
						// Monitor list values come from getListId as timestamp, hyphen,
						// destination, so the part after the first hyphen is the group address:
						// 123-1/2/3 puts 1/2/3 into monitor.address.
						String addr = param.split("-")[1];
						uiSet("monitor.address", "value", addr);
						return "!";

					} else if (cmd.endsWith("clear")) {
						// Empties the recorded frames and redraws the list with no entries.
						frames.clear();
						updateSortedList(frames, "monitor.list");
						return "!";

					} else if (cmd.endsWith("dpt")) {
						// DPT 18 uses separate value and scene fields, so choosing it swaps which
						// input is visible. Every DPT change clears all three inputs.
						if (param.equals("18")) {
							uiSet("monitor.dpt18", "visible", "true");
							uiSet("monitor.value", "visible", "false");
						} else {
							uiSet("monitor.dpt18", "visible", "false");
							uiSet("monitor.value", "visible", "true");
						}
						uiSet("monitor.value", "value", "");
						uiSet("monitor.value18", "value", "");
						uiSet("monitor.scene18", "value", "");
						return "!";
					}
				}

				// Reached when a known family gets an unknown suffix or when no family matches.
				throw new Exception("Unknown command");
			}

		} catch (WarningException e) {
			// A WarningException carries a message meant for the user. It is shown on the warning
			// page and only logged in verbose mode.
			uiSet("warning.message", "text", e.getLocalizedMessage());
			log(LOG_VERBOSE, "WarningException: " + e.getLocalizedMessage());
			return "!page:warning";

		} catch (Throwable e) {
			// Any other Throwable is logged as an error, together with the command and parameter.
			log(LOG_ERROR, "error processing command '" + cmd + " = " + param + "' - " + getStackTrace(e));
			return "!error";
		}
	}

	/**
	 * Handles form submits: cmd names the action, and submitted maps full field ids, each carrying
	 * PREFIX, to their values. Return values follow userCommand. For every add, edit and delete,
	 * backend exceptions are rewrapped as WarningException so their message reaches the warning
	 * page. A finally block refreshes all lists through showDatapoints whether or not the change
	 * succeeded.
	 */
	public static String userSubmit(String session, String userid, String cmd, HashMap<String, String> submitted) {
		try {
			if (!cmd.startsWith(PREFIX)) return null;
			cmd = cmd.substring(PREFIX.length());
			log(LOG_VERBOSE, "processing submit command '" + cmd + "'");

			// There is no server.list case here, so every submit needs a selected server first.
			Knx selectedServer = Knx.getInstance(selectedServerName);
			if (selectedServer == null) throw new WarningException("No KNX Server selected");

			if (cmd.startsWith("dp.")) {
				if (cmd.endsWith("new") || cmd.endsWith("edit")) {
					String addr = submitted.get(PREFIX + "dp.address");
					String dpt = submitted.get(PREFIX + "dp.dpt");
					String id = submitted.get(PREFIX + "dp.id");
					String descr = submitted.get(PREFIX + "dp.descr");
					String priority = submitted.get(PREFIX + "dp.priority");
					String icon = submitted.get(PREFIX + "dp.icon");
					String thumb = submitted.get(PREFIX + "dp.thumb");
					boolean read = Boolean.parseBoolean(submitted.get(PREFIX + "dp.read"));
					// Empty icon and thumbnail strings are passed to the backend as null. new and
					// edit share the same field reads and differ only in calling addDatapoint or
					// editDatapoint.
					if (icon.equals("")) icon = null;
					if (thumb.equals("")) thumb = null;

					try {
						if (cmd.endsWith("new")) {
							Knx.addDatapoint(selectedServerName, dpt, null, addr, id, descr, priority, read, icon, thumb);
						} else {
							Knx.editDatapoint(selectedServerName, dpt, null, addr, id, descr, priority, read, icon, thumb);
						}

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					// Reached only after a successful change; a failure leaves through the
					// WarningException.
					return "!page:close";

				} else if (cmd.endsWith("del")) {
					String addr = submitted.get(PREFIX + "dp.address");
					try {
						Knx.deleteDatapoint(selectedServerName, addr);

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";
				}

			} else if (cmd.startsWith("light.")) {
				if (cmd.endsWith("new") || cmd.endsWith("edit")) {
					String id = submitted.get(PREFIX + "light.id");
					String fbOnOff = submitted.get(PREFIX + "light.fb");
					String cmdOnOff = submitted.get(PREFIX + "light.cmd");
					String on = submitted.get(PREFIX + "light.on");
					String descr = submitted.get(PREFIX + "light.descr");
					String icon = submitted.get(PREFIX + "light.icon");
					String thumb = submitted.get(PREFIX + "light.thumb");

					try {
						// One add method serves both new and edit; its last argument is true for
						// edit and false for new.
						Knx.addLight(selectedServerName, id, fbOnOff, cmdOnOff, on, descr, icon, thumb, cmd.endsWith("edit"));

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";

				} else if (cmd.endsWith("del")) {
					String id = submitted.get(PREFIX + "light.id");
					try {
						Knx.deleteLight(selectedServerName, id);

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";
				}

			} else if (cmd.startsWith("dimm.")) {
				if (cmd.endsWith("new") || cmd.endsWith("edit")) {
					String id = submitted.get(PREFIX + "dimm.id");
					String fbLevel = submitted.get(PREFIX + "dimm.fb.level");
					String fbOnOff = submitted.get(PREFIX + "dimm.fb.onoff");
					String cmdLevel = submitted.get(PREFIX + "dimm.cmd.level");
					String cmdOnOff = submitted.get(PREFIX + "dimm.cmd.onoff");
					String cmdStep = submitted.get(PREFIX + "dimm.cmd.step");
					String stepVal = submitted.get(PREFIX + "dimm.stepval");
					String on = submitted.get(PREFIX + "dimm.on");
					String descr = submitted.get(PREFIX + "dimm.descr");
					String thumb = submitted.get(PREFIX + "dimm.thumb");
					String dimming = submitted.get(PREFIX + "dimm.dimming");
					String trip;
					// Rebuilds the trip value the dimmer form encodes. With dimming on, a trip
					// choice of auto is passed as is and any other choice is replaced by trip.val;
					// with dimming off, trip is 0. For example, dimming true, trip val and
					// trip.val 500 pass 500.
					if (dimming.equals("true")) {
						trip = submitted.get(PREFIX + "dimm.trip");
						if (!trip.equals("auto")) trip = submitted.get(PREFIX + "dimm.trip.val");
					} else {
						trip = "0";
					}

					try {
						Knx.addDimmer(selectedServerName, id, fbLevel, fbOnOff, cmdLevel, cmdOnOff, cmdStep, stepVal, on, trip, descr, thumb, cmd.endsWith("edit"));

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";

				} else if (cmd.endsWith("del")) {
					String id = submitted.get(PREFIX + "dimm.id");
					try {
						Knx.deleteDimmer(selectedServerName, id);

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";
				}

			} else if (cmd.startsWith("rgb.")) {
				if (cmd.endsWith("new") || cmd.endsWith("edit")) {
					String id = submitted.get(PREFIX + "rgb.id");
					String fbRgb = submitted.get(PREFIX + "rgb.fb.rgb");
					String fbOnOff = submitted.get(PREFIX + "rgb.fb.onoff");
					String cmdRgb = submitted.get(PREFIX + "rgb.cmd.rgb");
					String cmdOnOff = submitted.get(PREFIX + "rgb.cmd.onoff");
					String on = submitted.get(PREFIX + "rgb.on");
					String descr = submitted.get(PREFIX + "rgb.descr");

					try {
						// RGB entries submit no icon or thumbnail; new and edit both go through
						// addRgb with the edit flag.
						Knx.addRgb(selectedServerName, id, fbRgb, fbOnOff, cmdRgb, cmdOnOff, on, descr, cmd.endsWith("edit"));

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";

				} else if (cmd.endsWith("del")) {
					String id = submitted.get(PREFIX + "rgb.id");
					try {
						Knx.deleteRgb(selectedServerName, id);

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";
				}

			} else if (cmd.startsWith("autom.")) {
				if (cmd.endsWith("new") || cmd.endsWith("edit")) {
					String id = submitted.get(PREFIX + "autom.id");
					String fbMov = submitted.get(PREFIX + "autom.fb.moving");
					String fbPos = submitted.get(PREFIX + "autom.fb.position");
					String fbStopDown = submitted.get(PREFIX + "autom.fb.stopdown");
					String fbStopUp = submitted.get(PREFIX + "autom.fb.stopup");
					String fbUpDown = submitted.get(PREFIX + "autom.fb.updown");
					String cmdStop = submitted.get(PREFIX + "autom.cmd.stop");
					String cmdUpDown = submitted.get(PREFIX + "autom.cmd.updown");
					String cmdPosition = submitted.get(PREFIX + "autom.cmd.position");
					String usePosition = submitted.get(PREFIX + "autom.position");
					String trip = submitted.get(PREFIX + "autom.trip");
					String up = submitted.get(PREFIX + "autom.up");
					String closed = submitted.get(PREFIX + "autom.closed");
					String descr = submitted.get(PREFIX + "autom.descr");
					String iconb = submitted.get(PREFIX + "autom.icon");
					String thumb = submitted.get(PREFIX + "autom.thumb");

					try {
						// All autom fields are read as strings and passed unchanged to addAutom,
						// with the edit flag last.
						Knx.addAutom(selectedServerName, id, fbMov, fbPos, fbStopDown, fbStopUp, fbUpDown, cmdStop, cmdUpDown, cmdPosition, usePosition, trip, up, closed, descr, iconb, thumb, cmd.endsWith("edit"));

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";

				} else if (cmd.endsWith("del")) {
					String id = submitted.get(PREFIX + "autom.id");
					try {
						Knx.deleteAutom(selectedServerName, id);

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";
				}

			} else if (cmd.startsWith("thermo.")) {
				if (cmd.endsWith("new") || cmd.endsWith("edit")) {
					String id = submitted.get(PREFIX + "thermo.id");
					String fbSetpoint = submitted.get(PREFIX + "thermo.fb.setpoint");
					String fbStatus = submitted.get(PREFIX + "thermo.fb.status");
					String fbTemp = submitted.get(PREFIX + "thermo.fb.temp");
					String fbMode = submitted.get(PREFIX + "thermo.fb.mode");
					String fbHeatingSt = submitted.get(PREFIX + "thermo.fb.heating.status");
					String fbCoolingSt = submitted.get(PREFIX + "thermo.fb.cooling.status");
					String cmdSetpoint = submitted.get(PREFIX + "thermo.cmd.setpoint");
					String cmdSetpointMode = submitted.get(PREFIX + "thermo.cmd.setpoint.mode");
					String unit = submitted.get(PREFIX + "thermo.unit");
					String descr = submitted.get(PREFIX + "thermo.descr");

					try {
						// Thermostats follow the same pattern: the field strings go unchanged to
						// addThermostat with the edit flag.
						Knx.addThermostat(selectedServerName, id, fbSetpoint, fbStatus, fbTemp, fbMode, fbHeatingSt, fbCoolingSt, cmdSetpoint, cmdSetpointMode, unit, descr, cmd.endsWith("edit"));

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";

				} else if (cmd.endsWith("del")) {
					String id = submitted.get(PREFIX + "thermo.id");
					try {
						Knx.deleteThermostat(selectedServerName, id);

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());

					} finally {
						showDatapoints();
					}
					return "!page:close";
				}

			} else if (cmd.startsWith("import.")) {
				if (cmd.endsWith("ok")) {
					// The path is trimmed and must not be empty. keep is parsed as a boolean, so
					// anything but true, ignoring case, counts as false.
					String filePath = submitted.get(PREFIX + "import.file").trim();
					boolean keep = Boolean.parseBoolean(submitted.get(PREFIX + "import.keep"));
					if (filePath.length() == 0) throw new WarningException("No file specified.");

					// The wait page's close button stays hidden until the background import
					// finishes.
					uiSet("import.wait.close", "visible", "false");
					uiSet("import.wait.message", "text", "Loading project...");

					// The import runs on a new thread, so the submit returns "!page:import_wait"
					// at once and the thread reports only through uiSet. The final argument gives
					// importETSProject the opposite of keep.
					new Thread() {
						@Override
						public void run() {
							HashMap<String, List<String>> datapoints = null;
							String errors = null;

							try {
								datapoints = Knx.importETSProject(selectedServerName, filePath, false, false, null, keep == false);
								// The result's noDPT entry lists datapoints without a DPT. When it
								// is not empty, their names are joined with commas into an HTML
								// message, the import counts as failed, and confirmImport is
								// skipped.
								if (datapoints.get("noDPT").size() > 0) {
									StringBuilder errorBuilder = new StringBuilder("Import errors:<br /><br />");
									errorBuilder.append("No DPT defined for Datapoints:").append("<br />");
									errorBuilder.append(String.join(", ", datapoints.get("noDPT"))).append("<br />");
									errors = errorBuilder.toString();
								}

							} catch (Exception e) {
								// Any import exception becomes the error text; it does not reach
								// the submit caller, which has already returned.
								errors = "Import failed: " + e.getLocalizedMessage();
							} 
							// Only an import without errors is confirmed. If confirmImport fails,
							// its message replaces the completion text.
							if (errors == null) {
								uiSet("import.wait.message", "text", "Import complete");
								try {
									Knx.confirmImport(selectedServerName);
								} catch (Exception e) {
									uiSet("import.wait.message", "text", e.getLocalizedMessage());
								}

							} else {
								uiSet("import.wait.message", "text", errors);
							}
							// In every outcome the close button reappears and the lists are
							// refreshed.
							uiSet("import.wait.close", "visible", "true");
							showDatapoints();
						}

					}.start();
					return "!page:import_wait";

				}

			} else if (cmd.startsWith("monitor.")) {
				if (cmd.endsWith("write")) {
					String addr = submitted.get(PREFIX + "monitor.address").trim();
					String dpt = submitted.get(PREFIX + "monitor.dpt").trim();
					String val = submitted.get(PREFIX + "monitor.value").trim();
					String val18 = submitted.get(PREFIX + "monitor.value18").trim();
					String scene18 = submitted.get(PREFIX + "monitor.scene18").trim();

					// Address and DPT are written back trimmed before validation, so the cleaned
					// input stays in the fields even when a warning follows.
					uiSet("monitor.address", "value", addr);
					uiSet("monitor.dpt", "value", dpt);

					if (addr.length() == 0) throw new WarningException("Enter a group address.");
					if (dpt.length() == 0) throw new WarningException("Select a DPT.");

					try {
						// DPT 18 writes take the value and the scene from their own fields; every
						// other DPT passes the single value field to write.
						if (dpt.equals("18")) {
							selectedServer.writeDPT18(addr, null, val18, scene18);

						} else {
							selectedServer.write(dpt, null, addr, val);
						}
						return "!";

					} catch (Exception e) {
						throw new WarningException(e.getLocalizedMessage());
					}

				} else if (cmd.endsWith("read")) {
					String addr = submitted.get(PREFIX + "monitor.address").trim();
					String dpt = submitted.get(PREFIX + "monitor.dpt").trim();

					uiSet("monitor.address", "value", addr);
					uiSet("monitor.dpt", "value", dpt);

					if (addr.length() == 0) throw new WarningException("Enter a group address.");
					if (dpt.length() == 0) throw new WarningException("Select a DPT.");

					// The tools are disabled during the read and the value fields are cleared, so
					// an old value is never left showing. Both the success and the failure path
					// enable the tools again.
					uiSet("monitor.tools", "enabled", "false");
					uiSet("monitor.value", "value", "");
					uiSet("monitor.value18", "value", "");
					uiSet("monitor.scene18", "value", "");
					try {
						// A null result shows error in both value fields. For DPT 18 the result is
						// split at the slash into scene and value, so 5/1 sets scene 5 and value
						// 1.
						String val = selectedServer.read(dpt, null, addr, true);
						if (val == null) {
							uiSet("monitor.value", "value", "error");
							uiSet("monitor.value18", "value", "error");
						} else if (dpt.equals("18")) {
							String[] sc_val = val.split("/");
							uiSet("monitor.scene18", "value", sc_val[0]);
							uiSet("monitor.value18", "value", sc_val[1]);
						} else {
							uiSet("monitor.value", "value", val);
						}

					} catch (Exception e) {
						uiSet("monitor.tools", "enabled", "true");
						// The tools are enabled again before the warning is thrown, because the
						// lines after the try are skipped on failure.
						throw new WarningException(e.getLocalizedMessage());
					}

					uiSet("monitor.tools", "enabled", "true");
					return "!";

				} else if (cmd.endsWith("scan")) {
					String from = submitted.get(PREFIX + "monitor.scan.from").trim();
					String to = submitted.get(PREFIX + "monitor.scan.to").trim();

					int from1, from2, from3, to1, to2, to3;
					String[] from123 = from.split("/");
					// Each bound must match three digit groups separated by slashes, with optional
					// spaces, before its parts are parsed. The split above runs first, but its
					// parts are used only after this check, so parseInt sees only digits after
					// trim.
					if (!from.matches("\\d+\\s*/\\s*\\d+\\s*/\\s*\\d+")) throw new WarningException("illegal address '" + from + "': must use format X/Y/Z");
					from1 = Integer.parseInt(from123[0].trim());
					from2 = Integer.parseInt(from123[1].trim());
					from3 = Integer.parseInt(from123[2].trim());
					// The parts must lie in 0 to 31, 0 to 7 and 0 to 255, and 0/0/0 is refused;
					// 1/2/300 fails on its third part.
					if (from1 < 0 || from1 > 31 || from2 < 0 || from2 > 7 || from3 < 0 || from3 > 255 || (from1 == 0 && from2 == 0 && from3 == 0)) {
						throw new WarningException("illegal address '" + from + "': out of range [0/0/1 - 31/7/255]");
					}

					String[] to123 = to.split("/");
					if (!to.matches("\\d+\\s*/\\s*\\d+\\s*/\\s*\\d+")) throw new WarningException("illegal address '" + to + "': must use format X/Y/Z");
					to1 = Integer.parseInt(to123[0].trim());
					to2 = Integer.parseInt(to123[1].trim());
					to3 = Integer.parseInt(to123[2].trim());
					// The upper bound gets the same range check; the order of the two bounds is
					// not compared here.
					if (to1 < 0 || to1 > 31 || to2 < 0 || to2 > 7 || to3 < 0 || to3 > 255 || (to1 == 0 && to2 == 0 && to3 == 0)) {
						throw new WarningException("illegal address '" + to + "': out of range [0/0/1 - 31/7/255]");
					}

					// Any previous scanner is interrupted before a new one is built for this
					// range, so the field only ever holds the latest scan request.
					if (scanner != null) scanner.interrupt();
					scanner = new Scanner(selectedServer, from1, from2, from3, to1, to2, to3);
					return "!";
				}
			}

			throw new Exception("Unknown command");

		} catch (WarningException e) {
			uiSet("warning.message", "text", e.getLocalizedMessage());
			log(LOG_VERBOSE, "WarningException: " + e.getLocalizedMessage());
			return "!page:warning";

		} catch (Throwable e) {
			log(LOG_ERROR, "error processing submit command '" + cmd + "' - " + getStackTrace(e));
			return "!error";
		}
	}

	/**
	 * Receives a frame from a server. Frames from other servers, or frames that arrive while
	 * monitoring is off, are dropped. Failures are logged and not rethrown.
	 */
	public static void processFrame(String serverName, byte[] data, String sourceAddr, String destAddr, boolean isResponse) {
		try {
			// Frames beyond index 1000 are removed before the insert, so the list holds at most
			// 1001 entries, newest at index 0. It goes to updateSortedList without sorting,
			// because insertion order already puts the newest first.
			if (serverName.equals(selectedServerName) && monitorActive) {
				while (frames.size() > 1000) frames.remove(1000);
				frames.add(0, new Frame(System.currentTimeMillis(), sourceAddr, destAddr, data));
				updateSortedList(frames, "monitor.list");
			}
		} catch (Exception e) {
			log(LOG_ERROR, "error processing KNX frame (" + serverName + ") - " + getStackTrace(e));
		}
	}

	/**
	 * Redraws the six object lists for the selected server. It then fills each datapoint dropdown
	 * in the edit forms with only the datapoints of the DPT class that dropdown accepts.
	 */
	public static void showDatapoints() {
		updateList(Knx.getDatapoints(selectedServerName), "dp.list");
		updateList(Knx.getLightDPs(selectedServerName), "light.list");
		updateList(Knx.getDimmerDPs(selectedServerName), "dimm.list");
		updateList(Knx.getRgbDPs(selectedServerName), "rgb.list");
		updateList(Knx.getAutomDPs(selectedServerName), "autom.list");
		updateList(Knx.getThermostatDPs(selectedServerName), "thermo.list");

		Collection<Datapoint> dps = Knx.getDatapoints(selectedServerName);
		ArrayList<Datapoint> dps1 = new ArrayList<Datapoint>();
		ArrayList<Datapoint> dps3 = new ArrayList<Datapoint>();
		ArrayList<Datapoint> dps5 = new ArrayList<Datapoint>();
		ArrayList<Datapoint> dps9 = new ArrayList<Datapoint>();
		ArrayList<Datapoint> dps232 = new ArrayList<Datapoint>();

		// Each datapoint goes into at most one bucket, the first class it matches in this order.
		// Datapoints of other classes appear only in dp.list.
		for (Datapoint dp : dps) {
			if (dp instanceof DatapointDPT1) {
				dps1.add(dp);

			} else if (dp instanceof DatapointDPT3) {
				dps3.add(dp);

			} else if (dp instanceof DatapointDPT5) {
				dps5.add(dp);

			} else if (dp instanceof DatapointDPT9) {
				dps9.add(dp);

			} else if (dp instanceof DatapointDPT232) {
				dps232.add(dp);
			}
		}

		// DPT1 datapoints feed the on/off, up/down, moving, stop and mode fields; DPT3 feeds only
		// the dimmer step command.
		updateList(dps1, "light.fb");
		updateList(dps1, "light.cmd");
		updateList(dps1, "dimm.fb.onoff");
		updateList(dps1, "dimm.cmd.onoff");
		updateList(dps1, "rgb.fb.onoff");
		updateList(dps1, "rgb.cmd.onoff");
		updateList(dps1, "autom.fb.updown");
		updateList(dps1, "autom.fb.moving");
		updateList(dps1, "autom.fb.stopup");
		updateList(dps1, "autom.fb.stopdown");
		updateList(dps1, "autom.cmd.updown");
		updateList(dps1, "autom.cmd.stop");
		updateList(dps1, "thermo.fb.mode");

		updateList(dps3, "dimm.cmd.step");

		// DPT5 feeds the level, position, thermostat status and setpoint-mode fields, DPT9 the
		// setpoint and temperature fields, and DPT232 the RGB colour fields.
		updateList(dps5, "dimm.fb.level");
		updateList(dps5, "dimm.cmd.level");
		updateList(dps5, "autom.fb.position");
		updateList(dps5, "autom.cmd.position");
		updateList(dps5, "thermo.fb.status");
		updateList(dps5, "thermo.fb.heating.status");
		updateList(dps5, "thermo.fb.cooling.status");
		updateList(dps5, "thermo.cmd.setpoint.mode");

		updateList(dps9, "thermo.fb.setpoint");
		updateList(dps9, "thermo.fb.temp");
		updateList(dps9, "thermo.cmd.setpoint");

		updateList(dps232, "rgb.fb.rgb");
		updateList(dps232, "rgb.cmd.rgb");
	}

	/**
	 * Copies the collection and sorts the copy by the elements' natural order, leaving the
	 * caller's collection unchanged. A null collection passes null on, which clears the list.
	 */
	static <T extends Comparable<T>> void updateList(Collection<T> list, String listId) {
		List<T> sortedValues = null;
		if (list != null) {
			sortedValues = new ArrayList<T>(list);
			Collections.sort(sortedValues, new Comparator<T>() {
				@Override
				public int compare(T first, T second) {
					return first.compareTo(second);
				}
			});
		}
		updateSortedList(sortedValues, listId);
	}

	/**
	 * Sends comma-separated values and labels that line up entry by entry; values come from
	 * getListId and labels from getListLabel. Each item gets a leading comma and the first is cut
	 * off, so ids 1/1/1 and 1/1/2 build ,1/1/1,1/1/2 and send 1/1/1,1/1/2. An empty or null list
	 * sends empty strings.
	 */
	static void updateSortedList(List<? extends Object> sortedValues, String listId) {
		StringBuilder values = new StringBuilder();
		StringBuilder labels = new StringBuilder();

		if (sortedValues != null) {
			for (Object e : sortedValues) {
				values.append(',').append(getListId(e));
				labels.append(',').append(getListLabel(e, listId));
			}
		}

		uiSet(listId, "values", values.length() > 0 ? values.substring(1) : "");
		uiSet(listId, "labels", labels.length() > 0 ? labels.substring(1) : "");
	}

	/**
	 * Gives the value that identifies a list entry in later commands. Datapoints use their
	 * address, the object types their id, and frames their timestamp, a hyphen and the
	 * destination, the form the monitor.list command splits. Other types give null.
	 */
	private static String getListId(Object e) {
		if (e instanceof Datapoint) {
			return ((Datapoint) e).addrString;
		} else if (e instanceof Light) {
			return "" + ((Light) e).id;
		} else if (e instanceof Dimmer) {
			return "" + ((Dimmer) e).id;
		} else if (e instanceof RGB) {
			return "" + ((RGB) e).id;
		} else if (e instanceof Autom) {
			return "" + ((Autom) e).id;
		} else if (e instanceof Thermostat) {
			return "" + ((Thermostat) e).id;
		} else if (e instanceof Frame) {
			return ((Frame) e).ts + "-" + ((Frame) e).destination;
		}
		return null;
	}

	/**
	 * Builds the HTML label for a list entry; the list id matters only for datapoints. Commas in
	 * the result are replaced by &#44; so they do not split the comma-separated labels that
	 * updateSortedList sends.
	 */
	private static String getListLabel(Object e, String list) {
		StringBuilder sb = new StringBuilder();
		if (e instanceof Datapoint) {
			Datapoint d = (Datapoint) e;
			// Lists whose id ends in .list get the two-line detail label. Any other list id, such
			// as a form dropdown, gets a single line in which the description's whitespace becomes
			// &nbsp;.
			if (list.endsWith(".list")) {
				// dp.list
				sb.append(d.id).append(" - ").append(d.description != null ? d.description : "");
				sb.append("<div style=\"font-size:12px\">");
				sb.append("Address: ").append(d.addrString).append("&emsp;&emsp;&emsp;&emsp;");
				sb.append("DPT: ");
				// Generic datapoints show their byte count with a B suffix, such as 2B, instead of
				// a DPT number.
				if (d instanceof DatapointGeneric) {
					sb.append(((DatapointGeneric) d).bytes).append('B');
				} else {
					sb.append(d.dpt);
				}
				sb.append("&emsp;&emsp;&emsp;&emsp;");
				sb.append("Priority: ").append(d.priorityString);
				sb.append("</div>");

			} else {
				// a datapoint list
				sb.append(d.id).append("&nbsp;-&nbsp;").append(d.description != null ? d.description.replaceAll("\\s+", "&nbsp;") : "");
			}

		} else if (e instanceof Light) {
			Light d = (Light) e;
			// Object labels put prefix and description on the first line, then list only the
			// datapoints that are set, by id, on the smaller second line.
			sb.append(d.prefix).append(" - ").append(d.description);
			sb.append("<div style=\"font-size:12px\">");

			if (d.fb_onoff != null) sb.append("On/Off FB: ").append(d.fb_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_onoff != null) sb.append("On/Off CMD: ").append(d.cmd_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
			sb.append("On value: ").append(d.on);
			sb.append("</div>");

		} else if (e instanceof Dimmer) {
			Dimmer d = (Dimmer) e;
			sb.append(d.prefix).append(" - ").append(d.description);
			sb.append("<div style=\"font-size:12px\">");

			if (d.fb_level != null) sb.append("Level FB: ").append(d.fb_level.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_onoff != null) sb.append("On/Off FB: ").append(d.fb_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_level != null) sb.append("Level CMD: ").append(d.cmd_level.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_onoff != null) sb.append("On/Off CMD: ").append(d.cmd_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
			sb.append("On value: ").append(d.on);
			sb.append("</div>");

		} else if (e instanceof RGB) {
			RGB r = (RGB) e;
			sb.append(r.prefix).append(" - ").append(r.description);
			sb.append("<div style=\"font-size:12px\">");

			if (r.fb_rgb != null) sb.append("RGB FB: ").append(r.fb_rgb.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (r.fb_onoff != null) sb.append("On/Off FB: ").append(r.fb_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (r.cmd_rgb != null) sb.append("RGB CMD: ").append(r.cmd_rgb.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (r.cmd_onoff != null) sb.append("On/Off CMD: ").append(r.cmd_onoff.id).append("&emsp;&emsp;&emsp;&emsp;");
			sb.append("On value: ").append(r.on);
			sb.append("</div>");

		} else if (e instanceof Autom) {
			Autom d = (Autom) e;
			sb.append(d.prefix).append(" - ").append(d.description);
			sb.append("<div style=\"font-size:12px\">");

			if (d.fb_position != null) sb.append("Position FB: ").append(d.fb_position.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_moving != null) sb.append("Moving FB: ").append(d.fb_moving.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_upDown != null) sb.append("Up/Down FB: ").append(d.fb_upDown.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_stopUp != null) sb.append("Stop up FB: ").append(d.fb_stopUp.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_stopDown != null) sb.append("Stop down FB: ").append(d.fb_stopDown.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_upDown != null) sb.append("Up/Down CMD: ").append(d.cmd_upDown.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_position != null) sb.append("Position CMD: ").append(d.cmd_position.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_stop != null) sb.append("Stop CMD: ").append(d.cmd_stop.id).append("&emsp;&emsp;&emsp;&emsp;");
			sb.append("Up value: ").append(d.up).append("&emsp;&emsp;&emsp;&emsp;");
			sb.append("Closed value: ").append(d.closed).append("&emsp;&emsp;&emsp;&emsp;");
			// Trip time is listed only when positive, matching the empty trip field shown for
			// other values.
			if (d.tripTime > 0) sb.append("Trip time: ").append(d.tripTime).append("&emsp;&emsp;&emsp;&emsp;");
			sb.append("Use position: ").append(d.usePosition);
			sb.append("</div>");

		} else if (e instanceof Thermostat) {
			Thermostat d = (Thermostat) e;
			sb.append(d.prefix).append(" - ").append(d.description);
			sb.append("<div style=\"font-size:12px\">");

			if (d.fb_setpoint != null) sb.append("Setpoint FB: ").append(d.fb_setpoint.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_temp != null) sb.append("Temperature FB: ").append(d.fb_temp.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_status != null) sb.append("Setpoint Mode FB: ").append(d.fb_status.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_cooling_status != null) sb.append("Cooling Status FB: ").append(d.fb_cooling_status.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_heating_status != null) sb.append("Heating Status FB: ").append(d.fb_heating_status.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.fb_mode != null) sb.append("Mode FB: ").append(d.fb_mode.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_setpoint != null) sb.append("Setpoint CMD: ").append(d.cmd_setpoint.id).append("&emsp;&emsp;&emsp;&emsp;");
			if (d.cmd_setpoint_mode != null) sb.append("Setpoint Mode CMD: ").append(d.cmd_setpoint_mode.id);
			sb.append("</div>");


		} else if (e instanceof Frame) {
			// A frame label shows the time, the destination, the datapoint defined for that
			// address if the lookup succeeds, the source, and the raw bytes in hex. When a
			// datapoint was found, its decoded value follows in brackets.
			Frame f = (Frame) e;
			sb.append(Frame.DATE_FORMAT.format(f.ts)).append(" - ");
			sb.append("Destination: ").append(f.destination);
			Datapoint d = null;
			// A failed lookup is ignored and leaves d null, so the label just lacks the datapoint
			// part.
			try {
				d = Knx.getDatapoint(selectedServerName, f.destination);
				if (d != null) sb.append(" (").append(d.id).append(" - ").append(d.description != null ? d.description : "").append(")");
			} catch (Exception ex) {
			}
			sb.append(" Source: ").append(f.source);
			sb.append("<br />Data: ");
			for (int i = 0; i < f.data.length; i++) {
				// Each byte becomes two uppercase hex digits. OR-ing 0x100 forces three digits and
				// substring(1) drops the leading 1, so byte 10 gives 10a, then 0a, then 0A.
				sb.append(Integer.toHexString((f.data[i] & 0xff) | 0x100).substring(1).toUpperCase()).append(" ");
			}
			if (d != null) {
				sb.append(" [");
				try {
					// A value that cannot be decoded shows as a question mark in the brackets.
					sb.append(d.userDataToStringValue(f.data));
				} catch (Exception ex) {
					sb.append("?");
				}
				sb.append("]");
			}
		}

		return sb.toString().replace(",", "&#44;");
	}

	public static void uiSet(String id, String attr, String value) {
		// Every UI id is written with PREFIX and under this plugin's fixed scope string, so
		// callers pass short ids such as dp.list.
		userBase.uiSet("__raldabex__knxutil.scope!", PREFIX + id, attr, value);
	}

	public static String uiGet(String id, String attr) {
		// Reads the prefixed id; no scope is passed on reads.
		return userBase.uiGet(PREFIX + id, attr);
	}

	public static void updateImportLog(String text) {
	}

	public static void updateImportProgress(String attr, String value) {
	}

	/**
	 * Returns the message, followed in verbose mode by a tab-indented stack trace; a null message
	 * appends the text null. If building this fails, both traces go to the console and a pointer
	 * to the console log is returned.
	 */
	static String getStackTrace(Throwable e) {
		try {
			StringWriter sw = new StringWriter().append(e.getLocalizedMessage());
			if (Configuration.verboseLog) {
				sw.append("\n\t");
				e.printStackTrace(new PrintWriter(sw));
			}
			return sw.toString();

		} catch (Throwable t) {
			// output to console instead
			e.printStackTrace();
			t.printStackTrace();
			return "check 'console.log'";
		}
	}

	/**
	 * Prefixes each message with its level. Errors go to errorLog and other levels to messageLog,
	 * verbose lines are written only when Configuration.verboseLog is set, and unknown tags are
	 * dropped.
	 */
	static void log(int tag, String message) {
		// log levels:
		// - 0 errors
		// - 1 verbose
		// - 2 warning
		// - 3 message
		switch (tag) {
			case LOG_ERROR:
				errorLog("[KNX UTIL] Error | " + message);
				break;
			case LOG_VERBOSE:
				if (Configuration.verboseLog) messageLog("[KNX UTIL]  Verbose | " + message);
				break;
			case LOG_WARNING:
				messageLog("[KNX UTIL] Warning | " + message);
				break;
			case LOG_MESSAGE:
				messageLog("[KNX UTIL] Message | " + message);
				break;
			default:
				break;
		}
	}
}
