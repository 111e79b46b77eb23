/*
 * Drives an alarm panel over a websocket. init reads host, port, credentials and limits from the
 * config, opens the socket and logs in. On its first pass, loop reads all status, fetches the
 * panel logs, fills the partition and zone UI and registers for realtime updates; later passes
 * check how long the panel has been silent and poll the logs every tenth pass. Each outgoing
 * message is built by createJSON with ordered keys and a trailing CRC_16, then sent by sendToLares
 * or tryCommandToLares, which block on readLock or commandLock until isStatusOk or commandOk is
 * set elsewhere, or 15 seconds pass. user turns per-session UI clicks into command calls, and
 * security events go to a local HTML log that is saved base64-encoded in a framework variable.
 */
package drivers.lares4;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {

  public Driver() {
  }

  /**** CONFIGURATION VARIABLES - DO NOT TOUCH ****/
  /**** UNLESS YOU KNOW WHAT YOU ARE DOING ****/

  // size of the commands queue
  public static final int COMMANDSQUEUESIZE = 256;
  // close all websockets if the driver instance is slave
  public static final boolean SHUTDOWNWHENSLAVE = true;
  // default loop interval in milliseconds
  public static final int DEFAULTPOLLINTERVAL = 1000;
  // default log size
  public static final int DEFAULTLOGSIZE = 50;

  private static final long NANOSECONDS_IN_SECOND = 1000000000L;
  /**
   * Silence threshold for loop: 60 * 1e9 = 6e10 ns.
   */
  private static final long SIXTY_SECONDS_IN_NANO = 60 * NANOSECONDS_IN_SECOND;

  // websocket port
  public int WEBSOCKETPORT;
  // timestamp (nanoTime) of the last message received from the panel
  public long lastMessageTimestamp = 0L;
  // prefix of the UI ids
  public String UIPREFIX;
  /**
   * Sent as ID_LOGIN in read, command, logs and realtime payloads; stays empty until setIdLogin
   * stores a value.
   */
  private String idLogin = ""; // Ksenia assigned id
  // thread synchronization
  public Object readLock = new Object();
  public Object commandLock = new Object();
  public boolean isStatusOk;
  public boolean commandOk;
  // pass initial events to the env?
  private boolean startupevents;
  // used to identify first iteration
  private boolean firstloop = true;
  // use gui?
  public boolean gui = true;
  // device name
  public String name;

  // user
  private String username;
  // password
  private String password;
  /**
   * Holds "hostname:port", the authority part of the websocket URI built in init.
   */
  private String host;
  // local log
  private int logSize = DEFAULTLOGSIZE;
  /**
   * Entries are HTML fragments, newest at index 0, capped at logSize by securityLog; logsVar and
   * lastLogIndexVar name the framework variables that persist them.
   */
  private Vector<String> logs;
  private String logsVar;
  private String lastLogIndexVar;

  /**
   * Wall-clock ms of the last securityLog call; loop clears "log0" 5 s later and resets this to 0,
   * so 0 means nothing is pending.
   */
  private long lastLogTs = 0L;

  // communication channel
  private LaresClientEndpoint websocket = null;

  /**
   * Initial CRC register value and the generator polynomial XORed in by CRC_16_calculate.
   */
  private final int SEME_CRC_16_JSON = 0xFFFF;
  private final int GEN_POLY_JSON = 0x1021;

  // message log index
  private int mostRecentLogIndex = 1;
  private ArrayList<String> templogs = new ArrayList<String>();

  /**
   * readLogs reads this after sendToLares returns and expects the newest entry at index 0.
   */
  public JSONArray responseLogs;
  /**
   * The "armed" command sends one arm/disarm per partition, with IDs 1..partitionNum.
   */
  public int partitionNum = 1;
  /**
   * Ring of at most 10 UI sessions, filled by addSession; sessionIndex is the next slot to write.
   */
  public ArrayList<String> sessions = new ArrayList<String>();
  private int sessionIndex = 0;
  /**
   * Upper partition number used by updatePartitionsUIStatus; config may set it to 1..30.
   */
  private int maxPartitions = 3;
  public int loopCounter = 0;
  // partition descriptions by id
  public HashMap<String, String> partitionsDescs = new HashMap<String, String>();
  // zone descriptions by id
  public HashMap<String, String> zonesDescs = new HashMap<String, String>();

  // supported objects
  public static final String[] WEBOBJECTS = {
      "lares4" };

  /**
   * init
   * 
   * @param name:   device name
   * @param config: configuration options of the device
   * @return boolean
   */
  @Override
  public boolean init(String name, HashMap<String, String> config) {
    // Any failure below ends in the outer catch, which logs it, calls end() and returns false.
    try {
      super.init(name);
      this.name = name;
      UIPREFIX = name + ".";

      // load local log (before any failure: end() writes to it)
      loadLogs();

      InetAddress inet;

      try {
        inet = InetAddress.getByName(config.get("host"));

        try {
          // A missing, non-numeric or non-positive port falls back to 80; for example "0" gives
          // 80.
          WEBSOCKETPORT = Integer.parseInt(config.get("port"));
          if (WEBSOCKETPORT <= 0) {
            WEBSOCKETPORT = 80;
          }
        } catch (Exception e) {
          WEBSOCKETPORT = 80;
        }

        // For an IP literal, getHostName may do a reverse lookup, so host can hold a name rather
        // than the address.
        host = inet.getHostName() + ":" + WEBSOCKETPORT;
      } catch (Exception e) {
        // An unresolvable host aborts init, because it is rethrown to the outer catch.
        throw new Exception(
            name + ": ioServersOption format error [" + name + "] - host ignored");
      }

      // Ksenia config options
      username = config.get("user");

      // A missing user or password is only logged; createJSON then puts a null PIN into the
      // payloads.
      if (username == null)
        messageLog(name + ": username ignored");

      password = config.get("password");

      if (password == null)
        messageLog(name + ": password ignored");

      // pass initial events to the env?
      startupevents = Boolean.parseBoolean(config.get("startupevents"));

      if (config.containsKey("gui")) {
        gui = Boolean.parseBoolean(config.get("gui")); // if no gui option is found it defaults to true
      }

      try {
        // A missing or non-numeric logsize throws and is logged. Negative values are ignored and
        // keep 50, and values from 300 up become 300; for example 500 gives 300.
        int n = Integer.parseInt(config.get("logsize"));

        if (n >= 0) {
          if (n >= 300) // "safe" max value
            n = 300;

          logSize = n;
        }
      } catch (Exception e) {
        messageLog(name + ": logsize ignored");
      }

      try {
        // Out-of-range values such as 0 or 31 are silently ignored and keep the default of 3.
        int n = Integer.parseInt(config.get("maxpartitions"));
        if (n >= 1 && n <= 30) {
          maxPartitions = n;
        }
      } catch (Exception e) {
        messageLog(name + ": maxpartitions ignored");
      }

      // prepare the communication channel
      try {
        // The server is asked for the KS_WSOCK subprotocol.
        Map<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Sec-WebSocket-Protocol", "KS_WSOCK");
        websocket = new LaresClientEndpoint(this, new URI("ws://" + host + "/KseniaWsock/"),
            httpHeaders);

        // connectBlocking reports failure by returning false rather than throwing, hence the
        // explicit check.
        if (!websocket.connectBlocking()) {
          throw new Exception("connection failed");
        }
      } catch (Exception e) {
        throw new Exception("websocket connection error - " + e.getMessage());
      }

      // login
      JSONKsenia json = createJSON("login", null, null, "USER");

      // sendToLares succeeds only if isStatusOk becomes true within 15 s; the later requests need
      // idLogin, which setIdLogin stores.
      try { // retrieve idLogin
        sendToLares(json);
      } catch (Exception e) {
        throw new Exception("login error");
      }

      messageLog(name + " - driver started | username: " + username + " | startupevents: " + startupevents
          + " | log size: " + logSize + " |  gui: " + gui + " | host: " + host);
    } catch (Exception e) {
      // loadLogs has already run, so logs exists when end() writes OFFLINE to it.
      errorLog("Initialization failed - " + name + " - " + e.getLocalizedMessage());
      end();
      return false;
    }

    return true;
  }

  /**
   * loop
   * 
   * @return boolean
   */
  @Override
  public boolean loop() {
    try {

      // These steps run once, after init: full status read, log catch-up, UI refresh, then
      // realtime registration.
      if (firstloop) {
        JSONKsenia json = createJSON("read", null, null, "ALL");
        sendToLares(json);
        readLogs();
        updatePartitionsUIStatus();
        for (String session : sessions) {
          updateZoneUIStatuses(session);
        }
        // The local log is joined with <br> for the "log" text field.
        StringBuilder s = new StringBuilder();
        for (String log : logs) {
          s.append(log + "<br>");
        }

        // show the local log
        userBase.uiSet(UIPREFIX + "log", "text", s.toString());
        // raise the online event
        ioWrite("connection", "online");

        // log to security log
        securityLog("RALDABEX ONLINE");

        // hide connection panel on the UI
        userBase.uiSet(UIPREFIX + "connection.online", "visible", "false");
        userBase.uiSet(UIPREFIX + "connection.panel", "visible", "false");

        // firstloop goes false only after registration, so ioWrite calls made up to here are sent
        // without events unless startupevents is set.
        json = createJSON("realtime", null, null, "REGISTER");
        sendToLares(json);
        firstloop = false;
      }

      // logs basic emulation
      if (lastLogTs != 0L) {
        if (System.currentTimeMillis() > (lastLogTs + 5000)) {
          uiSet("log0", "value", "");
          lastLogTs = 0L;
        }
      }

      // Each pass sleeps about 5 s, so the panel log is polled about every 50 s.
      if (loopCounter >= 10) {
        readLogs();
        loopCounter = 0;
      }

      // For example, 61e9 ns of silence logs "61 seconds" when verbose and sets isStatusOk to
      // false.
      long elapsedTime = System.nanoTime() - lastMessageTimestamp;

      if (elapsedTime >= SIXTY_SECONDS_IN_NANO) {
        if (isVerboseLog()) {
          errorLog(name + ": No messages from the panel for " + elapsedTime / NANOSECONDS_IN_SECOND + " seconds");
        }
        isStatusOk = false;
      }

      // loopCounter is incremented before the sleep, so a throw earlier in the pass skips the
      // increment.
      loopCounter++;

      // wait the next loop
      sleep(5000);

      // terminate all the driver instances if any problem is detected
      if (!isStatusOk)
        return false;

      return true;
    } catch (Exception e) {
      // Any exception makes loop return false after a 1 s pause.
      if (isVerboseLog())
        errorLog(name + ": Loop failed - " + e.getMessage());

      sleep(1000);

      return false;
    }
  }

  /**
   * end
   * 
   * @return boolean
   */
  @Override
  public boolean end() {
    // The offline event, security entry and UI change are skipped when the connection I/O is
    // already "offline", so repeated end() calls do not log twice.
    String conn = userBase.ioGet(name + ".connection");

    if (conn == null || !conn.equals("offline")) {
      // raise the offline event
      ioWrite("connection", "offline");

      // log to security log
      securityLog("RALDABEX OFFLINE");

      // show connection panel on the UI
      userBase.uiSet(UIPREFIX + "connection.online", "visible", "true");
      userBase.uiSet(UIPREFIX + "connection.panel", "visible", "true");
    }

    // close websocket
    try {
      // Exceptions are swallowed, including the one raised when init failed before websocket was
      // created.
      websocket.closeBlocking();
    } catch (Exception e) {
    }

    return true;
  }

  /**
   * user
   * 
   * @param session: client session
   * @param user:    user name
   * @param id:      command id
   * @param fields:  client side fields
   */
  @Override
  public String user(String session, String user, String id, HashMap<String, String> fields) {
    // Records the session so that status refreshes can reach its zone panel.
    addSession(session);

    // Arms ("1") or disarms ("0") every partition, through the "armed" branch of command.
    if (id.equals("partitions.armed.1")) {
      command("armed", "1");
      return "!";
    }

    if (id.equals("partitions.armed.0")) {
      command("armed", "0");
      return "!";
    }

    // partition list selection
    if (id.startsWith("partitions.list")) {
      // For example "partitions.list.2" gives "2", which is stored per session in
      // partition.internal for the subpartition buttons.
      String num = id.split("\\.")[2];
      userBase.uiSet(session, UIPREFIX + "partition.internal", num);

      // Uses the partition number as its label when no description is known.
      String desc = num;
      if (partitionsDescs.containsKey(num)) {
        desc = partitionsDescs.get(num);
      }

      userBase.uiSet(session, UIPREFIX + "partition.sel.name", "value", "Partition " + desc);
      userBase.uiSet(session, UIPREFIX + "partition.sel.cont", "visible", "true");

      return "!";
    }

    // partition panel closing
    if (id.equals("partition.sel.close")) {
      userBase.uiSet(session, UIPREFIX + "partition.sel.cont", "visible", "false");
      return "!";
    }

    // partition panel - arm the selected partition
    if (id.equals("subpartition.armed.1")) {
      // With "2" stored for this session, this sends command("p2.armed", "1").
      String partition = userBase.uiGet(session, UIPREFIX + "partition.internal");
      command("p" + partition + ".armed", "1");
      return "!";
    }

    // partition panel - disarm the selected partition
    if (id.equals("subpartition.armed.0")) {
      String partition = userBase.uiGet(session, UIPREFIX + "partition.internal");
      command("p" + partition + ".armed", "0");
      return "!";
    }

    // zone list selection
    if (id.startsWith("zones.list")) {
      // Works like the partition selection, then refreshes this session's zone status labels.
      String num = id.split("\\.")[2];
      userBase.uiSet(session, UIPREFIX + "zone.internal", num);

      String desc = num;
      if (zonesDescs.containsKey(num)) {
        desc = zonesDescs.get(num);
      }

      userBase.uiSet(session, UIPREFIX + "zone.sel.name", "value", "Zone " + desc);
      userBase.uiSet(session, UIPREFIX + "zone.sel.cont", "visible", "true");
      updateZoneUIStatuses(session);

      return "!";
    }

    // zone panel closing
    if (id.equals("zone.sel.close")) {
      userBase.uiSet(session, UIPREFIX + "zone.sel.cont", "visible", "false");
      return "!";
    }

    // zone panel - bypass the selected zone
    if (id.equals("zone.sel.bypass")) {
      // With "5" stored, this sends command("z5.bypass", "1").
      String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
      command("z" + zone + ".bypass", "1");
      return "!";
    }

    // zone panel - unbypass the selected zone
    if (id.equals("zone.sel.unbypass")) {
      String zone = userBase.uiGet(session, UIPREFIX + "zone.internal");
      command("z" + zone + ".bypass", "0");
      return "!";
    }

    // "!" marks a handled id; ids not matched above return an empty string.
    return "";
  }

  /**
   * command
   * 
   * @param name:  command name
   * @param value: command value
   */
  @Override
  public void command(String name, String value) {
    JSONKsenia msg = null;

    try {
      // A single json is reused, and put overwrites ID and MOD on each pass. MOD is "I" for value
      // "1" and "D" for anything else.
      if (name.equals("armed")) {
        JSONKsenia json = new JSONKsenia();
        for (int i = 0; i < this.partitionNum; i++) {
          json.put("ID", String.valueOf(i + 1));
          json.put("MOD", value.equals("1") ? "I" : "D");
          msg = createJSON("command", json, "PARTITION", "CMD_ARM_PARTITION");
          boolean cmd = false;
          // Up to 5 tries, 100 ms apart. Each try may wait 15 s, so one partition can take about
          // 75 s.
          for (int j = 0; j < 5; j++) {
            if (tryCommandToLares(msg)) {
              cmd = true;
              break;
            }
            sleep(100);
          }

          // The first partition that fails stops the loop, and the partitions after it are not
          // sent.
          if (!cmd) {
            throw new Exception("error arming/disarming all partitions");
          }
        }
        return;
      }

      // For example "p1.armed" splits to [p1, armed], giving ID "1".
      if (name.startsWith("p") && (name.endsWith("armed"))) { // arm / disarm partitions
        String fields[] = name.split("\\."); // [p1,armed]
        String id = fields[0].substring(1);
        JSONKsenia json = new JSONKsenia();
        json.put("ID", id);
        json.put("MOD", value.equals("1") ? "I" : "D");
        msg = createJSON("command", json, "PARTITION", "CMD_ARM_PARTITION");
      } else if (name.startsWith("z") && (name.endsWith("bypass"))) { // bypass / unbypass zones
        String fields[] = name.split("\\."); // [z1,bypass]
        String id = fields[0].substring(1);
        JSONKsenia json = new JSONKsenia();
        json.put("ID", id);
        json.put("BYP", value.equals("1") ? "ON" : "OFF");
        msg = createJSON("command", json, "ZONE", "CMD_BYP_ZONE");
      } else if (name.startsWith("o")) { // ON / OFF
        String id = name.substring(1);
        JSONKsenia json = new JSONKsenia();
        json.put("ID", id);
        json.put("STA", value.equals("1") ? "ON" : "OFF");
        msg = createJSON("command", json, "OUTPUT", "CMD_SET_OUTPUT");
      } else if (name.startsWith("s")) { // Scenarios - only sensible for activation
        // Values other than "1" are ignored for scenarios.
        if (!value.equals("1"))
          return;
        String id = name.substring(1);
        JSONKsenia json = new JSONKsenia();
        json.put("ID", id);
        msg = createJSON("command", json, "SCENARIO", "CMD_EXE_SCENARIO");
      } else { // unknown commands are ignored
        return;
      }

      // Same retry scheme as above: 5 tries, 100 ms apart.
      for (int i = 0; i < 5; i++) {
        if (tryCommandToLares(msg)) {
          return;
        }
        sleep(100);
      }
      throw new Exception("error executing command");
    } catch (Exception e) {
      // Failures are only logged; callers such as user never see them.
      errorLog(this.name + " - command error - " + name + ": " + value + " - " + e.getMessage());
    }
  }

  /**********
   * IO events
   **********
   * 
   * @param name:  I/O name
   * @param value: I/O value
   */
  @Override
  protected void ioWrite(String name, String value) {
    // pass initial events to the env?
    if (firstloop && !startupevents)
      super.ioWriteNoEvents(name, value);
    else
      super.ioWrite(name, value);
  }

  /*****
   * ioWriteForced
   *****
   * 
   * @param name:  I/O name
   * @param value: I/O value
   */
  @Override
  protected void ioWriteForced(String name, String value) {
    // Calls the parent directly, so the first-loop startup event suppression in ioWrite does not
    // apply.
    super.ioWriteForced(name, value);
  }

  /*************
   * PRIVATE ZONE
   *************/
  // load local log entries
  @SuppressWarnings("unchecked")
  private void loadLogs() {
    // The variable names include the driver instance name, so each instance keeps its own log and
    // index.
    logsVar = "__RALDABEX__LARES4_" + name + ".log!";
    lastLogIndexVar = "__RALDABEX__LARES4_" + name + ".last_log_index!";

    ObjectInputStream ois = null;

    try {
      // The stored value is a base64 string of a Java-serialized Vector, as written by saveLogs.
      String s = userBase.varGet(logsVar);

      if (s == null) {
        logs = new Vector<String>(logSize);
      }

      byte[] data = Base64.decodeBase64(s);
      ois = new ObjectInputStream(new ByteArrayInputStream(data));
      logs = (Vector<String>) ois.readObject();
    } catch (Exception e) {
      // Any decoding or cast failure leaves an empty log. init calls this before parsing logsize,
      // so the capacity uses the default of 50.
      logs = new Vector<String>(logSize);
    } finally {
      try {
        ois.close();
      } catch (Exception e) {
      }
    }

    // A stored non-numeric index would throw out of this method and fail init.
    String ind = userBase.varGet(lastLogIndexVar);
    if (ind != null) {
      mostRecentLogIndex = Integer.parseInt(ind);
    }
  }

  /**
   * securityLog
   * 
   * @param event: string
   */
  void securityLog(String event) {
    // Each event goes to the framework security log and to the local HTML log.
    String message = event;
    raldabex.securityLog(this.name + " - " + message);

    // local log
    String guiEntry = "<div style=\"font-size:17px\">" + escapeHtml(message) + "</div>";

    // Newest first; the trim loop then drops the oldest entries. With logSize 50 and 51 entries,
    // index 50 is removed, and with logSize 0 every entry is removed.
    logs.add(0, guiEntry);

    while (logs.size() > logSize) {
      logs.remove(logSize); // remove older entry
    }

    StringBuilder text = new StringBuilder();

    for (int i = 0; i < logs.size(); i++) {
      guiEntry = logs.get(i);
      text.append("<div style=\"padding:3px\">" + guiEntry + "</div>");
    }

    // The whole list is re-rendered on every event, each entry wrapped in a padded div.
    uiSet("log", "value", text.toString());

    // logs basic emulation
    uiSet("log0", "value", message);
    lastLogTs = System.currentTimeMillis();

    // The log is saved after every event, so it survives restarts.
    saveLogs();
  }

  /**
   * saveLogs
   */
  private void saveLogs() {
    ByteArrayOutputStream out = null;
    ObjectOutputStream oos = null;

    try {
      out = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(out);
      // Serializes the Vector, base64-encodes it and stores it as a string; any failure is
      // silently dropped.
      oos.writeObject(logs);
      userBase.varSet(logsVar, new String(Base64.encodeBase64(out.toByteArray())));
    } catch (Exception e) {
    } finally {
      try {
        out.close();
      } catch (Exception e) {
      }

      try {
        oos.close();
      } catch (Exception e) {
      }
    }
  }

  // Extends JSONObject so keys are shown in the right order in the generated
  // JSON String
  private class JSONKsenia extends JSONObject {
    /**
     * Before each put, replaces the private "map" field of JSONObject with a LinkedHashMap through
     * reflection, so toString emits keys in insertion order. The CRC depends on that exact text.
     * The map is replaced only when it is not already a LinkedHashMap, so earlier keys are kept.
     * If the field is missing or inaccessible, put throws RuntimeException.
     */
    @Override
    public JSONObject put(String key, Object value) throws JSONException {
      try {
        Field map;
        map = JSONObject.class.getDeclaredField("map");
        map.setAccessible(true);
        Object mapValue = map.get(this);
        if (!(mapValue instanceof LinkedHashMap<?, ?>))
          map.set(this, new LinkedHashMap<>());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return super.put(key, value);
    }
  }

  /**
   * Bitwise CRC-16 over the bytes, most significant bit first, starting from SEME_CRC_16_JSON. The
   * result is "0x" plus four lowercase hex digits.
   */
  private String CRC_16_calculate(byte[] data) {
    int i_CRC;
    int pData = 0;
    int dataLen = data.length;
    int u16_CRC = SEME_CRC_16_JSON;
    boolean flag_CRC;

    while (dataLen > 0) {
      i_CRC = 0x80;
      while (i_CRC != 0) {
        // The top bit is read before the shift; when it was set, the polynomial is XORed in after
        // the data bit is added.
        flag_CRC = (u16_CRC & 0x8000) != 0;
        // Bits above 15 are never read back, so masking only at the end still gives the correct
        // low 16 bits.
        u16_CRC <<= 1;

        // data[pData] is a signed byte, but masking with a single bit of at most 0x80 tests each
        // bit correctly.
        if ((data[pData] & i_CRC) != 0) {
          u16_CRC++;
        }

        if (flag_CRC) {
          u16_CRC ^= GEN_POLY_JSON;
        }

        i_CRC >>= 1;
      }

      dataLen--;
      pData++;
    }

    u16_CRC = u16_CRC & 0xFFFF;
    String num = Integer.toHexString(u16_CRC);
    // Zero-pads to four digits; for example 0x1a becomes "0x001a".
    if (num.length() == 1) {
      num = "000" + num;
    } else if (num.length() == 2) {
      num = "00" + num;
    } else if (num.length() == 3) {
      num = "0" + num;
    }

    num = "0x" + num;
    return num;
  }

  /**
   * Key order is fixed: SENDER, RECEIVER, CMD, ID, PAYLOAD_TYPE, PAYLOAD, TIMESTAMP, then CRC_16.
   * An unrecognized cmd gives no CMD key and an empty payload.
   */
  private JSONKsenia createJSON(String cmd, JSONObject pay, String payName, String cmdType) throws Exception {
    try {
      JSONKsenia json = new JSONKsenia();
      json.put("SENDER", "0");
      json.put("RECEIVER", "");
      JSONKsenia payload = new JSONKsenia();

      if (cmd.equals("login")) {
        json.put("CMD", "LOGIN");
        json.put("ID", "0");
        json.put("PAYLOAD_TYPE", cmdType);
        payload.put("PIN", password);
      } else if (cmd.equals("read")) {
        json.put("CMD", "READ");
        json.put("ID", "0");
        json.put("PAYLOAD_TYPE", cmdType);
        payload.put("ID_LOGIN", idLogin);
        JSONArray range = new JSONArray();
        range.put("ALL");
        range.put("ALL");
        payload.put("ID_ITEMS_RANGE", range);
      } else if (cmd.equals("command")) {
        json.put("CMD", "CMD_USR");
        json.put("ID", "0");
        json.put("PAYLOAD_TYPE", cmdType);
        payload.put("ID_LOGIN", idLogin);
        payload.put("PIN", password);
        // The command body goes under payName, for example "PARTITION" or "ZONE".
        payload.put(payName, pay);
      } else if (cmd.equals("logs")) {
        json.put("CMD", "LOGS");
        json.put("ID", "0");
        json.put("PAYLOAD_TYPE", cmdType);
        payload.put("ID_LOGIN", idLogin);
        payload.put("PIN", password);
        payload.put("ID_LOG", "USER");
        // Always requests DEFAULTLOGSIZE (50) entries, whatever logSize is configured.
        payload.put("ITEMS_LOG", String.valueOf(DEFAULTLOGSIZE));
      } else if (cmd.equals("realtime")) {
        json.put("CMD", "REALTIME");
        json.put("ID", "0");
        json.put("PAYLOAD_TYPE", cmdType);
        payload.put("ID_LOGIN", idLogin);
        JSONArray types = new JSONArray();
        types.put("STATUS_PARTITIONS");
        types.put("STATUS_ZONES");
        types.put("STATUS_OUTPUTS");
        types.put("STATUS_SYSTEM");
        payload.put("TYPES", types);
      }

      json.put("PAYLOAD", payload);
      json.put("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
      // The checksum covers the JSON text with its closing brace removed and ,"CRC_16" appended.
      // For example {"A":"1"} becomes {"A":"1","CRC_16", which is why CRC_16 must be the last key
      // added.
      String data = json.toString().substring(0, json.toString().length() - 1) + ",\"CRC_16\"";
      // getBytes() uses the platform default charset.
      String crc_16 = CRC_16_calculate(data.getBytes());
      json.put("CRC_16", crc_16);
      return json;
    } catch (Exception e) {
      // Only the message is kept; the original exception type and stack are dropped.
      throw new Exception(e.getMessage());
    }
  }

  public void setIdLogin(String s) {
    idLogin = s;
  }

  /**
   * The flag is cleared before sending, so a stale true cannot count as a reply.
   */
  private void sendToLares(JSONKsenia json) throws Exception {
    isStatusOk = false;
    // Sending inside the lock means a notify, which must also hold readLock, cannot run until this
    // thread is waiting.
    synchronized (readLock) {
      websocket.send(json.toString());
      readLock.wait(15000);
    }
    // A timeout, or a wakeup without the flag set, both raise an exception.
    if (!isStatusOk)
      throw new Exception("error retrieving device status");
  }

  /**
   * Same protocol as sendToLares, but on commandLock and commandOk; a missing reply returns false
   * instead of throwing.
   */
  private boolean tryCommandToLares(JSONKsenia json) throws Exception {
    commandOk = false;

    synchronized (commandLock) {
      websocket.send(json.toString());
      commandLock.wait(15000);
    }

    if (!commandOk)
      return false;

    return true;
  }

  /**
   * Counts the leading entries of responseLogs whose ID is above mostRecentLogIndex and stops at
   * the first that is not. For example, with an index of 10 and IDs [13, 12, 11, 10, 9],
   * startIndex becomes 2.
   */
  private void readLogs() throws Exception {
    templogs.clear();

    int startIndex = -1;

    JSONKsenia json = createJSON("logs", null, null, "GET_LAST_LOGS");

    sendToLares(json);

    for (int i = 0; i < responseLogs.length(); i++) {
      JSONObject jsonLog = responseLogs.getJSONObject(i);
      int logIndex = Integer.parseInt(jsonLog.getString("ID"));

      if (logIndex <= mostRecentLogIndex)
        break;

      startIndex++;
    }

    // With nothing new, it returns before writeLogs, so the stored index is not rewritten.
    if (startIndex < 0)
      return;
    else {
      // Walks from the oldest new entry to the newest; in the example this adds 11, 12, then 13.
      for (int i = startIndex; i >= 0; i--) {
        JSONObject jsonLog = responseLogs.getJSONObject(i);
        int logIndex = Integer.parseInt(jsonLog.getString("ID"));

        if (logIndex > mostRecentLogIndex) {
          String time = jsonLog.getString("DATA") + " " + jsonLog.getString("TIME");
          // URL-decodes the event text, so "+" becomes a space; a malformed % sequence throws out
          // of readLogs.
          String msg = replaceSpecialChars(jsonLog.getString("EV") + " - " + jsonLog.getString("I1"));

          templogs.add(time + " - " + msg);
        }

      }
    }
    if (startIndex > -1) {
      // Index 0 is the newest entry, so the example sets mostRecentLogIndex to 13.
      mostRecentLogIndex = Integer.parseInt(responseLogs.getJSONObject(0).getString("ID"));
    }
    writeLogs();
  }

  private void writeLogs() {
    // Entries arrive oldest first, and securityLog inserts at index 0, so the newest ends up on
    // top.
    for (String log : templogs) {
      securityLog(log);
    }

    userBase.varSet(lastLogIndexVar, "" + mostRecentLogIndex);
  }

  private String replaceSpecialChars(String s) throws UnsupportedEncodingException {
    // Decodes application/x-www-form-urlencoded text as UTF-8.
    return URLDecoder.decode(s, "UTF-8");
  }

  private static String escapeHtml(String s) {
    // A null input gives "".
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Makes the base class's isVerboseLog available to other classes.
   */
  public boolean isDriverInVerboseLog() {
    return isVerboseLog();
  }

  private void addSession(String session) {
    // only the last 10 sessions are kept
    if (this.sessions.contains(session)) {
      return;
    }
    // After 10 distinct sessions the index wraps, so the 11th session overwrites slot 0.
    if (this.sessionIndex >= 10) {
      this.sessionIndex = 0;
    }
    // Slots that already exist are overwritten; new ones are appended while the list is still
    // growing.
    if (this.sessionIndex < this.sessions.size()) {
      this.sessions.set(this.sessionIndex++, session);
    } else {
      this.sessions.add(this.sessionIndex++, session);
    }
  }

  public void updatePartitionsUIStatus() {
    // The tamper memory label is shown when any partition from 1 to maxPartitions has tamper I/O
    // "1".
    boolean tamper = false;
    for (int i = 1; i <= this.maxPartitions; i++) {
      String tmp = userBase.ioGet(this.name + ".p" + i + ".tamper");
      if (tmp != null && tmp.equals("1")) {
        tamper = true;
        break;
      }
    }
    if (tamper) {
      userBase.uiSet(UIPREFIX + "partition.tamper.mem.label.1", "visible", "true");
    } else {
      userBase.uiSet(UIPREFIX + "partition.tamper.mem.label.1", "visible", "false");
    }

    // The alarm memory label uses the same rule on the alarm I/O.
    boolean alarm = false;
    for (int i = 1; i <= this.maxPartitions; i++) {
      String alm = userBase.ioGet(this.name + ".p" + i + ".alarm");
      if (alm != null && alm.equals("1")) {
        alarm = true;
        break;
      }
    }
    if (alarm) {
      userBase.uiSet(UIPREFIX + "partition.alarm.mem.label.1", "visible", "true");
    } else {
      userBase.uiSet(UIPREFIX + "partition.alarm.mem.label.1", "visible", "false");
    }

    String partVals = "";
    String partLabs = "";

    // Builds comma lists with a leading comma that substring(1) strips; maxPartitions is at least
    // 1, so the list is never empty. For example, 3 gives values "1,2,3".
    for (int i = 1; i <= this.maxPartitions; i++) {
      partVals += "," + i;
      String armed = userBase.ioGet(this.name + ".p" + i + ".armed");

      // Escaped descriptions are used when known, otherwise the partition number.
      String descInt = String.valueOf(i);
      if (partitionsDescs.containsKey(descInt)) {
        descInt = escapeHtml(partitionsDescs.get(descInt));
      }

      // Shows a locked icon only when armed is "1"; null or any other value shows the unlocked
      // icon.
      if (armed != null && armed.equals("1")) {
        partLabs += ",<img src=\"/$skin$/pic/inim/inim-lock.png\" width=\"25\" height=\"25\"> Partition " + descInt;
      } else {
        partLabs += ",<img src=\"/$skin$/pic/inim/inim-unlock-tr.png\" width=\"25\" height=\"25\"> Partition " + descInt;
      }

    }

    userBase.uiSet(UIPREFIX + "partitions.list", "values", partVals.substring(1));
    userBase.uiSet(UIPREFIX + "partitions.list", "labels", partLabs.substring(1));
  }

  public void updateZoneUIStatuses(String session) {
    // Sessions that have not selected a zone are left unchanged.
    String num = userBase.uiGet(session, UIPREFIX  + "zone.internal");
    if (num == null) {
      return;
    }

    
    // Each label below is visible only when its zone I/O is exactly "1"; null or any other value
    // hides it.
    String alarm = userBase.ioGet(this.name + ".z" + num + ".alarm");
    if (alarm != null && alarm.equals("1")) {
      userBase.uiSet(session, UIPREFIX + "zone.sel.alarm.label", "visible", "true");
    } else {
      userBase.uiSet(session, UIPREFIX + "zone.sel.alarm.label", "visible", "false");
    }

    String tamper = userBase.ioGet(this.name + ".z" + num + ".tamper");
    if (tamper != null && tamper.equals("1")) {
      userBase.uiSet(session, UIPREFIX + "zone.sel.tamper.label", "visible", "true");
    } else {
      userBase.uiSet(session, UIPREFIX + "zone.sel.tamper.label", "visible", "false");
    }

    String bypass = userBase.ioGet(this.name + ".z" + num + ".bypass");
    if (bypass != null && bypass.equals("1")) {
      userBase.uiSet(session, UIPREFIX + "zone.sel.bypassed.label", "visible", "true");
    } else {
      userBase.uiSet(session, UIPREFIX + "zone.sel.bypassed.label", "visible", "false");
    }

    String error = userBase.ioGet(this.name + ".z" + num + ".error");
    if (error != null && error.equals("1")) {
      userBase.uiSet(session, UIPREFIX + "zone.sel.error.label", "visible", "true");
    } else {
      userBase.uiSet(session, UIPREFIX + "zone.sel.error.label", "visible", "false");
    }
    
  }

}
