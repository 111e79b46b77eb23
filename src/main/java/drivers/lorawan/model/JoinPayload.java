/*
 * Join-request or join-accept body; adds nothing to Payload.
 */
package drivers.lorawan.model;

public interface JoinPayload extends Payload {
}
