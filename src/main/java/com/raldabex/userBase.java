package com.raldabex;

// Base of the configuration plug-ins, and the platform's services for user code and drivers
public class userBase {
    public static void messageLog(String message) {
        raldabex.messageLog(message);
    }

    public static void errorLog(String message) {
        raldabex.errorLog(message);
    }

    public static void uiSet(String id, String attr, String value) {
        SystemState.uiSet(id, attr, value);
    }

    public static void uiSet(String session, String id, String attr, String value) {
        SystemState.uiSet(session, id, attr, value);
    }

    public static String uiGet(String id, String attr) {
        return (SystemState.uiGet(id, attr));
    }

    public static String uiGet(String session, String id, String attr) {
        return (SystemState.uiGet(session, id, attr));
    }

    public static String ioGet(String name) {
        return (SystemState.ioGet(name));
    }

    public static String varGet(String name) {
        return (SystemState.varGet(name));
    }

    public static void varSet(String name, String value) {
        SystemState.varSet(name, value);
    }

    // Modbus TCP client (ModbusClient): hostPort is "host:port", addresses as passed; the reply PDU
    // (function code first; an exception reply as [fc|0x80, code]) or null when nothing answers
    public static byte[] modbusReadHoldingRegisters(String hostPort, int unitId, int start, int quantity) {
        return (ModbusClient.request(hostPort, unitId, 3, start, quantity));
    }

    public static byte[] modbusReadInputRegisters(String hostPort, int unitId, int start, int quantity) {
        return (ModbusClient.request(hostPort, unitId, 4, start, quantity));
    }

    public static byte[] modbusWriteSingleCoil(String hostPort, int unitId, int address, boolean on) {
        return (ModbusClient.request(hostPort, unitId, 5, address, on ? 0xFF00 : 0));
    }

    public static byte[] modbusWriteSingleRegister(String hostPort, int unitId, int register, byte[] value) {
        return (ModbusClient.request(hostPort, unitId, 6, register, ((value[0] & 0xFF) << 8) | (value[1] & 0xFF)));
    }
}
