package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.IntStream;

import plugins.bacnetutil.BACnetUtil;

public class BACnet {
	private String serverName;
	private int port;
	private DatagramSocket serverSocket;
	private InetSocketAddress broadcastSocketAddress;
	private boolean logVerboseDumpMode = true;
	private boolean scannerMode = false;
	private int scannerDevice = -1;
	private int scannerObject = -1;
	private int scannerObjectType = -1;
	private boolean guiSupport = true;
	private Vector<String> scannerObjects = new Vector<String>();
	private Vector<BACnetProperty> scannerProperties = new Vector<BACnetProperty>();
	private Vector<BACnetDevice> scannerDevices = new Vector<BACnetDevice>();
	private Vector<BACnetDevice> userDevices = new Vector<BACnetDevice>();
	private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
	private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();
	
	private class BACnetDevice {
		private Integer id;
		private Integer vendor;
		private InetAddress address;
		private Long addTimestamp;
		BACnetDevice(Integer id,Integer vendor,InetAddress address) {
			this.id = id;
			this.vendor = vendor;
			this.address = address;
			this.addTimestamp = System.nanoTime();
		}
	}
	
	private class BACnetProperty {
		private String name;
		private String value;
		private boolean writable;
		BACnetProperty(String name,String value,boolean writable) {
			this.name = name;
			this.value = value;
			this.writable = writable;
		}
	}
	
	class InetAddressWithNetworkPrefix {
		InetAddress address;
		short networkPrefixLength;
		InetAddressWithNetworkPrefix(InetAddress address,short networkPrefixLength) {
			this.address = address;
			this.networkPrefixLength = networkPrefixLength;
		}
		InetAddress getAddress() {
			return address;
		}
		short getNetworkPrefixLength() {
			return networkPrefixLength;
		}
	}
	
	// Who-Is broadcast/global broadcast
	private void whoIsRequest(int deviceInstance) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (deviceInstance<0 || deviceInstance >= 1<<22)
			return;
		try {
			// BVLC (BACnet Virtual Link Control)
			byte[] rangetag = CSTag(0,deviceInstance);
			int length = 4 /* BVCL length */ + 8 /* WhoIs length */ + 2*rangetag.length;
			bos.write(0x81); 	// BVLC-Type
			bos.write(0x0b); 	// Function - Original Broadcast NPDU
			bos.write(0x00); 	// length H
			bos.write((byte)length); 	// length L - BVCL
			// Who-Is
			bos.write(0x01); 	// Protocol version
			bos.write(0x20); 	// Control
			bos.write(0xff); 	// DNET H
			bos.write(0xff); 	// DNET L
			bos.write(0x00); 	// DLEN
			bos.write(0xff); 	// Hop count
			bos.write((byte)0x10); 	// APDU type and bits 
			bos.write((byte)0x08); 	// Service choice
			bos.write(rangetag);
			bos.write(CSTag(1,deviceInstance)); 
			byte buffer[] = bos.toByteArray();
			serverSocket.send(new DatagramPacket(buffer, buffer.length, broadcastSocketAddress));
			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor "+broadcastSocketAddress.getAddress().getHostAddress()+"/"+broadcastSocketAddress.getPort()+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
		} catch (Exception e) {}
	}
	
	// Who-Is unicast
	private void whoIsRequest(InetAddress address) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// BVLC (BACnet Virtual Link Control)
			bos.write(0x81); 		// BVLC-Type (0x81 Annex J)
			bos.write(0x0a); 		// Function - Original Unicast NPDU
			bos.write(0x00); 		// length H
			bos.write((byte)0x0c); 	// length L - BVCL
			// Who-Is
			bos.write(0x01); 	// Protocol version
			bos.write(0x20); 	// Control
			bos.write(0xff); 	// DNET H
			bos.write(0xff); 	// DNET L
			bos.write(0x00); 	// DLEN
			bos.write(0xff); 	// Hop count
			bos.write((byte)0x10); 	// APDU type and bits 
			bos.write((byte)0x08); 	// Service choice
			byte buffer[] = bos.toByteArray();
			serverSocket.send(new DatagramPacket(buffer,buffer.length,address,port));
			if (Configuration.verboseLog && logVerboseDumpMode)
				raldabex.messageLog("BACnet Monitor "+address.getHostAddress()+"/"+port+": length "+buffer.length+" - "+bytesToHexString(buffer, buffer.length, true));
		} catch (Exception e) {}
	}

	private void scannerBrowseDeviceList(boolean resetScannedDevices) {
		if (guiSupport) {
			if (resetScannedDevices)
				scannerDevices.clear();
			BACnetUtil.devicesRefresh();
			whoIsRequest();
		}
	}
	
	private void scannerBrowseObjectList(int deviceInstance) {
		if (guiSupport) {
			scannerMode = true;
			scannerDevice = deviceInstance;
			scannerObjectType = -1;
			scannerObject = -1;
			scannerObjects.clear();
			scannerProperties.clear();
			BACnetUtil.resetObjectsPages();
			BACnetUtil.resetPropertiesPages();
			BACnetUtil.objectsRefresh();
			BACnetUtil.propertiesRefresh();
		}
		readPropertyRequest(deviceInstance, deviceInstance, -1, 76, 8);
	}
	
	private void scannerBrowseObjectProperties(int deviceInstance, int objectInstance, int objectType) {
		if (guiSupport && (scannerObject!=objectInstance||scannerObjectType!=objectType)) {
			scannerObject = objectInstance;
			scannerObjectType = objectType;
			scannerProperties.clear();
			BACnetUtil.resetPropertiesPages();
			BACnetUtil.propertiesRefresh();
		}
		try {
			int[] objectProperties = BACnetObjectTypeProperties.get(objectType);
			for (int property=0; property<objectProperties.length; property++)
				SystemState.ioSet(serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectInstance,"readproperty:"+translatePropertyIdentifier(objectProperties[property]));
		} catch (Exception e) {}
	}
	
	private void scannerAddDevice(int deviceInstance, int vendorId, InetAddress address) {
		int index = IntStream.range(0,scannerDevices.size()).filter(i -> (deviceInstance==scannerDevices.get(i).id)).findFirst().orElse(-1);
		BACnetDevice device = new BACnetDevice(deviceInstance,vendorId,address);
		if (index==-1)
			scannerDevices.add(device);
		else
			scannerDevices.set(index, device);
		BACnetUtil.devicesRefresh();
	}

	private void scannerAddObject(int deviceInstance, int objectInstance, String name) {
		if (deviceInstance==scannerDevice&&!scannerObjects.contains(name)) {
			scannerObjects.add(name);
			BACnetUtil.objectsRefresh();
		}
	}
	
	private void scannerAddProperty(int deviceInstance, int objectInstance, int objectType, int propertyIdentifier, String name, String value) {
		String formattedName = name.substring(name.indexOf('.', name.indexOf(".")+1)+1);
		int index = IntStream.range(0,scannerProperties.size()).filter(i -> (formattedName.equals(scannerProperties.get(i).name))).findFirst().orElse(-1);
		BACnetProperty BACnetproperty; 
		if (deviceInstance==scannerDevice && objectInstance==scannerObject && objectType==scannerObjectType) {
			if (index==-1) {
				boolean writable = false;
				try {
					writable = BACnetWritePropertyType.containsKey(translateObjectType(objectType)+"."+translatePropertyIdentifier(propertyIdentifier));
				} catch (Exception e) {}
				BACnetproperty = new BACnetProperty(formattedName, value==null ? "..." : value , writable);
				scannerProperties.add(BACnetproperty);
			} else {
				BACnetproperty = scannerProperties.get(index);
				BACnetproperty.value = value==null ? "..." : value;
				scannerProperties.set(index,BACnetproperty);
			}
			BACnetUtil.propertiesRefresh();
		}
	}
	
	private void scannerBrowserReset() {
		scannerMode = false;
		if (guiSupport) {
			scannerObjectType = -1;
			scannerObject = -1;
			scannerDevice = -1;
			scannerObjects.clear();
			scannerProperties.clear();
			BACnetUtil.objectsRefresh();
			BACnetUtil.propertiesRefresh();
		}
	}
	
	private InetAddressWithNetworkPrefix getMyInetAddressWithNetworkPrefix() {
		try {
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
				NetworkInterface ni = nis.nextElement();
				List<InterfaceAddress> ias = ni.getInterfaceAddresses();
				for (int i=0;i<ias.size();i++) {
					InterfaceAddress ia = ias.get(i);
					InetAddress broadcastAddress = ia.getBroadcast();
					if (broadcastAddress!=null) 
						if (broadcastAddress.getHostAddress().equals(broadcastSocketAddress.getAddress().getHostAddress()))
							return new InetAddressWithNetworkPrefix(ia.getAddress(),ia.getNetworkPrefixLength());
				}
				for (Enumeration<NetworkInterface> snis = ni.getSubInterfaces(); snis.hasMoreElements();) {
					NetworkInterface sni = snis.nextElement();
					List<InterfaceAddress> sias = sni.getInterfaceAddresses();
					for (int i=0;i<sias.size();i++) {
						InterfaceAddress sia = sias.get(i);
						InetAddress subBroadcastAddress = sia.getBroadcast();
						if (subBroadcastAddress!=null) 
							if (subBroadcastAddress.getHostAddress().equals(broadcastSocketAddress.getAddress().getHostAddress()))
								return new InetAddressWithNetworkPrefix(sia.getAddress(),sia.getNetworkPrefixLength());
					}
				}
			}
		} catch (Exception e) {}
		return null;
	}

	private String snetToString(byte[] snet) {
		StringBuffer sb = new StringBuffer();
		try {
			if (snet[2]==6) {
				sb.append(((snet[0] & 0xff)<<8)|(snet[1] & 0xff));
				sb.append('/');
				sb.append(snet[3] & 0xff);
				sb.append('.');
				sb.append(snet[4] & 0xff);
				sb.append('.');
				sb.append(snet[5] & 0xff);
				sb.append('.');
				sb.append(snet[6] & 0xff);
				sb.append(':');
				sb.append(((snet[7] & 0xff)<<8)|(snet[8] & 0xff));
			} else {
				sb.append(bytesToHexString(snet, snet.length, false));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	 private boolean isLocal(InetAddress address, InetAddress localAddress, short localNetworkPrefixLength) throws Exception {
		byte[] addressBytes = address.getAddress();
		byte[] localBytes = localAddress.getAddress();
		// compare the prefix bits, most significant bit of each byte first
		for (int i=0,idx=0;i<addressBytes.length;i++) {
			for (int j=0;j<8;j++) {
				boolean addressBit = (addressBytes[i] & (1<<(7-j))) >0;
				boolean localBit = (localBytes[i] & (1<<(7-j))) >0;
				if (addressBit!=localBit)
					return false;
				if (++idx>=localNetworkPrefixLength)
					return true;
			}
		}
		
		return true;
	}

	 private boolean isLocalToNetwork(InetAddress address, int port, String network) throws Exception {
		int portIdx = network.indexOf(':');
		int netIdx = network.indexOf('/');
		int networkPort = Integer.parseInt(network.substring(portIdx+1));
		short networkPrefixLength = Short.parseShort(network.substring(netIdx+1,portIdx));
		InetAddress networkAddress = InetAddress.getByName(network.substring(0,netIdx));
		if (port==networkPort)
			return isLocal(address,networkAddress,networkPrefixLength);
		else
			return false;
	}

	public HashMap<String, List<HashMap<String, Object>>> getAllDevices() {
		HashMap<String, List<HashMap<String, Object>>> devicesMap = new HashMap<>();
		devicesMap.put("scannerAdded", createDevicesView(scannerDevices));
		devicesMap.put("userAdded", createDevicesView(userDevices));
		return devicesMap;
	}
	
	private List<HashMap<String, Object>> createDevicesView(Vector<BACnetDevice> devices) {
		List<HashMap<String,Object>> devicesView = new ArrayList<>();
		for (BACnetDevice device : devices) {
			HashMap<String,Object> deviceMap = new HashMap<>();
			deviceMap.put("id", device.id);
			deviceMap.put("vendor", device.vendor);
			deviceMap.put("address", device.address);
			devicesView.add(deviceMap);
		}
		return devicesView;
	}
	
	public Vector<String> getAllObjects() {
		return scannerObjects;
	}
	
	public List<HashMap<String, Object>> getAllProperties() {
		List<HashMap<String,Object>> propertiesView = new ArrayList<>();
		for (BACnetProperty property : scannerProperties) {
			HashMap<String,Object> propertyMap = new HashMap<>();
			propertyMap.put("name", property.name);
			propertyMap.put("value", property.value);
			propertyMap.put("writable", property.writable);
			propertiesView.add(propertyMap);
		}
		return propertiesView;
	}
}
