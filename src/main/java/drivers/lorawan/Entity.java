package drivers.lorawan;

// a gateway ("gw.") or device ("dev.") of the driver, whose I/O are named <driver>.<prefix><id>.<name>
public abstract class Entity {

	private final String prefix;
	final Driver driver;
	public String id;
	public boolean discovered;

	public Entity(String prefix, Driver driver, String id, boolean discovered) {
		this.prefix = prefix;
		this.driver = driver;
		this.id = id;
		this.discovered = discovered;
	}

	void ioWrite(String name, String value, boolean forced) {
		driver.ioWrite(prefix + id + "." + name, value, forced);
	}

}
