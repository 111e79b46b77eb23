/*
 * A gateway entity holding its EUI and IP. The EUI is upper-cased with Locale.ENGLISH so the
 * result does not depend on the default locale; null stays null.
 */
package drivers.lorawan;

import java.net.InetAddress;
import java.util.Locale;

public class Gateway extends Entity {

	public String eui;
	public String ip;
	InetAddress pullDataAddress;
	int pullDataPort;
	
	public Gateway(Driver driver, String id, boolean discovered) {
		super("gw.", driver, id, discovered);		
	}

	public void setEui(String mac) {
		this.eui = mac == null ? null : mac.toUpperCase(Locale.ENGLISH);
	}
	
	public void setIp(String ip) {
		this.ip = ip;		
	}
	
	@Override
	public String toString() {
		return "Gateway [id=" + id + ", eui=" + eui + ", ip=" + ip + "]";
	}	
	
}
