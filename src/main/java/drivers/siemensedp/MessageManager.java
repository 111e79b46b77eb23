/*
 * Converts between hex-string frames and MessageFrameV2 objects, keeping no state of its own.
 * parseMessageFrame walks a received hex string field by field, checks the protocol id, layout
 * version and CRC, and fills a new frame. createMessageFrame builds an outgoing frame from caller
 * values, computes its CRC and pads it to a multiple of 16 bytes. The remaining methods are
 * wrappers that fix the major and minor function codes before calling createMessageFrame.
 */
package drivers.siemensedp;

import com.raldabex.Configuration;
import com.raldabex.raldabex;

import java.io.IOException;

public abstract class MessageManager {
    /**
     * Expects hex text, two characters per byte, starting with the two-byte length prefix. Each
     * field is cut from the front of remainingMessage and the rest is kept, so each cut size must
     * equal that field's width in MessageFrameV2. A string too short for any field throws
     * StringIndexOutOfBoundsException from substring rather than IOException.
     */
    public static MessageFrameV2 parseMessageFrame(String message) throws IOException {
        if(Configuration.verboseLog){
            raldabex.messageLog("SiemensEdp: Parsing message frame: 0x" + message);
        }
        MessageFrameV2 frame = new MessageFrameV2();

        //NOTE the order is important!
        String msgFrameLength = message.substring(0, 4);
        String remainingMessage = message.substring(4, message.length());
        if(Configuration.verboseLog){
            raldabex.messageLog("SiemensEdp: [Frame info] Total message frame length: 0x" + msgFrameLength + ", " + Driver.bytesToUnsignedInteger(Driver.hexStringToByteArray(msgFrameLength)));
        }

        String msgProtocolId = remainingMessage.substring(0, 2);
        // The check compares against the new frame's own defaults, so the values set in
        // MessageFrameV2 decide what is accepted.
        if(Driver.bytesToUnsignedShort(Driver.hexStringToByteArray(msgProtocolId)) != frame.getProtocolId()){
            throw new IOException("Wrong frame protocol id: " + msgProtocolId);
        }
        remainingMessage = remainingMessage.substring(2, remainingMessage.length());

        String msgFrameLayoutVersion = remainingMessage.substring(0, 2);
        if(Driver.bytesToUnsignedShort(Driver.hexStringToByteArray(msgFrameLayoutVersion)) != frame.getFrameLayoutVersion()){
            throw new IOException("Wrong frame layout version: " + msgFrameLayoutVersion);
        }
        remainingMessage = remainingMessage.substring(2, remainingMessage.length());

        String msgProtocolFlags = remainingMessage.substring(0, 2);
        frame.setProtocolFlags((byte)Driver.bytesToUnsignedShort(Driver.hexStringToByteArray(msgProtocolFlags)));
        remainingMessage = remainingMessage.substring(2, remainingMessage.length());

        // Four-byte fields take 2*4 hex characters and are stored as received, without any change
        // of byte order.
        String msgSequenceNumber = remainingMessage.substring(0, 2*4);
        frame.setSequenceNumber(Driver.hexStringToByteArray(msgSequenceNumber));
        remainingMessage = remainingMessage.substring(2*4, remainingMessage.length());

        String msgSourceId = remainingMessage.substring(0, 2*4);
        frame.setSourceId(Driver.hexStringToByteArray(msgSourceId));
        remainingMessage = remainingMessage.substring(2*4, remainingMessage.length());

        String msgDestinationId = remainingMessage.substring(0, 2*4);
        frame.setDestinationId(Driver.hexStringToByteArray(msgDestinationId));
        remainingMessage = remainingMessage.substring(2*4, remainingMessage.length());

        String msgMajorFunctionCode = remainingMessage.substring(0, 2);
        frame.setMajorFunctionCode((byte)Driver.bytesToUnsignedShort(Driver.hexStringToByteArray(msgMajorFunctionCode)));
        remainingMessage = remainingMessage.substring(2, remainingMessage.length());

        String msgMinorFunctionCode = remainingMessage.substring(0, 2);
        frame.setMinorFunctionCode((byte)Driver.bytesToUnsignedShort(Driver.hexStringToByteArray(msgMinorFunctionCode)));
        remainingMessage = remainingMessage.substring(2, remainingMessage.length());

        String msgCrcCheckSum = remainingMessage.substring(0,2*2);
        remainingMessage = remainingMessage.substring(2*2, remainingMessage.length());
        String msgForCrc = message.substring(4, message.length()); //Take anything except the frame length, which is not part of the crc
        // The CRC input runs from the protocol id to the end of the message, so it includes the
        // received CRC hex, the payload and any bytes after the payload.
        byte[] computedCrc = CRC.edp_calc_crc(msgForCrc, (short)2);
        // The comparison is done as text with equalsIgnoreCase, so upper- and lower-case hex both
        // match. A mismatch throws before the data length and data are read.
        if(!msgCrcCheckSum.equalsIgnoreCase(Driver.bytesToHex(computedCrc))){
            if(Configuration.verboseLog){
                raldabex.messageLog("SiemensEdp: [Frame info] Invalid Crc checksum: 0x" + msgCrcCheckSum + " supposed to be 0x" + Driver.bytesToHex(computedCrc));
            }
            throw new IOException("Not valid CRC Checksum");
        }
        frame.setCrcCheckSum(Driver.hexStringToByteArray(msgCrcCheckSum));

        String msgDataLength = remainingMessage.substring(0,2*2);
        frame.setDataLength(Driver.hexStringToByteArray(msgDataLength));
        remainingMessage = remainingMessage.substring(2*2, remainingMessage.length());

        // The data length is decoded with Driver.bytesToUnsignedInteger and doubled into hex
        // characters, so 8 bytes take 16 characters. Anything after the data, such as padding,
        // stays in remainingMessage and is ignored.
        String msgData = remainingMessage.substring(0,Driver.bytesToUnsignedInteger(frame.getDataLength())*2);
        frame.setData(Driver.hexStringToByteArray(msgData));
        remainingMessage = remainingMessage.substring(Driver.bytesToUnsignedInteger(frame.getDataLength())*2, remainingMessage.length());

        if (Configuration.verboseLog) {
            frame.printInfo();
        }
        return frame;
    }

    /**
     * totalLength counts bytes as each field is set, leaving out the length prefix, and is used
     * only to size the padding. The fixed fields add up to 21, plus the data length.
     */
    public static MessageFrameV2 createMessageFrame(byte protocolFlags, byte[] sequenceNumber, byte[] sourceId, byte[] destinationId,
                                                      byte majorFunctionCode, byte minorFunctionCode, byte[] data) throws IOException {
        MessageFrameV2 frame = new MessageFrameV2();

        // protocol id and layout version
        int totalLength = 2;

        frame.setProtocolFlags(protocolFlags);
        totalLength += 1;
        frame.setSequenceNumber(sequenceNumber);
        totalLength += 4;
        frame.setSourceId(sourceId);
        totalLength += 4;
        frame.setDestinationId(destinationId);
        totalLength += 4;
        frame.setMajorFunctionCode(majorFunctionCode);
        totalLength += 1;
        frame.setMinorFunctionCode(minorFunctionCode);
        totalLength += 1;

        // The data length is stored in two bytes. A one-byte conversion result goes into the first
        // byte and the second stays zero: 32 data bytes give "20" and the pair 0x20, 0x00. A
        // two-byte result is stored as converted.
        String lengthHexStr = Integer.toHexString(data.length);
        byte[] lengthByte = Driver.hexStringToByteArray(lengthHexStr);
        if(lengthByte.length < 2){
            byte[] paddedArray = new byte[2];
            paddedArray[0] = lengthByte[0];
            lengthByte = paddedArray;
        }
        frame.setDataLength(lengthByte);
        totalLength += 2;
        frame.setData(data);
        totalLength += data.length;

        // This step must run after the data and length are set, because the CRC string reads them.
        // It must also run before setCrcCheckSum, because the string includes the crcCheckSum
        // field, which here is still the constructor's array.
        String crcString = frame.getCrcCheckSumString();
        byte[] res = CRC.edp_calc_crc(crcString, (short)2);
        frame.setCrcCheckSum(res);

        totalLength += 2;

        //create padding if needed to achieve multiple of 16
        if(totalLength % 16 != 0){
            int paddingSize = 16 - totalLength % 16;
            byte[] padding = new byte[paddingSize];
            for(int i = 0; i < padding.length; i++) {
                padding[i] = (byte)0xff;
            }
            frame.setPadding(padding);
            totalLength += paddingSize;
        }

        if (Configuration.verboseLog) {
            frame.printHexString();
            frame.printInfo();
        }
        return frame;
    }

    public static MessageFrameV2 createTcpConnectionEstablishReply(byte protocolFlags, byte[] sequenceNumber, byte[] sourceId,
                                                                     byte[] destinationId, byte[] data) throws IOException {
        // The reply payload must be exactly 8 bytes. Any other size is rejected with IOException
        // before a frame is built.
        final byte DATA_LENGTH = 8;
        if(data.length != DATA_LENGTH){
            if (Configuration.verboseLog) {
                raldabex.messageLog("SiemensEdp: [Tcp connection establish reply] Invalid data length");
            }
            throw new IOException("Invalid tcp connection establish reply data length");
        }

        return MessageManager.createMessageFrame(protocolFlags, sequenceNumber, sourceId, destinationId, (byte)0x01, (byte)0x03, data);
    }

    public static MessageFrameV2 createTcpConnectionPollReply(byte protocolFlags, byte[] sequenceNumber, byte[] sourceId,
                                                                byte[] destinationId, byte[] data) throws IOException {
        // Follows the same 8-byte rule as the establish reply; only the minor code differs, 0x01
        // instead of 0x03.
        final byte DATA_LENGTH = 8;
        if(data.length != DATA_LENGTH){
            if (Configuration.verboseLog) {
                raldabex.messageLog("SiemensEdp: [Tcp poll reply] Invalid data length");
            }
            throw new IOException("Invalid tcp poll reply data length");
        }
        return MessageManager.createMessageFrame(protocolFlags, sequenceNumber, sourceId, destinationId, (byte)0x01, (byte)0x01, data);
    }

    /**
     * Unlike the two replies, neither this method nor the command builders check the payload
     * length, so data of any size goes to createMessageFrame.
     */
    public static MessageFrameV2 createSiaEventAck(byte protocolFlags, byte[] sequenceNumber, byte[] sourceId,
                                                     byte[] destinationId, byte[] data) throws IOException {
        return MessageManager.createMessageFrame(protocolFlags, sequenceNumber, sourceId, destinationId, (byte)0x02, (byte)0x01, data);
    }

    public static MessageFrameV2 createCommand(byte protocolFlags, byte[] sequenceNumber, byte[] sourceId, byte[] destinationId, byte[] data) throws IOException {
        return MessageManager.createMessageFrame(protocolFlags, sequenceNumber, sourceId, destinationId, (byte) 0x04, (byte) 0x00, data);
    }

    /**
     * Differs from createCommand only in using major code 0x0a instead of 0x04.
     */
    public static MessageFrameV2 createXmlCommand(byte protocolFlags, byte[] sequenceNumber, byte[] sourceId, byte[] destinationId, byte[] data) throws IOException {
        return MessageManager.createMessageFrame(protocolFlags, sequenceNumber, sourceId, destinationId, (byte) 0x0a, (byte) 0x00, data);
    }
}
