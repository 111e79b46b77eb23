/*
 * Sends Modbus requests, one at a time per target. request() finds or creates the client for a
 * "host:port" key in the shared map, builds a five-byte PDU and runs transact() under that
 * client's own lock. Requests to one target are therefore serialized, while different targets can
 * run in parallel.
 */
package com.raldabex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

// Modbus TCP (MBAP) client behind userBase's modbus* members: one connection per "host:port",
// used under its lock, dropped on any error and opened again by the next request.
// A request returns the reply PDU (function code first; an exception reply as [fc|0x80, code]),
// or null when nothing answers.
final class ModbusClient {
    /**
     * Serves as both the connect timeout and the read timeout, in milliseconds, so a silent device
     * fails a request after about this long.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Guarded by its own monitor in request(); nothing removes entries, so there is one client for
     * every distinct key ever requested.
     */
    private static final HashMap<String, ModbusClient> clients = new HashMap<String, ModbusClient>();

    private final String hostPort;
    private Socket socket;
    /**
     * Holds the last id sent, kept within 16 bits.
     */
    private int transactionId = 0;

    private ModbusClient(String hostPort) {
        this.hostPort = hostPort;
    }

    static byte[] request(String hostPort, int unitId, int fc, int address, int value) {
        ModbusClient c;

        synchronized (clients) {
            c = clients.computeIfAbsent(hostPort, ModbusClient::new);
        }

        // Address and value are sent high byte first, and only their low 16 bits are kept: address
        // 0x0102 and value 0x0304 become 01 02 03 04 after the function code.
        byte[] pdu = {(byte) fc, (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value};

        synchronized (c) {
            return (c.transact(unitId, pdu));
        }
    }

    private byte[] transact(int unitId, byte[] pdu) {
        try {
            if (socket == null) {
                // lastIndexOf keeps any earlier colons in the host part; with no colon at all,
                // substring(0, -1) throws and the request returns null.
                int i = hostPort.lastIndexOf(':');
                socket = new Socket();
                socket.connect(new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1))), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
            }

            // Increment and wrap before use, so the id after 65535 is 0.
            int tid = transactionId = (transactionId + 1) & 0xFFFF;
            byte[] frame = new byte[7 + pdu.length];
            frame[0] = (byte) (tid >> 8);
            frame[1] = (byte) tid;
            // The MBAP length counts the unit id plus the PDU, so a five-byte PDU gives 6; bytes 2
            // and 3, the protocol id, stay zero.
            frame[4] = (byte) ((pdu.length + 1) >> 8);
            frame[5] = (byte) (pdu.length + 1);
            frame[6] = (byte) unitId;
            System.arraycopy(pdu, 0, frame, 7, pdu.length);

            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] header = new byte[7];
                in.readFully(header);
                // The length includes the unit id already read in the header, so the reply body is
                // length - 1 bytes; below 2 there would be no function code.
                int length = ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                if (length < 2)
                    throw new java.io.IOException("bad MBAP length " + length);
                byte[] reply = new byte[length - 1];
                in.readFully(reply);
                // a late reply to an earlier (timed out) request is skipped
                if ((((header[0] & 0xFF) << 8) | (header[1] & 0xFF)) == tid)
                    return (reply);
            }
        } catch (Exception e) {
            if (Configuration.verboseLog)
                raldabex.messageLog("modbus " + hostPort + ": " + e);
            // Dropping the socket after any failure keeps the next request from reading a stream
            // left in the middle of a frame.
            close();
            return (null);
        }
    }

    private void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
        }
        socket = null;
    }
}
