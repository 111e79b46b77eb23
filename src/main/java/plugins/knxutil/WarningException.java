package plugins.knxutil;

/**
 * A user error whose message the plug-in shows on its warning page.
 */
public class WarningException extends Exception {
	private static final long serialVersionUID = 1L;

	public WarningException(String message) {
		super(message);
	}
}
