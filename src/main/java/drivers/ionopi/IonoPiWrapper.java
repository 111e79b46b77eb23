package drivers.ionopi;

import java.util.HashMap;

// access to the Iono Pi through the board maker's framework (framework mode of the driver)
public interface IonoPiWrapper
{
	void init(Driver driver, String name, HashMap<String, String> config) throws Exception;

	boolean loop() throws Exception;

	void end();

	void command(String name, String value) throws Exception;
}
