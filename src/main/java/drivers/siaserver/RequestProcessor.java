/*
 * Serves one accepted socket as a runnable task: it reads a single CR-terminated SIA frame, checks
 * its hex CRC and length header, and decrypts the bracketed data when the driver has encryption
 * on. It then parses the fields, optionally checks the event timestamp against the allowed window,
 * and publishes the results through driver.ioWriteInternal. The reply is a queued command if the
 * message contains NULL and one is waiting, a NAK on a timestamp failure, and otherwise an ACK.
 * The driver object is shared by every processor: its last-message time is updated under a lock on
 * it, and its command queue is popped here. The active-connection counter is raised on entry and
 * lowered in the finally block.
 */
package drivers.siaserver;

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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles individual client connections for the SIA server.
 * Processes incoming SIA messages, optionally decrypts them,
 * validates content and timestamps, and sends appropriate ACK/NAK responses.
 */
class RequestProcessor implements Runnable {
    /**
     * Shared driver that supplies the encryption settings, the secret and the command queue, and
     * that receives every data point written here.
     */
    private final Driver driver;
    private final Socket connection;
    private final AtomicInteger activeConnections;
    /**
     * Largest number of seconds an event timestamp may lie in the past and still be accepted by
     * validateTimestamp.
     */
    private int delay;
    /**
     * Largest number of seconds an event timestamp may lie in the future and still be accepted.
     * Timestamp checking runs only when both this and delay are non-zero.
     */
    private int advance;

    RequestProcessor(Driver driver, Socket connection, AtomicInteger activeConnections, int tstampdelayoffset, int tstampadvanceoffset) {
        this.driver = driver;
        this.connection = connection;
        this.activeConnections = activeConnections;
        this.delay = tstampdelayoffset;
        this.advance = tstampadvanceoffset;
    }

    /**
     * Exact shape of a timestamp taken from decrypted data: two-digit time fields, a comma, then
     * month-day-year with a four-digit year.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^\\d{2}:\\d{2}:\\d{2},\\d{2}-\\d{2}-\\d{4}$");
    /**
     * Month comes before day, matching the timestamp written by buildAck, buildNak and
     * validateTimestamp.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy");

    @Override
    public void run() {
        // Appends a suffix to the pool thread's name, so log lines from this handler can be told
        // apart.
        Thread.currentThread().setName(Thread.currentThread().getName() + "-genericserver");
        // Counted before the try, so the decrement in finally balances it on every path, including
        // each early return.
        activeConnections.incrementAndGet();

        // try-with-resources for the streams
        try (BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
             OutputStreamWriter out = new OutputStreamWriter(bos, "US-ASCII");
             InputStreamReader in = new InputStreamReader(connection.getInputStream(), "US-ASCII")) {
            // Manual read until CR with 30-second timeout
            ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
            // Elapsed time is checked only after a character has arrived, so it limits slow
            // senders rather than a read that blocks.
            long startTime = System.currentTimeMillis();
            final long TIMEOUT_MS = 30000; // 30 seconds

            int ch;
            // Reads one char at a time until CR, end of stream, the time limit or the size cap.
            // Only CR ends the loop normally; end of stream leaves whatever was read so far.
            while ((ch = in.read()) != -1) {
                if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                    if (Configuration.verboseLog)
                        raldabex.errorLog(this.driver.getName() + " - error: read timeout");
                    return;
                }
                receivedBytes.write(ch);
                // The CR is stored before the break, so readBytes still ends with it.
                if (ch == 0x0D) break;
                // Stops at 1025 buffered bytes with no CR seen. The return still closes the socket
                // in finally.
                if (receivedBytes.size() > 1024) {
                    if (Configuration.verboseLog)
                        raldabex.errorLog(this.driver.getName() + " - error: message too large");
                    return;
                }
            }

            byte[] readBytes = receivedBytes.toByteArray();
            // trim removes the trailing CR and any leading line feed, so all later substring
            // offsets count from the CRC field.
            String received = new String(readBytes, "US-ASCII").trim();

 		    driver.ioWriteInternal("received.raw", received);

            // Calculate and persist timestamp difference
            synchronized (driver) {
            // A value of zero means no message has been seen yet on this driver. The first message
            // only records the time; each later one publishes the seconds since the previous
            // message and moves the mark forward. The lock keeps concurrent processors from
            // reading and writing the mark in between each other.
            if (driver.lastMessageTimestamp == 0) {
                driver.lastMessageTimestamp = java.time.Instant.now().getEpochSecond();
            } else {
                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - timestamp now: " + java.time.Instant.now().getEpochSecond() + " | last timestamp: " + driver.lastMessageTimestamp);
                long nowTs = java.time.Instant.now().getEpochSecond();
                long diff = nowTs - driver.lastMessageTimestamp;
                driver.ioWriteInternal("timestamp.seconds.elapsed", String.valueOf(diff));
                driver.lastMessageTimestamp = nowTs;
            }
            }

            // Extract CRC (first 4 bytes) and LEN (next 4 bytes) from received bytes
            if (readBytes.length < 9) {  // CR(1) + CRC(4) + LEN(4) = 9 minimum
                if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - error: too short for CRC+LEN");
                return;
            }
            // Frame layout is four hex CRC digits, four hex length digits, then the message. For
            // example, "ABCD0042..." gives CRC "ABCD" and a declared length of 0x42 = 66.
            String crcStr = received.substring(0, 4);
            String lenStr = received.substring(4, 8);

            int declaredLen;
            try {
                // The declared length is parsed only for logging; nothing here rejects a frame
                // whose actual length differs.
                declaredLen = Integer.parseInt(lenStr, 16);
            } catch (NumberFormatException nfe) {
                if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - error: invalid length format: " + lenStr);
                return;
            }

            // Everything after the eight header characters is the message that gets parsed.
            String message = received.substring(8);
            if (message.endsWith("\r")) {
                message = message.substring(0, message.length() - 1);
            }

            if (Configuration.verboseLog) {
                raldabex.messageLog(this.driver.getName() + " - length info - declared:" + declaredLen + ", actual:" + message.length());
                raldabex.messageLog(this.driver.getName() + " - message: " + message);
            }

            // Calculate CRC over the payload between LEN and CR (inclusive of opening quote)
            int firstQuote = received.indexOf('"');
            // The CRC covers the text from the first double quote to the end, so a frame with no
            // quote cannot be checked and is dropped without a reply.
            if (firstQuote == -1) {
                if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - malformed message: pening quote missing");
                return;
            }

            // Get the payload between LEN and CR (the portion used for CRC calculation)
            String crcPayload = received.substring(firstQuote);
 		    driver.ioWriteInternal("crcpayload", crcPayload);

            // Bytes are taken as US-ASCII to match how the sender computed its CRC in
            // buildSiaMessage.
            byte[] payloadBytes = crcPayload.getBytes("US-ASCII");
            int calculatedCRC = calculateCRC(payloadBytes);

 		    driver.ioWriteInternal("crc.received", crcStr.toLowerCase());
            driver.ioWriteInternal("crc.calculated", String.format("%04x", calculatedCRC));


            // Both sides are compared as four lowercase hex digits, so "AB12" and "ab12" match. A
            // mismatch writes crc.error = 1 and ends the connection without an ACK or NAK.
            boolean crcValid = String.format("%04x", calculatedCRC).equals(crcStr.toLowerCase());

            if (!crcValid) {
 		        driver.ioWriteInternal("crc.error", "1");           
				return;
			}
            driver.ioWriteInternal("crc.error", "0");

			// Only the text between the first '[' and the following ']' is ciphertext. The prefix
			// (type, sequence, receiver, line, account) stays in clear.
			if(driver.encryption == true){
				int open = message.indexOf('[');
				if (open == -1) {
                	if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - decryption error:  missing [ delimiter in encrypted message");
	                return;
				}
				// Without a closing bracket, everything after '[' is treated as ciphertext, and
				// nothing is kept after it.
				int close = message.indexOf(']', open);
				String encrypted;
				int cutFrom;
				if (close != -1) {
					encrypted = message.substring(open + 1, close);
					cutFrom   = close;
				} else { 
					encrypted = message.substring(open + 1);
					cutFrom   = message.length();
	                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - missing closing ] – decrypted till end");
				}
                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + "  - encryption type: " + driver.encryptiontype);
				try{
					String decrypted = decryptSiaMessage(encrypted, driver.secret, driver.encryptiontype);
	                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + "  - decrypted payload: " + decrypted);
					// Rebuilds the message as the prefix up to and including '[', then the
					// decrypted text, then the rest of the original starting at the closing
					// bracket. Any decryption or key error drops the frame with no reply.
					message = message.substring(0, open + 1) + decrypted + message.substring(cutFrom);
 		    		driver.ioWriteInternal("decrypted.message", message);
				}catch(Exception e){
					if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decryption error: " + e.getMessage().toLowerCase());
	                return;
				}
			}

            // Parsing never throws; fields it cannot find keep whatever values a fresh SiaMessage
            // has.
            SiaMessage msg = parseSiaMessage(message);

			// The window check is skipped when either offset is zero, and also for an empty
			// timestamp or the text "unknown".
			if(delay != 0 && advance != 0) {
                if (msg.eventTimestamp != null && !msg.eventTimestamp.isEmpty() && !"unknown".equalsIgnoreCase(msg.eventTimestamp)) {
	        	 	if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + "  - timestamp validation not skipped " + msg.eventTimestamp);
            		// A rejected timestamp gets a NAK, which buildSiaMessage never encrypts, and
            		// the handler returns without writing the message data points.
            		if (!validateTimestamp(msg.eventTimestamp)) {
 		                driver.ioWriteInternal("timestamp.error", "1"); 
                		String nakMessage = buildNak(msg.sequence, msg.receiver, msg.lineReference, msg.account);
                		out.write(nakMessage);
                		out.flush();
 		                driver.ioWriteInternal("last.response.sent", nakMessage);           
                		return;
            		}
 		            driver.ioWriteInternal("timestamp.error", "0"); 
            	}
			}

			// Write all data points
        	writeAllDatapoints(msg);

			// Handle NULL messages: send a pending command if any, otherwise ACK
			if(message.contains("NULL")){
				// A sent command stands in for the ACK, so the handler returns at once. If nothing
				// is queued, or the write failed and the command was queued again, it falls
				// through to a normal ACK.
				if(checkAndSendPendingCommands(msg.sequence, out)) return;
                String ackMessage = buildAck(msg.sequence, msg.receiver, msg.lineReference, msg.account);
                out.write(ackMessage);
                out.flush();
 		        driver.ioWriteInternal("last.sia.response.sent", ackMessage);           
				return;
			} else { // Send ACK for all other messages
                // Both branches build the same ACK; the NULL branch differs only in trying the
                // command queue first.
                String ackMessage = buildAck(msg.sequence, msg.receiver, msg.lineReference, msg.account);
                out.write(ackMessage);
                out.flush();
 		        driver.ioWriteInternal("last.sia.response.sent", ackMessage);           
            }

        } catch (Exception e) {
            // Any unexpected error, from a socket failure to a parse problem, is only logged; the
            // client gets no reply and finally closes the socket.
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - generic exception in processor: " + e);
        } finally {
            // A close failure is ignored so that the counter below is always decremented.
            try { connection.close(); } catch (IOException ignore) {}
            activeConnections.decrementAndGet();
        }
    }

    /**
     * Decrypts the hex ciphertext with AES in CBC mode without padding, using the hex secret cut
     * down to the key size. It then trims the plaintext, cuts off trailing junk, and appends the
     * plaintext's own trailing timestamp again when that timestamp has the expected shape.
     */
    private String decryptSiaMessage(String encryptedData, String secretKey, String encryptiontype) throws Exception {
        // Any type other than "aes-256", matched case-insensitively, uses a 16-byte key.
        int keyNeededBytes = encryptiontype.equalsIgnoreCase("aes-256") ? 32 : 16;
		byte[] fullKey = hexStringToByteArray(secretKey);
        if (fullKey.length < keyNeededBytes) {
            throw new IllegalArgumentException("Secret key too short. Expected at least " + keyNeededBytes + " bytes, got " + fullKey.length);
        }
        // Only the leading bytes of a longer key are used. For example, a 64-hex-digit secret
        // gives 32 bytes, of which only the first 16 are used for a non-256 type.
        byte[] secretKeyBytes = java.util.Arrays.copyOf(fullKey, keyNeededBytes);
        byte[] encryptedBytes = hexStringToByteArray(encryptedData);
                if (Configuration.verboseLog) {
            raldabex.messageLog(this.driver.getName() + " - decrypt - encrypted bytes length: " + String.valueOf(encryptedBytes.length));
            raldabex.messageLog(this.driver.getName() + " - decrypt - secret key bytes length: " + String.valueOf(secretKeyBytes.length));
        }

        // The IV is a fresh 16-byte array and matches the one used in encryptSiaMessage, so both
        // directions agree.
        byte[] iv = new byte[16];

        // With NoPadding, doFinal throws unless the ciphertext is a whole number of 16-byte
        // blocks. That error reaches run, which drops the frame.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(secretKeyBytes, "AES"),
                new IvParameterSpec(iv));

        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

        // Convert to string and log full result for debugging
	String fullDecrypted = new String(decryptedBytes, StandardCharsets.US_ASCII).trim();
        
        if (Configuration.verboseLog) {
            raldabex.messageLog(this.driver.getName() + " - decrypt - full decrypted hex: " + byteArrayToHexString(decryptedBytes));
            raldabex.messageLog(this.driver.getName() + " - decrypt - full decrypted string: " + fullDecrypted);
        }

	// Extract the timestamp
	// Timestamp pattern: HH:mm:ss,MM-dd-yyyy
        String timestamp = "";
        
	try {
            // The timestamp is whatever follows the last underscore. If no underscore is present,
            // the whole string is tested and fails the pattern.
            String[] spl = fullDecrypted.split("\\_");
            timestamp = spl[spl.length-1];

            // A text that fails the pattern is blanked, so nothing is appended later. A text that
            // matches the pattern but is not a real date is only logged and is still kept.
            if(!TIMESTAMP_PATTERN.matcher(timestamp).matches()){
                timestamp = "";
                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - timestamp parsing error");
            }

            // This parse only validates and logs; its result is discarded.
            try {
                LocalDateTime.parse(timestamp, FORMATTER);
                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - timestamp: " + timestamp);
	    
            } catch (DateTimeParseException e) {
                if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - timestamp parsing error");
            }
        } catch (Exception e) {
            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - timestamp missing");

        }

        int cutIndex = -1;

        // If a ']' is present, the text is cut just after the first ']'. If not, the scan starts
        // at the first '|' (or at 0 when there is none) and cuts at the first char outside
        // printable ASCII 0x20–0x7E.
        if (!fullDecrypted.contains("]")) {
            for (int i = Math.max(fullDecrypted.indexOf('|'), 0); i < fullDecrypted.length(); i++) {
                char c = fullDecrypted.charAt(i);
                if (c < 0x20 || c > 0x7E) {
                    cutIndex = i;
                    if (Configuration.verboseLog) {
                        raldabex.messageLog(this.driver.getName() + " - decrypt - found non-printable char position: " + i + " (0x" + Integer.toHexString(c) + ")");
                    }
                    break;
                }
            }
        } else {
            // Adding one keeps the ']' itself in the result.
            cutIndex = fullDecrypted.indexOf("]") + 1;
            if (Configuration.verboseLog) {
                raldabex.messageLog(this.driver.getName() + " - decrypt - terminator found at position: " + (cutIndex - 1));
            }
        }

        // Create result
        String finalResult;

        // A cut at index 0, or no cut found, leaves the whole trimmed plaintext unchanged.
        if (cutIndex > 0) {
            finalResult = fullDecrypted.substring(0, cutIndex);
            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - truncated at " + String.valueOf(cutIndex));
        } else {
            finalResult = fullDecrypted;
            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - no truncation applied");
        }

        if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - decrypt - result of decryption: " + finalResult);

        // The timestamp is appended again after the cut, because the cut may have removed it. For
        // example, "...]_12:00:00,..." becomes "...]" and then "..._12:00:00,...".
        if (!timestamp.isEmpty()) {
            return finalResult + "_" + timestamp;
        }

        return finalResult;
    }

    /**
     * Builds the encrypted form of an outgoing message. The text after the first '[' gets a
     * leading '|' and random padding in front, is encrypted with AES-CBC, and is returned as the
     * clear prefix, then '[', then uppercase hex ciphertext with no closing bracket.
     */
    private String encryptSiaMessage(String cleartext, String secretKey, String encryptiontype) throws Exception {
        int keyNeededBytes = encryptiontype.equalsIgnoreCase("aes-256") ? 32 : 16;
        byte[] fullKey = hexStringToByteArray(secretKey);
        if (fullKey.length < keyNeededBytes) {
             throw new IllegalArgumentException("Secret key too short. Expected at least " + keyNeededBytes + " bytes, got " + fullKey.length);
        }
        byte[] secretKeyBytes = java.util.Arrays.copyOf(fullKey, keyNeededBytes);

        // The prefix before '[' (quoted type, sequence, receiver, line, account) stays readable;
        // only what follows is encrypted.
        int bracketIndex = cleartext.indexOf('[');
        if (bracketIndex == -1) {
            throw new IllegalArgumentException("Cleartext must contain an opening bracket '['");
        }

        String prefix = cleartext.substring(0, bracketIndex);
        String data = cleartext.substring(bracketIndex + 1);

		boolean isAck = cleartext.startsWith("\"*ACK\"");

		// Because && binds tighter than ||, a '|' is rejected only in ACKs, while non-printable
		// characters are rejected in any message.
		if (isAck && data.contains("|") ||  data.matches(".*[^\\x20-\\x7E].*")) {
			if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - encrypt - input contains invalid characters or pre-inserted padding: " +  data);
			throw new IllegalArgumentException("Input must not contain '|' or non-ASCII characters");
		}

		// The '|' marks where the random padding ends and the real data begins.
		data = "|" + data;

		String prePadData = data;

		byte[] dataBytes = data.getBytes(StandardCharsets.US_ASCII);

        // Add padding of random bytes
        int blockSize = 16;
        int dataLength = dataBytes.length;
        // Padding brings the length up to a whole block. For example, 20 bytes need 12, and 32
        // bytes need 0, which the next check replaces with a full 16, so padding is always 1 to 16
        // bytes.
        int padLength = (blockSize - (dataLength % blockSize)) % blockSize;

        if (dataLength % blockSize == 0) {
                padLength = blockSize;
        }

        byte[] padding = new byte[padLength];
        // Each padding byte is drawn again until it is none of the three ASCII delimiters '|', '['
        // and ']', so the receiver cannot mistake padding for structure.
        Random random = new SecureRandom();
        for (int i = 0; i < padLength; i++) {
            int randByte;
            do {
                randByte = random.nextInt(256);
            } while (randByte == 0x7C || randByte == 0x5B || randByte == 0x5D); // avoid |, [, ]
            padding[i] = (byte) randByte;
        }

        // Combine padding + payload
        byte[] bytesToEncrypt = new byte[padding.length + dataBytes.length];
        // Padding goes in front of the data, so after decryption the real content starts right
        // after the '|' marker.
        System.arraycopy(padding, 0, bytesToEncrypt, 0, padding.length);
        System.arraycopy(dataBytes, 0, bytesToEncrypt, padding.length, dataBytes.length);

        if (Configuration.verboseLog) {
		raldabex.messageLog(this.driver.getName() + " - encrypt - pre pad data: " + prePadData);
        	raldabex.messageLog(this.driver.getName() + " - encrypt - pre pad data length: " + String.valueOf(prePadData.length()));
		raldabex.messageLog(this.driver.getName() + " - encrypt - padding added: " + String.valueOf(padLength));
        	raldabex.messageLog(this.driver.getName() + " - encrypt - post pad data length: " + bytesToEncrypt.length);
        	raldabex.messageLog(this.driver.getName() + " - encrypt - bytes to encrypt hex: " + byteArrayToHexString(bytesToEncrypt));
	    	raldabex.messageLog(this.driver.getName() + " - encrypt - bytes to encrypt bytes: " + Arrays.toString(bytesToEncrypt));

            String asciiString = new String(bytesToEncrypt, StandardCharsets.US_ASCII);
            raldabex.messageLog(this.driver.getName() + " - encrypt - padded final string: " + "\n" + asciiString);
        }

        // Given the padding rule this cannot fail; it guards the NoPadding cipher, which needs
        // whole blocks.
        if (bytesToEncrypt.length % 16 != 0) {
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - encrypt - padded length is not a multiple of 16: " + bytesToEncrypt.length);
                throw new IllegalStateException("Padded length must be a multiple of 16, got " + bytesToEncrypt.length);
        }

        byte[] iv = new byte[16];

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(secretKeyBytes, "AES"),
                new IvParameterSpec(iv));

			byte[] encryptedBytes = cipher.doFinal(bytesToEncrypt);
			String encryptedHex = byteArrayToHexString(encryptedBytes);

            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - encrypt - encryption result hex: " + encryptedHex);

            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - encrypt - encryption result data length: " + String.valueOf(encryptedHex.length()));

            // Each ciphertext byte becomes two hex digits. For example, 32 padded bytes give 64
            // characters after the '['.
            return prefix + "[" + encryptedHex;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - encrypt - encryption setup failed: " + e.getMessage());
                throw new Exception("Failed to initialize cipher for AES/CBC/NoPadding: " + e.getMessage(), e);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - encrypt - invalid key or IV: " + e.getMessage());
                throw new Exception("Invalid encryption key or IV: " + e.getMessage(), e);
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - encrypt -  encryption failed due to padding or block size issue: " + e.getMessage());
                throw new Exception("Encryption failed due to incorrect padding or block size: " + e.getMessage(), e);
        } catch (Exception e) {
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - encrypt -  unexpected failed due to padding or block size issue: " + e.getMessage());
                throw new Exception("Unexpected error during encryption: " + e.getMessage(), e);
        }
    }

    /**
     * Formats each byte as two uppercase hex digits; a negative byte such as -1 gives "FF".
     */
    private static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

	/**
	 * Turns pairs of hex digits into bytes and accepts either letter case. An odd length or a
	 * non-hex character throws. For example, "3f" gives hi 3 and lo 15, so (3 << 4) + 15 = 63.
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		if (len % 2 != 0) {
			throw new IllegalArgumentException("Invalid hex string length");
    	}
    	byte[] data = new byte[len / 2];
    	for (int i = 0; i < len; i += 2) {
	        int hi = Character.digit(s.charAt(i), 16);
        	int lo = Character.digit(s.charAt(i + 1), 16);
	        if (hi == -1 || lo == -1) {
            		throw new IllegalArgumentException("Invalid hex characters");
        	}
        	// Adding works here because hi occupies only the upper four bits and lo only the lower
        	// four.
        	data[i / 2] = (byte) ((hi << 4) + lo);
    	}
	    return data;
    }


    /**
     * Sends at most one queued command as a response to a NULL poll, reusing the poll's sequence
     * number. It returns true only when the command was written and flushed.
     */
    private boolean checkAndSendPendingCommands(String seq, OutputStreamWriter out){
        // Removes the head of the driver's queue. A null result means nothing is waiting.
        SiaCommand cmd = driver.popFirstCommand();
        if(cmd != null) {
            try{
                String responseMessage = "";
				// In encrypted mode the command is sent as "*RSP" with a UTC timestamp appended,
				// which buildSiaMessage then encrypts. In clear mode it is sent as "RSP" without a
				// timestamp.
				if(driver.encryption == true){
                	ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
					String timestamp = "_" + utcNow.format(DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy"));
					responseMessage = buildSiaMessage("*RSP", seq, cmd.rcv, cmd.lpref, cmd.payload + timestamp);
				} else {
					responseMessage = buildSiaMessage("RSP", seq, cmd.rcv, cmd.lpref, cmd.payload);
				}
                if (Configuration.verboseLog) raldabex.messageLog(driver.getName() + " - SIA command to send:" + responseMessage);
                out.write(responseMessage);
                out.flush();
 		        driver.ioWriteInternal("last.command.sent", responseMessage);           
 		        driver.ioWriteInternal("commands.queue.length", driver.getMessageCount());    
                return true;
            } catch(IOException e){
                // A failed write puts the command back with enqueueCommand so a later poll can
                // retry it; where it lands in the queue depends on that method.
                driver.enqueueCommand(cmd);
                return false;
            }
        }
        return false;
    }

    /**
     * Pulls the SIA fields out of a decrypted or clear message by searching for markers: the
     * quoted type, four sequence characters, R and L digits, the account between '#' and '[', the
     * event inside brackets, and the timestamp after the last underscore. Any exception is logged,
     * and the partly filled result is still returned.
     */
    private SiaMessage parseSiaMessage(String message) {
        SiaMessage msg = new SiaMessage();
        // This records the receive time in UTC with day before month, unlike the month-first
        // format used for event timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,dd-MM-yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
        msg.systemTimestamp = sdf.format(new Date());

        try {
            // Only these two quoted types are recognized; any other type leaves messageType unset.
            if (message.startsWith("\"SIA-DCS\"")) {
                msg.messageType = "SIA-DCS";
            } else if (message.startsWith("\"ADM-CID\"")) {
                msg.messageType = "ADM-CID";
            }

            // This finds the quote that closes the type. For "\"SIA-DCS\"0002R1L0#1234[...", the
            // sequence is "0002", the receiver "1", the line "0" and the account "1234".
            int firstQuote = message.indexOf('"', 1);
            if (firstQuote != -1 && message.length() > firstQuote + 4) {
                msg.sequence = message.substring(firstQuote + 1, firstQuote + 5);
            }

            // The line reference is the run of digits after the first 'L' past the type; it may be
            // empty if no digit follows.
            int lIndex = message.indexOf('L', firstQuote);
            if (lIndex != -1 && lIndex + 1 < message.length()) {
                int end = lIndex + 1;
                while (end < message.length() && Character.isDigit(message.charAt(end))) end++;
                msg.lineReference = message.substring(lIndex + 1, end);
            }

            int rIndex = message.indexOf('R', firstQuote);
            // The receiver is taken only when an 'R' appears before that 'L'. When there is no
            // 'R', rIndex is -1, and the inner check sets receiver to null.
            if (rIndex < lIndex) {
                if (rIndex != -1 && rIndex + 1 < message.length()) {
                    int end = rIndex + 1;
                    while (end < message.length() && Character.isDigit(message.charAt(end))) end++;
                    msg.receiver = message.substring(rIndex + 1, end);
                } else {
                    msg.receiver = null;
                }
            } else {
                msg.receiver = null;
            }

            // The account is everything between the first '#' and the next '['. Without both, the
            // account and the event stay unset.
            int poundIndex = message.indexOf('#');
            if (poundIndex != -1) {
                int bracketIndex = message.indexOf('[', poundIndex);
                if (bracketIndex != -1) {
                    msg.account = message.substring(poundIndex + 1, bracketIndex);
                    parseBracketSections(message, bracketIndex, msg);
                }
            }

            // The last underscore is used because the timestamp is appended at the end. CR and LF
            // are removed in case the frame still carries them.
            int lastUnderscore = message.lastIndexOf('_');
            if (lastUnderscore != -1) {
                String timestampRaw = message.substring(lastUnderscore + 1);
                timestampRaw = timestampRaw.replace("\r", "").replace("\n", "").trim();
                msg.eventTimestamp = timestampRaw;
            }

        } catch (Exception e) {
            if (Configuration.verboseLog) raldabex.errorLog(this.driver.getName() + " - parse error: " + e.toString());
        }

        return msg;
    }

    /**
     * Walks every [ ] pair from startIndex onward and sets the event from each pair that contains
     * '|', so the last such pair wins. It stops at the first '[' that has no matching ']'.
     */
    private void parseBracketSections(String message, int startIndex, SiaMessage msg) {
        int currentIndex = startIndex;

        while (currentIndex < message.length()) {
            int openBracket = message.indexOf('[', currentIndex);
            if (openBracket == -1) break;

            int closeBracket = message.indexOf(']', openBracket);
            if (closeBracket == -1) break;

            String insideBracket = message.substring(openBracket + 1, closeBracket);

            if (insideBracket.contains("|")) {
                // The limit of 3 keeps any further pipes inside the last part: "[a|b]" gives event
                // "b", "[a|b|c]" gives "c", and "[a|b|c|d]" gives "c|d".
                String[] parts = insideBracket.split("\\|", 3); // Max 3 parts, preserving empty values
                if (parts.length == 2) {
                    msg.event = (parts[1] == null || parts[1].isEmpty()) ? "" : parts[1];
                } else if (parts.length == 3) {
                    msg.event = (parts[2] == null || parts[2].isEmpty()) ? "" : parts[2];
                }
            }

            currentIndex = closeBracket + 1;
        }
    }



    /**
     * Publishes the parsed fields as lowercase data points; the event is written exactly as
     * parsed.
     */
    private void writeAllDatapoints(SiaMessage msg){
        driver.ioWriteInternal("type", msg.messageType.toLowerCase());
        driver.ioWriteInternal("account", msg.account.toLowerCase());
        driver.ioWriteInternal("seq", msg.sequence.toLowerCase());
        driver.ioWriteInternal("timestamp", msg.eventTimestamp.toLowerCase());
        driver.ioWriteInternal("event", msg.event);
    }

    /**
     * Computes a 16-bit CRC over the bytes, starting from zero and taking each byte's least
     * significant bit first. The result is the value printed as four hex digits in each frame
     * header.
     */
    private static int calculateCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc = calcCrcByte(crc, b & 0xFF);
        }
        return crc & 0xFFFF;
    }

    /**
     * Feeds the eight bits of one byte into the CRC. Whenever the low bit of the CRC XOR the data
     * bit is 1, the shifted CRC is XORed with 0xA001, the bit-reversed form of the CRC-16
     * polynomial 0x8005.
     */
    private static int calcCrcByte(int crc, int b) {
        for (int i = 0; i < 8; i++, b >>= 1) {
            crc = ((crc ^ b) & 1) == 1 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    /**
     * In encrypted mode the ACK is "*ACK" with a UTC timestamp after the empty brackets, and
     * buildSiaMessage then encrypts it. In clear mode it is "ACK" with no timestamp.
     */
    private String buildAck(String seq, String rcv, String lpref, String acct) {
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
	String timestamp = "_" + utcNow.format(DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy"));
	if(driver.encryption == true){
            return buildSiaMessage("*ACK", seq, rcv, lpref, "#" + acct + "[]" + timestamp);
	}else{
            return buildSiaMessage("ACK", seq, rcv, lpref, "#" + acct + "[]");
	}
    }

    /**
     * A NAK always carries a UTC timestamp so the sender can see the receiver's clock, and it is
     * never encrypted.
     */
    private String buildNak(String seq, String rcv, String lpref, String acct) {
        ZonedDateTime utcNow = ZonedDateTime.now(ZoneOffset.UTC);
        String timestamp = "_" + utcNow.format(DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy"));
        return buildSiaMessage("NAK", seq, rcv, lpref, "#" + acct + "[]" + timestamp);
    }

    /**
     * Frames a message as "\"type\"" + seq + optional "R" + rcv + "L" + lpref + data. It encrypts
     * that body unless the type is NAK, then prefixes the CRC and length as four uppercase hex
     * digits each, with a leading LF and a trailing CR.
     */
    public String buildSiaMessage(String type, String seq, String rcv, String lpref, String data) {
       try {
            String coreMessage;
            // An empty or null receiver leaves out the R field entirely, rather than sending an
            // empty one.
            if (rcv == null || rcv.equals("")) {
                // Skip R if no receiver
                coreMessage = String.format("\"%s\"%sL%s%s", type, seq, lpref, data);
            } else {
                // Include R if receiver present
                coreMessage = String.format("\"%s\"%sR%sL%s%s", type, seq, rcv, lpref, data);
            }
            String finalMessage;
            byte[] messageBytes;
            // encryptiontype and secret come from the driver, so every reply on this driver uses
            // the same key.
            if (driver.encryption && !type.equalsIgnoreCase("NAK")) {
                finalMessage = encryptSiaMessage(coreMessage, driver.secret, driver.encryptiontype);
                messageBytes = finalMessage.getBytes("US-ASCII");
            } else {
                finalMessage = coreMessage;
                messageBytes = coreMessage.getBytes("US-ASCII");
            }
            // The length counts the characters of the body only, without CRC, length field, LF or
            // CR. For example, a 26-character body gives "001A".
            int length = finalMessage.length();
            String lenHex = String.format("%04X", length);
            int crc = calculateCRC(messageBytes);
            String crcHex = String.format("%04X", crc);

            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - build sia message -  final message: " + crcHex + lenHex + finalMessage);
            // CRC and length go in front of the body and are never encrypted, so the peer can
            // check the frame before decrypting it.
            return "\n"+crcHex + lenHex + finalMessage + "\r";
        } catch (Exception e) {
            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - build sia message -  error: " + e.getMessage());
            // Any failure, such as a short key or a bad hex secret, yields this fixed error frame
            // instead of an exception, so callers always have something to write.
            return "\n00000000\"ERR\"0000R0L0#UNKNOWN[]\r";
        }
    }

    /**
     * Checks that an "HH:mm:ss,MM-dd-yyyy" UTC timestamp lies within the allowed window around the
     * current time. It returns false for any malformed or out-of-range value.
     */
    private boolean validateTimestamp(String timestamp) {
        try {
	    // The leading underscore is optional, so both "_12:00:00,..." and "12:00:00,..." are
	    // accepted.
	    if (timestamp.startsWith("_")) timestamp = timestamp.substring(1);
            String[] parts = timestamp.split(",");
            if (parts.length != 2) return false;

            String timePart = parts[0];
            String datePart = parts[1];
	
            String[] timeParts = timePart.split(":");
            String[] dateParts = datePart.split("-");
            // Exactly three time fields and three date fields are required; anything else is
            // rejected before number parsing.
            if (timeParts.length != 3 || dateParts.length != 3) return false;

            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            int second = Integer.parseInt(timeParts[2]);

            int month = Integer.parseInt(dateParts[0]);
            int day = Integer.parseInt(dateParts[1]);
            int year = Integer.parseInt(dateParts[2]);

            // Out-of-range values such as month 13 or hour 24 throw here, and the catch turns that
            // into false.
            LocalDateTime messageTime = LocalDateTime.of(year, month, day, hour, minute, second);
            ZonedDateTime messageZoned = messageTime.atZone(ZoneOffset.UTC);
            ZonedDateTime nowZoned = ZonedDateTime.now(ZoneOffset.UTC);

            // The difference is now minus message time, so a positive value means the message is
            // in the past and a negative one that it is in the future.
            Duration duration = java.time.Duration.between(messageZoned, nowZoned);
            long secondsDiff = duration.getSeconds();

            driver.ioWriteInternal("timestamp.seconds.diff", String.valueOf(secondsDiff));

            // With delay 40 and advance 20, a message 30 s old (diff 30) is accepted, while one 25
            // s ahead (diff -25) is rejected. Both limits are inclusive.
            return (secondsDiff >= -advance && secondsDiff <= delay);

        } catch (Exception e) {
            if (Configuration.verboseLog) raldabex.messageLog(this.driver.getName() + " - error parsing timestamp:" + e.getMessage());
            return false;
        }
    }
}
