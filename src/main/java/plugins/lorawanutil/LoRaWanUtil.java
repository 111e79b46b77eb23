/*
 * Connects a LoRaWAN driver to a web UI, so users can edit, list and persist gateways and devices
 * and queue downlinks. StartupEvent finds the first I/O server of type lorawan and stores its name
 * plus a dot in ioServerPrefix. IOEvent uses that prefix to filter server datapoints and redraw
 * the gateway and device lists or push single values. userCommand and userSubmit both feed
 * userCommandOrSubmit, which dispatches on the command suffix to change the maps held by
 * Driver.INSTANCE. Its commit command writes the configured entries to lorawan.ini. Until
 * StartupEvent has set initialized, commands return null and events without the prefix are
 * dropped.
 */
package plugins.lorawanutil;

import com.raldabex.Configuration;
import com.raldabex.userBase;

import drivers.lorawan.Device;
import drivers.lorawan.Driver;
import drivers.lorawan.Entity;
import drivers.lorawan.Gateway;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * LoRaWAN Util
 *
 */
public class LoRaWanUtil extends userBase {

    /**
     * Published to the shared "version" datapoint once StartupEvent has found the LoRaWAN server.
     */
    private static final String VERSION = "LoRaWAN Util 1.2.3";

    /**
     * Added in front of every command id accepted by userCommandOrSubmit, every datapoint id in
     * uiSet/uiGet and every form field key read by getSubmitField, so all three namespaces use the
     * same prefix.
     */
    static final String PREFIX = "__raldabex__lorawanutil.";

    /* UI scope of the application pages */
    private static final String UI_SCOPE = "__raldabex__lorawanutil.scope!";

    /**
     * Used by both list wrappers to turn lastseen millisecond timestamps into readable table
     * cells.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // log tags
    static final int LOG_ERROR = 0;
    /**
     * These tags are the cases of log: verbose and event messages are written only when the
     * matching Configuration flag is on, errors go to errorLog, and warnings and messages are
     * always written.
     */
    static final int LOG_VERBOSE = 1;
    static final int LOG_WARNING = 2;
    static final int LOG_MESSAGE = 3;
    static final int LOG_EVENT = 4;

    /**
     * Cleared at the start of each StartupEvent and set only after a LoRaWAN server prefix is
     * found, so userCommandOrSubmit ignores every command while it is false.
     */
    private static boolean initialized = false;

    /**
     * When true, caught throwables are also printed to standard error, in addition to being
     * logged.
     */
    static boolean debug = false;  // enable traces

    /* io server names */
    private static String ioServerPrefix;

    /**
     * Declare the required drivers
     */
    public static String requiredDrivers() {
        // Tells the host which driver this application depends on.
        return "LORAWAN";
    }

    /* wrapper to sort GWs */
    private static final ListWrapper<Gateway> GATEWAYS_WRAPPER = new ListWrapper<Gateway>() {
        // Builds one pipe-separated row of the gateway table: a dim marker for discovered entries,
        // id, last seen, stat time and ack rate. For example, a configured gateway g1 with no time
        // and ackr "95" gives "|g1|<formatted lastseen>|-|95%".
        @Override
        String getLabel(Gateway e, String listId) {
            // The datapoint names are built from ioServerPrefix, so labels only resolve after
            // StartupEvent has set it. Each missing value becomes "-".
            String lastseen = ioGet(ioServerPrefix + "gw." + e.id + ".lastseen");
            String time = ioGet(ioServerPrefix + "gw." + e.id + ".stat.time");
            String ackr = ioGet(ioServerPrefix + "gw." + e.id + ".stat.ackr");
            if (lastseen != null && !lastseen.isEmpty()) {
                DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
                // lastseen must be a decimal epoch-millisecond string. Any other text makes
                // parseLong throw, and the exception reaches the caller's catch block.
                lastseen = df.format(Long.parseLong(lastseen));
            } else {
                lastseen = "-";
            }
            if (time == null || time.isEmpty()) {
                time = "-";
            }
            if (ackr != null && !ackr.isEmpty()) {
                ackr += "%";
            } else {
                ackr = "-";
            }
            return (e.discovered ? "dim" : "")
                    + "|" + e.id
                    + "|" + lastseen
                    + "|" + time
                    + "|" + ackr;
        }
    };

    /* wrapper to sort devices */
    private static final ListWrapper<Device> DEVICES_WRAPPER = new ListWrapper<Device>() {
        // Builds a device row: dim marker, id, last seen, the gateway id that last carried it,
        // LSNR, RSSI and a warning tag. The tag is the first of fcnt, mic or data that is raised.
        @Override
        String getLabel(Device e, String listId) {
            String lastseen = ioGet(ioServerPrefix + "dev." + e.id + ".lastseen");
            // A device with no gateway shows "-" in the gateway column.
            String gw = (e.gateway == null) ? "-" : e.gateway.id;
            String warn;
            // Discovered devices never show a warning, so none of their warning datapoints are
            // read.
            if (e.discovered) {
                warn = "";
            } else {
                warn = ioGet(ioServerPrefix + "dev." + e.id + ".warning.fcnt");
                // For fcnt, any present value other than "0" counts as a warning. Below, mic and
                // data only count when they are exactly "1".
                if (warn != null && !warn.equals("0")) {
                    warn = "fcnt";
                } else {
                    warn = ioGet(ioServerPrefix + "dev." + e.id + ".warning.mic");
                    if ("1".equals(warn)) {
                        warn = "mic";
                    } else {
                        warn = ioGet(ioServerPrefix + "dev." + e.id + ".warning.data");
                        if ("1".equals(warn)) {
                            warn = "data";
                        } else {
                            warn = "";
                        }
                    }
                }
            }

            if (lastseen != null && !lastseen.isEmpty()) {
                DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
                lastseen = df.format(Long.parseLong(lastseen));
            } else {
                lastseen = "-";
            }
            // For example, a configured device d1 heard through g1 with an fcnt warning renders as
            // "|d1|<time>|g1|<lsnr>|<rssi>|fcnt".
            return (e.discovered ? "dim" : "")
                    + "|" + e.id
                    + "|" + lastseen
                    + "|" + gw
                    + "|" + e.lsnr
                    + "|" + e.rssi
                    + "|" + warn;
        }
    };

    /**
     * Startup the application
     */
    public static void StartupEvent() {
        try {
            initialized = false;
            // The shared page stays locked with "loading" until IOEvent sees the connection come
            // online.
            userBase.uiSet(UI_SCOPE, "lorawanutil", "lock", "loading");
            // Takes the first server whose type matches "lorawan" ignoring case, and stores its
            // name with a trailing dot, e.g. "lora1" becomes "lora1.".
            for (String io : Configuration.ioServers) {
                if ("lorawan".equalsIgnoreCase(Configuration.ioServersGetTypeByName(io))) {
                    ioServerPrefix = io + ".";
                    break;
                }
            }
            // Without a LoRaWAN server, initialized stays false, so commands are ignored. IOEvent
            // also ignores every event while ioServerPrefix is null.
            if (ioServerPrefix == null) {
                log(LOG_VERBOSE, "No LORAWAN I/O Server - quitting");
                return;
            }
            log(LOG_MESSAGE, "application started");

            uiSet("version", "value", VERSION);

            // Set last, so commands are only accepted once the prefix and version are in place.
            initialized = true;

            log(LOG_MESSAGE, "initialization complete");
        } catch (Throwable e) {
            // Failures are logged with their stack trace and not rethrown, which leaves
            // initialized false.
            log(LOG_ERROR, "initialization error - " + getStackTrace(e));
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receive event from server
     *
     * @param id the datapoint id
     * @param value the datapoint value
     */
    public static void IOEvent(String id, String value) {
        try {
            // Only events from the chosen server are handled, and its prefix is removed:
            // "lora1.gw.g1.lastseen" becomes "gw.g1.lastseen".
            if (ioServerPrefix == null || !id.startsWith(ioServerPrefix)) {
                return;
            }
            id = id.substring(ioServerPrefix.length());
            if ("connection".equals(id)) {
                // Only the online transition unlocks the page, refreshes both discovery switches
                // from the driver, sends the shared page to "menu" and rebuilds both lists. Any
                // other value relocks it.
                boolean online = "online".equals(value);
                userBase.uiSet(UI_SCOPE, "lorawanutil", "lock", online ? "" : "loading");
                if (online) {
                    uiSet("gw.discovery", "value", "" + Driver.INSTANCE.discoveryGws);
                    uiSet("dev.discovery", "value", "" + Driver.INSTANCE.discoveryDevs);
                    userBase.uiSet(UI_SCOPE, "lorawanutil", "page", "menu");
                    guiUpdateGatewaysList();
                    guiUpdateDevicesList();
                }
            } else if ("error.iolimit".equals(id)) {
                // A value of "0" clears the I/O limit warning. Any other value shows it, both on
                // the loading screen and on the gateway page.
                if ("0".equals(value)) {
                    // remove warning
                    uiSet("loading.msg", "text", "Loading...");
                    uiSet("gw.iolimitwarn", "visible", "false");
                } else {
                    // display warning
                    uiSet("loading.msg", "text", "I/O license limit exceeded");
                    uiSet("gw.iolimitwarn", "visible", "true");
                }
            } else if (id.startsWith("gw.")) {
                // Only lastseen changes redraw the gateway table, even though its labels also read
                // the stat datapoints.
                if (id.endsWith(".lastseen")) {
                    guiUpdateGatewaysList();
                }
            } else if (id.startsWith("dev.")) {
                // Last-seen or warning changes rebuild the whole device table.
                if (id.endsWith(".lastseen") || id.contains(".warning.")) {
                    guiUpdateDevicesList();
                } else if (id.contains(".fcnt.") || id.contains(".nonce.") || id.endsWith(".queue.size") || id.endsWith(".error.tx") || id.endsWith(".frame.json") || id.endsWith(".join.json")) {
                    uiSet(id, "_value", value);

                }
            }
        } catch (Throwable e) {
            // Errors are logged with the already stripped id, so the message shows the name
            // without the server prefix.
            log(LOG_ERROR, "error on event '" + id + " = " + value + "' - " + getStackTrace(e));
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receive command from client
     *
     * @param session the session id
     * @param userId the user id
     * @param cmd the command
     * @param param the command parameter or null if none
     * @return special directives or null if none
     */
    public static String userCommand(String session, String userId, String cmd, String param) {
        // Plain commands carry a parameter but no form fields.
        return userCommandOrSubmit(session, userId, cmd, param, null);
    }

    /**
     * Receive form submission from client
     *
     * @param session the session id
     * @param userId the user id
     * @param cmd the form id
     * @param fields the form fields (key id, val field value)
     * @return special directives or null if none
     */
    public static String userSubmit(String session, String userId, String cmd, HashMap<String, String> fields) {
        // Form submissions carry fields but no parameter, so save and queue branches read their
        // input only through getSubmitField.
        return userCommandOrSubmit(session, userId, cmd, null, fields);
    }

    /**
     * Handles every command and form in one dispatch. null means the command was not handled, "!"
     * means done, "!error" means failed, and "!page:<id>" names a page to show or "close".
     * Dispatch goes by prefix, then by endsWith checks in the order written.
     */
    public static String userCommandOrSubmit(String session, String userId, String cmd, String param, HashMap<String, String> fields) {
        try {
            // Commands without PREFIX are left to other applications by returning null before any
            // state is touched.
            if (!cmd.startsWith(PREFIX)) {
                return null;
            }

            if (!initialized) {
                return null;
            }

            // Any parameter ending in "/close" is answered with "!" before the command name is
            // even examined.
            if (param != null && param.endsWith("/close")) {
                return "!";
            }

            // Strips PREFIX, e.g. "__raldabex__lorawanutil.gw.save" becomes "gw.save".
            cmd = cmd.substring(PREFIX.length());
            log(LOG_VERBOSE, "processing command '" + cmd + " = " + param + "'");
            if (cmd.equals("commit")) {
                // Locking the driver instance keeps other code that synchronizes on it from
                // changing the gateway and device maps while they are written out.
                synchronized (Driver.INSTANCE) {
                    if (ioServerPrefix == null) {
                        // LoRaWAN down
                        return "!error";
                    }

                    BufferedWriter bw = null;
                    try {
                        // Writes to a temporary file first, so lorawan.ini is only replaced after
                        // the full content has been written and closed.
                        bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("lorawan.ini.tmp"), Charset.forName("UTF-8")));
                        // Only configured gateways are persisted. For example, prefix "lora1."
                        // with gateway g1 having only an EUI writes "lora1.gw.g1: eui=<eui>". The
                        // separating comma is written only when both EUI and IP exist.
                        for (Gateway gw : Driver.INSTANCE.gateways.values()) {
                            if (!gw.discovered) {
                                bw.write(ioServerPrefix + "gw." + gw.id + ": ");
                                if (gw.eui != null) {
                                    bw.write("eui=" + gw.eui);
                                    if (gw.ip != null) {
                                        bw.write(", ");
                                    }
                                }
                                if (gw.ip != null) {
                                    bw.write("ip=" + gw.ip);
                                }
                                bw.newLine();
                            }
                        }
                        // A blank line separates the gateway block from the device block.
                        bw.newLine();
                        for (Device dev : Driver.INSTANCE.devices.values()) {
                            // Discovered devices are skipped, as with gateways.
                            if (!dev.discovered) {
                                String devEui = dev.getDevEuiString();
                                String joinEui = dev.getJoinEuiString();
                                String appKey = dev.getAppKeyHexString();
                                String appSKey = dev.getAppSKeyHexString();
                                String nwkSKey = dev.getNwkSKeyHexString();
                                // Address and class are always written, and each key only when it
                                // is set. The numeric and flag settings follow in a fixed order.
                                bw.write(ioServerPrefix + "dev." + dev.id + ": ");
                                bw.write("addr=" + dev.getAddrString());
                                bw.write(", deviceClass=" + dev.deviceClass);
                                if (devEui != null) {
                                    bw.write(", devEUI=" + devEui);
                                }
                                if (joinEui != null) {
                                    bw.write(", joinEui=" + joinEui);
                                }
                                if (appKey != null) {
                                    bw.write(", appKey=" + appKey);
                                }
                                if (appSKey != null) {
                                    bw.write(", appSKey=" + appSKey);
                                }
                                if (nwkSKey != null) {
                                    bw.write(", nwkSKey=" + nwkSKey);
                                }
                                bw.write(", downlinkAttempts=" + dev.downlinkAttempts);
                                // Masking keeps the low eight bits, so a stored port of -1 is
                                // written as 255. guiShowDevice masks the same way.
                                bw.write(", downlinkPort=" + (dev.downlinkPort & 0xFF));
                                bw.write(", nonceCheck=" + dev.nonceCheck);
                                bw.write(", fCntCheck=" + dev.fCntCheck);
                                bw.write(", fCntAutoResetThreshold=" + dev.fCntAutoResetThreshold);
                                bw.write(", micCheck=" + dev.micCheck);
                                bw.write(", fCntMaxGap=" + dev.fCntMaxGap);
                                bw.write(", cayenne=" + dev.cayenne);
                                bw.newLine();
                            }
                        }
                        // Closing flushes the buffer, which must happen before the move or the new
                        // lorawan.ini could be incomplete.
                        bw.close();
                        File f = new File("lorawan.ini.tmp");
                        Files.move(f.toPath(), new File("lorawan.ini").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // The second argument false makes the file writable for all users, not
                        // only the owner.
                        new File("lorawan.ini").setWritable(true, false);
                        // Relocks the shared page with "loading" after the file has been replaced.
                        userBase.uiSet(UI_SCOPE, "lorawanutil", "lock", "loading");
                        return "!page:close";
                    } finally {
                        try {
                            // Closing an already closed BufferedWriter has no effect, and any
                            // exception here is swallowed so it cannot hide the result.
                            bw.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (cmd.startsWith("gw.")) {
                // GWs commands / queries
                if (cmd.endsWith("discovery")) {
                    // Boolean.parseBoolean gives true only for "true" in any case. Anything else,
                    // including null, turns discovery off.
                    Driver.INSTANCE.discoveryGws = Boolean.parseBoolean(param);
                    return "!";
                }
                // param is the clicked gateway id. The edit form is filled for this session only,
                // and the delete button is reset to its first, unconfirmed state.
                if (cmd.endsWith("list")) {
                    Gateway g = Driver.INSTANCE.gateways.get(param);
                    uiSet("gw.id", "value", g.id, session);
                    uiSet("gw.ip", "value", g.ip == null ? "" : g.ip, session);
                    uiSet("gw.eui", "value", g.eui == null ? "" : g.eui, session);
                    // The remaining I/O allowance is written without a session, so it goes to the
                    // shared scope.
                    uiSet("gw.iolimit", "text", "" + Driver.INSTANCE.ioLimitsAvailable());
                    uiSet("gw.delete", "text", "Delete", session);
                    uiSet("gw.delete", "param", "", session);
                    uiSet("gw.delete", "visible", "true", session);
                    return "!page:gw.edit";
                }
                // Refuses to open the form when no I/O allowance is left. WarningException is
                // turned into the warning page by the outer catch.
                if (cmd.endsWith("add")) {
                    // check io limit
                    int ioLimit = Driver.INSTANCE.ioLimitsAvailable();
                    if (ioLimit < 1) {
                        throw new WarningException("I/O license limit reached", "menu", session);
                    }
                    // An empty id in the form marks the entry as new; the save branch tests
                    // exactly this.
                    uiSet("gw.id", "value", "", session);
                    uiSet("gw.ip", "value", "", session);
                    uiSet("gw.eui", "value", "", session);
                    uiSet("gw.iolimit", "text", "" + ioLimit);
                    uiSet("gw.delete", "visible", "false", session);
                    return "!page:gw.edit";
                }
                if (cmd.endsWith("save")) {
                    // Spaces are stripped from the id, so "my gw" is saved as "mygw". An empty id
                    // is flagged on the form.
                    String newId = getSubmitField(fields, "gw.id", true);
                    if (newId.isEmpty()) {
                        uiSet("gw.id", "error", "true", session); // id can't be empty
                        return "!error";
                    }
                    // oldId is the id loaded into this session's form: empty for a new gateway. A
                    // duplicate check runs only when the id changed, so saving g1 unchanged
                    // passes, while renaming g1 to an existing g2 shows a warning.
                    String oldId = uiGet("gw.id", "value", session);
                    if (!oldId.equals(newId) && Driver.INSTANCE.gateways.containsKey(newId)) {
                        // duplicate ID?
                        throw new WarningException("ID already used", "close", session);
                    }
                    String eui = getSubmitField(fields, "gw.eui", true);
                    if (eui.isEmpty()) {
                        eui = null;
                    }
                    String ip = getSubmitField(fields, "gw.ip", true);
                    if (ip.isEmpty()) {
                        ip = null;
                    }
                    // At least one of EUI or IP must be given. When both are blank, both fields
                    // are flagged.
                    if (ip == null && eui == null) {
                        uiSet("gw.ip", "error", "true", session);
                        uiSet("gw.eui", "error", "true", session);
                        return "!error"; // no uniquely GW identifier supplied
                    }
                    Gateway g;
                    // For new gateways the driver enforces the I/O limit again and returns null
                    // when none is left.
                    if (oldId.isEmpty()) {
                        // new entry
                        g = Driver.INSTANCE.addGatewayIoLimits(newId, false);
                        if (g == null) {
                            throw new WarningException("I/O license limit reached", "menu", session);
                        }
                    } else {
                        // edit (it could be a discovered gateway)
                        g = Driver.INSTANCE.gateways.remove(oldId);
                        g.id = newId;
                        g.discovered = false;
                        Driver.INSTANCE.gateways.put(newId, g);
                    }
                    // Blank EUI or IP were turned into null above, so saving a blank field clears
                    // that value.
                    g.setEui(eui);
                    g.setIp(ip);
                    guiUpdateGatewaysList();
                    return "!page:close";
                }
                // Deletion takes two presses: the first relabels the button to Confirm with param
                // "confirm", the second removes the id held in this session's form.
                if (cmd.endsWith("delete")) {
                    if ("confirm".equals(param)) {
                        Driver.INSTANCE.gateways.remove(uiGet("gw.id", "value", session));
                        guiUpdateGatewaysList();
                        return "!page:close";
                    }
                    uiSet("gw.delete", "text", "Confirm", session);
                    uiSet("gw.delete", "param", "confirm", session);
                    return "!";
                }

            } else if (cmd.startsWith("dev.")) {
                // devices commands / queries
                if (cmd.endsWith("discovery")) {
                    // Same switch as for gateways, applied to device discovery.
                    Driver.INSTANCE.discoveryDevs = Boolean.parseBoolean(param);
                    return "!";
                }
                // param is the clicked device id. Besides the configuration fields, the live
                // counters and nonces are copied into the form, and TX error starts as "-" until
                // IOEvent pushes a value.
                if (cmd.endsWith("list")) {
                    // clicked
                    Device d = Driver.INSTANCE.devices.get(param);
                    guiShowDevice(d, session);
                    uiSet("dev.tools.link", "visible", "true", session);
                    uiSet("dev.fcnt.up", "value", "" + d.fCntUp32bits, session);
                    uiSet("dev.fcnt.down", "value", "" + d.fCntDown, session);
                    uiSet("dev.nonce.dev", "value", "" + d.devNonce, session);
                    uiSet("dev.nonce.srvr", "value", "" + d.joinNonce, session);
                    uiSet("dev.queue.size", "value", "" + d.downlinkQueue.size(), session);
                    uiSet("dev.error.tx", "value", "-", session);
                    uiSet("dev.delete", "text", "Delete", session);
                    uiSet("dev.delete", "param", "", session);
                    uiSet("dev.delete", "visible", "true", session);
                    return "!page:dev.edit";
                }
                if (cmd.endsWith("add")) {
                    // clicked "new"
                    guiShowDevice(new Device(Driver.INSTANCE, "", false), session);
                    uiSet("dev.tools.link", "visible", "false", session);
                    uiSet("dev.delete", "visible", "false", session);
                    return "!page:dev.edit";
                }
                if (cmd.endsWith("save")) {
                    // Validation runs in form order, and the first bad field returns "!error" with
                    // that field flagged.
                    String newId = getSubmitField(fields, "dev.id", true);
                    if (newId.isEmpty()) {
                        uiSet("dev.id", "error", "true", session); // id can't be empty
                        return "!error";
                    }
                    String oldId = uiGet("dev.id", "value", session);
                    // The same rename and duplicate rules apply as for gateways.
                    if (!oldId.equals(newId) && Driver.INSTANCE.devices.containsKey(newId)) {
                        // duplicate DevID?
                        throw new WarningException("ID already used", "close", session);
                    }
                    String addr;
                    try {
                        // parse the hex addr
                        addr = Long.toHexString(Long.parseLong(getSubmitField(fields, "dev.addr", true), 16));
                    } catch (Exception e) {
                        uiSet("dev.addr", "error", "true", session);
                        return "!error"; // not an hex number
                    }
                    // An empty mode means OTAA, matching the "" that guiShowDevice sets. Keys of
                    // the mode not chosen are set to null, so the setters below clear them.
                    String actMode = getSubmitField(fields, "dev.mode", true);
                    String devEui;
                    String joinEui;
                    String appKey;
                    String appSKey = null;
                    String nwkSKey = null;
                    try {
                        if (actMode.isEmpty()) {
                            // OTAA
                            devEui = getHexVal(fields, "dev.devEui", session);
                            joinEui = getHexVal(fields, "dev.joinEui", session);
                            appKey = getHexVal(fields, "dev.appKey", session);
                        } else {
                            // ABP
                            devEui = null;
                            joinEui = null;
                            appKey = null;
                            appSKey = getHexVal(fields, "dev.appSKey", session);
                            nwkSKey = getHexVal(fields, "dev.nwkSKey", session);
                        }
                    } catch (Exception e) {
                        // getHexVal has already flagged the offending field.
                        return "!error";
                    }
                    String deviceClass = getSubmitField(fields, "dev.deviceClass", true);
                    // An empty class defaults to "A", matching guiShowDevice, which shows class A
                    // as an empty value.
                    if (deviceClass.isEmpty()) {
                        deviceClass = "A";
                    }
                    int fCntMaxGap;
                    try {
                        fCntMaxGap = Integer.parseInt(getSubmitField(fields, "dev.maxFCntGap", true));
                    } catch (Exception e) {
                        uiSet("dev.maxFCntGap", "error", "true", session);
                        return "!error"; // not an integer number
                    }
                    int downlinkPort;
                    try {
                        downlinkPort = Integer.parseInt(getSubmitField(fields, "dev.downlinkPort", true));
                    } catch (Exception e) {
                        uiSet("dev.downlinkPort", "error", "true", session);
                        return "!error"; // not an integer number
                    }
                    int downlinkAttempts;
                    try {
                        downlinkAttempts = Integer.parseInt(getSubmitField(fields, "dev.downlinkAttempts", true));
                    } catch (Exception e) {
                        uiSet("dev.downlinkAttempts", "error", "true", session);
                        return "!error"; // not an integer number
                    }
                    // Checkbox values are true only for the text "true" ignoring case. A blank
                    // field gives false.
                    boolean nonceCheck = Boolean.parseBoolean(getSubmitField(fields, "dev.nonceCheck", true));
                    boolean fCntCheck = Boolean.parseBoolean(getSubmitField(fields, "dev.fCntCheck", true));
                    boolean fCntAutoReset = Boolean.parseBoolean(getSubmitField(fields, "dev.fCntAutoReset", true));
                    boolean cayenne = Boolean.parseBoolean(getSubmitField(fields, "dev.cayenne", true));
                    Device d;
                    // An existing device is removed under its old key and put back under d.id
                    // below, which handles a rename.
                    if (oldId.isEmpty()) {
                        // it's a new device
                        d = new Device(Driver.INSTANCE, newId, false);
                    } else {
                        // update device old config
                        d = Driver.INSTANCE.devices.remove(oldId);
                    }
                    d.id = newId;
                    d.setAddr(addr);
                    // reset all keys depending on mode
                    d.setDevEui(devEui);
                    d.setJoinEui(joinEui);
                    d.setAppKey(appKey);
                    d.setAppSKey(appSKey);
                    d.setNwkSKey(nwkSKey);
                    d.setDeviceClass(deviceClass);
                    d.setFCntMaxGap(fCntMaxGap);
                    d.setDownlinkPort(downlinkPort);
                    d.setDownlinkAttempts(downlinkAttempts);
                    d.setNonceCheck(nonceCheck);
                    d.setFCntCheck(fCntCheck);
                    // The checkbox only chooses between threshold 3 and 0. guiShowDevice shows any
                    // value above 0 as checked, so saving rewrites any other positive threshold to
                    // 3.
                    d.setFCntAutoResetThreshold(fCntAutoReset ? 3 : 0);
                    d.setCayenne(cayenne);
                    // Clearing discovered makes commit persist this device and lets downlinks be
                    // queued for it.
                    d.discovered = false;
                    Driver.INSTANCE.devices.put(d.id, d);
                    guiUpdateDevicesList();
                    return "!page:close";
                }
                // Two-step delete, as for gateways.
                if (cmd.endsWith("delete")) {
                    if ("confirm".equals(param)) {
                        Driver.INSTANCE.devices.remove(uiGet("dev.id", "value", session));
                        guiUpdateDevicesList();
                        return "!page:close";
                    }
                    uiSet("dev.delete", "text", "Confirm", session);
                    uiSet("dev.delete", "param", "confirm", session);
                    return "!";

                }
                // The key name is the last dotted segment, e.g. "dev.gen.appKey" gives "appKey",
                // and is written to the field "dev.appKey".
                if (cmd.endsWith("gen.nwkSKey")
                        || cmd.endsWith("gen.appSKey")
                        || cmd.endsWith("gen.appKey")) {
                    String id = cmd.substring(cmd.lastIndexOf('.') + 1);
                    // generate new key
                    SecureRandom random = new SecureRandom();
                    // Sixteen bytes from SecureRandom are shown as hex through Driver.bytesToHex.
                    byte[] key = new byte[16];
                    for (int i = 0; i < key.length; i++) {
                        key[i] = (byte) random.nextInt(256);
                    }
                    uiSet("dev." + id, "value", Driver.bytesToHex(key, 0, key.length), session);
                    return "!";
                }
                // An empty param shows the OTAA key panel; any other value shows the ABP panel.
                if (cmd.endsWith("dev.mode")) {
                    if (param.isEmpty()) {
                        uiSet("dev.otaa", "visible", "true", session);
                        uiSet("dev.abp", "visible", "false", session);
                        return "!";
                    }
                    uiSet("dev.otaa", "visible", "false", session);
                    uiSet("dev.abp", "visible", "true", session);
                    return "!";
                }
                // "fcnt.up.find" does not end with "fcnt.up", so this test cannot catch it. Any
                // new suffix must likewise not end with one tested earlier.
                if (cmd.endsWith("fcnt.up")) {
                    // These setters change the live state of the device whose id is in this
                    // session's form.
                    Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
                    d.setFCntUp32bits(Long.parseLong(param));
                    return "!";
                }
                if (cmd.endsWith("fcnt.down")) {
                    Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
                    d.setFCntDown(Long.parseLong(param));
                    return "!";
                }
                // Shows "..." while the search runs, after a 300 ms pause. If findfCntUp throws,
                // the previous value is restored and the field is flagged.
                if (cmd.endsWith("fcnt.up.find")) {
                    Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
                    String curr = uiGet("dev.fcnt.up", "value", session);
                    uiSet("dev.fcnt.up", "value", "...", session);
                    try {
                        Thread.sleep(300);
                        d.findfCntUp();
                    } catch (Exception e) {
                        uiSet("dev.fcnt.up", "value", curr, session);
                        uiSet("dev.fcnt.up", "error", "true", session);
                    }
                    return "!";
                }
                if (cmd.endsWith("nonce.dev")) {
                    Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
                    d.setDevNonce(Integer.parseInt(param));
                    return "!";
                }
                if (cmd.endsWith("nonce.srvr")) {
                    Device d = Driver.INSTANCE.devices.get(uiGet("dev.id", "value", session));
                    d.setJoinNonce(Integer.parseInt(param));
                    return "!";
                }
                // param picks which of the two downlink panels stays visible: "true" for Cayenne,
                // "false" for raw hex.
                if (cmd.endsWith("downlink.cayenne")) {
                    uiSet("dev.downlink.cayenne_true", "visible", "false", session);
                    uiSet("dev.downlink.cayenne_false", "visible", "false", session);
                    uiSet("dev.downlink.cayenne_" + param, "visible", "true", session);
                    return "!";
                }
                // Builds a JSON downlink from the form and queues it for the device whose id is in
                // this session's form. Discovered devices are refused.
                if (cmd.endsWith("downlink.queue")) {
                    // click on Send to commit downlink message
                    String id = uiGet("dev.id", "value", session);
                    Device d = Driver.INSTANCE.devices.get(id);
                    if (d.discovered) {
                        throw new WarningException("Device not configured", "close", session);
                    }
                    boolean cayenne = Boolean.parseBoolean(getSubmitField(fields, "dev.downlink.cayenne", true));
                    String data = getSubmitField(fields, "dev.downlink.data", true);
                    String cayCh = getSubmitField(fields, "dev.downlink.cayenne.ch", true);
                    String cayType = getSubmitField(fields, "dev.downlink.cayenne.type", true);
                    String cayVal = getSubmitField(fields, "dev.downlink.cayenne.val", true);
                    String port = getSubmitField(fields, "dev.downlink.port", true);
                    String powe = getSubmitField(fields, "dev.downlink.powe", true);
                    String datr = getSubmitField(fields, "dev.downlink.datr", true);
                    String codr = getSubmitField(fields, "dev.downlink.codr", true);
                    String rfch = getSubmitField(fields, "dev.downlink.rfch", true);
                    JSONObject obj = new JSONObject();
                    if (cayenne) {
                        try {
                            // The channel is only checked for being an integer and is stored as
                            // the submitted text.
                            Integer.parseInt(cayCh);
                        } catch (Exception e) {
                            uiSet("dev.downlink.cayenne.ch", "error", "true", session);
                            return "!error"; // not an integer number
                        }
                        try {
                            // getSubmitField escaped commas, so a decimal comma is turned into a
                            // point: "21,5" becomes "21&#44;5" and then "21.5".
                            cayVal = cayVal.replace("&#44;", ".");
                            Float.parseFloat(cayVal);
                        } catch (Exception e) {
                            uiSet("dev.downlink.cayenne.val", "error", "true", session);
                            return "!error"; // not a float number
                        }
                        // A blank Cayenne type defaults to "1".
                        if (cayType.isEmpty()) {
                            cayType = "1";
                        }
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("channel", cayCh);
                        dataObj.put("value", cayVal);
                        dataObj.put("type", cayType);
                        obj.put("data", dataObj);
                    } else {
                        try {
                            // check if it is a valid hex value
                            if (data.isEmpty()) {
                                throw new Exception();
                            }
                            // Raw data must be a non-empty string of whole hex bytes, so "ABC" is
                            // rejected and "0A1B" passes.
                            if (data.length() % 2 == 1) {
                                throw new Exception();
                            }
                            for (int i = 0; i < data.length(); i++) {
                                if (Character.digit(data.charAt(i), 16) < 0) {
                                    throw new Exception();
                                }
                            }
                        } catch (Exception e) {
                            uiSet("dev.downlink.data", "error", "true", session);
                            return "!error"; // not an hex number
                        }
                        obj.put("data", data);
                    }
                    // The port is optional. When given it is stored as an integer.
                    if (!port.isEmpty()) {
                        try {
                            obj.put("port", Integer.parseInt(port));
                        } catch (Exception e) {
                            uiSet("dev.downlink.port", "error", "true", session);
                            return "!error"; // not an integer number
                        }
                    }
                    JSONObject txpk = new JSONObject();
                    if (!powe.isEmpty()) {
                        // A non-integer power is not flagged on the form: parseInt throws, and the
                        // outer catch logs it and returns "!error".
                        txpk.put("powe", Integer.parseInt(powe));
                    }
                    if (!datr.isEmpty()) {
                        txpk.put("datr", datr);
                    }
                    if (!codr.isEmpty()) {
                        txpk.put("codr", codr);
                    }
                    // rfch is 1 only for the exact text "1", otherwise 0.
                    txpk.put("rfch", "1".equals(rfch) ? 1 : 0);
                    obj.put("txpk", txpk);
                    // For example, raw data 0A1B on port 10 with no radio settings sends
                    // {"data":"0A1B","port":10,"txpk":{"rfch":0}}. Key order in the JSON text may
                    // differ.
                    Driver.INSTANCE.command("dev." + id + ".queue", obj.toString());
                    return "!";
                }
                if (cmd.endsWith("downlink.clear")) {
                    String id = uiGet("dev.id", "value", session);
                    // Sends "clear" to the same queue command used for sending.
                    Driver.INSTANCE.command("dev." + id + ".queue", "clear");
                    return "!";
                }
            } else if (cmd.endsWith("warning.close")) {
                // Reached only for commands outside the gw. and dev. groups. param names the page
                // to return to.
                return "!page:" + param; // param is page to return
            }
            // Unmatched commands, including unknown gw. or dev. suffixes, end here and are logged
            // as errors.
            throw new Exception("Unknown command");
        } catch (WarningException e) {
            // Any warning raised above is answered with the warning page, without logging.
            return "!page:warning";
        } catch (Throwable e) {
            log(LOG_ERROR, "error processing command '" + cmd + " = " + param + "' - " + getStackTrace(e));
            if (debug) {
                e.printStackTrace();
            }
            return "!error";
        }
    }

    /* populate the device edit form */
    private static void guiShowDevice(Device d, String session) {
        // Mode is inferred from the keys: any OTAA key set selects OTAA and blanks the session
        // keys, otherwise ABP is shown with the OTAA fields blank.
        String addr = d.getAddrString();
        String devEui = d.getDevEuiString();
        String joinEui = d.getJoinEuiString();
        String appKey = d.getAppKeyHexString();
        String appSKey = d.getAppSKeyHexString();
        String nwkSKey = d.getNwkSKeyHexString();
        if (devEui != null || joinEui != null || appKey != null) {
            uiSet("dev.mode", "value", "", session);
            uiSet("dev.otaa", "visible", "true", session);
            uiSet("dev.abp", "visible", "false", session);
            appSKey = null;
            nwkSKey = null;
        } else {
            uiSet("dev.mode", "value", "ABP", session);
            uiSet("dev.otaa", "visible", "false", session);
            uiSet("dev.abp", "visible", "true", session);
            devEui = null;
            joinEui = null;
            appKey = null;
        }
        uiSet("dev.id", "value", d.id, session);
        uiSet("dev.addr", "value", addr == null ? "" : addr, session);
        uiSet("dev.devEui", "value", devEui == null ? "" : devEui, session);
        uiSet("dev.joinEui", "value", joinEui == null ? "" : joinEui, session);
        uiSet("dev.appKey", "value", appKey == null ? "" : appKey, session);
        uiSet("dev.appSKey", "value", appSKey == null ? "" : appSKey, session);
        uiSet("dev.nwkSKey", "value", nwkSKey == null ? "" : nwkSKey, session);
        // Class A is shown as an empty value, which the save branch turns back into "A".
        uiSet("dev.deviceClass", "value", d.deviceClass == Device.DeviceClass.A ? "" : d.deviceClass.name(), session);
        uiSet("dev.maxFCntGap", "value", "" + d.fCntMaxGap, session);
        // The same masked port fills both the configuration field and the default for the downlink
        // form.
        uiSet("dev.downlinkPort", "value", "" + (d.downlinkPort & 0xFF), session);
        uiSet("dev.downlink.port", "value", "" + (d.downlinkPort & 0xFF), session);
        uiSet("dev.downlinkAttempts", "value", "" + d.downlinkAttempts, session);
        uiSet("dev.nonceCheck", "value", "" + d.nonceCheck, session);
        uiSet("dev.fCntCheck", "value", "" + d.fCntCheck, session);
        uiSet("dev.fCntAutoReset", "value", d.fCntAutoResetThreshold > 0 ? "true" : "false", session);
        uiSet("dev.cayenne", "value", "" + d.cayenne, session);
    }

    /* read a field and flag it as error if it is not hex */
    private static String getHexVal(HashMap<String, String> fields, String id, String session) throws Exception {
        // Only checks that the value is non-empty and made of hex digits; length is not checked.
        // On failure it flags the field and rethrows, so the caller just returns "!error".
        String val = getSubmitField(fields, id, true);
        try {
            // check if it is a valid hex value
            if (val.isEmpty()) {
                throw new Exception();
            }
            for (int i = 0; i < val.length(); i++) {
                if (Character.digit(val.charAt(i), 16) < 0) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            uiSet(id, "error", "true", session); // not an hex number
            throw e;
        }
        return val;
    }

    /* return a form value (trimmed, whitespace removed or collapsed, commas escaped) */
    private static String getSubmitField(HashMap<String, String> fields, String id, boolean removeSpaces) {
        // For example, "  AB CD, 1 " with removeSpaces true becomes "ABCD&#44;1". All callers here
        // pass true.
        return fields.get(PREFIX + id).trim().replaceAll("\\s+", removeSpaces ? "" : " ").replace(",", "&#44;");
    }

    /* set a datapoint value */
    public static void uiSet(String id, String attr, String value) {
        uiSet(id, attr, value, null);
    }

    /* set a datapoint value in a session */
    public static void uiSet(String id, String attr, String value, String session) {
        // A null session targets the shared application scope, and the id always gets PREFIX.
        userBase.uiSet(session == null ? UI_SCOPE : session, PREFIX + id, attr, value);
    }

    /* get a datapoint value */
    public static String uiGet(String id, String attr) {
        return uiGet(id, attr, null);
    }

    /* get a datapoint value from a session */
    public static String uiGet(String id, String attr, String session) {
        // A missing value comes back as "", so callers can use isEmpty and equals directly, e.g.
        // to detect a new entry from oldId.
        String ret = userBase.uiGet(session == null ? UI_SCOPE : session, PREFIX + id, attr);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /* update GW list in the page menu */
    private static void guiUpdateGatewaysList() {
        // Always written to the shared scope, so every open session sees the same gateway table.
        guiUpdateListsSort(Driver.INSTANCE.gateways.values(), GATEWAYS_WRAPPER, "gw.list", null);
    }

    /* update device list in the page menu */
    private static void guiUpdateDevicesList() {
        // Always written to the shared scope, so every open session sees the same device table.
        guiUpdateListsSort(Driver.INSTANCE.devices.values(), DEVICES_WRAPPER, "dev.list", null);
    }

    /* update list in the page */
    private static <T extends Entity> void guiUpdateListsSort(Collection<T> list, ListWrapper<T> wrapper, String listId, String session) {
        // The wrapper's sort decides the row order before the labels are built.
        guiUpdateList(wrapper.sort(list), wrapper, listId, session);
    }

    /* update list in the page */
    private static <T extends Entity> void guiUpdateList(Collection<T> list, ListWrapper<T> wrapper, String listId, String session) {
        List<String> valuesList = new ArrayList<>();
        List<String> labelsList = new ArrayList<>();
        for (T e : list) {
            // Entities with a null label are left out of both lists, keeping ids and labels
            // aligned index by index.
            String lab = wrapper.getLabel(e, listId);
            if (lab != null) {
                valuesList.add(e.id);
                labelsList.add(lab);
            }
        }
        guiUpdateList(valuesList, labelsList, listId,session);
    }

    /* update list in the page, sync values & labels (session) */
    private static void guiUpdateList(List<String> valuesList, List<String> labelsList, String listId, String session) {
        StringBuilder values = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < valuesList.size(); i++) {
            // Commas inside items are escaped so the comma-joined lists split back cleanly. The
            // leading comma is dropped below, so ids g1 and g2 give "g1,g2", and no items give "".
            values.append(',').append(valuesList.get(i).replace(",", "&#44;"));
            labels.append(',').append(labelsList.get(i).replace(",", "&#44;"));
        }
        uiSet(listId, "values", values.length() > 0 ? values.substring(1) : "", session);
        uiSet(listId, "labels", labels.length() > 0 ? labels.substring(1) : "", session);
    }

    // get the message and stack trace as a string
    private static String getStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        // A null message is appended as the text "null", followed by the full trace.
        sw.append(e.getLocalizedMessage());
        sw.append("\n\t");
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // log abbreviation
    static void log(int tag, String message) {
        // Tags outside the five constants match no case and are dropped silently.
        switch (tag) {
            case LOG_ERROR:
                errorLog("[LORAWAN] Error | " + message);
                break;
            case LOG_VERBOSE:
                if (Configuration.verboseLog) {
                    messageLog("[LORAWAN] Verbose | " + message);
                }
                break;
            case LOG_WARNING:
                messageLog("[LORAWAN] Warning | " + message);
                break;
            case LOG_MESSAGE:
                messageLog("[LORAWAN] Message | " + message);
                break;
            case LOG_EVENT:
                if (Configuration.eventsLog) {
                    messageLog("[LORAWAN] Event | " + message);
                }
                break;
        }
    }

}
