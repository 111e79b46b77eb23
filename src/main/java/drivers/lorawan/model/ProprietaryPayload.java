package drivers.lorawan.model;

public interface ProprietaryPayload extends FRMPayload {
}
