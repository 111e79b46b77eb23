package plugins.knxutil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A group telegram seen by the bus monitor.
 */
public class Frame {
	static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	final long ts;
	final String source;
	final String destination;
	final byte[] data;

	Frame(long ts, String source, String destination, byte[] data) {
		this.ts = ts;
		this.source = source;
		this.destination = destination;
		this.data = data;
	}
}
