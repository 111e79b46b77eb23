/*
 * Mutable holder for one parsed SIA message's fields, preset to placeholder defaults.
 */
package drivers.siaclient;

public class SiaMessage {
    String messageType = "unknown";
    String account = "unknown";
    String sequence = "0000";
    String receiver = "";
    String lineReference = "0";
    String event = "unknown";
    String eventTimestamp = "unknown";
    String systemTimestamp = "unknown";
}
