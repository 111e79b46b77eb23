/*
 * Immutable value holding one SIA command split into receiver, line prefix, payload and account,
 * built either field by field or from a split array of two to four parts. Equality and hashing
 * cover all four fields, so two commands match only when every field, including the account, is
 * equal.
 */
package drivers.siaclient;

import java.util.Objects;

public class SiaCommand {
    public final String rcv;
    public final String lpref;  // line prefix
    public final String payload;
    public final String account;

    public SiaCommand(String rcv, String lpref, String payload, String account) {
        this.rcv = rcv;
        this.lpref = lpref;
        this.payload = payload;
        this.account = account;
    }

    /**
     * The part count picks the layout: two parts leave rcv null, three add a receiver, and four
     * add an explicit account. With two or three parts the account falls back to the fixed default
     * literal. Example: {"7","1","X"} gives rcv 7, lpref 1, payload X.
     */
    public SiaCommand(String[] parts) {
        if (parts.length == 2) {
            // no receiver field
            this.rcv = null;
            this.lpref = parts[0];
            this.payload = parts[1];
            this.account = "RALDABEX";
        } else if (parts.length == 3) {
            // receiver, line prefix, payload
            this.rcv = parts[0];

            this.lpref = parts[1];
            this.payload = parts[2];
            this.account = "RALDABEX";
        } else if (parts.length == 4) {
            // receiver, line prefix, payload, account
            this.rcv = parts[0];
            this.lpref = parts[1];
            this.payload = parts[2];
            this.account = parts[3];
        } else {
            // any other field count is not a valid SIA command
            throw new IllegalArgumentException("SIA command must have 2,3,4 fields, got: " + parts.length);
        }
    }

    // --- Getters ---
    public String getRcv() { return rcv; }
    public String getLpref() { return lpref; }
    public String getPayload() { return payload; }
    public String getAccount() { return account; }

    @Override
    public String toString() {
        // Prints the fullest form whose optional fields are non-null and non-empty; a blank
        // receiver hides the account too, even when one is set.
        if (rcv != null && !rcv.isEmpty() && account != null && !account.isEmpty()) {
            return String.format("SiaCommand[rcv=%s, lpref=%s, payload=%s, account=%s]", rcv, lpref, payload, account);
        } else if (rcv != null && !rcv.isEmpty()) {
            return String.format("SiaCommand[rcv=%s, lpref=%s, payload=%s]", rcv, lpref, payload);
        } else
            return String.format("SiaCommand[lpref=%s, payload=%s]", lpref, payload);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SiaCommand that = (SiaCommand) obj;
        return Objects.equals(rcv, that.rcv) &&
                Objects.equals(lpref, that.lpref) &&
                Objects.equals(payload, that.payload) &&
                Objects.equals(account, that.account);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rcv, lpref, payload,  account);
    }
}
