package drivers.lorawan.model;

public class MalformedPacketException extends Exception {

	public MalformedPacketException(String message) {
		super(message);
	}

}
