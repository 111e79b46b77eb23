package drivers.ionopi;

import com.raldabex.raldabex;

import java.util.HashMap;

// the board maker's framework on a remote host: its API is not part of this code, so init()
// reports the framework unreachable and the driver falls back to its kernel (local files or SSH) mode
public class RemoteIonoPiWrapper extends LocalIonoPiWrapper
{
	@Override
	public void init(Driver driver, String name, HashMap<String, String> config) throws Exception
	{
		raldabex.messageLog("Iono Pi Driver [" + name + "] - framework not reachable on a remote host, falling back to kernel mode");
		throw new Exception("Iono Pi framework not reachable");
	}
}
