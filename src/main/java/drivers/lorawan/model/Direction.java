package drivers.lorawan.model;

public enum Direction {
	UP, DOWN;

	// Dir byte of the B0 / Ai blocks: 0 uplink, 1 downlink
	byte value() {
		return (byte) (this == UP ? 0 : 1);
	}
}
