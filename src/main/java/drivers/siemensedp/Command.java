/*
 * Mutable holder pairing a major code with a command's data bytes; the array reference is stored
 * and returned as given.
 */
package drivers.siemensedp;

public class Command {
	
	/**
	 * Both fields stay null after the empty constructor until their setters are called.
	 */
	private SiemensEdpServer.MAJOR_CODE majorCode;
	private byte[] commandData;
	
	//Constructors
	public Command() {
		//Instantiate an empty command object
	}
	
	public Command(SiemensEdpServer.MAJOR_CODE majorCode, byte[] data) {
		this.majorCode = majorCode;
		this.commandData = data;
	}

	public SiemensEdpServer.MAJOR_CODE getMajorCode() {
		return majorCode;
	}

	public void setMajorCode(SiemensEdpServer.MAJOR_CODE majorCode) {
		this.majorCode = majorCode;
	}

	public byte[] getCommandData() {
		return commandData;
	}

	public void setCommandData(byte[] commandData) {
		this.commandData = commandData;
	}
}
