package drivers.siaclient;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Driver extends driverBase {
   public final static boolean SHUTDOWNWHENSLAVE = false;
   
   // configurable properties

   private String host = "localhost";
   private int port = 6410;
   public int heartbeat = 10;
   public boolean encryption = false;
   public String encryptiontype = "aes-128";
   public String secret = "";
  
   // private properties
   private String drivername;

   private List<SiaCommand> siaCommands = new ArrayList<SiaCommand>();

   public long lastMessageTimestamp = 0;
  
   private int loopCounter = 0;
   public long lastLoopTimestamp = 0;
   
   private String defaultReceiver = "";
   private String defaultLpref = "0";
   private String defaultAccount = "RALDABEX";
   
   private int sequenceNumber = 1;
   
   // ----------------------------------------------------------------------------------------

   @Override
   public boolean init(String name, HashMap<String,String> config) {
      super.init(name);
      drivername = name;

      try {
         // read host
         host = config.get("host");
         if( host == null || host.trim().isEmpty() ) {
             host = "localhost";
         }
      } catch( Exception e ) {}

      try {
         // read port
         port = Integer.parseInt(config.get("port"));
         if( port < 1 || port > 65535 ) {
             port = 6410;
         }
      } catch( Exception e ) {}

      try {
         // read encryption
         encryption = Boolean.parseBoolean(config.get("encryption"));
      } catch( Exception e ) {}

      try {
         // encryption type aes-128, aes-256
         encryptiontype = config.getOrDefault("encryptiontype", "aes-128");
         if( !encryptiontype.equalsIgnoreCase("aes-128") && !encryptiontype.equalsIgnoreCase("aes-256") ) {
             encryptiontype = "aes-128";
         }
      } catch( Exception e ) {}

      try {
         // encryption secret
         secret = config.get("secret");
      } catch( Exception e ) {}

      try {
         // heartbeat interval [seconds]
         heartbeat = Integer.parseInt(config.get("heartbeat"));
         if( heartbeat > 65535 ) {
             heartbeat = 65535;
          } else if( heartbeat < 0 ) {
             heartbeat = 0;
          }
      } catch( Exception e ) {}

      try {
         // default receiver
         defaultReceiver = config.get("receiver");
         if( defaultReceiver == null || defaultReceiver.trim().isEmpty() ) {
             defaultReceiver = "";
         }
      } catch( Exception e ) {}

      try {
         // default lpref
         defaultLpref = config.get("lpref");
         if( defaultLpref == null || defaultLpref.trim().isEmpty() ) {
             defaultLpref = "0";
         }
      } catch( Exception e ) {}

      try {
         // default account
         defaultAccount = config.get("account");
         if( defaultAccount == null || defaultAccount.trim().isEmpty() ) {
             defaultAccount = "RALDABEX";
         }
      } catch( Exception e ) {}
      
      raldabex.messageLog(name + " - SIA client starting - target: " + host + ":" + port + " | heartbeat: " + heartbeat + " | encryption: " + encryption + (encryption ? ", type: " + encryptiontype : ""));
      return true;
   }
   
   @Override
   public boolean loop() {
      loopCounter++;

      // Handle heartbeat
      if (lastLoopTimestamp == 0) {
         lastLoopTimestamp = Instant.now().getEpochSecond();
      } else {
         long now = Instant.now().getEpochSecond();
         long diff = now - lastLoopTimestamp;
         if (heartbeat != 0 && diff >= heartbeat) {
            lastLoopTimestamp = now;
            sendHeartbeatNull();
         }
      }

      // Handle outgoing SIA messages
      checkAndSendPendingCommands();

      if (loopCounter == 60) {
         // Update timestamp.seconds.elapsed
         if (lastMessageTimestamp == 0) {
            lastMessageTimestamp = Instant.now().getEpochSecond();
         } else {
            long now = Instant.now().getEpochSecond();
            long diff = now - lastMessageTimestamp;
            ioWriteInternal("timestamp.seconds.elapsed", String.valueOf(diff));
         }   
         loopCounter = 0;
      }

      try {
         Thread.sleep(1000L);
      } catch (Exception e) {}

      return true;
   }

   @Override
   public boolean end() {
      return true;
   }
   
   // ----------------------------------------------------------------------------------------

   void ioWriteInternal(String name, String value) {
      ioWriteForced(name, value);
   }

   public String getName() {
      return drivername;
   }
   
   @Override
   public void command(String name, String value) {
      if (name.equalsIgnoreCase("message")) {
         String payload = value.replace("\\\"", "\"");
         String[] message = { String.valueOf(defaultReceiver), String.valueOf(defaultLpref), payload, String.valueOf(defaultAccount) };
         
         SiaCommand cmd = new SiaCommand(message);
         synchronized (siaCommands) {
            siaCommands.add(cmd);
         }
         ioWriteInternal("message.queue.length", getMessageCount());
         
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - added sia message: " + cmd.toString());
         }
      } else if (name.equalsIgnoreCase("message.queue") && value.equalsIgnoreCase("clear")) {
         clearCommandsList();
         ioWriteInternal("message.queue.length", getMessageCount());
      }
   }

   /**
    * Returns the number of commands currently in the list
    */
   public String getMessageCount() {
      synchronized (siaCommands) {
         return String.valueOf(siaCommands.size());
      }
   }

   /**
    * Clears all commands from the list
    * Use with caution as this permanently removes all queued commands
    */
   public void clearCommandsList() {
      synchronized (siaCommands) {
         siaCommands.clear();
      }
   }

    /**
     * Pops and returns the first command from the list.
     * @return The first SiaCommand, or null if the list is empty.
     * */
   public SiaCommand popFirstCommand() {
      synchronized (siaCommands) {
         if (!siaCommands.isEmpty()) {
            return siaCommands.remove(0);
         }
         return null;
      }
   }

   // Sends a NULL heartbeat message
   private void sendHeartbeatNull() {
      String seq = String.format("%04d", sequenceNumber++);
      if (sequenceNumber > 9999)
         sequenceNumber = 1;
      String nullMessage = buildNull(seq, defaultReceiver, defaultLpref, defaultAccount);
      if (nullMessage == null) {
         raldabex.errorLog(getName() + " - heartbeat not sent: message could not be built");
         return;
      }
      sendMessageAndWaitResponse(nullMessage, "heartbeat");
   }

   // Sends the first queued command, if any
   private void checkAndSendPendingCommands() {
      SiaCommand cmd = popFirstCommand();
      if (cmd != null) {
         String seq = String.format("%04d", sequenceNumber++);
         if (sequenceNumber > 9999)
            sequenceNumber = 1;
         String prefix = encryption ? "*SIA-DCS" : "SIA-DCS";
         String siaMessage = buildSiaMessage(prefix, seq, cmd.rcv, cmd.lpref, cmd.account, cmd.payload);
         if (siaMessage == null) {
            raldabex.errorLog(getName() + " - command dropped: message could not be built: " + cmd.toString());
            ioWriteInternal("message.queue.length", getMessageCount());
            return;
         }
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - SIA message to send: " + siaMessage);
         }
         boolean sent = sendMessageAndWaitResponse(siaMessage, "command");
         if (sent) {
            // Message sent successfully
            ioWriteInternal("last.message.sent", siaMessage);
            ioWriteInternal("message.queue.length", getMessageCount());
         } else {
            // Connection/send failed - keep command in queue for retry
            synchronized (siaCommands) {
               siaCommands.add(0, cmd); // Put back at front of queue
            }
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - command send error: connection failed");
            }
         }
      }
   }

   /**
    * Shared method to handle sending a message and waiting for response, with
    * full error handling and trace logging.
    * Returns true if successful, false if failed.
    */
   private boolean sendMessageAndWaitResponse(String message, String messageType) {
      Socket socket = null;
      OutputStreamWriter out = null;
      InputStreamReader is = null;
      try {
         socket = new Socket(host, port);
         socket.setSoTimeout(3000); // 3000 msec timeout
         out = new OutputStreamWriter(socket.getOutputStream(), "US-ASCII");
         out.write(message);
         out.flush();
         
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - sent " + messageType + ": " + message.trim());
         }
         
         // Give the server a moment to process and respond
         try {
            Thread.sleep(50); // 50ms delay
         } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
         }
         
         // Check socket state before trying to read
         if (socket.isClosed()) {
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - ERROR: socket closed before attempting to read response");
            }
            return false;
         }
         
         if (socket.isInputShutdown()) {
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - ERROR: socket input shutdown before attempting to read");
            }
            return false;
         }
         
         is = new InputStreamReader(socket.getInputStream(), "US-ASCII");
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         int ch;
         
         // Read response with timeout protection
         long startTime = System.currentTimeMillis();
         int bytesRead = 0;
         while ((ch = readOrEnd(is)) != -1) {
            // Check for timeout (1 second max)
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > 1000) {
               if (Configuration.verboseLog) {
                  raldabex.messageLog(getName() + " - response timeout for " + messageType + 
                     " after " + elapsed + "ms, bytes read: " + bytesRead);
               }
               break;
            }
            buffer.write(ch);
            bytesRead++;
            if (ch == '\r') {
               break;
            }
            if (buffer.size() > 1024) { // 1KB max
               if (Configuration.verboseLog) {
                  raldabex.errorLog(getName() + " - ERROR: response too large for " + messageType + ", stopping at " + buffer.size() + " bytes");
               }
               break;
            }
         }
         
         byte[] rawBytes = buffer.toByteArray();
         if (rawBytes.length > 0) {
            String rawString = new String(rawBytes, "US-ASCII").trim();
            ioWriteInternal("received.raw", rawString);
            
            // Update timestamp.seconds.elapsed only when we actually receive something
            if (lastMessageTimestamp == 0) {
               lastMessageTimestamp = Instant.now().getEpochSecond();
            } else {
               long now = Instant.now().getEpochSecond();
               long diff = now - lastMessageTimestamp;
               ioWriteInternal("timestamp.seconds.elapsed", String.valueOf(diff));
               lastMessageTimestamp = now;
            }
            
            processResponse(rawString, messageType);
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - received response for " + messageType + ": " + rawString);
            }
            return true;
         } else {
            // No response received - not treated as error
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - no response data received for " + messageType);
            }
            return true;
         }
         
      } catch (SocketTimeoutException e) {
         // No response is not treated as error
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - no response received for " + messageType + " (timeout: " + e.getMessage() + ")");
         }
         return true;
      } catch (IOException e) {
         if (Configuration.verboseLog) {
            raldabex.errorLog(getName() + " - IOException for " + messageType + ": " + 
               e.getClass().getSimpleName() + " - " + e.getMessage());
            if (socket != null) {
               raldabex.errorLog(getName() + " - Socket state on error - " +
                  "closed: " + socket.isClosed() + ", " +
                  "connected: " + socket.isConnected());
            }
         }
         return false;
      } catch (Exception e) {
         if (Configuration.verboseLog) {
            raldabex.errorLog(getName() + " - error sending " + messageType + ": " + 
               e.getClass().getSimpleName() + " - " + e.getMessage());
            e.printStackTrace();
         }
         return false;
      } finally {
         // Close streams first, then socket
         if (is != null) {
            try { 
               is.close(); 
               if (Configuration.verboseLog) {
                  raldabex.messageLog(getName() + " - InputStreamReader closed for " + messageType);
               }
            } catch (IOException e) {
               if (Configuration.verboseLog) {
                  raldabex.errorLog(getName() + " - error closing InputStreamReader: " + e.getMessage());
               }
            }
         }
         if (out != null) {
            try { 
               out.close(); 
               if (Configuration.verboseLog) {
                  raldabex.messageLog(getName() + " - OutputStreamWriter closed for " + messageType);
               }
            } catch (IOException e) {
               if (Configuration.verboseLog) {
                  raldabex.errorLog(getName() + " - error closing OutputStreamWriter: " + e.getMessage());
               }
            }
         }
         if (socket != null) {
            try { 
               if (!socket.isClosed()) {
                  socket.close(); 
               } else {
                  if (Configuration.verboseLog) {
                     raldabex.messageLog(getName() + " - socket was already closed for " + messageType);
                  }
               }
            } catch (IOException e) {
               if (Configuration.verboseLog) {
                  raldabex.errorLog(getName() + " - error closing socket: " + e.getMessage());
               }
            }
         }
      }
   }

   // Reads one character; a read timeout is treated as end of response
   private static int readOrEnd(InputStreamReader is) throws IOException {
      try {
         return is.read();
      } catch (SocketTimeoutException e) {
         return -1;
      }
   }

   /**
    * Processes the received response string, performing CRC validation,
    * optional decryption,
    * SIA message parsing, and datapoint writes. Handles and logs all errors.
    */
   private void processResponse(String rawString, String messageType) {
      try {
         // ---1. Message Structure Offsets (all 0-based, after trimming) ---
         // - [0:4] CRC (4 bytes, hex, ASCII)
         // - [4:8] Length (4 bytes, hex, ASCII)
         // - [8:8+N] Message (N bytes, includes quotes, may be encrypted)
         // - [8+N:8+N+1] Optional trailing \r
         int expectedTotalLength = 8; // CRC(4) + LEN(4) before message
         int messageStart = 8;
         String message;
         if (rawString.length() < expectedTotalLength + 1) {
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - response too short for CRC+LEN");
            }
            return;
         }
         
         // Extract CRC (4 bytes, hex, ASCII)
         String crcHex = rawString.substring(0, 4);
         
         // Extract and validate length (4 bytes, hex, ASCII)
         String lenHex = rawString.substring(4, 8);
         int declaredLength;
         try {
            declaredLength = Integer.parseInt(lenHex, 16);
         } catch (NumberFormatException e) {
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - invalid length format: " + lenHex);
            }
            return;
         }
         
         // Extract message and handle trailing \r if present
         message = rawString.substring(messageStart);
         if (message.endsWith("\r")) {
            message = message.substring(0, message.length() - 1);
         }
         
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - length info - declared:" + declaredLength + ", actual:" + message.length());
            raldabex.messageLog(getName() + " - message: " + message);
         }
         
         // --- 2. CRC Calculation ---
         int firstQuote = rawString.indexOf('"');
         if (firstQuote == -1) {
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - malformed message: opening quote missing");
            }
            return;
         }
         String crcPayload = rawString.substring(firstQuote);
         byte[] crcBytes = crcPayload.getBytes("US-ASCII");
         int crcCalc = calculateCRC(crcBytes);
         ioWriteInternal("received.crc", crcHex.toLowerCase());
         ioWriteInternal("received.crc.calculated", String.format("%04x", crcCalc));
         if (!String.format("%04x", crcCalc).equals(crcHex.toLowerCase())) {
            // CRC mismatch: flag it in a datapoint, no error log
            ioWriteInternal("received.crc.error", "1");
            return;
         }
         ioWriteInternal("received.crc.error", "0");
         
         // --- 3. Decryption (optional) ---
         if (encryption) {
            message = decryptMessage(message);
            if (message == null)
               return;
         }
         
         // --- 4. SIA Message Parsing ---
         SiaMessage siaMessage = parseSiaMessage(message);
         
         // --- 5. Data Point Writing ---
         writeAllDatapoints(siaMessage);
         
      } catch (Exception e) {
         if (Configuration.verboseLog) {
            raldabex.errorLog(getName() + " - error processing response: " + e.getMessage());
         }
      }
   }

   /**
    * Decrypts the payload between square brackets in a SIA message.
    * Replaces the encrypted part with cleartext, updates internal datapoint.
    * 
    * @param message The full SIA message string (may contain encrypted portion)
    * @return The message with decrypted payload, or null if decryption failed
    */
   private String decryptMessage(String message) {
      try {
         int openBracket = message.indexOf('[');
         if (openBracket == -1) {
            if (Configuration.verboseLog) {
               raldabex.errorLog(getName() + " - decryption error: missing [ delimiter in encrypted message");
            }
            return null;
         }
         int closeBracket = message.indexOf(']', openBracket);
         String encryptedHex;
         int endIndex;
         if (closeBracket != -1) {
            // Well-formed: both brackets present
            encryptedHex = message.substring(openBracket + 1, closeBracket);
            endIndex = closeBracket;
         } else {
            // Missing closing bracket - decrypt till end of message
            encryptedHex = message.substring(openBracket + 1);
            endIndex = message.length();
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - missing closing ] – decrypted till end");
            }
         }
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - encryption type: " + encryptiontype);
         }
         String decrypted = decryptSiaMessage(encryptedHex, secret, encryptiontype);
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - decrypted payload: " + decrypted);
         }
         String result = message.substring(0, openBracket + 1) + decrypted + message.substring(endIndex);
         ioWriteInternal("received.decrypted.message", result);
         return result;
      } catch (Exception e) {
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - decryption error: " + e.getMessage().toLowerCase());
         }
         return null;
      }
   }

    // Format: HH:mm:ss,MM-DD-YYYY
   private static final Pattern TIMESTAMP_PATTERN = Pattern
         .compile("^\\d{2}:\\d{2}:\\d{2},\\d{2}-\\d{2}-\\d{4}$");

   private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy");

   /**
    * Decrypts a SIA message based on the specified encryption type and secret.
    * Validates and extracts the timestamp, then returns the message with
    * timestamp appended using '_'.
    *
    * @param encryptedHex The encrypted message as a hex string
    * @param secret       The secret key in hex format
    * @param type         The encryption type: "aes-256", otherwise aes-128 is used
    * @return The decrypted message as a string
    * @throws Exception if decryption fails or parameters are invalid
    */
   private String decryptSiaMessage(String encryptedHex, String secret, String type) throws Exception {

      // Determine key size in bytes (256 bits = 32 bytes, 128 bits = 16 bytes)
      final int keySize = type.equalsIgnoreCase("aes-256") ? 32 : 16;

      // Convert hex secret to byte array
      byte[] fullKeyBytes = hexStringToByteArray(secret);
      if (fullKeyBytes.length < keySize) {
         throw new IllegalArgumentException(
               "Secret key too short. Expected at least " + keySize + " bytes, got " + fullKeyBytes.length);
      }

      // Truncate secret to required key size
      byte[] keyBytes = Arrays.copyOf(fullKeyBytes, keySize);

      // Convert encrypted hex message to byte array
      byte[] encryptedBytes = hexStringToByteArray(encryptedHex);
      if (Configuration.verboseLog) {
         raldabex.messageLog(getName() + " - decrypt - encrypted bytes length: " + String.valueOf(encryptedBytes.length));
         raldabex.messageLog(getName() + " - decrypt - secret key bytes length: " + String.valueOf(keyBytes.length));
      }
      // Create IV (16 bytes of zeros)
      byte[] iv = new byte[16];

      // Initialize cipher
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));

      // Decrypt the message
      byte[] decrypted = cipher.doFinal(encryptedBytes);
      String fullDecrypted = new String(decrypted, StandardCharsets.US_ASCII).trim();

      if (Configuration.verboseLog) {
         raldabex.messageLog(getName() + " - decrypt - full decrypted hex: " + byteArrayToHexString(decrypted));
         raldabex.messageLog(getName() + " - decrypt - full decrypted string: " + fullDecrypted);
      }
      // Extract and validate timestamp
      String timestamp = "";
      try {
         String[] spl = fullDecrypted.split("\\_");
         timestamp = spl[spl.length - 1];
         if (!TIMESTAMP_PATTERN.matcher(timestamp).matches()) {
            timestamp = "";
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - decrypt - timestamp parsing error");
            }
         }
         try {
            LocalDateTime.parse(timestamp, FORMATTER);
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - decrypt - timestamp: " + timestamp);
            }
         } catch (DateTimeParseException e) {
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - decrypt - timestamp parsing error");
            }
            // Continue without timestamp
         }
      } catch (Exception e) {
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - decrypt - timestamp missing");
         }
         // Timestamp remains empty
      }

      // Check for ] later in string or apply remove random padding rules
      int endIndex = -1;

      // Check for ] later in string
      if (!fullDecrypted.contains("]")) {
         // if no terminator found, check on non-printable characters (ASCII 0x20–0x7E)
         for (int i = Math.max(fullDecrypted.indexOf('|'), 0); i < fullDecrypted.length(); i++) {
            char c = fullDecrypted.charAt(i);
            if (c < 0x20 || c > 0x7E) {
               endIndex = i;
               if (Configuration.verboseLog) {
                  raldabex.messageLog(
                        getName() + " - decrypt - found non-printable char position: " + i + " (0x"
                              + Integer.toHexString(c) + ")");
               }
               break;
            }
         }
      } else {
         // search for terminator
         endIndex = fullDecrypted.indexOf("]") + 1;
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - decrypt - terminator found at position: " + (endIndex - 1));
         }
      }

      // Truncate message
      String result;
      if (endIndex > 0) {
         result = fullDecrypted.substring(0, endIndex);
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - decrypt - truncated at " + String.valueOf(endIndex));
         }
      } else {
         result = fullDecrypted;
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - decrypt - no truncation applied");
         }
      }

      if (Configuration.verboseLog) {
         raldabex.messageLog(getName() + " - decrypt - result of decryption: " + result);
      }
      // Append timestamp with '_'
      if (!timestamp.isEmpty()) {
         return result + "_" + timestamp;
      }

      return result;
   }

   /**
    * Encrypts a cleartext SIA message with padding, IV, and AES encryption.
    *
    * @param clearText The cleartext input (e.g., "\"type\"sequenceLreceiver[content]")
    * @param secret The hex-encoded secret (e.g., "A1B2C3D4" or "00112233445566778899AABBCCDDEEFF")
    * @param type The encryption type ("aes-256" for 32-byte key, otherwise 16-byte key)
    * @return The encrypted hex string with cleartext prefix (e.g., "*SIA-DCS0001L0#1234[A1B2...")
    * @throws Exception if encryption, padding, or invalid input occurs, including cases where the input contains non-printable non-ASCII characters, or '|' in "*ACK" messages
    */
   private String encryptSiaMessage(String clearText, String secret, String type) throws Exception {

      // Determine key size
      final int keySize = type.equalsIgnoreCase("aes-256") ? 32 : 16;

      // Convert and truncate secret
      byte[] fullKeyBytes = hexStringToByteArray(secret);
      if (fullKeyBytes.length < keySize) {
         throw new IllegalArgumentException("Secret key too short. Expected at least " + keySize + " bytes, got " + fullKeyBytes.length);
      }
      byte[] keyBytes = Arrays.copyOf(fullKeyBytes, keySize);

      // Parse cleartext into prefix and content
      int bracketIndex = clearText.indexOf('[');
      if (bracketIndex == -1) {
         throw new IllegalArgumentException("Cleartext must contain an opening bracket '['");
      }
      String prefix = clearText.substring(0, bracketIndex);
      String data = clearText.substring(bracketIndex + 1);

      // Check for invalid input: non-printable non-ASCII characters,
      // or '|' when clearText starts with "*ACK"
      boolean isAck = clearText.startsWith("\"*ACK\"");
      if ((isAck && data.contains("|")) || data.matches(".*[^\\x20-\\x7E].*")) {
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - encrypt - input contains invalid characters or pre-inserted padding: " + data);
         }
         throw new IllegalArgumentException("Input must not contain '|' or non-ASCII characters");
      }

      // Add padding start marker as '|'
      data = "|" + data;

      // Store pre-pad data for logging
      String prePadData = data;
      byte[] dataBytes = data.getBytes(StandardCharsets.US_ASCII);

      // Calculate padding length to ensure total length is multiple of 16
      int blockSize = 16;
      int dataLength = dataBytes.length; // Includes '|'
      int paddingLength = (blockSize - (dataLength % blockSize)) % blockSize;
      if (dataLength % blockSize == 0) {
         paddingLength = blockSize; // Full block of padding if already aligned
      }

      // Generate random padding, excluding '|', '[', ']'
      byte[] paddingBytes = new byte[paddingLength];
      Random random = new SecureRandom();
      for (int i = 0; i < paddingLength; i++) {
         int value;
         do {
            value = random.nextInt(256);
         } while (value == '|' || value == '[' || value == ']');
         paddingBytes[i] = (byte) value;
      }

      // Combine padding and data
      byte[] bytesToEncrypt = new byte[paddingLength + dataBytes.length];
      System.arraycopy(paddingBytes, 0, bytesToEncrypt, 0, paddingLength);
      System.arraycopy(dataBytes, 0, bytesToEncrypt, paddingLength, dataBytes.length);

      if (Configuration.verboseLog) {
         raldabex.messageLog(getName() + " - encrypt - pre pad data: " + prePadData);
         raldabex.messageLog(getName() + " - encrypt - pre pad data length: " + String.valueOf(prePadData.length()));
         raldabex.messageLog(getName() + " - encrypt - padding added: " + String.valueOf(paddingLength));
         raldabex.messageLog(getName() + " - encrypt - post pad data length: " + bytesToEncrypt.length);
      }

      // Validate padded length
      if (bytesToEncrypt.length % 16 != 0) {
         if (Configuration.verboseLog) {
            raldabex.errorLog(getName() + " - encrypt - padded length is not a multiple of 16: " + bytesToEncrypt.length);
         }
         throw new IllegalStateException("Padded length must be a multiple of 16, got " + bytesToEncrypt.length);
      }

      // Create IV (16 bytes of zeros)
      byte[] iv = new byte[16];

      // Initialize cipher
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));

         // Encrypt
         byte[] encryptedBytes = cipher.doFinal(bytesToEncrypt);
         String encryptedHex = byteArrayToHexString(encryptedBytes);
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - encrypt - encryption result hex: " + encryptedHex);
         }
         // Return prefix + opening bracket + encrypted payload
         return prefix + "[" + encryptedHex;
      } catch (Exception e) {
         if (Configuration.verboseLog) {
            raldabex.errorLog(getName() + " - encrypt - encryption failed: " + e.getMessage());
         }
         throw new Exception("Encryption failed: " + e.getMessage(), e);
      }
   }

   /**
    * Converts a byte array to hex string
    */
   private static String byteArrayToHexString(byte[] bytes) {
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
         sb.append(String.format("%02X", b));
      }
      return sb.toString();
   }

   private static byte[] hexStringToByteArray(String s) {
      int len = s.length();
      if (len % 2 != 0) throw new IllegalArgumentException("Invalid hex string length");
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
         int hi = Character.digit(s.charAt(i), 16);
         int lo = Character.digit(s.charAt(i + 1), 16);
         if (hi == -1 || lo == -1) {
            throw new IllegalArgumentException("Invalid hex characters");
         }
         data[i / 2] = (byte) ((hi << 4) + lo);
      }
      return data;
   }

   /**
    * Parses a SIA DC-09 message string into a SiaMessage DTO.
    * Always sets the system timestamp (GMT) and is error-tolerant.
    * @param message The SIA message string (e.g.,
    *                "\"SIA-DCS\"0083L0#RALDABEX[#RALDABEX|/ITC33/3489]_00:23:19,08-01-2025")
    * @return The parsed SiaMessage DTO
    */
   private SiaMessage parseSiaMessage(String message) {
      SiaMessage siaMessage = new SiaMessage();
      // Always set system timestamp (GMT)
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,dd-MM-yyyy");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      siaMessage.systemTimestamp = sdf.format(new Date());

      try {
         // Parse message type (quoted string)
         if (message.startsWith("\"SIA-DCS\"")) {
            siaMessage.messageType = "SIA-DCS";
         } else if (message.startsWith("\"ADM-CID\"")) {
            siaMessage.messageType = "ADM-CID";
         }

         int typeEnd = message.indexOf('"', 1);
         // Parse sequence (4 digits after typeEnd)
         if (typeEnd != -1 && message.length() > typeEnd + 4) {
            siaMessage.sequence = message.substring(typeEnd + 1, typeEnd + 5);
         }

         // Parse receiver (after 'R')
         int idxR = message.indexOf('R', typeEnd); // Start search after the closing quote
         if (idxR != -1 && idxR + 1 < message.length()) {
            int i = idxR + 1;
            while (i < message.length() && Character.isDigit(message.charAt(i))) {
               i++;
            }
            siaMessage.receiver = message.substring(idxR + 1, i);
         } else {
            siaMessage.receiver = null;
         }

         // Parse line reference (digits after 'L')
         int idxL = message.indexOf('L', typeEnd); // Start search after the closing quote
         if (idxL != -1 && idxL + 1 < message.length()) {
            int i = idxL + 1;
            while (i < message.length() && Character.isDigit(message.charAt(i))) {
               i++;
            }
            siaMessage.lineReference = message.substring(idxL + 1, i);
         }

         // Parse account (between # and first [)
         int hashIndex = message.indexOf('#');
         if (hashIndex != -1) {
            int firstBracket = message.indexOf('[', hashIndex);
            if (firstBracket != -1) {
               siaMessage.account = message.substring(hashIndex + 1, firstBracket);
               // Parse all [ ... ] sections
               parseBracketSections(message, firstBracket, siaMessage);
            }
         }

         // Parse event timestamp (after last _)
         int underscoreIndex = message.lastIndexOf('_');
         if (underscoreIndex != -1) {
            String timestamp = message.substring(underscoreIndex + 1);
            // Remove any trailing \r or \n
            timestamp = timestamp.replace("\r", "").replace("\n", "").trim();
            siaMessage.eventTimestamp = timestamp;
         }
      } catch (Exception ex) {
         if (Configuration.verboseLog) {
            raldabex.errorLog(getName() + " - parse error: " + ex.toString());
         }
      }
      return siaMessage;
   }

   /**
    * Parses all [ ... ] sections in the message, setting the event field in siaMessage.
    */
   private void parseBracketSections(String message, int startIndex, SiaMessage siaMessage) {
      int currentIndex = startIndex;
      int bracketStart = 0;
      int bracketEnd = 0;
      while (currentIndex < message.length()) {
         bracketStart = message.indexOf('[', currentIndex);
         if (bracketStart == -1) break;
         bracketEnd = message.indexOf(']', bracketStart);
         if (bracketEnd == -1) break;
         String bracketContent = message.substring(bracketStart + 1, bracketEnd);
         // If bracket contains '|', split into fields
         if (bracketContent.contains("|")) {
            String[] parts = bracketContent.split("\\|", 3); 
            if (parts.length == 2) { 
               siaMessage.event = (parts[1] != null && !parts[1].isEmpty()) ? parts[1] : "";
            } else if (parts.length == 3) { 
               siaMessage.event = (parts[2] != null && !parts[2].isEmpty()) ? parts[2] : "";
            } 
         }
         currentIndex = bracketEnd + 1;
      }
   }

   private void writeAllDatapoints(SiaMessage siaMessage) {
      ioWriteInternal("received.account", siaMessage.account != null ? siaMessage.account.toLowerCase() : "");
      ioWriteInternal("received.seq", siaMessage.sequence != null ? siaMessage.sequence.toLowerCase() : "");
      ioWriteInternal("received.timestamp", siaMessage.eventTimestamp != null ? siaMessage.eventTimestamp.toLowerCase() : "");
      ioWriteInternal("received.event", siaMessage.event != null ? siaMessage.event : "");
   }

   // CRC-16 calculation (bitwise, polynomial 0xA001)
   private static int calculateCRC(byte[] bytes) {
      int crc = 0;
      for (byte b : bytes) {
         crc = calcCrcByte(crc, b & 0xFF);
      }
      return crc & 0xFFFF;
   }

   private static int calcCrcByte(int currentCrc, int byteValue) {
      int temp = byteValue;
      for (int i = 0; i < 8; i++) {
         if(((temp ^ currentCrc) & 0x01) == 1) {
            currentCrc =  (currentCrc >> 1) ^ 0xA001;
         } else {
            currentCrc = currentCrc >> 1;
         }
         temp =  temp >> 1;
      }
      return currentCrc;
   }

   // Build NULL message
   private String buildNull(String seq, String rcv, String lpref, String acct) {
      if (encryption) {
         return buildSiaMessage("*NULL", seq, rcv, lpref, acct, "");
      } else {
         return buildSiaMessage("NULL", seq, rcv, lpref, acct, "");
      }
   }

   public String buildSiaMessage(String messageType, String seq, String rcv, String lpref, String account, String payload) {
      try {
        String content;
         if (messageType.equalsIgnoreCase("NULL") || messageType.equalsIgnoreCase("*NULL")) {
            content = String.format("#%s[]", account);
         } else {
            content = String.format("#%s[#%s|%s]", account, account, payload);
         }
         // 00:23:19,08-01-2025
         ZonedDateTime nowGmt = ZonedDateTime.now(ZoneOffset.UTC);
         String currentTimestamp = "_" + nowGmt.format(DateTimeFormatter.ofPattern("HH:mm:ss,MM-dd-yyyy"));
         content += currentTimestamp;

         String coreMessage;
         if (rcv == null || rcv.equals("")) {
            coreMessage = String.format("\"%s\"%sL%s%s", messageType, seq, lpref, content);
         } else {
            coreMessage = String.format("\"%s\"%sR%sL%s%s", messageType, seq, rcv, lpref, content);
         }
         if (encryption && !messageType.equalsIgnoreCase("NAK")) {
            String finalBody = encryptSiaMessage(coreMessage, secret, encryptiontype);
            byte[] bodyBytes = finalBody.getBytes("US-ASCII");
         
            int len = finalBody.length();

            String lenStr = String.format("%04X", len);
            int crc = calculateCRC(bodyBytes);
            String crcStr = String.format("%04X", crc);
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - build sia message - final message: "+ crcStr + lenStr + finalBody);
            }
            return "\n" + crcStr + lenStr + finalBody + "\r";
         } else { // no encryption 
            String finalBody = coreMessage;
            byte[] bodyBytes = finalBody.getBytes("US-ASCII");
            
            int len = finalBody.length();
      
            String lenStr = String.format("%04X", len);
            int crc = calculateCRC(bodyBytes);
            String crcStr = String.format("%04X", crc);
            if (Configuration.verboseLog) {
               raldabex.messageLog(getName() + " - build sia message - final message: "+ crcStr + lenStr + finalBody);
            }
            return "\n" + crcStr + lenStr + finalBody + "\r";
         }
      } catch (Exception e) {
         if (Configuration.verboseLog) {
            raldabex.messageLog(getName() + " - build sia message - error: "+ e.getMessage());
         }
         return null;
      }
   }
}
