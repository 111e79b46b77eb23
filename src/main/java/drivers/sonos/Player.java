/*
 * Wraps one networked player: getState polls transport state, volume and mute through soap and
 * writes only changed values, subscribe keeps event subscriptions for the two services alive, and
 * command turns user commands into SOAP actions. Index 0 of SERVICES, sid and renewTime is
 * AVTransport and index 1 RenderingControl, so the service argument of soap and the arrays must
 * keep that order. The cached fields start null, so the first poll and the first reachability call
 * always write.
 */
package drivers.sonos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.XMLEvent;

/**
 * A player (room) found by discovery: UPnP AV MediaRenderer control by SOAP and event subscription by GENA.
 * Datapoints: <id>.state, <id>.volume, <id>.mute, <id>.connection.
 */
class Player {

	private static final String[] SERVICES = new String[] { "AVTransport", "RenderingControl" };
	/**
	 * Requested subscription length; renewal is planned at half the time the player grants.
	 */
	private static final int SUBSCRIPTION_SECONDS = 3600;
	/**
	 * Connect and read timeout in ms for both SOAP and SUBSCRIBE.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Volume change per up or down command, on the 0..100 scale.
	 */
	private static final int VOLUME_STEP = 5;

	private final Driver driver;
	private final String id;
	private final String baseUrl;

	/**
	 * Subscription id per service; null means subscribe anew with a callback instead of renewing.
	 */
	private final String[] sid = new String[SERVICES.length];
	/**
	 * Time in ms after which subscribe renews that service.
	 */
	private final long[] renewTime = new long[SERVICES.length];

	private String state = null;
	private String volume = null;
	private String mute = null;
	private Boolean reachable = null;

	Player(Driver driver, String room, String baseUrl) {
		this.driver = driver;
		this.baseUrl = baseUrl;
		// Runs of characters outside a-z, 0-9, _ and - become one underscore: Living Room gives
		// living_room, Kitchen #2 gives kitchen_2.
		this.id = room.trim().toLowerCase().replaceAll("[^a-z0-9_-]+", "_");
	}

	String getId() {
		return id;
	}

	String getBaseUrl() {
		return baseUrl;
	}

	void getState() throws Exception {
		// All three calls must succeed before anything is written; an exception leaves cached
		// values and reachability untouched.
		String s = soap(0, "GetTransportInfo", "", "CurrentTransportState").toLowerCase();
		String v = soap(1, "GetVolume", "<Channel>Master</Channel>", "CurrentVolume");
		String m = soap(1, "GetMute", "<Channel>Master</Channel>", "CurrentMute");
		setReachable(true);
		// Each value is written only when it differs from the cached one, which is updated in the
		// same step.
		if (!s.equals(state))
			driver.ioWrite(id + ".state", state = s);
		if (!v.equals(volume))
			driver.ioWrite(id + ".volume", volume = v);
		if (!m.equals(mute))
			driver.ioWrite(id + ".mute", mute = m);
	}

	void setReachable(boolean r) {
		// Writes only on a change or on the first call.
		if ((reachable == null) || (reachable != r)) {
			reachable = r;
			driver.ioWrite(id + ".connection", r ? "online" : "offline");
		}
	}

	// subscribes to the events of both services, renews at half the granted time
	void subscribe() throws Exception {
		// Handles services with no sid or past their renewal time; an exception on the first
		// service keeps the second from being tried in this call.
		for (int i = 0; i < SERVICES.length; i++)
			if ((sid[i] == null) || (System.currentTimeMillis() > renewTime[i]))
				subscribe(i);
	}

	private void subscribe(int i) throws Exception {
		URL u = new URL(baseUrl + "/MediaRenderer/" + SERVICES[i] + "/Event");
		// No port in the URL means the HTTP default 80, needed for both the socket and the HOST
		// header.
		int port = (u.getPort() == -1) ? 80 : u.getPort();
		// Sent by hand on a socket because HttpURLConnection does not accept the SUBSCRIBE method.
		StringBuilder req = new StringBuilder().append("SUBSCRIBE ").append(u.getFile()).append(" HTTP/1.1\r\n");
		req.append("HOST: ").append(u.getHost()).append(":").append(port).append("\r\n");
		// A first subscription carries the callback address and NT; a renewal carries only the
		// existing SID.
		if (sid[i] == null)
			req.append("CALLBACK: <http://").append(driver.localHost).append(":").append(driver.eventsPort).append("/>\r\nNT: upnp:event\r\n");
		else
			req.append("SID: ").append(sid[i]).append("\r\n");
		req.append("TIMEOUT: Second-").append(SUBSCRIPTION_SECONDS).append("\r\nContent-Length: 0\r\n\r\n");

		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(u.getHost(), port), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			OutputStream os = s.getOutputStream();
			os.write(req.toString().getBytes(Charset.forName("ISO-8859-1")));
			os.flush();
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), Charset.forName("ISO-8859-1")));
			String line = r.readLine();
			// A non-200 status clears the sid so the next call starts a new subscription instead
			// of renewing.
			if ((line == null) || !line.startsWith("HTTP/1.1 200")) {
				sid[i] = null;
				throw new IOException("SUBSCRIBE " + SERVICES[i] + ": " + line);
			}
			int seconds = SUBSCRIPTION_SECONDS;
			// Headers are read up to the blank line, with names matched case-insensitively.
			while (((line = r.readLine()) != null) && (line.length() > 0)) {
				String lc = line.toLowerCase();
				if (lc.startsWith("sid:"))
					sid[i] = line.substring(4).trim();
				else if (lc.startsWith("timeout:") && lc.contains("second-"))
					try {
						// TIMEOUT: Second-1800 gives 1800; a value that doesn't parse keeps the
						// requested 3600.
						seconds = Integer.parseInt(lc.substring(lc.indexOf("second-") + 7).trim());
					} catch (NumberFormatException e) {
					}
			}
			if (sid[i] == null)
				throw new IOException("SUBSCRIBE " + SERVICES[i] + ": no SID");
			// Half the granted time in ms: 3600 s gives 1,800,000 ms, a renewal 30 minutes later.
			renewTime[i] = System.currentTimeMillis() + seconds * 500L;
		}
	}

	void command(String cmd, String value) throws Exception {
		switch (cmd.toLowerCase()) {
		case "play":
			soap(0, "Play", "<Speed>1</Speed>", null);
			break;
		case "pause":
			soap(0, "Pause", "", null);
			break;
		case "stop":
			soap(0, "Stop", "", null);
			break;
		case "next":
			soap(0, "Next", "", null);
			break;
		case "previous":
			soap(0, "Previous", "", null);
			break;
		case "volume":
			int v;
			// Up and down read the current volume and step it by 5; the result is clamped to
			// 0..100, so 98 up gives 103 and sends 100. A non-numeric value throws
			// NumberFormatException.
			if (value.equalsIgnoreCase("up") || value.equalsIgnoreCase("down"))
				v = Integer.parseInt(soap(1, "GetVolume", "<Channel>Master</Channel>", "CurrentVolume")) + (value.equalsIgnoreCase("up") ? VOLUME_STEP : -VOLUME_STEP);
			else
				v = Integer.parseInt(value.trim());
			v = Math.max(0, Math.min(100, v));
			soap(1, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + v + "</DesiredVolume>", null);
			break;
		case "mute":
			// Accepts 1/on/true and 0/off/false; anything else is rejected before any call.
			boolean m = value.equals("1") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true");
			if (!m && !(value.equals("0") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("false")))
				throw new IllegalArgumentException("value error");
			soap(1, "SetMute", "<Channel>Master</Channel><DesiredMute>" + (m ? 1 : 0) + "</DesiredMute>", null);
			break;
		default:
			throw new IllegalArgumentException("unknown command");
		}
	}

	// SOAP action on a service; returns the text of the element named result (null if not asked)
	private String soap(int service, String action, String args, String result) throws Exception {
		// Service type, also used in the SOAPACTION header as type#action.
		String type = "urn:schemas-upnp-org:service:" + SERVICES[service] + ":1";
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
				+ "<u:" + action + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";

		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/MediaRenderer/" + SERVICES[service] + "/Control").openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(Charset.forName("UTF-8")));
			}
			int code = c.getResponseCode();
			// A non-200 reply throws, so callers see the action as failed.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException(action + ": HTTP " + code);
			StringBuilder sb = new StringBuilder();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), Charset.forName("UTF-8")))) {
				String line;
				while ((line = r.readLine()) != null)
					sb.append(line).append('\n');
			}
			// The body is read in full even when no result is wanted.
			if (result == null)
				return null;

			XMLEventReader er = Driver.XML_INPUT_FACTORY.createXMLEventReader(new StringReader(sb.toString()));
			try {
				while (er.hasNext()) {
					XMLEvent e = er.nextEvent();
					// First element whose local name matches; namespace prefixes are ignored.
					if (e.isStartElement() && e.asStartElement().getName().getLocalPart().equals(result)) {
						StringBuilder text = new StringBuilder();
						// Text can come as several character events, so consecutive ones are
						// joined until a non-character event; an empty element gives an empty
						// string.
						while (er.hasNext() && (e = er.nextEvent()).isCharacters())
							text.append(e.asCharacters().getData());
						return text.toString().trim();
					}
				}
			} finally {
				er.close();
			}
			// Reached when the reply has no element of that name.
			throw new IOException(action + ": no " + result);
		} finally {
			// Runs on every path, exceptions included.
			c.disconnect();
		}
	}
}
