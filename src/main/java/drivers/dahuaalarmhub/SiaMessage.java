/*
 * Plain holder for one SIA message's fields, which keep placeholder defaults until they are set.
 */
package drivers.dahuaalarmhub;

public class SiaMessage  {
	String messageType = "unknown";
	String account = "unknown";
	String sequence = "0000";
	String receiver = "";
	String lineReference = "";
	String event = "unknown";
	String eventTimestamp = "unknown";
	String systemTimestamp = "unknown";
}
