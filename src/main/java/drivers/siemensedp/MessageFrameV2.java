/*
 * Holds one EDP frame as separate header fields plus a payload, and turns them into hex strings,
 * log lines and the bytes sent on the wire. MessageManager fills a frame through the setters,
 * either from a received hex string or from caller values. The protocol id and layout version come
 * only from the field initialisers, since they have no setters. getCrcCheckSumString and
 * getBytesForTransmission emit the fields in the same order. All byte and hex conversions go
 * through Driver's static helpers.
 */
package drivers.siemensedp;

import com.raldabex.Configuration;
import com.raldabex.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MessageFrameV2 {
    /**
     * These two values have no setter. MessageManager.parseMessageFrame rejects any received frame
     * whose first two field bytes differ from them.
     */
    private byte protocolId = 0x45;
    private byte frameLayoutVersion = 0x02;

    private byte protocolFlags;
    /**
     * Each id array defaults to four bytes. The setters store the caller's array itself, with no
     * length check, so an array of another size shifts every later field in the CRC string and in
     * the transmitted bytes.
     */
    private byte[] sequenceNumber = new byte[4]; //uint32
    private byte[] sourceId = new byte[4]; //uint32
    private byte[] destinationId = new byte[4]; //uint32

    private byte majorFunctionCode;
    private byte minorFunctionCode;
    /**
     * Starts as the constructor's two-byte array. createMessageFrame computes the CRC while this
     * field still holds that array, then replaces it with the result.
     */
    private byte[] crcCheckSum = new byte[2];
    private byte[] dataLength = new byte[2];
    private byte[] data;
    private String dataString;

    /**
     * Only createMessageFrame sets this, to round the frame up to a multiple of 16 bytes.
     * printHexString appends it, but getCrcCheckSumString and getBytesForTransmission leave it
     * out.
     */
    private byte[] padding;

    public MessageFrameV2() {
        protocolId = 0x45;
        frameLayoutVersion = 0x02;
        crcCheckSum = new byte[2];
    }

    public byte getProtocolId() {
        return protocolId;
    }

    public byte getFrameLayoutVersion() {
        return frameLayoutVersion;
    }

    public byte getProtocolFlags() {
        return protocolFlags;
    }

    public void setProtocolFlags(byte protocolFlags) {
        this.protocolFlags = protocolFlags;
    }

    public byte[] getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(byte[] sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public byte[] getSourceId() {
        return sourceId;
    }

    public void setSourceId(byte[] sourceId) {
        this.sourceId = sourceId;
    }

    public byte[] getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(byte[] destinationId) {
        this.destinationId = destinationId;
    }

    public byte getMajorFunctionCode() {
        return majorFunctionCode;
    }

    public void setMajorFunctionCode(byte majorFunctionCode) {
        this.majorFunctionCode = majorFunctionCode;
    }

    public byte getMinorFunctionCode() {
        return minorFunctionCode;
    }

    public void setMinorFunctionCode(byte minorFunctionCode) {
        this.minorFunctionCode = minorFunctionCode;
    }

    public byte[] getCrcCheckSum() {
        return crcCheckSum;
    }

    public void setCrcCheckSum(byte[] crcCheckSum) {
        this.crcCheckSum = crcCheckSum;
    }

    public byte[] getDataLength() {
        return this.dataLength;
    }

    public void setDataLength(byte[] dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Also refreshes dataString by decoding the bytes as UTF-8, so the two stay in step unless
     * setDataString is called on its own afterwards. A null array throws NullPointerException from
     * the String constructor.
     */
    public void setData(byte[] data) {
        this.data = data;
        setDataString(new String(data, StandardCharsets.UTF_8));
    }

    public String getDataString() {
        return dataString;
    }

    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    public byte[] getPadding() {
        return padding;
    }

    public void setPadding(byte[] padding) {
        this.padding = padding;
    }

    /**
     * Builds the length prefix from the header size plus dataLength, so the prefix itself and any
     * padding are not counted. For 300 payload bytes the total is 321, hex "141", which gets one
     * leading zero to become "0141". That string is then converted to bytes and passed through
     * Driver.invertEndianessUsingFor.
     */
    public byte[] getFrameLength() {
        // 21 bytes of fixed header fields plus the payload
        int result = 21 + Driver.bytesToUnsignedInteger(dataLength);
        String res = Integer.toHexString(result);
        if (res.length() < 4) {
            res = "0" + res;
        }
        byte[] byteArray = Driver.hexStringToByteArray(res);
        Driver.invertEndianessUsingFor(byteArray);
        return byteArray;
    }

    /**
     * Concatenates the hex of every field from protocol id through data, in wire order, without
     * the length prefix or padding. createMessageFrame feeds this string to CRC.edp_calc_crc. The
     * current crcCheckSum bytes are part of it, so calling this before and after setCrcCheckSum
     * yields different strings.
     */
    public String getCrcCheckSumString() {
        String res = "";
        res += Driver.bytesToHex(new byte[]{protocolId});
        res += Driver.bytesToHex(new byte[]{frameLayoutVersion});
        res += Driver.bytesToHex(new byte[]{protocolFlags});
        res += Driver.bytesToHex(sequenceNumber);
        res += Driver.bytesToHex(sourceId);
        res += Driver.bytesToHex(destinationId);
        res += Driver.bytesToHex(new byte[]{majorFunctionCode});
        res += Driver.bytesToHex(new byte[]{minorFunctionCode});
        res += Driver.bytesToHex(crcCheckSum);
        res += Driver.bytesToHex(dataLength);
        res += Driver.bytesToHex(data);
        if (Configuration.verboseLog) {
            raldabex.messageLog("SiemensEdp: Using hex string for CRC computation: " + res);
        }
        return res;
    }

    /**
     * Writes the length prefix first, then the fields in getCrcCheckSumString order. Single-byte
     * fields go through write(int), which keeps the low eight bits. Padding is not written. The
     * IOException is declared by OutputStream.write(byte[]), and a null array field throws
     * NullPointerException.
     */
    public byte[] getBytesForTransmission() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(getFrameLength());
        baos.write(protocolId);
        baos.write(frameLayoutVersion);
        baos.write(protocolFlags);
        baos.write(sequenceNumber);
        baos.write(sourceId);
        baos.write(destinationId);
        baos.write(majorFunctionCode);
        baos.write(minorFunctionCode);
        baos.write(crcCheckSum);
        baos.write(dataLength);
        baos.write(data);

        byte[] result = baos.toByteArray();
        if (Configuration.verboseLog) {
            raldabex.messageLog("SiemensEdp: Message frame to transmit: 0x" + Driver.bytesToHex(result));
        }
        return result;
    }

    /**
     * Builds the same hex as getCrcCheckSumString, plus padding when present, while counting bytes
     * alongside. The count is 21 for the fixed fields plus data and padding, so a frame padded by
     * createMessageFrame logs a multiple of 16. This log is written whether or not verbose logging
     * is on.
     */
    public String printHexString() {
        String res = "";
        int length = 0;
        res += Driver.bytesToHex(new byte[]{protocolId});
        length++;
        res += Driver.bytesToHex(new byte[]{frameLayoutVersion});
        length++;
        res += Driver.bytesToHex(new byte[]{protocolFlags});
        length++;
        res += Driver.bytesToHex(sequenceNumber);
        length += 4;
        res += Driver.bytesToHex(sourceId);
        length += 4;
        res += Driver.bytesToHex(destinationId);
        length += 4;
        res += Driver.bytesToHex(new byte[]{majorFunctionCode});
        length++;
        res += Driver.bytesToHex(new byte[]{minorFunctionCode});
        length++;
        res += Driver.bytesToHex(crcCheckSum);
        length += 2;
        res += Driver.bytesToHex(dataLength);
        length += 2;
        res += Driver.bytesToHex(data);
        length += data.length;
        if (padding != null) {
            res += Driver.bytesToHex(padding);
            length += padding.length;
        }
        raldabex.messageLog("SiemensEdp: Created message frame: " + res + ", length: " + length);

        return res;
    }

    /**
     * Logs each field as hex and as an unsigned number. One-byte fields use bytesToUnsignedShort,
     * the two-byte CRC and length use bytesToUnsignedInteger, and the four-byte ids use
     * bytesToUnsignedLong, since a uint32 can exceed int range.
     */
    public void printInfo() {
        raldabex.messageLog("SiemensEdp: [Frame info] Protocol Id: 0x" + Driver.bytesToHex(new byte[]{protocolId}) + ", " + Driver.bytesToUnsignedShort(new byte[]{protocolId}));
        raldabex.messageLog("SiemensEdp: [Frame info] Layout version: 0x" + Driver.bytesToHex(new byte[]{frameLayoutVersion}) + ", " + Driver.bytesToUnsignedShort(new byte[]{frameLayoutVersion}));
        raldabex.messageLog("SiemensEdp: [Frame info] Protocol flags: 0x" + Driver.bytesToHex(new byte[]{protocolFlags}) + ", " + Driver.bytesToUnsignedShort(new byte[]{protocolFlags}));
        raldabex.messageLog("SiemensEdp: [Frame info] Sequence number: 0x" + Driver.bytesToHex(sequenceNumber) + ", " + Driver.bytesToUnsignedLong(sequenceNumber));
        raldabex.messageLog("SiemensEdp: [Frame info] Source id: 0x" + Driver.bytesToHex(sourceId) + ", " + Driver.bytesToUnsignedLong(sourceId));
        raldabex.messageLog("SiemensEdp: [Frame info] Destination id: 0x" + Driver.bytesToHex(destinationId) + ", " + Driver.bytesToUnsignedLong(destinationId));
        raldabex.messageLog("SiemensEdp: [Frame info] Major function code: 0x" + Driver.bytesToHex(new byte[]{majorFunctionCode}) + ", " + Driver.bytesToUnsignedShort(new byte[]{majorFunctionCode}));
        raldabex.messageLog("SiemensEdp: [Frame info] Minor function code: 0x" + Driver.bytesToHex(new byte[]{minorFunctionCode}) + ", " + Driver.bytesToUnsignedShort(new byte[]{minorFunctionCode}));
        raldabex.messageLog("SiemensEdp: [Frame info] Crc checksum: 0x" + Driver.bytesToHex(crcCheckSum) + ", " + Driver.bytesToUnsignedInteger(crcCheckSum));
        raldabex.messageLog("SiemensEdp: [Frame info] Data length: 0x" + Driver.bytesToHex(dataLength) + ", " + Driver.bytesToUnsignedInteger(dataLength));
        raldabex.messageLog("SiemensEdp: [Frame info] Data: 0x" + Driver.bytesToHex(data) + ", String format: " + dataString);
    }
}
