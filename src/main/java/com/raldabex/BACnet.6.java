package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class BACnet {

	private boolean logMode = false;

	private boolean logVerboseDumpMode = true;

	private int port;
	// Socket Server
	private DatagramSocket serverSocket;
	private InetSocketAddress broadcastSocketAddress;

	// BACnet client id
	private int deviceId = 590001;

	class deviceCacheElement {
		int instance;
		InetAddress address;
		int apdulength;
		int segmentation;
		int vendorid;
		long timestamp;
		byte[] snet;

		deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength, int segmentation,
				int vendorid) {
			this.instance = instance;
			this.address = address;
			this.snet = (snet == null) ? null : Arrays.copyOf(snet, snet.length);
			this.apdulength = apdulength;
			this.segmentation = segmentation;
			this.vendorid = vendorid;
			timestamp = System.currentTimeMillis();
		}
	}

	class applicationTag {
		int length;
		int type;
		String value;

		applicationTag(int length, int type, String value) {
			this.length = length;
			this.type = type;
			this.value = ((value == null) || ("null".equalsIgnoreCase(value) && type != 7)) ? null : new String(value);
		}

	}

	private byte[] encodeApplicationTag(applicationTag value) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (value.value == null) {
			return new byte[1];
		}

		switch (value.type) {
		// Null
		case 0:
			return new byte[1];
		// Boolean
		case 1:
			if (value.value.equalsIgnoreCase("true") || value.value.equals("1")) {
				return new byte[] { 17 };
			} else if (value.value.equalsIgnoreCase("false") || value.value.equals("0")) {
				return new byte[] { 16 };
			} else {
				throw new Exception("Boolean Application Tag value format error");
			}
		// Unsigned Integer
		case 2:
			try {
				byte[] b = unsignedIntToVariableByteArray(Long.parseLong(value.value));
				bos.write((byte) 0x20 | (byte) b.length);
				bos.write(b);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Unsigned Integer Application Tag value format error");
			}
		// Signed Integer
		case 3:
			try {
				byte[] b = intToVariableByteArray(Integer.parseInt(value.value));
				bos.write((byte) 0x30 | (byte) b.length);
				bos.write(b);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Signed Integer Application Tag value format error");
			}
		// Real Number
		case 4:
			try {
				bos.write(0x44);
				int v = Float.floatToIntBits(Float.parseFloat(value.value));
				bos.write((byte) (v >>> 24));
				bos.write((byte) (v >>> 16));
				bos.write((byte) (v >>> 8));
				bos.write((byte) v);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Real Number Application Tag value format error");
			}
		// Double Precision Number
		case 5:
			try {
				bos.write(0x55);
				bos.write(0x08);
				long v = Double.doubleToLongBits(Double.parseDouble(value.value));
				bos.write((byte) (v >>> 56));
				bos.write((byte) (v >>> 48));
				bos.write((byte) (v >>> 40));
				bos.write((byte) (v >>> 32));
				bos.write((byte) (v >>> 24));
				bos.write((byte) (v >>> 16));
				bos.write((byte) (v >>> 8));
				bos.write((byte) v);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Double Precision Number Application Tag value format error");
			}

		// Octet String
		case 6:
			try {
				byte[] b = new byte[value.value.length() / 2];
				for (int i = 0; i < b.length; i++) {
					b[i] = (byte) Integer.parseInt(value.value.substring(i * 2, (i + 1) * 2), 16);
				}
				byte[] e = encodePrimitiveDataLength(b.length);
				e[0] = (byte) ((int) e[0] | 0x60);
				bos.write(e);
				bos.write(b);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Octet String Application Tag value format error");
			}
		// Character String
		case 7:
			try {
				byte[] b = value.value.getBytes("UTF-8");
				byte[] e = encodePrimitiveDataLength(b.length + 1);
				e[0] = (byte) ((int) e[0] | 0x70);
				bos.write(e);
				bos.write(0x00); // Character set UTF-8
				bos.write(b);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Character String Application Tag value format error");
			}
		// Bit String
		case 8:
			try {
				byte[] b = new byte[value.value.length() / 8 + (value.value.length() % 8 != 0 ? 1 : 0)];
				int stringpos = 0;
				for (int i = 0; i < b.length; i++) {
					for (int j = 0; j < 8 && stringpos < value.value.length(); j++, stringpos++) {
						b[i] <<= 1;
						if (value.value.charAt(stringpos) != '0') {
							b[i] |= 1;
						}
					}
				}
				byte[] e = encodePrimitiveDataLength(b.length + 1);
				e[0] = (byte) ((int) e[0] | 0x80);
				bos.write(e);
				bos.write((byte) (value.value.length() % 8));
				bos.write(b);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Bit String Application Tag value format error");
			}
		// Enumerated
		case 9:
			try {
				byte[] b = unsignedIntToVariableByteArray(Long.parseLong(value.value));
				bos.write((byte) 0x90 | (byte) b.length);
				bos.write(b);
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Enumerated Application Tag value format error");
			}

		// Date
		case 10:
			try {
				bos.write(0xa4);
				String[] sa = value.value.split("[/]");
				if (sa[0].equals("*")) {
					bos.write(0xff);
				} else {
					bos.write((byte) (Integer.parseInt(sa[0]) - 1900));
				}
				if (sa[1].equals("*")) {
					bos.write(0xff);
				} else if (sa[1].equals("odd")) {
					bos.write(0x0d);
				} else if (sa[1].equals("even")) {
					bos.write(0x0e);
				} else {
					bos.write((byte) Integer.parseInt(sa[1]));
				}
				if (sa[2].equals("*")) {
					bos.write(0xff);
				} else if (sa[2].equals("last")) {
					bos.write(0x20);
				} else if (sa[2].equals("odd")) {
					bos.write(0x21);
				} else if (sa[2].equals("even")) {
					bos.write(0x22);
				} else {
					bos.write((byte) Integer.parseInt(sa[2]));
				}
				if (sa.length == 3 || sa[3].equals("*")) {
					bos.write(0xff);
				} else {
					if (sa[3].equalsIgnoreCase("mon")) {
						bos.write(0x01);
					} else if (sa[3].equalsIgnoreCase("tue")) {
						bos.write(0x02);
					} else if (sa[3].equalsIgnoreCase("wed")) {
						bos.write(0x03);
					} else if (sa[3].equalsIgnoreCase("thu")) {
						bos.write(0x04);
					} else if (sa[3].equalsIgnoreCase("fri")) {
						bos.write(0x05);
					} else if (sa[3].equalsIgnoreCase("sat")) {
						bos.write(0x06);
					} else if (sa[3].equalsIgnoreCase("sun")) {
						bos.write(0x07);
					} else {
						bos.write(0xff);
					}
				}
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Date Application Tag value format error");
			}
		// Time
		case 11:
			try {
				bos.write(0xb4);
				String[] sa = value.value.split("[:]");
				if (sa[0].equals("*")) {
					bos.write(0xff);
				} else {
					bos.write((byte) Integer.parseInt(sa[0]));
				}
				if (sa[1].equals("*")) {
					bos.write(0xff);
				} else {
					bos.write((byte) Integer.parseInt(sa[1]));
				}
				int sep = sa[2].indexOf('.');
				if (sep == -1) {
					if (sa[2].equals("*")) {
						bos.write(0xff);
					} else {
						bos.write((byte) Integer.parseInt(sa[2]));
					}
					bos.write(0x00);
				} else {
					if (sa[2].substring(0, sep).equals("*")) {
						bos.write(0xff);
					} else {
						bos.write((byte) Integer.parseInt(sa[2].substring(0, sep)));
					}
					if (sa[2].substring(sep + 1).equals("*")) {
						bos.write(0xff);
					} else {
						bos.write((byte) Integer.parseInt(sa[2].substring(sep + 1)));
					}
				}
				return bos.toByteArray();
			} catch (Exception e) {
				throw new Exception("Time Application Tag value format error");
			}
		// BACnet Object Identifier
		case 12:
			bos.write(0xc4);
			int sep = value.value.indexOf('.');
			bos.write(encodeObjectIdentifierValue(translateObjectType(value.value.substring(0, sep)),
					Integer.parseInt(value.value.substring(sep + 1))));
			return bos.toByteArray();
		default:
			throw new Exception("BACnetObjectIdentifier Tag data type error");
		}
	}

	private byte[] encodeConstructedData(applicationTag[] values) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(0x3e); // Opening Tag

		for (int i = 0; i < values.length; i++) {
			bos.write(encodeApplicationTag(values[i]));
		}

		bos.write(0x3f); // Closing Tag

		return bos.toByteArray();
	}

	private byte[] encodePrimitiveDataLength(long length) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (length < 5) {
			return new byte[] { (byte) (int) length };
		} else if (length <= 253) {
			bos.write((byte) 0x05);
			bos.write((byte) (int) length);
		} else if (length <= 65535) {
			bos.write((byte) 0x05);
			bos.write((byte) 0xfe);
			bos.write((byte) (int) (length >>> 8));
			bos.write((byte) (int) (length));
		} else {
			bos.write((byte) 0x05);
			bos.write((byte) 0xff);
			bos.write((byte) (int) (length >>> 24));
			bos.write((byte) (int) (length >>> 16));
			bos.write((byte) (int) (length >>> 8));
			bos.write((byte) (int) (length));
		}
		return bos.toByteArray();
	}

	private void ioWrite(String name, String value) {
		if (logMode) {
			SystemState.ioWrite(name, value);
		} else {
			SystemState.ioWriteNoLog(name, value);
		}
	}

	private void iAmRequest(InetAddress address) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(0x81); // Type
			bos.write((address == null) ? 11 : 10); // Function - Broadcast or Unicast
			bos.write(0x00); // Message length (Msb)
			bos.write(21); // Message length (Lsb)
			bos.write(1); // NPDU version
			bos.write(0x00); // NPCI data
			bos.write(16); // APDU type=1 (Unconfirmed Request)
			bos.write(0x00); // Service Choice=0 (I-Am)
			bos.write(196); // Application Tag=12 (Object Identifier): device object, instance deviceId
			bos.write(encodeObjectIdentifierValue(8, deviceId));
			bos.write(34); // Max APDU length accepted=1476 (Unsigned, length=2)
			bos.write(5);
			bos.write(196);
			bos.write(145); // Segmentation (Enumerated, length=1)
			bos.write(0);
			bos.write(34); // Vendor ID (Unsigned, length=2)
			bos.write(2);
			bos.write(78);

			byte[] buffer = bos.toByteArray();
			if (address == null) {
				serverSocket.send(new DatagramPacket(buffer, buffer.length, broadcastSocketAddress));
				if (Configuration.verboseLog && logVerboseDumpMode) {
					raldabex.messageLog("BACnet Monitor " + broadcastSocketAddress.getAddress().getHostAddress() + "/"
							+ broadcastSocketAddress.getPort() + ": length " + buffer.length + " - "
							+ bytesToHexString(buffer, buffer.length, true));
				}
			} else {
				serverSocket.send(new DatagramPacket(buffer, buffer.length, address, port));
				if (Configuration.verboseLog && logVerboseDumpMode) {
					raldabex.messageLog("BACnet Monitor " + address.getHostAddress() + "/" + port + ": length "
							+ buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
				}
			}
		} catch (Exception e) {
		}
	}

	private void readPropertyRequest(int deviceInstance, int objectInstance, int index, int propertyIdentifier,
			int objectType) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] propertyIdentifierTag, arrayIndexTag = new byte[] {};

		deviceCacheElement device = getDevice(deviceInstance);
		if (device != null) {
			try {
				propertyIdentifierTag = CSTag(1, propertyIdentifier);
				if (index != -1)
					arrayIndexTag = CSTag(2, index);

				bos.write(0x81); // Type
				bos.write(10); // Function - Unicast
				bos.write(0x00); // Message length (Msb)
				if (device.snet == null) {
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length;
					bos.write((byte) length); // Message length - SNET & SADR not Present
					bos.write(1); // NPDU version
					bos.write(0x04); // NPCI data
				} else {
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length + device.snet.length + 1;
					bos.write((byte) length); // Message length - SNET & SADR Present
					bos.write(1); // NPDU version
					bos.write(0x24); // NPCI data - SNET & SADR Present
					bos.write(device.snet); // SNET & SADR
					bos.write((byte) 255); // Hop count
				}
				bos.write(2); // APDU type=0 (Confirmed Request), segmented response accepted
				bos.write(117); // APDU
				bos.write(getInvokeId(deviceInstance));
				bos.write(12); // Service Choice = 12 (Read Property)
				bos.write(12); // Context Specific Tag=0 (Object Identifier)
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));
				bos.write(propertyIdentifierTag);
				bos.write(arrayIndexTag);

				byte[] buffer = bos.toByteArray();
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));

				if (Configuration.verboseLog && logVerboseDumpMode) {
					raldabex.messageLog("BACnet Monitor " + device.address.getHostAddress() + "/" + port + ": length "
							+ buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
				}
			} catch (Exception e) {
			}
		}
	}

	private void segmentAck(int deviceInstance, int sequence) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		deviceCacheElement device = getDevice(deviceInstance);
		if (device != null) {
			try {
				bos.write(0x81); // Type
				bos.write(10); // Function - Unicast
				bos.write(0x00); // Message length (Msb)
				if (device.snet == null) {
					bos.write(10); // Message length - SNET & SADR not Present
					bos.write(1); // NPDU version
					bos.write(0x00); // NPCI data
				} else {
					bos.write((byte) (10 + device.snet.length + 1)); // Message length - SNET & SADR Present
					bos.write(1); // NPDU version
					bos.write(0x20); // NPCI data - SNET & SADR Present
					bos.write(device.snet); // SNET & SADR
					bos.write((byte) 255); // Hop count
				}
				bos.write(0x40); // APDU Message type=4 (Segment Ack)
				bos.write(getInvokeId(deviceInstance));
				bos.write((byte) (sequence & 0xff));
				bos.write(1); // Actual Window Size

				byte[] buffer = bos.toByteArray();
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));

				if (Configuration.verboseLog && logVerboseDumpMode) {
					raldabex.messageLog("BACnet Monitor " + device.address.getHostAddress() + "/" + port + ": length "
							+ buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
				}
			} catch (Exception e) {
			}
		}
	}

	private void simpleAck(InetAddress address, int invokeId, int confirmedServiceChoice) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(0x81); // Type
			bos.write(10); // Function - Unicast
			bos.write(0x00); // Message length (Msb)
			bos.write(9); // Message length
			bos.write(1); // NPDU version
			bos.write(0x00); // NPCI data
			bos.write(0x20); // APDU Message type=2 (Simple Ack)
			bos.write(invokeId); // APDU Invoke Id
			bos.write(confirmedServiceChoice); // Service Choice being acknowledged

			byte[] buffer = bos.toByteArray();
			serverSocket.send(new DatagramPacket(buffer, buffer.length, address, port));

			if (Configuration.verboseLog && logVerboseDumpMode) {
				raldabex.messageLog("BACnet Monitor " + address.getHostAddress() + "/" + port + ": length " + buffer.length
						+ " - " + bytesToHexString(buffer, buffer.length, true));
			}
		} catch (Exception e) {
		}
	}

	private void subscribeCOVRequest(int deviceInstance, int objectInstance, int objectType, boolean confirmed,
			boolean subscribe) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		deviceCacheElement device = getDevice(deviceInstance);
		if (device != null) {
			try {
				bos.write(0x81); // Type
				bos.write(10); // Function - Unicast
				bos.write(0x00); // Message length (Msb)
				if (device.snet == null) {
					bos.write((byte) (subscribe ? 21 : 17)); // Message length - SNET & SADR not Present
					bos.write(1); // NPDU version
					bos.write(0x04); // NPCI data
				} else {
					bos.write((byte) ((subscribe ? 21 : 17) + device.snet.length + 1)); // Message length - SNET & SADR
																						// Present
					bos.write(1); // NPDU version
					bos.write(0x24); // NPCI data - SNET & SADR Present
					bos.write(device.snet); // SNET & SADR
					bos.write((byte) 255); // Hop count
				}
				bos.write(0); // APDU type=0 (Confirmed Request)
				bos.write(5); // APDU
				bos.write(getInvokeId(deviceInstance));
				bos.write(5); // Service Choice = 5 (Subscribe COV)

				bos.write(9); // Context Specific Tag=0 (Subscriber Process Identifier)
				bos.write(0);

				// BACnetObjectIdentifier
				bos.write(28); // Context Specific Tag=1 (Monitored Object Identifier)
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));

				if (subscribe) {
					bos.write(41); // Context Specific Tag=2/1 (Issue Confirmed Notifications)
					bos.write(confirmed ? 1 : 0);
					bos.write(57); // Context Specific Tag=3/1 (Lifetime)
					bos.write(0);
				}

				byte[] buffer = bos.toByteArray();
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));

				if (Configuration.verboseLog && logVerboseDumpMode) {
					raldabex.messageLog("BACnet Monitor " + device.address.getHostAddress() + "/" + port + ": length "
							+ buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
				}
			} catch (Exception e) {
			}
		}
	}

	private void writePropertyRequest(int deviceInstance, int objectInstance, int index, int propertyIdentifier,
			int objectType, int valueType, String value, int priority) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] propertyIdentifierTag, propertyValueTag, arrayIndexTag, priorityTag;

		deviceCacheElement device = getDevice(deviceInstance);
		applicationTag[] values = new applicationTag[1];
		if (device != null) {
			propertyIdentifierTag = CSTag(1, propertyIdentifier);
			arrayIndexTag = index < 0 ? null : CSTag(2, index);
			priorityTag = (priority < 1 || priority > 16) ? null : CSTag(4, priority);
			values[0] = new applicationTag(-1, valueType, value);
			propertyValueTag = encodeConstructedData(values);
			int length = 15 + propertyIdentifierTag.length + propertyValueTag.length
					+ (arrayIndexTag == null ? 0 : arrayIndexTag.length)
					+ (priorityTag == null ? 0 : priorityTag.length);

			bos.write(0x81); // Type
			bos.write(10); // Function - Unicast
			bos.write(0x00); // Message length (Msb)
			if (device.snet == null) {
				bos.write((byte) length); // Message length - SNET & SADR not Present
				bos.write(1); // NPDU version
				bos.write(0x04); // NPCI data
			} else {
				bos.write((byte) (length + device.snet.length + 1)); // Message length - SNET & SADR Present
				bos.write(1); // NPDU version
				bos.write(0x24); // NPCI data - SNET & SADR Present
				bos.write(device.snet); // SNET & SADR
				bos.write((byte) 255); // Hop count
			}
			bos.write(0); // APDU type=0 (Confirmed Request)
			bos.write(5); // MaxSeg / MaxAPDU
			bos.write(getInvokeId(deviceInstance));
			bos.write(15); // Service Choice = 15 (Write Property)
			bos.write(12); // Context Specific Tag=0 (Object Identifier)
			bos.write(encodeObjectIdentifierValue(objectType, objectInstance));
			bos.write(propertyIdentifierTag);
			if (arrayIndexTag != null) {
				bos.write(arrayIndexTag);
			}
			bos.write(propertyValueTag);
			if (priorityTag != null)
				bos.write(priorityTag);

			byte[] buffer = bos.toByteArray();
			serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));

			if (Configuration.verboseLog && logVerboseDumpMode) {
				raldabex.messageLog("BACnet Monitor " + device.address.getHostAddress() + "/" + port + ": length "
						+ buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
			}
		}
	}

	private void whoIsRequest() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int length = 12; // No device-id
			bos.write(0x81); // Type
			bos.write(11); // Function - Broadcast
			bos.write(0x00); // Message length (Msb)
			bos.write((byte) length); // Message length (Lsb)
			bos.write(1); // NPDU version
			bos.write(0x20); // NPCI data - DNET & DADR Present
			bos.write(0xFF); // DNET (Msb)
			bos.write(0xFF); // DNET (Lsb)
			bos.write(0); // DLEN = 0 (Broadcast)
			bos.write(0xFF); // Hop count
			bos.write(16); // APDU type=1 (Unconfirmed Request)
			bos.write(8); // Service Choice=8 (Whois)

			byte[] buffer = bos.toByteArray();
			serverSocket.send(new DatagramPacket(buffer, buffer.length, broadcastSocketAddress));
			if (Configuration.verboseLog && logVerboseDumpMode) {
				raldabex.messageLog("BACnet Monitor " + broadcastSocketAddress.getAddress().getHostAddress() + "/"
						+ broadcastSocketAddress.getPort() + ": length " + buffer.length + " - "
						+ bytesToHexString(buffer, buffer.length, true));
			}
		} catch (Exception e) {
		}
	}

}
