/*
 * Finds networked media players by sending an SSDP M-SEARCH multicast, keeps them in a map keyed
 * by player id, and drives them through the host framework's init, loop and end calls. init picks
 * a local address, reads options, runs one discovery, fetches each player's state and opens a
 * server socket for event callbacks; any failure there ends the driver and returns false. Each
 * loop call may start a background rediscovery, renews event subscriptions, waits up to the poll
 * time for one callback and then refreshes every player's state. Commands arrive as
 * "playerId.command" names and are routed to the matching Player.
 */
package drivers.sonos;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class Driver extends com.raldabex.driverBase {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;

	private static final String BROADCAST_ADDR = "239.255.255.250";
	private static final int DISCOVER_PORT = 1900;
	private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:ZonePlayer:1";
	/**
	 * The search goes to the standard SSDP multicast group and port and asks only for the
	 * zone-player device type. MX 2 lets devices delay their replies by up to two seconds, which
	 * is well inside the receive timeout.
	 */
	private static final String DISCOVER_MESSAGE = "M-SEARCH * HTTP/1.1\r\n" + "HOST: " + BROADCAST_ADDR + ":" + DISCOVER_PORT + "\r\n" + "ST: " + SEARCH_TARGET + "\r\n" + "MAN: \"ssdp:discover\"\r\n"
			+ "MX: 2\r\n" + "\r\n";
	/**
	 * This is the receive timeout in milliseconds, and each reply restarts it. Discovery ends only
	 * after five seconds pass with no reply.
	 */
	static final int RESPONSE_TIMEOUT = 5000;

	static final XMLInputFactory XML_INPUT_FACTORY = createXmlInputFactory();

	static final int EVENTS_LOCAL_PORT = 1077;

	/**
	 * The accept timeout on the events socket, which bounds how long one loop call can block
	 * waiting for a callback.
	 */
	private static final int POLL_TIME = 40000;

	private static final int DISCOVERY_INTERVAL = 10 * 60 * 1000;

	private String name;
	/**
	 * While this is false, ioWrite stores values without raising events. init sets it from
	 * "startupevents" before the first state fetch and forces it true afterwards.
	 */
	private boolean genEvent;

	String localHost;

	// discovery target and events port, fixed defaults; options point them elsewhere (e.g. this machine)
	private String discoverAddr = BROADCAST_ADDR;
	private int discoverPort = DISCOVER_PORT;
	int eventsPort = EVENTS_LOCAL_PORT;

	boolean logVerboseDumpMode = false;

	private ServerSocket eventsSocket;

	private long lastDiscovery;
	/**
	 * When subscriptions are abandoned, loop polls every 300 ms for three seconds after a
	 * successful command and every second otherwise.
	 */
	private long lastCommand;

	/**
	 * Counts loop passes in which subscribing or accepting threw something other than a timeout.
	 * From 4 onward, loop stops using events and only sleeps and polls, because nothing resets the
	 * count.
	 */
	private int subscribeFails = 0;

	/**
	 * A concurrent map, because rediscovery threads add players while loop and command read it.
	 */
	private Map<String, Player> players = new ConcurrentHashMap<String, Player>();

	// Parser for documents received from the network: no DTDs, no external entities
	private static XMLInputFactory createXmlInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	public boolean init(String name, HashMap<String, String> config) {

		super.init(name);

		this.name = name;

		try {

			// Save local host
			localHost = config.get("localhost");
			if (localHost == null) {
				// Search for first valid local host
				Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
				// Takes the first site-local address (10/8, 172.16/12, 192.168/16) on any
				// interface. The break only leaves the inner loop, and the while condition stops
				// the outer one.
				while (nis.hasMoreElements() && localHost == null) {
					NetworkInterface ni = nis.nextElement();
					for (InterfaceAddress ni2 : ni.getInterfaceAddresses()) {
						if (ni2.getAddress().isSiteLocalAddress()) {
							localHost = ni2.getAddress().getHostAddress();
							break;
						}
					}
				}
				if (localHost == null) {
					throw new Exception("Warning: no valid localhost found.");
				}
			}

			String s = config.get("enableverbosedump");
			if (s != null) {
				try {
					// Any value other than exactly "true" turns the dump mode off.
					logVerboseDumpMode = s.equals("true");
				} catch (Exception e) {
					errorLog("ioServersOption format error [" + name + "] - enableverbosedump ignored");
				}
			}

			if ((s = config.get("discoveryaddress")) != null)
				discoverAddr = s;
			// A non-numeric port throws NumberFormatException, which the outer catch turns into a
			// failed init.
			if ((s = config.get("discoveryport")) != null)
				discoverPort = Integer.parseInt(s);
			if ((s = config.get("eventsport")) != null)
				eventsPort = Integer.parseInt(s);

			if (isVerboseLog())
				messageLog("Using localhost: " + localHost);

			try {
				discover();
			} catch (IOException e) {
				throw new Exception("Discovery error: " + e);
			}

			// Only players found by this first discovery count here.
			if (players.isEmpty())
				throw new Exception("No player found");

			if (isVerboseLog() && logVerboseDumpMode) {
				for (Player p : players.values())
					messageLog("Found player: " + p.getId() + " (" + p.getBaseUrl() + ")");
			}
			genEvent = Boolean.parseBoolean(config.get("startupevents"));

			// Update initial state of players
			try {
				for (Player p : players.values())
					p.getState();
			} catch (Exception e) {
				throw new Exception("Get state error: " + e);
			}

			// Setup events socket
			try {
				eventsSocket = new ServerSocket(eventsPort);
				eventsSocket.setSoTimeout(POLL_TIME);
			} catch (IOException e) {
				throw new Exception("Error creating events socket: " + e);
			}

			// Events are switched on only after the initial states have been stored.
			genEvent = true;
			ioWrite("connection", "online");

			return true;

		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			// end also runs when eventsSocket was never created; its try/catch absorbs the
			// resulting exception and it still writes "offline".
			end();
			return false;
		}
	}

	/**
	 * Sends one search datagram and collects replies until a receive times out. A reply becomes a
	 * Player only if it advertises a zone player and its description yields a room name, and an id
	 * already in the map keeps its existing entry.
	 */
	private void discover() throws IOException {

		if (this.isVerboseLog() && this.logVerboseDumpMode)
			messageLog("Looking for players...");

		DatagramSocket sock = null;
		try {

			sock = new DatagramSocket();

			// Send discover datagram
			byte[] bytes = DISCOVER_MESSAGE.getBytes(Charset.forName("UTF-8"));
			DatagramPacket discoverPacket = new DatagramPacket(bytes, bytes.length);
			discoverPacket.setAddress(InetAddress.getByName(discoverAddr));
			discoverPacket.setPort(discoverPort);
			sock.send(discoverPacket);

			// Set timeout
			sock.setSoTimeout(RESPONSE_TIMEOUT);
			while (true) {
				try {
					// Wait response
					byte[] buff = new byte[1536];
					DatagramPacket respPacket = new DatagramPacket(buff, buff.length);
					sock.receive(respPacket);
					// Get Location URL
					String location = getLocation(respPacket);
					if (location != null && location.length() > 8) {
						// Get room name
						String room = getRoomName(location);
						if (room != null) {
							// Create player
							String baseUrl = location.substring(0, location.indexOf('/', 8));
							Player p = new Player(this, room, baseUrl);
							if (!players.containsKey(p.getId()))
								players.put(p.getId(), p);
						}
					}
				} catch (SocketTimeoutException e) {
					break;
				}
			}

			// The timestamp is set only when a run completes, so a failed run leaves it old and a
			// later loop call tries again.
			lastDiscovery = System.currentTimeMillis();

		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e2) {
				}
			}
		}

	}

	/**
	 * The whole buffer is decoded, so unused trailing zero bytes become characters that trim
	 * removes. Header names match case-insensitively, and the value is taken after the first
	 * colon, so the colons inside the URL are kept. Both LOCATION and an ST containing
	 * ":ZonePlayer:" must be present.
	 */
	private String getLocation(DatagramPacket packet) {

		String data = new String(packet.getData(), Charset.forName("UTF-8"));

		String location = null;
		String st = null;
		for (String line : data.split("\n")) {
			line = line.trim();
			String lineLC = line.toLowerCase();
			if (lineLC.startsWith("location:")) {
				try {
					location = line.substring(line.indexOf(':') + 1).trim();
				} catch (Exception e) {
				}
			} else if (lineLC.startsWith("st:")) {
				try {
					st = line.substring(line.indexOf(':') + 1).trim();
				} catch (Exception e) {
				}
			}
		}

		if (location != null && st != null) {
			if (st.contains(":ZonePlayer:"))
				return location;
		}

		return null;

	}

	/**
	 * Streams the device description. After the first device element it takes the text of the
	 * first roomName, and a deviceType containing ":MediaRenderer:" inside a deviceList marks the
	 * device as a renderer. Any error returns null, so that responder is skipped.
	 */
	private String getRoomName(String location) {

		HttpURLConnection connection = null;
		XMLEventReader eventReader = null;
		BufferedReader reader = null;

		try {

			connection = (HttpURLConnection) new URL(location).openConnection();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
			eventReader = XML_INPUT_FACTORY.createXMLEventReader(reader);
			String roomName = null;
			boolean hasMediaRenderer = false;
			boolean inDevice = false;
			boolean inDeviceList = false;
			while (eventReader.hasNext()) {

				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {

					final StartElement startElement = event.asStartElement();
					final String tag = startElement.getName().getLocalPart();
					if (!inDevice) {
						if (tag.equalsIgnoreCase("device"))
							inDevice = true;
					} else {

						if (roomName == null && tag.equalsIgnoreCase("roomName") && eventReader.hasNext()) {
							event = eventReader.nextEvent();
							if (event.isCharacters())
								roomName = event.asCharacters().getData();
						}

						if (!inDeviceList) {

							if (tag.equalsIgnoreCase("deviceList"))
								inDeviceList = true;

						} else {

							if (tag.equalsIgnoreCase("deviceType") && eventReader.hasNext()) {
								event = eventReader.nextEvent();
								if (event.isCharacters() && event.asCharacters().getData().contains(":MediaRenderer:"))
									hasMediaRenderer = true;
							}

						}
					}

				} else if (inDevice && event.isEndElement()) {
					final EndElement endElement = event.asEndElement();
					final String tag = endElement.getName().getLocalPart();
					// After a deviceList closes, deviceType elements are ignored until another
					// deviceList opens.
					if (tag.equalsIgnoreCase("deviceList")) {
						inDeviceList = false;
					}
				}
			}

			return (hasMediaRenderer ? roomName : null);

		} catch (Exception e) {
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
			if (eventReader != null) {
				try {
					eventReader.close();
				} catch (Exception e2) {
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e2) {
				}
			}
		}

	}

	/**
	 * Each call is one pass. An unexpected exception is logged, waits a second and returns false.
	 */
	public boolean loop() {

		Socket sock = null;
		try {

			if (lastDiscovery < System.currentTimeMillis() - DISCOVERY_INTERVAL) {
				// Discovery runs on its own thread so its receive timeouts do not stall event
				// handling.
				new Thread() {
					@Override
					public void run() {
						try {
							discover();
						} catch (Exception e) {
							errorLog("Discovery error: " + e);
						}
					}
				}.start();
			}

			if (subscribeFails < 4) {

				try {
					// Subscribe to events
					for (Player p : players.values())
						p.subscribe();
					// Wait for events connection
					try {
						// Accepts at most one callback per pass and answers with a bare 200 OK
						// without reading the request. New state comes from the getState refresh
						// below, and a timeout simply falls through to that refresh.
						sock = eventsSocket.accept();
						// Send OK response
						BufferedWriter bw = null;
						try {
							bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), Charset.forName("UTF-8")));
							bw.write("HTTP/1.1 200 OK\r\n");
							bw.write("\r\n");
							bw.flush();
						} finally {
							if (bw != null)
								try {
									bw.close();
								} catch (Exception e2) {
								}
						}
					} catch (SocketTimeoutException e) {
					}
				} catch (Exception e) {
					// The one-second pause keeps repeated subscribe failures from spinning.
					subscribeFails++;
					sleep(1000);
				}

			} else {
				if (lastCommand < System.currentTimeMillis() - 3000)
					sleep(1000);
				else
					sleep(300);
			}

			// Update state of players
			for (Player p : players.values()) {
				try {
					p.getState();
				} catch (Exception e2) {
					if (isVerboseLog())
						errorLog("Error getting '" + p.getId() + "' player state: " + e2);
					// Unreachable players stay in the map and are retried on the next pass.
					p.setReachable(false);
				}
			}

			return true;

		} catch (Exception e) {
			errorLog("Error in loop: " + e);
			sleep(1000);
			return false;
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	public boolean end() {
		try {
			eventsSocket.close();
		} catch (Exception e) {
		}
		ioWrite("connection", "offline");
		return true;
	}

	/**
	 * Expects "player.command.value", where sep is the second dot. For example,
	 * "kitchen.volume.25" gives the command "kitchen.volume" and the value "25", and the value may
	 * itself contain dots. With fewer than two dots, substring throws and the error is logged.
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		try {
			int sep = id.indexOf('.', id.indexOf('.') + 1);
			String cmd = id.substring(0, sep);
			String value = id.substring(sep + 1);
			command(cmd, value);
		} catch (Exception e) {
			errorLog("Error executing user command '" + id + "': " + e.getLocalizedMessage());
		}
		return "";
	}

	public void command(String name, String value) {

		try {

			if (this.isVerboseLog() && this.logVerboseDumpMode)
				messageLog("Command: " + name + " = " + value);

			Player p = null;
			String cmd = null;

			// Splits at the first dot, so "kitchen.volume" targets player "kitchen" with command
			// "volume". A leading dot, no dot or an unknown id all end as "unknown command".
			int dot = name.indexOf('.');
			if (dot > 0) {
				String id = name.substring(0, dot);
				cmd = name.substring(dot + 1);
				p = players.get(id);
			}

			if (p == null)
				throw new Exception("unknown command");

			// Send command(s)
			p.command(cmd, value);
			// Updated only after the player accepts the command, which gives the fast polling
			// window in loop.
			lastCommand = System.currentTimeMillis();

		} catch (Exception e) {
			errorLog("Error executing command '" + name + " = " + value + "': " + e.getLocalizedMessage());
		}

	}

	@Override
	public void ioWrite(String name, String value) {
		if (genEvent)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
	}

	@Override
	public void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}

	@Override
	public void messageLog(String message) {
		// Tags each message with this driver instance's name so that several instances can be told
		// apart.
		super.messageLog(message + " [" + name + "]");
	}

	@Override
	public void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}

}
