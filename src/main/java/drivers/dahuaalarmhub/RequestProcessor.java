/*
 * Serves one inbound TCP connection from an alarm panel: it reads a single CR-terminated frame,
 * drops the 4-character CRC and 4-character hex length header, and, when the driver has encryption
 * on, AES-decrypts the bracketed payload. The text is then parsed into a SiaMessage, its timestamp
 * is optionally checked against the clock, and the event is written to driver datapoints. The
 * reply is either an ACK or, for "NULL" messages with a queued command, an RSP frame. Outgoing
 * frames are built by buildSiaMessage, which encrypts with the same key and type used for
 * decryption. State shared with other connections lives in the Driver (last message time,
 * timestamp flag, command queue) and in the activeConnections counter.
 */
package drivers.dahuaalarmhub;

import com.raldabex.Configuration;
import com.raldabex.raldabex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Handles exactly one accepted socket per instance; run closes the socket when done, so an
 * instance cannot be reused for another exchange.
 */
class RequestProcessor implements Runnable {
    private final Driver driver;
    private final Socket connection;
    /**
     * Counter shared by all processors of the server; run increments it on entry and decrements it
     * in the finally block, so it counts the connections being handled right now.
     */
    private final AtomicInteger activeConnections;

    RequestProcessor(Driver driver, Socket connection, AtomicInteger activeConnections) {
        this.driver = driver;
        this.connection = connection;
        this.activeConnections = activeConnections;
    }

    @Override
    public void run() {
        // Appends a suffix to whatever name the pool thread already has, so a reused thread
        // gathers one more suffix each time it runs a processor.
        Thread.currentThread().setName(Thread.currentThread().getName() + "-genericserver");
        // Incremented before the try so the decrement in finally is always paired with it, even
        // when opening the streams throws.
        activeConnections.incrementAndGet();
        // US-ASCII readers and writers mean each char read is one byte of the frame, and every
        // reply written through out is sent as ASCII; closing these streams also closes the
        // socket's streams.
        try (BufferedOutputStream raw = new BufferedOutputStream(connection.getOutputStream());
                OutputStreamWriter out = new OutputStreamWriter(raw, "US-ASCII");
                InputStreamReader in = new InputStreamReader(connection.getInputStream(), "US-ASCII");) {
            // ---------- 1. Read until '\r' with timeout and size limit ----------
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Time budget of 30 seconds for the whole frame, measured from the first read; elapsed
            // time is checked after each character arrives.
            long startTime = System.currentTimeMillis();
            long timeout = 30_000;
            int c;
            // Reads until the carriage return that ends a frame, or until the peer closes; on end
            // of stream the bytes gathered so far are still processed.
            while ((c = in.read()) != -1) {
                if (System.currentTimeMillis() - startTime > timeout) {
                    if (Configuration.verboseLog)
                        raldabex.errorLog(driver.getName() + " - error: read timeout");
                    return;
                }
                // The character is stored before the CR test, so the CR itself stays in the buffer
                // and in rawBytes.
                buf.write(c);
                if (c == '\r')
                    break;
                // Checked after the write, so a frame of at most 1025 characters before the CR is
                // accepted; anything longer ends the connection with no reply.
                if (buf.size() > 1024) {
                    if (Configuration.verboseLog)
                        raldabex.errorLog(driver.getName() + " - error: message too large");
                    return;
                }
            }
            byte[] rawBytes = buf.toByteArray();
            // trim removes the leading line feed and trailing CR that frames carry, so offsets
            // below are counted from the CRC's first character.
            String rawMessage = new String(rawBytes, "US-ASCII").trim();
            if (Configuration.verboseLog)
                raldabex.messageLog(driver.getName() + " - raw SIA message: " + rawMessage);

            // Zero means no frame has been seen since the driver started; later frames log the gap
            // in seconds since the previous one and then store the new time.
            if (driver.lastMessageTimestamp == 0) {
                driver.lastMessageTimestamp = Instant.now().getEpochSecond();
            } else {
                long now = Instant.now().getEpochSecond();
                long lastMessageTimeElapsed = now - driver.lastMessageTimestamp;
                if (Configuration.verboseLog)
                    raldabex.messageLog(driver.getName() + " - timestamp now: " + now + " | last timestamp: "
                            + driver.lastMessageTimestamp + " | seconds elapsed: " + lastMessageTimeElapsed);
                driver.lastMessageTimestamp = now;
            }
            // ---------- 2. Parse header: <CRC:4><LEN:4><ENCRYPTED_DATA> ----------
            if (rawBytes.length < 9) {
                if (Configuration.verboseLog)
                    raldabex.errorLog(driver.getName() + " - error: too short for CRC+LEN");
                return;
            }
            int declaredLenHex;
            // Characters 4 to 7 of the trimmed frame are the hex length; for "1A2B0042..." lenHex
            // is "0042", giving 66. The substring can throw if trimming left fewer than 8
            // characters, which the outer catch logs.
            String lenHex = rawMessage.substring(4, 8);
            try {
                declaredLenHex = Integer.parseInt(lenHex, 16);
            } catch (NumberFormatException e) {
                if (Configuration.verboseLog)
                    raldabex.errorLog(driver.getName() + " - error: invalid length format: " + lenHex);
                return;
            }
            // Everything after the 8-character header; this is the text the CRC and length fields
            // describe.
            String msg = rawMessage.substring(8);
            if (msg.endsWith("\r"))
                msg = msg.substring(0, msg.length() - 1);
            // The declared length is only logged next to the real length and never used to reject
            // a frame.
            if (Configuration.verboseLog)
                raldabex.messageLog(driver.getName() + " - length warning : declared:" + declaredLenHex + "_actual:"
                        + msg.length());
            // A frame with no quote cannot carry the quoted message type, so it is dropped without
            // a reply.
            int firstQuoteIndex = rawMessage.indexOf('"');
            if (firstQuoteIndex == -1) {
                if (Configuration.verboseLog)
                    raldabex.errorLog(driver.getName() + " - malformed message: pening quote missing");
                return;
            }
            // Only the text between the first '[' and the following ']' is ciphertext; the quoted
            // type, sequence, receiver, line and account before it stay in clear.
            if (driver.encryption) {
                String encryptedData;
                int bt = msg.indexOf('[');
                if (bt == -1) {
                    if (Configuration.verboseLog)
                        raldabex.errorLog(
                                driver.getName() + " - decryption error:  missing [ delimiter in encrypted message");
                    return;
                }
                int startIdx = bt + 1;
                int btClose = msg.indexOf(']', startIdx);
                int endIdx;
                // endIdx points at the closing ']' so that the splice below keeps it; with no ']'
                // it points past the end and nothing follows the decrypted text.
                if (btClose == -1)
                    endIdx = msg.length();
                else
                    endIdx = btClose;
                if (btClose != -1)
                    encryptedData = msg.substring(startIdx, btClose);
                else {
                    encryptedData = msg.substring(startIdx);
                    if (Configuration.verboseLog)
                        raldabex.messageLog(driver.getName() + " - missing closing ] – decrypted till end");
                }
                if (Configuration.verboseLog)
                    raldabex.messageLog(driver.getName() + " - encryption type: " + driver.encryptiontype);
                try {
                    // decryptSiaMessage returns the decrypted body with "_" and the timestamp
                    // appended, which later lets parseSiaMessage find the timestamp after the last
                    // underscore.
                    String decrypted = decryptSiaMessage(encryptedData, driver.secret, driver.encryptiontype);
                    // Rebuilds msg as the clear prefix up to and including '[', then the
                    // plaintext, then the rest from the original ']'; for
                    // "\"*SIA-DCS\"0001L0#12[A1B2...]" the hex is replaced by its decrypted text.
                    msg = msg.substring(0, bt + 1) + decrypted + msg.substring(endIdx);
                    if (Configuration.verboseLog)
                        raldabex.messageLog(driver.getName() + " - decrypted message: " + msg);
                } catch (Exception e) {
                    if (Configuration.verboseLog)
                        raldabex.messageLog(driver.getName() + " - decrypted error: "
                                + e.getMessage().toLowerCase());
                    return;
                }
            }
            // ---------- 5. Parse and respond ----------
            SiaMessage siaMsg = parseSiaMessage(msg);
            // Stays false when the message carries no usable timestamp, which matters for the
            // datapoint check further down.
            boolean timestampValid = false;
            // Timestamps that are missing, empty or "unknown" are never validated, so they never
            // cause a drop here.
            if (siaMsg.eventTimestamp != null && !siaMsg.eventTimestamp.isEmpty()
                    && !"unknown".equalsIgnoreCase(siaMsg.eventTimestamp)) {
                if (driver.discardNotValidTimestamps) {
                    if (Configuration.verboseLog)
                        raldabex.messageLog(
                                driver.getName() + " - timestamp validation not skipped: " + siaMsg.eventTimestamp);
                    // Accepts event times up to 60 seconds in the past or 60 seconds in the future
                    // relative to the server's UTC clock.
                    timestampValid = validateTimestamp(siaMsg.eventTimestamp, 60, 60);
                    // The outcome is stored on the driver, where other code can read the result of
                    // the latest check.
                    driver.timestampValid = timestampValid;
                    if (!timestampValid) {
                        if (Configuration.verboseLog)
                            raldabex.messageLog(driver.getName() + " - timestamp not valid:" + siaMsg.eventTimestamp);
                        return; // Drop the message if timestamp is not valid
                    }
                } else {
                    if (Configuration.verboseLog)
                        raldabex.messageLog(driver.getName() + " - timestamp validation skipped");
                }
            }
            // With discarding on and no timestamp, timestampValid is still false, so datapoints
            // are skipped but an ACK is still sent; with discarding off, datapoints are always
            // written.
            if (!driver.discardNotValidTimestamps || (driver.discardNotValidTimestamps && timestampValid)) {
                writeAllDatapoints(siaMsg);
            }
            String response;
            // Messages containing "NULL" are treated as link checks: they mark the connection
            // online and give the chance to deliver a queued command instead of a plain ACK.
            if (msg.contains("NULL")) {
                driver.ioWriteInternalNormal("connection", "online");
                // If a command was written as an RSP, the ACK is left out; if the queue was empty
                // or the write failed, an ACK follows on the same writer.
                if (checkAndSendPendingCommands(siaMsg.sequence, out)) {
                    // RSP sent, so do nothing
                } else {
                    // The reply echoes the sequence, receiver, line and account that the panel
                    // sent so it can match the ACK to its message.
                    response = buildAck(siaMsg.sequence, siaMsg.receiver, siaMsg.lineReference, siaMsg.account);
                    out.write(response);
                    out.flush();
                }
            } else {
                response = buildAck(siaMsg.sequence, siaMsg.receiver, siaMsg.lineReference, siaMsg.account);
                out.write(response);
                out.flush();
            }
        } catch (Exception e) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - generic exception in processor: " + e);
        } finally {
            // The socket is closed on every path, including early returns on bad input, and a
            // failure to close is ignored so the counter still drops.
            try {
                connection.close();
            } catch (IOException e) {
            }
            activeConnections.decrementAndGet();
        }
    }

    /**
     * Parses "HH:mm:ss,MM-dd-yyyy" (an optional leading underscore is removed) as UTC and accepts
     * it when it is at most dlay seconds old or at most adv seconds ahead. Any parse or range
     * error returns false.
     */
    private boolean validateTimestamp(String tms, int dlay, int adv) {
        try {
            if (tms.startsWith("_")) {
                tms = tms.substring(1);
            }
            // Exactly one comma must separate time from date, and each half must split into three
            // numeric fields; otherwise the timestamp is rejected.
            String[] parts = tms.split(",");
            if (parts.length != 2)
                return false;
            String time = parts[0];
            String date = parts[1];
            String[] timeParts = time.split(":");
            String[] dateParts = date.split("-");
            if (timeParts.length != 3 || dateParts.length != 3)
                return false;
            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            int second = Integer.parseInt(timeParts[2]);
            int month = Integer.parseInt(dateParts[0]);
            int day = Integer.parseInt(dateParts[1]);
            int year = Integer.parseInt(dateParts[2]);
            // Out-of-range fields such as month 13 or hour 25 make LocalDateTime.of throw, and the
            // catch turns that into a rejection.
            LocalDateTime timestampTime = LocalDateTime.of(year, month, day, hour, minute, second);
            ZonedDateTime timestampZoned = timestampTime.atZone(ZoneOffset.UTC);
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            // Positive when the event lies in the past; an event 90 seconds old gives 90, and an
            // event 30 seconds ahead gives -30.
            long diffSeconds = Duration.between(timestampZoned, now).getSeconds();
            // The difference is published as a datapoint before the range test, so it shows
            // rejected timestamps too.
            driver.ioWriteInternal("timestamp.seconds.diff", String.valueOf(diffSeconds));
            // With dlay and adv both 60, a difference of 90 fails and -30 passes.
            return diffSeconds >= -adv && diffSeconds <= dlay;
        } catch (Exception e) {
            if (Configuration.verboseLog)
                raldabex.messageLog(driver.getName() + " - error parsing timestamp:" + e.getMessage());
            return false;
        }
    }

    /**
     * Decrypts hex ciphertext with AES-CBC using the first 16 or 32 bytes of the hex secret. It
     * drops the random padding tail, keeps text up to the first ']' or the first non-printable
     * character after '|', and returns that text plus "_" and the trailing timestamp.
     */
    private String decryptSiaMessage(String encryptedHex, String secretHex, String encryptiontype) throws Exception {
        // Any type other than "aes-256", compared without case, uses a 16-byte key.
        int keyLength = encryptiontype.equalsIgnoreCase("aes-256") ? 32 : 16;
        byte[] fullKeyBytes = hexStringToByteArray(secretHex);
        if (fullKeyBytes.length < keyLength) {
            throw new IllegalArgumentException(
                    "Secret key too short. Expected at least " + keyLength + " bytes, got " + fullKeyBytes.length);
        }
        // Longer secrets are cut to the key length, so only the leading bytes of the configured
        // secret matter.
        byte[] keyBytes = java.util.Arrays.copyOf(fullKeyBytes, keyLength);
        byte[] encryptedBytes = hexStringToByteArray(encryptedHex);
        // Log lengths
        if (Configuration.verboseLog) {
            raldabex.messageLog(driver.getName() + " - decrypt - encrypted bytes length: " + String.valueOf(encryptedBytes.length));
            raldabex.messageLog(driver.getName() + " - decrypt - secret key bytes length: " + String.valueOf(keyBytes.length));
        }
        // The IV is sixteen zero bytes, the same as in encryptSiaMessage, so both directions use
        // one scheme.
        byte[] iv = new byte[16];
        // With NoPadding, ciphertext whose length is not a multiple of 16 bytes makes doFinal
        // throw, and the caller drops the frame.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
        javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        String decrypted = new String(decryptedBytes, StandardCharsets.US_ASCII).trim();
        if (Configuration.verboseLog) {
            raldabex.messageLog(driver.getName() + " - decrypt - full decrypted hex: " + byteArrayToHexString(decryptedBytes));
            raldabex.messageLog(driver.getName() + " - decrypt - full decrypted string: " + decrypted);
        }
        String timestamp = "";
        // The part after the last underscore is taken as the timestamp; with no underscore the
        // whole decrypted string is used.
        String[] spl = decrypted.split("\\_");
        timestamp = spl[spl.length - 1];
        int resultEnd = -1;
        // When the plaintext holds a ']', everything after it is cut; otherwise the cut falls at
        // the first non-printable character found after the first '|'.
        if (!decrypted.contains("]")) {
            // The search starts at the first '|', because encryptSiaMessage puts random padding
            // bytes before that pipe and they may be non-printable. With no '|' the search starts
            // at 0.
            for (int i = Math.max(decrypted.indexOf('|'), 0); i < decrypted.length(); i++) {
                char c = decrypted.charAt(i);
                if (c < 0x20 || c > 0x7E) {
                    resultEnd = i;
                    if (Configuration.verboseLog) {
                        raldabex.messageLog(
                                driver.getName() + " - decrypt - found non-printable char position: " + i + " (0x" + Integer.toHexString(c) + ")");
                    }
                    break;
                }
            }
        } else {
            resultEnd = decrypted.indexOf("]") + 1;
            if (Configuration.verboseLog) {
                raldabex.messageLog(driver.getName() + " - decrypt - terminator found at position: " + (resultEnd - 1));
            }
        }
        String result;
        // resultEnd stays -1 when no cut point is found, and the whole decrypted text is kept.
        if (resultEnd > 0) {
            result = decrypted.substring(0, resultEnd);
            if (Configuration.verboseLog) {
                raldabex.messageLog(driver.getName() + " - decrypt - truncated at " + String.valueOf(resultEnd));
            }
        } else {
            result = decrypted;
            if (Configuration.verboseLog) {
                raldabex.messageLog(driver.getName() + " - decrypt - no truncation applied");
            }
        }
        result = result.trim();
        if (Configuration.verboseLog) {
            raldabex.messageLog(driver.getName() + " - decrypt - result of decryption: " + result);
        }
        // The timestamp is appended again after truncation, so a timestamp inside the cut-off part
        // still reaches parseSiaMessage.
        return result + "_" + timestamp;
    }

    /**
     * Encrypts the part of a clear frame after its first '[' and returns the clear prefix, '[' and
     * uppercase hex ciphertext. The plaintext is '|' plus that data, preceded by random padding up
     * to a 16-byte boundary.
     */
    private String encryptSiaMessage(String clearText, String secretHex, String encryptiontype) throws Exception {
        int keyLength = encryptiontype.equalsIgnoreCase("aes-256") ? 32 : 16;
        byte[] fullKeyBytes = hexStringToByteArray(secretHex);
        if (fullKeyBytes.length < keyLength) {
            throw new IllegalArgumentException(
                    "Secret key too short. Expected at least " + keyLength + " bytes, got " + fullKeyBytes.length);
        }
        byte[] keyBytes = java.util.Arrays.copyOf(fullKeyBytes, keyLength);
        // Text before the first '[' is returned in clear; only what follows the bracket is
        // encrypted.
        int bt = clearText.indexOf('[');
        if (bt == -1) {
            throw new IllegalArgumentException("Cleartext must contain an opening bracket '['");
        }
        String prefix = clearText.substring(0, bt);
        String dataAfterBracket = clearText.substring(bt + 1);
        // For ACK frames the data must not already contain a pipe, and for every frame it must be
        // printable ASCII (0x20 to 0x7E), otherwise IllegalArgumentException is thrown.
        boolean isAck = clearText.startsWith("\"*ACK\"");
        if ((isAck && dataAfterBracket.contains("|")) || dataAfterBracket.matches(".*[^\\x20-\\x7E].*")) {
            if (Configuration.verboseLog)
                raldabex.messageLog(driver.getName() + " - encrypt - input contains invalid characters or pre-inserted padding: " + dataAfterBracket);
            throw new IllegalArgumentException("Input must not contain '|' or non-ASCII characters");
        }
        // The leading pipe marks where real data begins once the receiver strips the padding in
        // front of it.
        dataAfterBracket = "|" + dataAfterBracket;
        String prePadData = dataAfterBracket;
        byte[] plainBytes = dataAfterBracket.getBytes(StandardCharsets.US_ASCII);
        int blockSize = 16;
        int length = plainBytes.length;
        // Rounds up to the next multiple of 16 and adds a full block when the length is already
        // aligned. For 37 bytes 37 % 16 is 5, giving 11 padding bytes and 48 in all; for 32 bytes
        // the padding is 16, giving 48.
        int paddingLength = (blockSize - (length % blockSize)) % blockSize;
        if ((length % blockSize) == 0) {
            paddingLength = blockSize;
        }
        byte[] paddingBytes = new byte[paddingLength];
        // Padding bytes are drawn at random but never equal '|', '[' or ']', so the pipe and
        // bracket searches in the receiver never match inside the padding.
        java.security.SecureRandom rnd = new java.security.SecureRandom();
        for (int i = 0; i < paddingLength; i++) {
            int x;
            do {
                x = rnd.nextInt(256);
            } while (x == '|' || x == '[' || x == ']');
            paddingBytes[i] = (byte) x;
        }
        // Padding goes in front of the data, not after it, which is why decryptSiaMessage looks
        // for the first '|'.
        byte[] dataBytes = new byte[paddingBytes.length + plainBytes.length];
        System.arraycopy(paddingBytes, 0, dataBytes, 0, paddingBytes.length);
        System.arraycopy(plainBytes, 0, dataBytes, paddingBytes.length, plainBytes.length);
        if (Configuration.verboseLog) {
            raldabex.messageLog(driver.getName() + " - encrypt - pre pad data: " + prePadData);
            raldabex.messageLog(driver.getName() + " - encrypt - pre pad data length: " + String.valueOf(prePadData.length()));
            raldabex.messageLog(driver.getName() + " - encrypt - padding added: " + String.valueOf(paddingLength));
            raldabex.messageLog(driver.getName() + " - encrypt - post pad data length: " + dataBytes.length);
            raldabex.messageLog(driver.getName() + " - encrypt - bytes to encrypt hex: " + byteArrayToHexString(dataBytes));
            raldabex.messageLog(driver.getName() + " - encrypt - bytes to encrypt bytes: " + Arrays.toString(dataBytes));
            String asciiString = new String(dataBytes, StandardCharsets.US_ASCII);
            raldabex.messageLog(driver.getName() + " - encrypt - padded final string: " + "\n" + asciiString);
        }
        // Holds by construction of paddingLength; the check turns any later change that breaks
        // block alignment into a clear exception instead of a cipher error.
        if (dataBytes.length % 16 != 0) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - encrypt - padded length is not a multiple of 16: " + dataBytes.length);
            throw new IllegalStateException("Padded length must be a multiple of 16, got " + dataBytes.length);
        }
        byte[] iv = new byte[16];
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
            javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(keyBytes, "AES");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(iv));
            byte[] encryptedBytes = cipher.doFinal(dataBytes);
            String encryptedHex = byteArrayToHexString(encryptedBytes);
            if (Configuration.verboseLog) {
                raldabex.messageLog(driver.getName() + " - encrypt - encryption result hex: " + encryptedHex);
                raldabex.messageLog(driver.getName() + " - encrypt - encryption result data length: " + String.valueOf(encryptedHex.length()));
            }
            // No closing ']' is added after the hex, so the length and CRC in buildSiaMessage
            // cover exactly prefix, '[' and hex.
            return prefix + "[" + encryptedHex;
        } catch (NoSuchAlgorithmException | javax.crypto.NoSuchPaddingException e) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - encrypt - encryption setup failed: " + e.getMessage());
            throw new Exception("Failed to initialize cipher for AES/CBC/NoPadding: " + e.getMessage(), e);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - encrypt - invalid key or IV: " + e.getMessage());
            throw new Exception("Invalid encryption key or IV: " + e.getMessage(), e);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - encrypt -  encryption failed due to padding or block size issue: "
                        + e.getMessage());
            throw new Exception("Encryption failed due to incorrect padding or block size: " + e.getMessage(), e);
        } catch (Exception e) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - encrypt -  unexpected failed due to padding or block size issue: "
                        + e.getMessage());
            throw new Exception("Unexpected error during encryption: " + e.getMessage(), e);
        }
    }

    /**
     * Two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF".
     */
    private static String byteArrayToHexString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Parses pairs of hex digits in either case; "0a1F" gives {0x0A, 0x1F}. An odd length or any
     * non-hex character throws IllegalArgumentException.
     */
    private static byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Invalid hex string length");
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("Invalid hex characters");
            }
            // The high digit is shifted into the upper four bits; values above 127 wrap to
            // negative bytes as the byte cast requires.
            bytes[i / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * Sends at most one queued command as an RSP reply and returns true only if it was written. A
     * failed write puts the command back through enqueueCommand and returns false so the caller
     * sends an ACK.
     */
    private boolean checkAndSendPendingCommands(String sequence, OutputStreamWriter out) {
        // The command is taken off the queue before writing, so it counts as delivered once the
        // flush succeeds; no reply from the panel is awaited.
        SiaCommand cmd = driver.popFirstCommand();
        if (cmd != null) {
            try {
                String rspMessage = "";
                // Encrypted replies use "*RSP" and carry a UTC "_HH:mm:ss,MM-dd-yyyy" timestamp
                // after the payload; clear replies use "RSP" with no timestamp.
                if (driver.encryption) {
                    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC); // get current time in UTC
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy");
                    String timestamp = "_" + now.format(formatter);
                    rspMessage = buildSiaMessage("*RSP", sequence, cmd.rcv, cmd.lpref, cmd.payload + timestamp);
                } else {
                    rspMessage = buildSiaMessage("RSP", sequence, cmd.rcv, cmd.lpref, cmd.payload);
                }
                if (Configuration.verboseLog)
                    raldabex.messageLog(driver.getName() + " - SIA command to send: " + rspMessage);
                out.write(rspMessage);
                out.flush();
                // The remaining queue length is published after each successful send.
                driver.ioWriteInternal("command.queue.length", driver.getMessageCount());
                return true;
            } catch (IOException e) {
                driver.ioWriteInternal("command.send.error", e.getMessage());
                driver.enqueueCommand(cmd);
            }
        }
        return false;
    }

    /**
     * Extracts fields by position: the 4 characters after the type's closing quote are the
     * sequence, digits after the first 'R' and 'L' are receiver and line, text from '#' to '[' is
     * the account, and text after the last '_' is the event timestamp. Parse errors are logged and
     * leave the fields set so far.
     */
    private SiaMessage parseSiaMessage(String msg) {
        SiaMessage sm = new SiaMessage();
        // Server time uses day-month order, unlike the month-day order of panel timestamps; it is
        // recorded whatever the message contains.
        SimpleDateFormat systemTimeFormat = new SimpleDateFormat("HH:mm:ss,dd-MM-yyyy");
        sm.systemTimestamp = systemTimeFormat.format(new Date());
        try {
            if (msg.startsWith("\"SIA-DCS\"")) {
                sm.messageType = "SIA-DCS";
            } else if (msg.startsWith("\"ADM-CID\"")) {
                sm.messageType = "ADM-CID";
            }
            // Searching from index 1 skips the opening quote, so this finds the quote that closes
            // the message type; for "\"NULL\"0005L0#12[]" the sequence is "0005".
            int firstQuote = msg.indexOf('"', 1);
            if (firstQuote != -1 && msg.length() > firstQuote + 4) {
                sm.sequence = msg.substring(firstQuote + 1, firstQuote + 5);
            }
            // Searches start at the closing quote so letters inside the message type are not
            // taken; an 'R' followed by no digits gives an empty receiver.
            int rIndex = msg.indexOf('R', firstQuote);
            if (rIndex != -1 && rIndex + 1 < msg.length()) {
                int rStart = rIndex + 1;
                int rEnd = rStart;
                while (rEnd < msg.length() && Character.isDigit(msg.charAt(rEnd))) {
                    rEnd++;
                }
                sm.receiver = msg.substring(rStart, rEnd);
            } else {
                sm.receiver = null;
            }
            // lineReference is left untouched when no 'L' follows the quote, unlike receiver,
            // which is set to null in that case.
            int lIndex = msg.indexOf('L', firstQuote);
            if (lIndex != -1 && lIndex + 1 < msg.length()) {
                int lStart = lIndex + 1;
                int lEnd = lStart;
                while (lEnd < msg.length() && Character.isDigit(msg.charAt(lEnd))) {
                    lEnd++;
                }
                sm.lineReference = msg.substring(lStart, lEnd);
            }
            // Bracket sections are parsed only when an account marker '#' comes before a '['.
            int hashIndex = msg.indexOf('#');
            if (hashIndex != -1) {
                int firstBracket = msg.indexOf('[', hashIndex);
                if (firstBracket != -1) {
                    sm.account = msg.substring(hashIndex + 1, firstBracket);
                    parseBracketSections(msg, firstBracket, sm);
                }
            }
            // Only the last underscore counts, so underscores earlier in the event text do not
            // disturb the timestamp.
            int lastUnderscore = msg.lastIndexOf('_');
            if (lastUnderscore != -1) {
                String timestamp = msg.substring(lastUnderscore + 1);
                timestamp = timestamp.replace("\r", "").replace("\n", "").trim();
                sm.eventTimestamp = timestamp;
                if (Configuration.verboseLog)
                    raldabex.messageLog(driver.getName() + " - message timestamp: " + timestamp);
            }
        } catch (Exception e) {
            if (Configuration.verboseLog)
                raldabex.errorLog(driver.getName() + " - parse error: " + e.toString());
        }
        return sm;
    }

    /**
     * Walks each complete "[...]" pair from startIndex on; each section holding a '|' overwrites
     * the event, so the last such section wins. Parsing stops at a '[' with no matching ']'.
     */
    private void parseBracketSections(String msg, int startIndex, SiaMessage sm) {
        int curr = startIndex;
        while (curr < msg.length()) {
            int open = msg.indexOf('[', curr);
            if (open == -1)
                break;
            int close = msg.indexOf(']', open);
            if (close == -1)
                break;
            String data = msg.substring(open + 1, close);
            if (data.contains("|")) {
                // Splits into at most three parts and keeps the last one: "|Nri1/CL501" gives
                // "Nri1/CL501", and "a|b|c|d" gives "c|d".
                String[] parts = data.split("\\|", 3);
                if (parts.length == 2)
                    sm.event = (parts[1] != null && !parts[1].isEmpty()) ? parts[1] : "";
                else if (parts.length == 3)
                    sm.event = (parts[2] != null && !parts[2].isEmpty()) ? parts[2] : "";
            }
            curr = close + 1;
        }
    }

    /**
     * The event is skipped when it is "unknown" or empty, compared without case; otherwise it is
     * published and mapped onto area and device datapoints.
     */
    private void writeAllDatapoints(SiaMessage sm) {
        if (!sm.event.equalsIgnoreCase("unknown") && !sm.event.equalsIgnoreCase("")) {
            driver.ioWriteInternal("event", sm.event);
            handleSIAEvent(sm.event);
        }
    }

    /**
     * Expects exactly one '/': the digits of the left part give the area id, and the first two
     * letters of the right part give the event code. "Nri2/CQ003" arms area 2 as away; an event
     * without a '/' or with digit-free left part is ignored.
     */
    public void handleSIAEvent(String event) {
        if (event == null || !event.contains("/"))
            return;
        String[] parts = event.split("/");
        if (parts.length != 2)
            return;
        String prefix = parts[0];
        String suffix = parts[1];
        int areaId = extractFirstNumber(prefix);
        if (areaId == -1)
            return;
        // Codes are compared with case, so "cq" does not match "CQ"; an unknown code falls through
        // with no datapoint written.
        String type = suffix.length() >= 2 ? suffix.substring(0, 2) : "";
        int deviceId = extractFirstNumber(suffix);
        switch (type) {
            case "CQ":
            case "CS":
                driver.ioWriteInternalNormal("area." + areaId, "away");
                driver.ioWriteInternalNormal("area." + areaId + ".armed", "1");
                break;
            case "OQ":
            case "OS":
                driver.ioWriteInternalNormal("area." + areaId, "disarm");
                driver.ioWriteInternalNormal("area." + areaId + ".armed", "0");
                break;
            case "CF":
                driver.ioWriteInternalNormal("area." + areaId, "force");
                driver.ioWriteInternalNormal("area." + areaId + ".armed", "1");
                break;
            case "NL":
                // NL, TB, TU, QB and QU take their id from the raw text after the code, so "NL02"
                // writes "area.02" with leading zeros kept, unlike codes that use the parsed
                // areaId.
                driver.ioWriteInternalNormal("area." + suffix.substring(2, suffix.length()), "home");
                driver.ioWriteInternalNormal("area." + suffix.substring(2, suffix.length()) + ".armed", "1");
                break;
            case "PA":
                driver.ioWriteInternalNormal("area." + areaId + ".panic", "1");
                break;
            case "PH":
                driver.ioWriteInternalNormal("area." + areaId + ".panic", "0");
                break;
            case "TB":
                driver.ioWriteInternalNormal("device." + suffix.substring(2, suffix.length()) + ".bypasstamper", "1");
                break;
            case "TU":
                driver.ioWriteInternalNormal("device." + suffix.substring(2, suffix.length()) + ".bypasstamper", "0");
                break;
            case "QB":
                driver.ioWriteInternalNormal("device." + suffix.substring(2, suffix.length()) + ".bypass", "1");
                break;
            case "QU":
                driver.ioWriteInternalNormal("device." + suffix.substring(2, suffix.length()) + ".bypass", "0");
                break;
            case "BA":
                // Alarm codes use digits from the whole suffix, so "BA015" writes
                // "device.15.alarm".
                driver.ioWriteInternalNormal("device." + deviceId + ".alarm", "1");
                break;
            case "BR":
                driver.ioWriteInternalNormal("device." + deviceId + ".alarm", "0");
                break;
            default:
                break;
        }
    }

    /**
     * Joins every digit in the string, not just the first run: "a1b2" gives 12, no digits gives
     * -1, and a digit string too large for an int also gives -1.
     */
    private int extractFirstNumber(String input) {
        try {
            String number = input.replaceAll("[^0-9]", "");
            return number.isEmpty() ? -1 : Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Folds each byte into a 16-bit CRC that starts at 0 and is masked to 16 bits at the end; the
     * same bytes that are sent are what get checked.
     */
    private static int calculateCRC(byte[] data) {
        int crc = 0;
        for (byte b : data)
            crc = calcCrcByte(crc, b & 0xFF);
        return crc & 0xFFFF;
    }

    /**
     * Reflected bitwise CRC step: for each of the eight bits, lowest first, the CRC shifts right
     * and is XORed with 0xA001 when the bit differs from the CRC's low bit. Starting from 0, byte
     * 0x01 gives 0xC0C1.
     */
    private static int calcCrcByte(int crcIn, int byteIn) {
        int crc = crcIn;
        int b = byteIn;
        for (int i = 0; i < 8; i++) {
            if (((b ^ crc) & 0x01) == 1)
                crc = (crc >> 1) ^ 0xA001;
            else
                crc >>= 1;
            b >>= 1;
        }
        return crc;
    }

    /**
     * Builds the reply body "#account[]"; in encrypted mode the type becomes "*ACK" and a current
     * UTC "_HH:mm:ss,MM-dd-yyyy" timestamp follows the brackets.
     */
    private String buildAck(String sequence, String receiver, String lineReference, String account) {
        ZonedDateTime nowAck = ZonedDateTime.now(ZoneOffset.UTC); // get current time in UTC
        DateTimeFormatter formatterAck = DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy");
        String timestampAck = "_" + nowAck.format(formatterAck);
        if (driver.encryption) {
            return buildSiaMessage("*ACK", sequence, receiver, lineReference, "#" + account + "[]" + timestampAck);
        } else {
            return buildSiaMessage("ACK", sequence, receiver, lineReference, "#" + account + "[]");
        }
    }

    /**
     * Assembles "\"TYPE\"seqRrcvLline" plus data, encrypts it unless the type is NAK or encryption
     * is off, and frames it as line feed, 4-digit CRC, 4-digit hex length, data and CR.
     */
    public String buildSiaMessage(String messageType, String sequenceId, String receiverNumber, String lineNumber,
            String eventData) {
        try {
            String sequence = sequenceId;
            String coreMessage;
            // With no receiver the R field is left out entirely instead of being sent empty.
            if (receiverNumber != null) {
                coreMessage = String.format("\"%s\"%sR%sL%s%s",
                        messageType, sequence, receiverNumber, lineNumber, eventData);
            } else {
                coreMessage = String.format("\"%s\"%sL%s%s",
                        messageType, sequence, lineNumber, eventData);
            }
            String dataToSend;
            byte[] dataBytes;
            if (driver.encryption && !messageType.equalsIgnoreCase("NAK")) {
                dataToSend = encryptSiaMessage(coreMessage, driver.secret, driver.encryptiontype);
                dataBytes = dataToSend.getBytes("US-ASCII");
            } else {
                dataToSend = coreMessage;
                dataBytes = coreMessage.getBytes("US-ASCII");
            }
            // The length counts characters of what is sent after encryption; 30 characters give
            // "001E".
            int actualLen = dataToSend.length();
            String lengthHex = String.format("%04X", actualLen);
            int crc = calculateCRC(dataBytes);
            String crcHex = String.format("%04X", crc);
            // The leading line feed and trailing CR frame the message; the CR matches the
            // terminator that run reads up to.
            String finalMessage = "\n" + crcHex + lengthHex + dataToSend + "\r";
            if (Configuration.verboseLog)
                raldabex.messageLog(driver.getName() + " - build sia message -  final message: " + crcHex + lengthHex + dataToSend);
            return finalMessage;
        } catch (Exception e) {
            if (Configuration.verboseLog)
                raldabex.messageLog(driver.getName() + " - build sia message -  error: " + e.getMessage());
            // Any failure while building, such as an encryption error, yields this fixed frame, so
            // the caller still has something to write.
            return "\n00000000\"ERR\"0000R0L0#UNKNOWN[]\r";
        }
    }
}
