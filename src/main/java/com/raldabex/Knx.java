/*
 * Each running KNX server has one Knx object, registered by name in the static instances map. The
 * static API looks it up by server name and locks on it while changing its datapoint and device
 * maps. monitor opens the tunnel, listens for frames, sends startup reads and then drains the
 * server's command queue. Incoming group values are decoded by their datapoint's type and
 * published to SystemState, and replies complete any read waiting on that address. Edits stay in
 * memory until commitConfiguration writes them, and an ETS import is held pending until
 * confirmImport.
 */
package com.raldabex;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import plugins.knxutil.KnxUtil;
import tuwien.auto.calimero.DataUnitBuilder;
import tuwien.auto.calimero.FrameEvent;
import tuwien.auto.calimero.GroupAddress;
import tuwien.auto.calimero.Priority;
import tuwien.auto.calimero.cemi.CEMILData;
import tuwien.auto.calimero.dptxlator.DPTXlator;
import tuwien.auto.calimero.dptxlator.TranslatorTypes;
import tuwien.auto.calimero.link.KNXNetworkLink;
import tuwien.auto.calimero.link.KNXNetworkLinkIP;
import tuwien.auto.calimero.link.NetworkLinkListener;
import tuwien.auto.calimero.link.medium.TPSettings;

/**
 * Built-in KNX I/O server: a KNXnet/IP tunnelling link to the gateway of an
 * "ioserver = name, knx, host:port" line, run by ioMonitor like BACnet.
 * Datapoints (group addresses) are published as "name.id" and written by
 * "id=value" or "x/y/z=value" commands; the datapoints and the virtual
 * devices (configuration only) are kept in data/knx_<name>.json.
 */
public class Knx {

	/**
	 * Guarded by synchronizing on the map itself, which every access in this class does.
	 */
	private static final HashMap<String, Knx> instances = new HashMap<String, Knx>();
	/**
	 * How long a waiting read blocks for the group response before returning null.
	 */
	private static final long READ_TIMEOUT = 3000; // [ms]

	private String serverName;
	private KNXNetworkLink link;
	private ArrayBlockingQueue<String> ioqtx;
	private File configFile;
	private ioMonitor monitorState;

	/**
	 * Keyed by the canonical "x/y/z" form that addrString builds, so "01/2/3" and "1/2/3" become
	 * the same key in putDatapoint.
	 */
	private final Map<String, Datapoint> datapoints = new ConcurrentHashMap<String, Datapoint>();	// by address
	private final Map<String, Light> lights = new ConcurrentHashMap<String, Light>();
	private final Map<String, Dimmer> dimmers = new ConcurrentHashMap<String, Dimmer>();
	private final Map<String, RGB> rgbs = new ConcurrentHashMap<String, RGB>();
	private final Map<String, Autom> automs = new ConcurrentHashMap<String, Autom>();
	private final Map<String, Thermostat> thermostats = new ConcurrentHashMap<String, Thermostat>();
	/**
	 * Holds one future per address: a second waiting read on the same address replaces the entry,
	 * and the first read then only ends at its timeout.
	 */
	private final Map<GroupAddress, CompletableFuture<byte[]>> pendingReads = new ConcurrentHashMap<GroupAddress, CompletableFuture<byte[]>>();
	/**
	 * Rows in putDatapoint argument order, set by importETSProject and applied or dropped by
	 * confirmImport.
	 */
	private List<String[]> pendingImport;
	private boolean pendingImportReplace;

	//
	// Configuration types
	//

	public static class Datapoint implements Comparable<Datapoint> {
		public String addrString;
		public String id;
		public String description;
		public String priorityString;
		public int dpt;
		public boolean read;
		/**
		 * The type from dptType: "1", "3", "5", "9", "232", or "<n>B" for an n-byte value handled
		 * as hex; dpt holds the main number, 0 when the DPT was given as "<n>B".
		 */
		String type;
		GroupAddress address;
		Priority priority;
		Knx knx;
		/**
		 * The arguments as given, in the order loadConfiguration passes them back to putDatapoint;
		 * commitConfiguration writes them unchanged.
		 */
		String[] args;

		/**
		 * Scans every device's refs by identity, so it only finds devices that hold this exact
		 * object.
		 */
		public boolean belongsToVirtualDPs() {
			for (Device<?> d : knx.devices()) {
				if (d.refs.contains(this)) return true;
			}
			return false;
		}

		public String userDataToStringValue(byte[] data) throws Exception {
			return decode(type, data);
		}

		@Override
		public int compareTo(Datapoint o) {
			// Raw address order puts 1/0/200 before 1/1/0; commitConfiguration saves datapoints in
			// this order.
			return Integer.compare(address.getRawAddress(), o.address.getRawAddress());
		}
	}

	public static class DatapointDPT1 extends Datapoint {
		public String icon;
		public String thumbnail;
	}

	public static class DatapointDPT3 extends Datapoint {
	}

	public static class DatapointDPT5 extends Datapoint {
	}

	public static class DatapointDPT9 extends Datapoint {
	}

	public static class DatapointDPT232 extends Datapoint {
	}

	public static class DatapointGeneric extends Datapoint {
		/**
		 * Taken from the type text: "2B" gives 2, "0B" gives 0.
		 */
		public int bytes;
	}

	/**
	 * prefix is kind.id, such as "light.3"; refs collects every datapoint the device uses, so
	 * those datapoints can't be deleted or change type while it exists.
	 */
	static abstract class Device<T extends Device<T>> implements Comparable<T> {
		public String id;
		public String prefix;
		public String description;
		String[] args;
		ArrayList<Datapoint> refs = new ArrayList<Datapoint>();

		@Override
		public int compareTo(T o) {
			try {
				// Numeric ids compare as numbers, so "2" comes before "10"; if either id is not a
				// number, string order is used.
				return Integer.compare(Integer.parseInt(id), Integer.parseInt(o.id));
			} catch (NumberFormatException e) {
				return id.compareTo(o.id);
			}
		}
	}

	public static class Light extends Device<Light> {
		public Datapoint fb_onoff, cmd_onoff;
		public String on, icon, thumbnail;
	}

	public static class Dimmer extends Device<Dimmer> {
		public Datapoint fb_level, fb_onoff, cmd_level, cmd_onoff, cmd_step;
		public String on, stepVal, thumbnail;
		public int tripTime;
	}

	public static class RGB extends Device<RGB> {
		public Datapoint fb_rgb, fb_onoff, cmd_rgb, cmd_onoff;
		public String on;
	}

	public static class Autom extends Device<Autom> {
		public Datapoint fb_moving, fb_position, fb_stopDown, fb_stopUp, fb_upDown, cmd_stop, cmd_upDown, cmd_position;
		public String up, closed, icon, thumbnail;
		public boolean usePosition;
		public int tripTime;
	}

	public static class Thermostat extends Device<Thermostat> {
		public Datapoint fb_setpoint, fb_status, fb_temp, fb_mode, fb_heating_status, fb_cooling_status, cmd_setpoint, cmd_setpoint_mode;
		public String unit;
	}

	//
	// Lookups
	//

	public static Knx getInstance(String server) {
		synchronized (instances) {
			return instances.get(server);
		}
	}

	/**
	 * Throws for an unknown server, so every configuration call fails with a message naming it.
	 */
	private static Knx knx(String server) throws Exception {
		Knx k = getInstance(server);
		if (k == null) throw new Exception("Unknown KNX server '" + server + "'");
		return k;
	}

	public static Datapoint getDatapoint(String server, String addrString) {
		Knx k = getInstance(server);
		// The lookup key is trimmed but not made canonical, so "01/2/3" finds nothing.
		return k == null || addrString == null ? null : k.datapoints.get(addrString.trim());
	}

	public static Collection<Datapoint> getDatapoints(String server) {
		Knx k = getInstance(server);
		// Returns a copy, so callers can iterate while the maps change.
		return k == null ? new ArrayList<Datapoint>() : new ArrayList<Datapoint>(k.datapoints.values());
	}

	public static Collection<Light> getLightDPs(String server) {
		Knx k = getInstance(server);
		return k == null ? new ArrayList<Light>() : new ArrayList<Light>(k.lights.values());
	}

	public static Collection<Dimmer> getDimmerDPs(String server) {
		Knx k = getInstance(server);
		return k == null ? new ArrayList<Dimmer>() : new ArrayList<Dimmer>(k.dimmers.values());
	}

	public static Collection<RGB> getRgbDPs(String server) {
		Knx k = getInstance(server);
		return k == null ? new ArrayList<RGB>() : new ArrayList<RGB>(k.rgbs.values());
	}

	public static Collection<Autom> getAutomDPs(String server) {
		Knx k = getInstance(server);
		return k == null ? new ArrayList<Autom>() : new ArrayList<Autom>(k.automs.values());
	}

	public static Collection<Thermostat> getThermostatDPs(String server) {
		Knx k = getInstance(server);
		return k == null ? new ArrayList<Thermostat>() : new ArrayList<Thermostat>(k.thermostats.values());
	}

	public static Light getLight(String server, String id) {
		Knx k = getInstance(server);
		return k == null ? null : k.lights.get(id);
	}

	public static Dimmer getDimmer(String server, String id) {
		Knx k = getInstance(server);
		return k == null ? null : k.dimmers.get(id);
	}

	public static RGB getRgb(String server, String id) {
		Knx k = getInstance(server);
		return k == null ? null : k.rgbs.get(id);
	}

	public static Autom getAutom(String server, String id) {
		Knx k = getInstance(server);
		return k == null ? null : k.automs.get(id);
	}

	public static Thermostat getThermostat(String server, String id) {
		Knx k = getInstance(server);
		return k == null ? null : k.thermostats.get(id);
	}

	private List<Device<?>> devices() {
		ArrayList<Device<?>> all = new ArrayList<Device<?>>();
		all.addAll(lights.values());
		all.addAll(dimmers.values());
		all.addAll(rgbs.values());
		all.addAll(automs.values());
		all.addAll(thermostats.values());
		return all;
	}

	//
	// Datapoint configuration
	//

	public static void addDatapoint(String server, String dpt, String subType, String addr, String id, String descr, String priority, boolean read, String icon, String thumb) throws Exception {
		knx(server).putDatapoint(false, dpt, addr, id, descr, priority, read, icon, thumb);
	}

	public static void editDatapoint(String server, String dpt, String subType, String addr, String id, String descr, String priority, boolean read, String icon, String thumb) throws Exception {
		knx(server).putDatapoint(true, dpt, addr, id, descr, priority, read, icon, thumb);
	}

	/**
	 * Refused while a virtual device references the datapoint.
	 */
	public static void deleteDatapoint(String server, String addr) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			Datapoint d = k.datapoints.get(addr == null ? "" : addr.trim());
			if (d == null) throw new Exception("Datapoint '" + addr + "' not found");
			if (d.belongsToVirtualDPs()) throw new Exception("Datapoint '" + addr + "' is used by a virtual device");
			k.datapoints.remove(d.addrString);
		}
	}

	/**
	 * Add needs the address to be new and edit needs it to exist; an empty id defaults to the
	 * address, and ids must be unique among datapoints. When the type is unchanged the same object
	 * is updated, so devices that reference it stay valid; a type change builds a new object and
	 * is refused while the datapoint is referenced. Example: dpt "7" gives type "2B", a
	 * DatapointGeneric with bytes 2 and dpt 7.
	 */
	private synchronized void putDatapoint(boolean edit, String dpt, String addr, String id, String descr, String priority, boolean read, String icon, String thumb) throws Exception {
		GroupAddress ga = groupAddress(addr);
		String addrString = addrString(ga);
		String type = dptType(dpt);
		Datapoint old = datapoints.get(addrString);
		if (!edit && old != null) throw new Exception("Datapoint '" + addrString + "' already exists");
		if (edit && old == null) throw new Exception("Datapoint '" + addrString + "' not found");
		if (id == null || id.trim().length() == 0) id = addrString;
		for (Datapoint d : datapoints.values()) {
			if (d != old && d.id.equals(id.trim())) throw new Exception("Datapoint id '" + id.trim() + "' already used by " + d.addrString);
		}
		// An empty priority means "low"; the stored string is the Priority's own text, so reloads
		// use its name.
		Priority prio = Priority.get(priority == null || priority.length() == 0 ? "low" : priority.trim().toLowerCase());

		Datapoint d;
		if (old != null && old.type.equals(type)) {
			d = old;
		} else {
			if (old != null && old.belongsToVirtualDPs()) throw new Exception("Datapoint '" + addrString + "' is used by a virtual device: its DPT can't change");
			switch (type) {
			case "1": d = new DatapointDPT1(); break;
			case "3": d = new DatapointDPT3(); break;
			case "5": d = new DatapointDPT5(); break;
			case "9": d = new DatapointDPT9(); break;
			case "232": d = new DatapointDPT232(); break;
			default: d = new DatapointGeneric(); ((DatapointGeneric) d).bytes = Integer.parseInt(type.substring(0, type.length() - 1));
			}
		}
		d.knx = this;
		d.type = type;
		// A DPT given as "<n>B" has main number 0, so such datapoints never pass the DPT check in
		// ref.
		d.dpt = type.endsWith("B") ? mainNumber(dpt) : Integer.parseInt(type);
		d.address = ga;
		d.addrString = addrString;
		d.id = id.trim();
		d.description = descr == null ? "" : descr;
		d.priority = prio;
		d.priorityString = prio.toString();
		d.read = read;
		if (d instanceof DatapointDPT1) {
			((DatapointDPT1) d).icon = icon;
			((DatapointDPT1) d).thumbnail = thumb;
		}
		// Stores the DPT text as entered rather than the derived type, so a reload repeats the
		// same derivation.
		d.args = new String[] { dpt, addrString, d.id, d.description, d.priorityString, "" + read, icon, thumb };
		datapoints.put(addrString, d);
	}

	//
	// Virtual devices (configuration only)
	//

	public static void addLight(String server, String id, String fbOnOff, String cmdOnOff, String on, String descr, String icon, String thumb, boolean edit) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			Light l = new Light();
			l.fb_onoff = k.ref(l, fbOnOff, 1);
			l.cmd_onoff = k.ref(l, cmdOnOff, 1);
			l.on = on;
			l.icon = icon;
			l.thumbnail = thumb;
			k.putDevice(k.lights, l, "light", id, descr, edit, id, fbOnOff, cmdOnOff, on, descr, icon, thumb);
		}
	}

	public static void addDimmer(String server, String id, String fbLevel, String fbOnOff, String cmdLevel, String cmdOnOff, String cmdStep, String stepVal, String on, String trip, String descr, String thumb, boolean edit) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			Dimmer d = new Dimmer();
			d.fb_level = k.ref(d, fbLevel, 5);
			d.fb_onoff = k.ref(d, fbOnOff, 1);
			d.cmd_level = k.ref(d, cmdLevel, 5);
			d.cmd_onoff = k.ref(d, cmdOnOff, 1);
			d.cmd_step = k.ref(d, cmdStep, 3);
			d.stepVal = stepVal;
			d.on = on;
			// "auto" is stored as -1; an empty trip time gives 0 and any other text must be an
			// integer.
			d.tripTime = "auto".equals(trip) ? -1 : tripTime(trip);
			d.thumbnail = thumb;
			k.putDevice(k.dimmers, d, "dimmer", id, descr, edit, id, fbLevel, fbOnOff, cmdLevel, cmdOnOff, cmdStep, stepVal, on, trip, descr, thumb);
		}
	}

	public static void addRgb(String server, String id, String fbRgb, String fbOnOff, String cmdRgb, String cmdOnOff, String on, String descr, boolean edit) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			RGB r = new RGB();
			r.fb_rgb = k.ref(r, fbRgb, 232);
			r.fb_onoff = k.ref(r, fbOnOff, 1);
			r.cmd_rgb = k.ref(r, cmdRgb, 232);
			r.cmd_onoff = k.ref(r, cmdOnOff, 1);
			r.on = on;
			k.putDevice(k.rgbs, r, "rgb", id, descr, edit, id, fbRgb, fbOnOff, cmdRgb, cmdOnOff, on, descr);
		}
	}

	public static void addAutom(String server, String id, String fbMov, String fbPos, String fbStopDown, String fbStopUp, String fbUpDown, String cmdStop, String cmdUpDown, String cmdPosition, String usePosition, String trip, String up, String closed, String descr, String icon, String thumb, boolean edit) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			Autom a = new Autom();
			a.fb_moving = k.ref(a, fbMov, 1);
			a.fb_position = k.ref(a, fbPos, 5);
			a.fb_stopDown = k.ref(a, fbStopDown, 1);
			a.fb_stopUp = k.ref(a, fbStopUp, 1);
			a.fb_upDown = k.ref(a, fbUpDown, 1);
			a.cmd_stop = k.ref(a, cmdStop, 1);
			a.cmd_upDown = k.ref(a, cmdUpDown, 1);
			a.cmd_position = k.ref(a, cmdPosition, 5);
			a.usePosition = Boolean.parseBoolean(usePosition);
			a.tripTime = tripTime(trip);
			a.up = up;
			a.closed = closed;
			a.icon = icon;
			a.thumbnail = thumb;
			k.putDevice(k.automs, a, "autom", id, descr, edit, id, fbMov, fbPos, fbStopDown, fbStopUp, fbUpDown, cmdStop, cmdUpDown, cmdPosition, usePosition, trip, up, closed, descr, icon, thumb);
		}
	}

	public static void addThermostat(String server, String id, String fbSetpoint, String fbStatus, String fbTemp, String fbMode, String fbHeatingSt, String fbCoolingSt, String cmdSetpoint, String cmdSetpointMode, String unit, String descr, boolean edit) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			Thermostat t = new Thermostat();
			t.fb_setpoint = k.ref(t, fbSetpoint, 9);
			t.fb_status = k.ref(t, fbStatus, 5);
			t.fb_temp = k.ref(t, fbTemp, 9);
			t.fb_mode = k.ref(t, fbMode, 1);
			t.fb_heating_status = k.ref(t, fbHeatingSt, 5);
			t.fb_cooling_status = k.ref(t, fbCoolingSt, 5);
			t.cmd_setpoint = k.ref(t, cmdSetpoint, 9);
			t.cmd_setpoint_mode = k.ref(t, cmdSetpointMode, 5);
			t.unit = unit;
			k.putDevice(k.thermostats, t, "thermostat", id, descr, edit, id, fbSetpoint, fbStatus, fbTemp, fbMode, fbHeatingSt, fbCoolingSt, cmdSetpoint, cmdSetpointMode, unit, descr);
		}
	}

	public static void deleteLight(String server, String id) throws Exception {
		deleteDevice(knx(server).lights, "Light", id);
	}

	public static void deleteDimmer(String server, String id) throws Exception {
		deleteDevice(knx(server).dimmers, "Dimmer", id);
	}

	public static void deleteRgb(String server, String id) throws Exception {
		deleteDevice(knx(server).rgbs, "RGB", id);
	}

	public static void deleteAutom(String server, String id) throws Exception {
		deleteDevice(knx(server).automs, "Autom", id);
	}

	public static void deleteThermostat(String server, String id) throws Exception {
		deleteDevice(knx(server).thermostats, "Thermostat", id);
	}

	/**
	 * A null or unknown id throws; removal does not check anything else.
	 */
	private static void deleteDevice(Map<String, ? extends Device<?>> map, String kind, String id) throws Exception {
		if (id == null || map.remove(id.trim()) == null) throw new Exception(kind + " '" + id + "' not found");
	}

	// the datapoint of a virtual device field: none when empty, else a configured datapoint of that DPT
	private Datapoint ref(Device<?> device, String addr, int dpt) throws Exception {
		if (addr == null || addr.trim().length() == 0) return null;
		Datapoint d = datapoints.get(addr.trim());
		if (d == null) throw new Exception("Unknown datapoint '" + addr + "'");
		if (d.dpt != dpt || d instanceof DatapointGeneric) throw new Exception("Datapoint '" + addr + "' is not DPT " + dpt);
		device.refs.add(d);
		return d;
	}

	private static int tripTime(String trip) throws Exception {
		if (trip == null || trip.trim().length() == 0) return 0;
		try {
			return Integer.parseInt(trip.trim());
		} catch (NumberFormatException e) {
			throw new Exception("Invalid trip time '" + trip + "'");
		}
	}

	/**
	 * The id is trimmed before the existence checks, so " 3" and "3" are the same device.
	 */
	private <T extends Device<T>> void putDevice(Map<String, T> map, T device, String kind, String id, String descr, boolean edit, String... args) throws Exception {
		if (id == null || id.trim().length() == 0) throw new Exception("No " + kind + " id");
		id = id.trim();
		if (!edit && map.containsKey(id)) throw new Exception(kind + " '" + id + "' already exists");
		if (edit && !map.containsKey(id)) throw new Exception(kind + " '" + id + "' not found");
		device.id = id;
		device.prefix = kind + "." + id;
		device.description = descr == null ? "" : descr;
		device.args = args;
		map.put(id, device);
	}

	//
	// Configuration file
	//

	public static void commitConfiguration(String server) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			JSONObject conf = new JSONObject();
			ArrayList<Datapoint> dps = new ArrayList<Datapoint>(k.datapoints.values());
			dps.sort(null);
			JSONArray a = new JSONArray();
			for (Datapoint d : dps) a.put(new JSONArray(d.args));
			conf.put("datapoints", a);
			conf.put("light", deviceArgs(k.lights));
			conf.put("dimmer", deviceArgs(k.dimmers));
			conf.put("rgb", deviceArgs(k.rgbs));
			conf.put("autom", deviceArgs(k.automs));
			conf.put("thermostat", deviceArgs(k.thermostats));
			k.configFile.getParentFile().mkdirs();
			Files.write(k.configFile.toPath(), conf.toString(1).getBytes(StandardCharsets.UTF_8));
		}
		raldabex.messageLog("KNX configuration saved [" + server + "]");
	}

	private static <T extends Device<T>> JSONArray deviceArgs(Map<String, T> map) {
		ArrayList<T> list = new ArrayList<T>(map.values());
		list.sort(null);
		JSONArray a = new JSONArray();
		for (T d : list) a.put(new JSONArray(d.args));
		return a;
	}

	/**
	 * Datapoints are replayed first because devices resolve their references by address. The
	 * device rows go through the static add methods, which look this instance up by name, so
	 * monitor registers it first. Any error stops loading at that row and is logged, and the rows
	 * loaded before it stay.
	 */
	private void loadConfiguration() {
		if (!configFile.exists()) return;
		try {
			JSONObject conf = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
			for (String[] a : rows(conf, "datapoints")) {
				putDatapoint(false, a[0], a[1], a[2], a[3], a[4], Boolean.parseBoolean(a[5]), a[6], a[7]);
			}
			for (String[] a : rows(conf, "light")) addLight(serverName, a[0], a[1], a[2], a[3], a[4], a[5], a[6], false);
			for (String[] a : rows(conf, "dimmer")) addDimmer(serverName, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], false);
			for (String[] a : rows(conf, "rgb")) addRgb(serverName, a[0], a[1], a[2], a[3], a[4], a[5], a[6], false);
			for (String[] a : rows(conf, "autom")) addAutom(serverName, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15], false);
			for (String[] a : rows(conf, "thermostat")) addThermostat(serverName, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], false);
			raldabex.messageLog("KNX configuration loaded: " + datapoints.size() + " datapoints, " + devices().size() + " virtual devices [" + serverName + "]");
		} catch (Exception e) {
			raldabex.errorLog("KNX configuration error in " + configFile + " - " + e.getLocalizedMessage() + " [" + serverName + "]");
		}
	}

	/**
	 * A missing key gives no rows, and a JSON null cell becomes a Java null.
	 */
	private static List<String[]> rows(JSONObject conf, String key) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		JSONArray a = conf.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONArray r = a.getJSONArray(i);
			String[] row = new String[r.length()];
			for (int j = 0; j < row.length; j++) row[j] = r.isNull(j) ? null : r.getString(j);
			rows.add(row);
		}
		return rows;
	}

	//
	// ETS project import
	//

	// option1, option2: import options the plug-in leaves off (false); password: protected projects are not read
	public static HashMap<String, List<String>> importETSProject(String server, String filePath, boolean option1, boolean option2, String password, boolean replace) throws Exception {
		Knx k = knx(server);
		HashMap<String, List<String>> result = new HashMap<String, List<String>>();
		ArrayList<String> noDPT = new ArrayList<String>();
		ArrayList<String> found = new ArrayList<String>();
		ArrayList<String[]> rows = new ArrayList<String[]>();
		result.put("noDPT", noDPT);

		KnxUtil.updateImportLog("Reading " + filePath);
		int projects = 0;
		try (ZipFile zip = new ZipFile(filePath)) {
			List<? extends ZipEntry> entries = java.util.Collections.list(zip.entries());
			for (ZipEntry entry : entries) {
				if (!entry.getName().matches("P-[^/]+/0\\.xml")) continue;
				projects++;
				NodeList gas;
				try (InputStream in = zip.getInputStream(entry)) {
					DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
					f.setNamespaceAware(true);
					// DOCTYPE declarations are refused, so the project XML is parsed without
					// document type processing.
					f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					gas = f.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "GroupAddress");
				}
				for (int i = 0; i < gas.getLength(); i++) {
					Element ga = (Element) gas.item(i);
					int a = Integer.parseInt(ga.getAttribute("Address"));
					String addr = (a >> 11) + "/" + ((a >> 8) & 7) + "/" + (a & 255);
					String name = ga.getAttribute("Name");
					String dpt = ga.getAttribute("DatapointType").split(" ")[0];
					// Progress is computed per project entry and restarts from the beginning for
					// each one.
					KnxUtil.updateImportProgress("value", "" + (100 * (i + 1) / gas.getLength()));
					if (dpt.length() == 0) {
						noDPT.add(addr + " " + name);
						continue;
					}
					// The main number is the second dash-separated part of the first DPT token,
					// e.g. "DPST-1-1" gives "1".
					String main = dpt.split("-")[1];
					found.add(addr);
					// Each row is dpt, address, id equal to the address, the name as description,
					// low priority and no startup read; DPT 1 rows get the icon "STD".
					rows.add(new String[] { main, addr, addr, name, "low", "false", "1".equals(main) ? "STD" : null, null });
				}
			}
		}
		// No project entry at all means the file is not a readable project.
		if (projects == 0) throw new Exception("no project data in " + filePath + " (password-protected projects are not supported)");
		KnxUtil.updateImportLog(found.size() + " group addresses, " + noDPT.size() + " without DPT");

		// A new import replaces any pending one that was not confirmed.
		synchronized (k) {
			k.pendingImport = rows;
			k.pendingImportReplace = replace;
		}
		return result;
	}

	/**
	 * With replace, all devices and datapoints are cleared first; otherwise rows whose address
	 * already exists are skipped. Rows that fail, such as an id already used, are gathered into
	 * one exception after the others are added, and the pending import is cleared in both cases.
	 */
	public static void confirmImport(String server) throws Exception {
		Knx k = knx(server);
		synchronized (k) {
			if (k.pendingImport == null) throw new Exception("Nothing to import");
			if (k.pendingImportReplace) {
				k.lights.clear();
				k.dimmers.clear();
				k.rgbs.clear();
				k.automs.clear();
				k.thermostats.clear();
				k.datapoints.clear();
			}
			ArrayList<String> errors = new ArrayList<String>();
			for (String[] a : k.pendingImport) {
				if (k.datapoints.containsKey(a[1])) continue;	// keep: the configured datapoint stays
				try {
					k.putDatapoint(false, a[0], a[1], a[2], a[3], a[4], false, a[6], a[7]);
				} catch (Exception e) {
					errors.add(a[1] + ": " + e.getLocalizedMessage());
				}
			}
			k.pendingImport = null;
			if (errors.size() > 0) throw new Exception("Not imported: " + String.join(", ", errors));
		}
	}

	//
	// DPT values: 1 (0/1), 3 (4-bit control+step), 5 (0-255), 9 (2-byte float), 232 (RGB), 18 (scene/ctrl), generic n bytes (hex)
	//

	private static String dptType(String dpt) throws Exception {
		if (dpt == null || dpt.trim().length() == 0) throw new Exception("No DPT");
		dpt = dpt.trim();
		if (dpt.matches("(1|3|5|9|232)")) return dpt;
		if (dpt.matches("[0-9]{1,2}B")) return dpt;
		int main = mainNumber(dpt);
		TranslatorTypes.MainType t = TranslatorTypes.getMainType(main);
		if (t == null) throw new Exception("Unknown DPT '" + dpt + "'");
		DPTXlator x = t.createTranslator(t.getSubTypes().keySet().iterator().next());
		return x.getTypeSize() + "B";
	}

	/**
	 * A DPT given as "<n>B" has main number 0.
	 */
	private static int mainNumber(String dpt) throws Exception {
		try {
			return dpt.endsWith("B") ? 0 : Integer.parseInt(dpt.trim());
		} catch (NumberFormatException e) {
			throw new Exception("Unknown DPT '" + dpt + "'");
		}
	}

	// values of up to 6 bits travel in the APCI byte
	private static boolean shortValue(String type) {
		// Generic "0B" values are one byte, which encode limits to 0x3F so they fit.
		return type.equals("1") || type.equals("3") || type.equals("0B");
	}

	/**
	 * Types 1, 5 and 9 go through the library with sub-types 1.001, 5.010 and 9.001; the value is
	 * parsed as a double, so "1.0" works for DPT 1. DPT 232 text goes to the translator as is, DPT
	 * 3 must be 0..15, and generic types need exactly 2 hex digits per byte: "2B" with "0A1F"
	 * gives {0x0A, 0x1F}.
	 */
	static byte[] encode(String type, String value) throws Exception {
		if (value == null) throw new Exception("No value");
		value = value.trim();
		switch (type) {
		case "1":
		case "5":
		case "9":
			DPTXlator x = TranslatorTypes.createTranslator(0, type.equals("1") ? "1.001" : type.equals("5") ? "5.010" : "9.001");
			x.setValue(Double.parseDouble(value));
			return x.getData();
		case "232":
			DPTXlator rgb = TranslatorTypes.createTranslator(0, "232.600");
			rgb.setValue(value);
			return rgb.getData();
		case "3":
			int step = Integer.parseInt(value);
			if (step < 0 || step > 15) throw new Exception("DPT 3 value out of range [0..15]: " + value);
			return new byte[] { (byte) step };
		default:
			int bytes = Integer.parseInt(type.substring(0, type.length() - 1));
			if (!value.matches("([0-9a-fA-F]{2})*") || value.length() != 2 * Math.max(bytes, 1)) throw new Exception("DPT " + type + " value must be " + Math.max(bytes, 1) + " hex bytes: " + value);
			byte[] data = new byte[value.length() / 2];
			for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
			if (bytes == 0 && (data[0] & 0xff) > 0x3f) throw new Exception("DPT " + type + " value out of range [00..3F]: " + value);
			return data;
		}
	}

	/**
	 * DPT 9 is rounded to 2 decimals with trailing zeros stripped: 21.456 gives "21.46" and 20.00
	 * gives "20". DPT 18 is scene/learn from the low 6 bits and the top bit: 0x85 gives "5/1".
	 * Other types come out as uppercase hex.
	 */
	static String decode(String type, byte[] data) throws Exception {
		if (data == null || data.length == 0) throw new Exception("No data");
		switch (type) {
		case "1":
			return "" + (data[0] & 1);
		case "3":
			return "" + (data[0] & 0x0f);
		case "5":
			return "" + (data[0] & 0xff);
		case "9":
			DPTXlator x = TranslatorTypes.createTranslator(0, "9.001");
			x.setData(data);
			return BigDecimal.valueOf(x.getNumericValue()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		case "232":
			DPTXlator rgb = TranslatorTypes.createTranslator(0, "232.600");
			rgb.setData(data);
			return rgb.getValue();
		case "18":
			return (data[0] & 0x3f) + "/" + ((data[0] & 0x80) >> 7);
		default:
			StringBuilder sb = new StringBuilder();
			for (byte b : data) sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		}
	}

	//
	// Bus
	//

	private static GroupAddress groupAddress(String addr) throws Exception {
		// A parse error or missing part is caught and reported by the same message as a range
		// error. The part count is checked only after parsing, so "1/2/3/4" parses but is refused,
		// and 0/0/0 is refused too.
		String[] p = addr == null ? new String[0] : addr.trim().split("/");
		try {
			int a = Integer.parseInt(p[0].trim()), b = Integer.parseInt(p[1].trim()), c = Integer.parseInt(p[2].trim());
			if (p.length == 3 && a >= 0 && a <= 31 && b >= 0 && b <= 7 && c >= 0 && c <= 255 && (a | b | c) != 0) return new GroupAddress(a, b, c);
		} catch (RuntimeException e) {
		}
		throw new Exception("illegal group address '" + addr + "': must be X/Y/Z in [0/0/1 - 31/7/255]");
	}

	private static String addrString(GroupAddress ga) {
		// The three-level form with leading zeros dropped: "01/2/3" parses and prints as "1/2/3".
		return ga.getMainGroup() + "/" + ga.getMiddleGroup() + "/" + ga.getSubGroup8();
	}

	private KNXNetworkLink link() throws Exception {
		KNXNetworkLink l = link;
		// Fails with a message instead of sending when the tunnel is missing or closed.
		if (l == null || !l.isOpen()) throw new Exception("KNX gateway not connected [" + serverName + "]");
		return l;
	}

	private Priority priorityOf(GroupAddress ga) {
		Datapoint d = datapoints.get(addrString(ga));
		// Addresses with no configured datapoint are sent with low priority.
		return d == null ? Priority.LOW : d.priority;
	}

	public void write(String dpt, String subType, String ga, String value) throws Exception {
		GroupAddress g = groupAddress(ga);
		String type = dptType(dpt);
		byte[] data = encode(type, value);
		// 0x80 is the group value write service; types that fit in 6 bits are packed into the APCI
		// byte instead of a separate data byte.
		byte[] apdu = shortValue(type) ? DataUnitBuilder.createLengthOptimizedAPDU(0x80, data) : DataUnitBuilder.createAPDU(0x80, data);
		link().sendRequestWait(g, priorityOf(g), apdu);
	}

	public void writeDPT18(String ga, String subType, String ctrl, String scene) throws Exception {
		GroupAddress g = groupAddress(ga);
		int sc, learn;
		try {
			sc = Integer.parseInt(scene.trim());
			learn = ctrl == null || ctrl.trim().length() == 0 ? 0 : Integer.parseInt(ctrl.trim());
		} catch (NumberFormatException e) {
			throw new Exception("DPT 18: scene 0..63 and control 0 (activate) or 1 (learn)");
		}
		if (sc < 0 || sc > 63 || learn < 0 || learn > 1) throw new Exception("DPT 18: scene 0..63 and control 0 (activate) or 1 (learn)");
		// The scene byte is learn<<7 | scene: scene 5 with learn 1 gives 0x85.
		link().sendRequestWait(g, priorityOf(g), DataUnitBuilder.createAPDU(0x80, (byte) (learn << 7 | sc)));
	}

	// group read; with wait the response value decoded as dpt ("scene/ctrl" for 18), null on timeout or error
	public String read(String dpt, String subType, String ga, boolean wait) throws Exception {
		GroupAddress g = groupAddress(ga);
		CompletableFuture<byte[]> response = new CompletableFuture<byte[]>();
		// The future is registered before sending so that a fast response can't arrive with
		// nothing waiting for it.
		if (wait) pendingReads.put(g, response);
		try {
			// 0x00 is the group value read service, which carries no data.
			link().sendRequestWait(g, priorityOf(g), DataUnitBuilder.createAPDU(0x00));
			if (!wait) return null;
			byte[] data = response.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
			// "18" is passed through as is because dptType has no case for it and would turn it
			// into a byte size.
			return decode(dpt.equals("18") ? "18" : dptType(dpt), data);
		} catch (Exception e) {
			if (e instanceof InterruptedException) Thread.currentThread().interrupt();	// a scan being stopped
			if (Configuration.verboseLog) raldabex.messageLog("KNX read " + ga + " failed - " + e + " [" + serverName + "]");
			return null;
		} finally {
			// Removes only this read's own future, leaving a newer read on the same address in
			// place.
			pendingReads.remove(g, response);
		}
	}

	/**
	 * Called for received frames and for confirmations of frames this link sent; a confirmation
	 * counts only when positive, so the values of its own writes are published too. Only group
	 * read (0x00), response (0x40) and write (0x80) are handled. Responses complete a waiting read
	 * only when received from the bus.
	 */
	private void frame(FrameEvent e, boolean confirmation) {
		try {
			if (!(e.getFrame() instanceof CEMILData)) return;
			CEMILData f = (CEMILData) e.getFrame();
			if (!(f.getDestination() instanceof GroupAddress) || (confirmation && !f.isPositiveConfirmation())) return;
			byte[] tpdu = f.getPayload();
			int service = DataUnitBuilder.getAPDUService(tpdu);
			if (service != 0x00 && service != 0x40 && service != 0x80) return;
			GroupAddress ga = (GroupAddress) f.getDestination();
			String addr = addrString(ga);
			byte[] data = service == 0x00 ? new byte[0] : DataUnitBuilder.extractASDU(tpdu);

			if (service == 0x40 && !confirmation) {
				CompletableFuture<byte[]> response = pendingReads.get(ga);
				if (response != null) response.complete(data);
			}
			Datapoint d = datapoints.get(addr);
			// Reads carry no value, so they are not published, but they still reach processFrame
			// with empty data.
			if (d != null && service != 0x00) {
				try {
					// Published as server name dot datapoint id, e.g. "knx1.1/2/3" when the id
					// defaulted to the address.
					SystemState.ioWrite(serverName + "." + d.id, d.userDataToStringValue(data));
				} catch (Exception ex) {
					raldabex.errorLog("KNX datapoint " + addr + " - " + ex.getLocalizedMessage() + " [" + serverName + "]");
				}
			}
			KnxUtil.processFrame(serverName, data, f.getSource().toString(), addr, service == 0x40);
		} catch (Exception ex) {
			raldabex.errorLog("KNX frame error - " + ex + " [" + serverName + "]");
		}
	}

	// "<group address or datapoint id>=<value>" from the I/O queue
	private void commandExecutor(String item) {
		int eq = item.indexOf('=');
		String name = item.substring(0, eq).trim();
		String value = item.substring(eq + 1);
		try {
			Datapoint d = datapoints.get(name);
			if (d == null) {
				for (Datapoint x : datapoints.values()) {
					if (x.id.equals(name)) d = x;
				}
			}
			if (d == null) throw new Exception("unknown datapoint");
			write(d.type, null, d.addrString, value);
		} catch (Exception e) {
			raldabex.errorLog("KNX command '" + item + "' - " + e.getLocalizedMessage() + " [" + serverName + "]");
		}
	}

	//
	// KNX I/O server
	//

	void monitor(int ioIndex, ioMonitor monitorState) {
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		InetSocketAddress gateway = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		monitorState.dispatcher = false;
		SystemState.ioServersInitializedSet(ioIndex, false);

		// the configuration outlives reconnections; a new start reads the file
		this.monitorState = monitorState;
		Knx previous = getInstance(serverName);
		if (previous != null && previous.monitorState == monitorState) {
			synchronized (previous) {
				for (Datapoint d : previous.datapoints.values()) d.knx = this;
				datapoints.putAll(previous.datapoints);
				lights.putAll(previous.lights);
				dimmers.putAll(previous.dimmers);
				rgbs.putAll(previous.rgbs);
				automs.putAll(previous.automs);
				thermostats.putAll(previous.thermostats);
				configFile = previous.configFile;
			}
		} else {
			configFile = new File(new File(Configuration.home, "data"), "knx_" + serverName + ".json");
			synchronized (instances) {
				instances.put(serverName, this);
			}
			loadConfiguration();
		}
		synchronized (instances) {
			instances.put(serverName, this);
		}
		KnxUtil.showDatapoints();

		try {
			InetSocketAddress local;
			// Connecting a UDP socket sends nothing but picks the local address routed toward the
			// gateway; port 0 leaves the local port to the link.
			try (DatagramSocket s = new DatagramSocket()) {
				s.connect(gateway);
				local = new InetSocketAddress(s.getLocalAddress(), 0);
			}
			link = KNXNetworkLinkIP.newTunnelingLink(local, gateway, false, new TPSettings());
			link.addLinkListener(new NetworkLinkListener() {
				@Override
				public void indication(FrameEvent e) {
					frame(e, false);
				}

				@Override
				public void confirmation(FrameEvent e) {
					frame(e, true);
				}
			});
			raldabex.messageLog("ioMonitor - started, KNXnet/IP tunnel to " + gateway.getHostString() + ":" + gateway.getPort() + " [" + serverName + "]");
			SystemState.ioServersInitializedSet(ioIndex, true);

			monitorState.startupEvents();

			// Startup reads are sent without waiting; their responses arrive as frames and are
			// published by frame. The list is a copy so edits during the loop don't disturb it.
			for (Datapoint d : new ArrayList<Datapoint>(datapoints.values())) {
				if (d.read && !monitorState.quit) read(d.type, null, d.addrString, false);
			}

			// Polls for at most 1 s so the heartbeat is refreshed and quit is checked at least
			// once a second; the loop also ends when the link closes.
			while (!monitorState.quit && link.isOpen()) {
				monitorState.heartbeat = System.currentTimeMillis();
				String item = ioqtx.poll(1, TimeUnit.SECONDS);
				if (item != null && item.indexOf('=') > 0) commandExecutor(item);
			}

		} catch (InterruptedException e) {
			// stop
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - KNX gateway " + gateway.getHostString() + ":" + gateway.getPort() + " - " + e.getLocalizedMessage() + " [" + serverName + "]");
		} finally {
			if (link != null) link.close();
			SystemState.ioServersInitializedSet(ioIndex, false);
			// The instance is removed only on quit, so a reconnection finds the configuration;
			// remove(name, this) leaves a newer instance for the same name in place.
			if (monitorState.quit) {
				synchronized (instances) {
					instances.remove(serverName, this);
				}
			}
		}
		raldabex.messageLog("ioMonitor - quit [" + serverName + "]");
	}
}
