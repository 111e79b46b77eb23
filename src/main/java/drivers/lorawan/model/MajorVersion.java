package drivers.lorawan.model;

public enum MajorVersion {
	LORAWAN_R_1;

	public int getIdentifier() {
		return 0;
	}
}
