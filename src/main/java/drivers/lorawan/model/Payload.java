package drivers.lorawan.model;

import java.nio.ByteBuffer;

public interface Payload {

	void toRaw(ByteBuffer bb) throws MalformedPacketException;

	int length() throws MalformedPacketException;

}
