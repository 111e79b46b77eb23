/*
 * Immutable three-field SIA command made of receiver, line prefix and payload, with value equality
 * over all three; this is the type the driver queues.
 */
package drivers.siaserver;

import java.util.Objects;

public class SiaCommand {
	public final String rcv;
	public final String lpref;
	public final String payload;

	public SiaCommand(String rcv, String lpref, String payload) {
	  this.rcv = rcv;
	  this.lpref = lpref;
	  this.payload = payload;
	}
	
    /**
     * Two parts leave rcv null and three fill it; any other count throws IllegalArgumentException,
     * which the driver avoids by checking the count first. Example: {"5","ping"} gives lpref 5,
     * payload ping.
     */
    public SiaCommand(String[] parts) {
        if (parts.length == 2) {
            // no receiver field
        	this.rcv = null;
        	this.lpref = parts[0];
        	this.payload = parts[1];
        } else if (parts.length == 3) {
            // receiver, line prefix, payload
        	this.rcv = parts[0];
        	this.lpref = parts[1];
        	this.payload = parts[2];
        } else {
            throw new IllegalArgumentException("SIA command must have 2 or 3 fields, got: " + parts.length);
        }
    }

	// --- Getters ---
	public String getRcv() { return rcv; }
	public String getLpref() { return lpref; }
    public String getPayload() { return payload; }

	@Override
	public String toString() {
	  // An empty but non-null receiver still prints as rcv=.
	  if (rcv == null)
          return String.format("SiaCommand[lpref=%s, payload=%s]", lpref, payload);
	  else
		  return String.format("SiaCommand[rcv=%s, lpref=%s, payload=%s]", rcv, lpref, payload);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		SiaCommand that = (SiaCommand) obj;
		return Objects.equals(rcv, that.rcv) &&
		       Objects.equals(lpref, that.lpref) &&
		       Objects.equals(payload, that.payload);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rcv, lpref, payload);
	}
}
