/*
 * Frame payload inside a MACPayload; length() must match the bytes that toRaw writes.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;

public interface FRMPayload {

	void toRaw(ByteBuffer bb) throws MalformedPacketException;

	int length() throws MalformedPacketException;

}
