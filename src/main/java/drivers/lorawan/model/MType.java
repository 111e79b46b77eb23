/*
 * Lists the eight message types found in MHDR bits 7..5, each with its direction, and decodes them
 * from an MHDR byte. Proprietary frames need a payload class registered with
 * setProprietaryPayloadMapper; MacPayload builds them through proprietaryPayload, and the same
 * mapper serves all parsing.
 */
package drivers.lorawan.model;

public enum MType {
	JOIN_REQUEST(0, Direction.UP),
	JOIN_ACCEPT(1, Direction.DOWN),
	UNCONF_DATA_UP(2, Direction.UP),
	UNCONF_DATA_DOWN(3, Direction.DOWN),
	CONF_DATA_UP(4, Direction.UP),
	CONF_DATA_DOWN(5, Direction.DOWN),
	RFU(6, Direction.UP),
	PROPRIETARY(7, Direction.UP);

	/**
	 * A static field, so one mapper serves every frame; it must be set before proprietary frames
	 * are parsed.
	 */
	private static Class<? extends ProprietaryPayload> proprietaryPayloadMapper;

	private final int value;
	private final Direction direction;

	MType(int value, Direction direction) {
		this.value = value;
		this.direction = direction;
	}

	public int getValue() {
		return value;
	}

	public Direction getDirection() {
		return direction;
	}

	public static void setProprietaryPayloadMapper(Class<? extends ProprietaryPayload> mapper) {
		proprietaryPayloadMapper = mapper;
	}

	static MType from(byte mhdr) {
		// Indexes by ordinal, so the constants must stay in value order 0..7. The mask handles
		// sign extension: MHDR 0x40 gives 2, UNCONF_DATA_UP, and 0xE0, a negative byte, gives -1 &
		// 7 = 7, PROPRIETARY.
		return values()[(mhdr >> 5) & 0x07];
	}

	// FRMPayload of a proprietary frame, built by the mapper's (MacPayload, ByteBuffer) constructor
	static ProprietaryPayload proprietaryPayload(MacPayload mac, java.nio.ByteBuffer bb) throws MalformedPacketException {
		if (proprietaryPayloadMapper == null)
			throw new MalformedPacketException("no proprietary payload mapper");
		try {
			// getConstructor finds only a public (MacPayload, ByteBuffer) constructor; the buffer
			// is positioned just after FPort.
			return proprietaryPayloadMapper.getConstructor(MacPayload.class, java.nio.ByteBuffer.class).newInstance(mac, bb);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// A MalformedPacketException thrown inside the constructor is passed on unchanged;
			// other causes are wrapped.
			if (e.getCause() instanceof MalformedPacketException)
				throw (MalformedPacketException) e.getCause();
			throw new MalformedPacketException("proprietary payload: " + e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new MalformedPacketException("proprietary payload: " + e);
		}
	}
}
