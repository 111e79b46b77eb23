/*
 * Immutable record of one SIA command: an optional receiver, a line reference and a payload. It is
 * built either directly or from an array of split fields. Equality and hashing cover all three
 * fields and treat null values safely.
 */
package drivers.dahuaalarmhub;

import java.util.Objects;

public class SiaCommand {
    public final String rcv;
    public final String lpref;
    public final String payload;

    // Constructor
    public SiaCommand(String rcv, String lpref, String payload) {
        this.rcv = rcv;
        this.lpref = lpref;
        this.payload = payload;
    }

    // Constructor from split fields: [lpref, payload] or [rcv, lpref, payload]
    public SiaCommand(String[] fields) {
        // Two fields mean there is no receiver. For example, ["0", "X"] gives rcv null, lpref "0"
        // and payload "X".
        if (fields.length == 2) {
            this.rcv = null;
            this.lpref = fields[0];
            this.payload = fields[1];
        } else if (fields.length == 3) {
            this.rcv = fields[0];
            this.lpref = fields[1];
            this.payload = fields[2];
        } else {
            // Any other length is rejected, including zero and four.
            throw new IllegalArgumentException(
                "SIA command must have 2 or 3 fields, got: " + fields.length
            );
        }
    }

    // Getters
    public String getRcv() { return rcv; }
    public String getLpref() { return lpref; }
    public String getPayload() { return payload; }

    @Override
    public String toString() {
        // The receiver is left out of the text when it is null.
        if (rcv == null) {
            return String.format(
                "SiaCommand[lpref=%s, payload=%s]",
                lpref, payload
            );
        } else {
            return String.format(
                "SiaCommand[rcv=%s, lpref=%s, payload=%s]",
                rcv, lpref, payload
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes exactly means an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        SiaCommand that = (SiaCommand) o;
        return Objects.equals(rcv, that.rcv)
            && Objects.equals(lpref, that.lpref)
            && Objects.equals(payload, that.payload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rcv, lpref, payload);
    }
}
