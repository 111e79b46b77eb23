package com.raldabex;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import plugins.bacnetutil.BACnetUtil;

public class BACnet {

	//
	// Receive queues hash table
	// 

	// Used to receive datagrams targeted to myself
	
	// The key is represented by the local BACnet address : myInterfaceAddress + / network prefix + : + myPort
	// The value is the object representing the queue of QueuedDatagramPacket
	
	private static Hashtable<String, LinkedList<QueuedDatagramPacket>> receiveQueues = new Hashtable<String, LinkedList<QueuedDatagramPacket>> ();
	
	//
	// Server sockets hash table
	//
	
	// The server sockets associate with a port number
	
	// The key is represented by the port number
	// The value is the object representing the DatagramSocket
	
	private static Hashtable<Integer, DatagramSocket> serverSockets = new Hashtable<Integer, DatagramSocket> ();
	
	private String serverName;
	private int port;
	
	private DatagramSocket serverSocket;
	
	private InetSocketAddress broadcastSocketAddress;
	
	private InetAddress myInetAddress;
	private short myInetAddressNetworkPrefixLength;
	
	
	private long commandDispatcherHeartbeat = System.currentTimeMillis ();

	// Enabled by the eventslog option
	private boolean logMode = false;
	private boolean logVerboseDumpMode = true;
	
	private boolean scannerMode = false;
	private int scannerDevice = -1;
	private int scannerObject = -1;
	private int scannerObjectType = -1;

	// Default BACnet device id.
	private int deviceId = 590001;
	
	// Enable the GUI
	private boolean    guiSupport = true;

	// Await for input commands (TX queue)
	private ArrayBlockingQueue<String> ioqtx = null;

	// Added by the add.user.device command
	private class BACnetDevice {
		private Integer id;
		private Integer vendor;
		private InetAddress address;

		// Time we added this device to the vector.
		private Long addTimestamp;

		BACnetDevice(Integer id, Integer vendor, InetAddress address) {
			this.id = id;
			this.vendor = vendor;
			this.address = address;

			addTimestamp = System.nanoTime();
		}
	}

	private Vector<BACnetDevice> userDevices = new Vector<BACnetDevice>();
	private long userDeviceLastCheckHeartbeat = System.nanoTime();

	//	
	// Standard BACnet object type hash table init.
	//

	private static Hashtable <Integer, String> BACnetObjectType = new Hashtable <Integer, String> ();
	private static Hashtable <String, Integer> BACnetObjectTypeIndex = new Hashtable <String, Integer> ();

	//
	// Standard BACnet property identifier hash table init.
	//

	private static Hashtable <Integer, String>  BACnetPropertyIdentifier = new Hashtable <Integer, String> ();
	private static Hashtable <String, Integer>  BACnetPropertyIdentifierIndex = new Hashtable <String, Integer> ();
	
	private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer> (); 
	//
	// Receive queue class definition
	//

	class QueuedDatagramPacket {
		DatagramPacket datagram;
		byte[]         data;
		
		QueuedDatagramPacket (DatagramPacket datagram, byte[] data) {
			this.datagram = datagram;
			this.data = Arrays.copyOf (data, datagram.getLength());
		}
		
		DatagramPacket getDatagramPacket () {
			return this.datagram;
		}
		
		byte[] getData () {
			return this.data;
		}
	}

	//
	// InetAddressWithNetwork class definition
	//
	
	class InetAddressWithNetworkPrefix {
		InetAddress address;
		short networkPrefixLength;
		
		InetAddressWithNetworkPrefix (InetAddress address, short networkPrefixLength) {
			this.address = address;
			this.networkPrefixLength = networkPrefixLength;
		}
		
		InetAddress getAddress () {
			return this.address;
		}
		
		short getNetworkPrefixLength () {
			return this.networkPrefixLength;
		}
	}

	//
	// BACnet static instance tracking
	//

	private static HashMap <String, BACnet> instances = new HashMap <String, BACnet> (1);
	
	class commandDispatcher implements Runnable {

		public void run () {

			String item;
			int equalidx;

			try {
				while (true) {
					item = ioqtx.poll (10, TimeUnit.SECONDS);
					commandDispatcherHeartbeat = System.currentTimeMillis ();
					if (item != null) {
						equalidx = item.indexOf ('=');
						commandExecutor (item.substring (0, equalidx), item.substring (equalidx + 1));
					}
				}
			} catch (Exception e) {
				;
			}
		}
	}

	//
	// BACnet GUI interfaces
	//
	
    public String utilCommands (String cmd, String param, HashMap <String, String> submitted) {
		if (guiSupport == true) {
			try {
				if (cmd.equals ("browse.server.id")) {
					scannerBrowseDeviceList (true);
					scannerBrowserReset ();
				} else if (cmd.equals ("browse")) {
					String deviceSub = (String) submitted.get ("__raldabex__bacnet.browse.device.id");
					if (deviceSub != null && deviceSub.length () > 0) {
						try {
							int device = Integer.parseInt (deviceSub);
							if (device >= 0 && device != scannerDevice) {
								scannerBrowseObjectList (device);
							}
						} catch (Exception e) {};
					} else {
						scannerBrowseDeviceList (true);
						scannerBrowserReset ();
					}
				} else if (cmd.equals ("browser.reset")) {
					scannerBrowserReset ();
				} else if (cmd.equals ("device.select")) {
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("__raldabex__bacnet.browse.device.id", param);
					utilCommands("browse", null, fields);
				} else if (cmd.equals ("object.select")) {
					String objectName = param;
					int lastDotIndex = objectName.lastIndexOf('.');
					int objectInstance = Integer.parseInt(objectName.substring(lastDotIndex+1));
					int objectType = translateObjectType(objectName.substring(0, lastDotIndex));
					scannerBrowseObjectProperties(scannerDevice, objectInstance, objectType);
				} else if (cmd.equals ("write")) {
					String type = submitted.get ("__raldabex__bacnet.object.type");
					String property = submitted.get ("__raldabex__bacnet.object.name");
					int objectid = Integer.parseInt (submitted.get ("__raldabex__bacnet.object.id"));
					String s = submitted.get ("__raldabex__bacnet.object.priority");
					int priority = s != null && s.length() != 0? Integer.parseInt (s): -1;
					String value = submitted.get ("__raldabex__bacnet.object.value");
					if (value != null && value.length () == 0) {
						value = null;
					}
					s = submitted.get ("__raldabex__bacnet.object.index");
					int index = s != null && s.length() != 0? Integer.parseInt (s): -1;
					writePropertyRequest (scannerDevice, objectid, index, translatePropertyIdentifier(property), translateObjectType(type), translateValueType(type, property), value, priority);
				} else if (cmd.equals ("add.user.device")) {
					BACnetDevice device = new BACnetDevice (Integer.parseInt(param), null, null);
					userDevices.add(device);
					scannerBrowseDeviceList (false);
				} else if (cmd.equals ("heartbeat") && scannerMode == true) {
					scannerBrowseObjectProperties (scannerDevice, scannerObject, scannerObjectType);
				}
			} catch (Exception e) {
				;
			}
		}
		return ("!");
    }
	

	//
	// BACnet UDP server
	//

	void monitor (int ioIndex, ioMonitor monitorState) {
		
		Thread dispatcherThread = new Thread (new commandDispatcher ());
		
		int len;
		String[] options;
		byte[] buffer = null;
		String decoded;

		LinkedList <QueuedDatagramPacket> myReceiveQueue = null;
		
		SystemState.ioServersInitializedSet (ioIndex, false);
		
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		broadcastSocketAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		port = broadcastSocketAddress.getPort();

		ioqtx = Configuration.ioQueueTx.elementAt (ioIndex);
		
		monitorState.dispatcher = false;
		
		InetAddressWithNetworkPrefix myInetAddressWithNetworkPrefix = getMyInetAddressWithNetworkPrefix ();

		if (myInetAddressWithNetworkPrefix == null) {
			raldabex.messageLog ("ioMonitor - unrecoverable IP address error (1) [" + serverName + "]");
			return;
		} else {
			myInetAddress = myInetAddressWithNetworkPrefix.getAddress ();
			myInetAddressNetworkPrefixLength = myInetAddressWithNetworkPrefix.getNetworkPrefixLength ();
			
			if (myInetAddress == null) {
				raldabex.messageLog ("ioMonitor - unrecoverable IP address error (2) [" + serverName + "]");
				return;
			}
		}
			
		
		options = Configuration.ioServersOptions.elementAt (ioIndex).split (",");
		
		for (int i = 0; i < options.length; i++) {
			try {
				String option_data[] = options [i].split ("=");
				String param = option_data [0].trim ().toLowerCase ();
				String value = option_data.length == 1? "true": option_data[1].trim ().toLowerCase ();
				
				if (param.equals ("eventslog")) {
					logMode = value.equals("true")? true: false;
				}
				else if (param.equals ("disableverbosedump")) {
					logVerboseDumpMode = value.equals("true")? false: true;
				}
				else if (param.equals ("deviceid")) {
					deviceId = Integer.parseInt(value);
				}
				else if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true")) {
						guiSupport = true;
					} else if (value.equalsIgnoreCase("false")) {
						guiSupport = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
					}
			    }
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
			}
		}

		raldabex.messageLog ("ioMonitor - started [" + serverName + "]");

		SystemState.ioServersInitializedSet (ioIndex, true);

		// GUI Support
		if (guiSupport == true) {
			PluginsWrapper.register (serverName, 34, this);
			instances.put(serverName, this);
		}

		try {
			buffer = new byte [2048];
			
			try {
				
				this.serverSocket = new DatagramSocket (port);
				serverSockets.put(port, serverSocket);
				
			} catch (BindException e) {
				
				myReceiveQueue = new LinkedList<QueuedDatagramPacket> ();
				receiveQueues.put (new String (myInetAddress.getHostAddress() + "/" + myInetAddressNetworkPrefixLength + ":" + port), myReceiveQueue);

				this.serverSocket = serverSockets.get(port);
			}
			
			if (myReceiveQueue == null) {
				this.serverSocket.setSoTimeout(1000);
				raldabex.messageLog("BACnet UDP server accepting packets on: " + this.serverSocket.getLocalAddress().getHostAddress() + ":" + port + " [" + serverName + "]");
			}
			else {
				raldabex.messageLog("BACnet UDP server accepting packets on: " + myInetAddress.getHostAddress() + ":" + port + " [" + serverName + "]");
			}
			
			dispatcherThread.start ();
			
			try {
				userCode.IOStartupEvent (ioIndex);
			} catch (Exception e) {
				raldabex.errorLog ("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}
			
			if (ioIndex > 0) {
				events.eventsExec ("IOSTART" + ioIndex, 0, 0, null);
			} else {
				events.eventsExec ("IOSTART", 0, 0, null);
			}
			
			events.eventsExec ("IOSTART" + serverName, 0, 0, null);
		
			while (monitorState.quit == false) {

				DatagramPacket in = null;

				monitorState.heartbeat = System.currentTimeMillis ();
				
				if (commandDispatcherHeartbeat < monitorState.heartbeat - 30000) {
					monitorState.quit = true;
				} else {
					try {
						decoded = null;

						if (myReceiveQueue == null) {
							
							in = new DatagramPacket (buffer, buffer.length);
							this.serverSocket.receive (in);
							
						} else {
							
							if (serverSockets.containsKey(port) == false) {
								in = null;
								buffer = null;
								monitorState.quit = true;
							} else {
								QueuedDatagramPacket qdp = myReceiveQueue.pollFirst ();
								if (qdp != null) {
									in = qdp.getDatagramPacket();
									buffer = qdp.getData();
								} else {
									in = null;
									buffer = null;
								}
							}
						}
						
						if (in != null && in.getAddress ().equals (myInetAddress) == false) {

							InetAddress senderAddress = in.getAddress();
							int senderPort = in.getPort();
							
							// Packets not local to my network are handed to the receive queues of the matching networks
							if (senderPort != port || !isLocal(senderAddress, myInetAddress, myInetAddressNetworkPrefixLength)) {
							
								for (Enumeration <String> e = receiveQueues.keys (); e.hasMoreElements ();) {

									String queueKey = e.nextElement();
									
									if (isLocalToNetwork(senderAddress, senderPort, queueKey)) {
										
										LinkedList <QueuedDatagramPacket> queue = receiveQueues.get (queueKey);
										
										// Keep at most 256 queued packets, dropping the oldest ones
										while (queue.size() >= 256) {
											queue.pollFirst();
										}
									
										queue.add (new QueuedDatagramPacket (in, buffer));
								
									}
								}
							
							} else {
							
								len = in.getLength ();
								
								if (Configuration.verboseLog && logVerboseDumpMode == true) {
									raldabex.messageLog("BACnet Monitor " + in.getAddress ().getHostAddress () + "/" + port + ": length " + len + " < " + bytesToHexString (buffer, len, true));
								}
								
								try {
									if (len > 4 && (buffer[0] & 0xff) == 0x81) {
										if ((buffer[1] & 0xff) == 0x0b) {
											decoded = decodeBroadcastNPDU (in.getAddress(), buffer, len, 2);
										} else if ((buffer[1] & 0xff) == 0x0a) {
											decoded = decodeUnicastNPDU (in.getAddress(), buffer, len, 2);
										}
									}
								
								} catch (Exception e) {
									if (Configuration.verboseLog && logVerboseDumpMode == true) {
										raldabex.errorLog ("BACnet UDP server on port: " + port + " - Protocol error - " + e.getLocalizedMessage ());
									}
								}
						
								if (Configuration.verboseLog && logVerboseDumpMode == true) {
									if (decoded != null) {
										raldabex.messageLog("BACnet Monitor " + in.getAddress ().getHostAddress () + "/" + port + ": length " + len + " < Decoded: " + decoded);
									}
								}
							}
						}
					} catch (SocketTimeoutException e) {
						;
					}
				}
				
				if ((System.nanoTime() - 5000000000L) >= this.userDeviceLastCheckHeartbeat) {
					if (!userDevices.isEmpty()) {
						this.userDeviceLastCheckHeartbeat = System.nanoTime();

						boolean devicesRemoved = false;
						long currentTime = System.nanoTime();
						Iterator<BACnetDevice> iterator = userDevices.iterator();
						while (iterator.hasNext()) {
							BACnetDevice userDevice = iterator.next();
							
							long timestamp = userDevice.addTimestamp;
								
							// We only care about becoming stale after 30secs.
							long diffSeconds = (currentTime - timestamp) / 1000000000;
							if (diffSeconds > 30) {
								devicesRemoved = true;
								iterator.remove();
							}
						}
						
						
						// Refresh the whole devices list after removing stale user devices
						if (devicesRemoved) {
							BACnetUtil.devicesRefresh();
						}
					}
				}
				
				BACnetUtil.heartbeatRefresh();
			}
			
		} catch (Exception e) {
			raldabex.errorLog ("BACnet UDP server on port: " + port + " - Generic exception - " + e.getLocalizedMessage () + " [" + serverName + "]");
		} finally {
			try {
				this.serverSocket.close();
			} catch (Exception e) {
				;
			}
			this.serverSocket = null;
		}
		
		dispatcherThread.interrupt ();

		raldabex.messageLog ("ioMonitor - quit [" + serverName + "]");
	}
	
	//
	// The user has issued an action toward a BACnet device.
	//
	// id is composed as follows: 
	//     deviceInstance.objectType.objectInstance[index]
	//
	// value is composed as follows:
	//   * Read a property
	//     readProperty : propertyIdentifier
	//   * Write a property value, with optional priority and value
	//     writeProperty/priority : propertyIdentifier : <value>
	//   * Subscribe to a COV. The state can be unconfirmed, confirmed (default) or cancel
	//     subscribeCOV : state
	//   * Browse the object properties
	//     scanner
	//

	private void commandExecutor (String id, String value) {

		String[] idParts;
		int lastBracketIndex;
		int deviceInstance;
		String objectType;
		int objectInstance;
		int index;
		int equalidx;
		String function;
		String propertyIdentifier;
		int separatorIndex;
		int priority;

		try {

			//
			// First we resolve the ID
			// 
			
			idParts = id.split("[.]");
			if (idParts.length != 3) {
				throw new Exception ();
			}
			deviceInstance = Integer.parseInt(idParts[0]);
			objectType = idParts[1];
			lastBracketIndex = idParts[2].lastIndexOf('[');
			if (lastBracketIndex > 0 && idParts[2].endsWith("]")) {
				objectInstance = Integer.parseInt(idParts[2].substring(0, lastBracketIndex));
				index = Integer.parseInt(idParts[2].substring(lastBracketIndex+1, idParts[2].length() - 1));
			} else {
				objectInstance = Integer.parseInt(idParts[2]);
				index = -1;
			}

			equalidx = value.indexOf(':');
			function = (equalidx == -1? value: value.substring(0, equalidx)).toLowerCase();

			if (function.equals ("readproperty")) {
				propertyIdentifier = value.substring (equalidx + 1);
				readPropertyRequest (deviceInstance, objectInstance, index, translatePropertyIdentifier (propertyIdentifier), translateObjectType (objectType));
			} else if (function.equals ("subscribecov")) {
				boolean confirmedRequest;
				boolean subscribeRequest;
				if (equalidx != -1) {
					propertyIdentifier = value.substring(equalidx + 1);
					if ("cancel".equalsIgnoreCase (propertyIdentifier)) {
						confirmedRequest = false;
						subscribeRequest = false;
					} else if ("unconfirmed".equalsIgnoreCase (propertyIdentifier)) {
						confirmedRequest = false;
						subscribeRequest = true;
					} else if ("confirmed".equalsIgnoreCase (propertyIdentifier)) {
						confirmedRequest = true;
						subscribeRequest = true;
					} else {
						throw new Exception ();
					}
				} else {
					confirmedRequest = true;
					subscribeRequest = true;
				}
				subscribeCOVRequest (deviceInstance, objectInstance, translateObjectType (objectType), confirmedRequest, subscribeRequest);
			} else if (function.startsWith("writeproperty")) {
				separatorIndex = function.indexOf('/');
				if (separatorIndex == -1) {
					priority = -1;
				} else {
					priority = Integer.parseInt(function.substring(separatorIndex+1));
					function = function.substring(0, separatorIndex);
				}
				separatorIndex = (equalidx == -1? value.indexOf(':', 0): value.indexOf(':', equalidx+1));
				if (separatorIndex == -1) {
					propertyIdentifier = value.substring(equalidx+1);
					writePropertyRequest (deviceInstance, objectInstance, index, translatePropertyIdentifier (propertyIdentifier), translateObjectType (objectType), translateValueType (objectType, propertyIdentifier), null, priority);
				} else {
					propertyIdentifier = value.substring (equalidx + 1, separatorIndex);
					writePropertyRequest (deviceInstance, objectInstance, index, translatePropertyIdentifier (propertyIdentifier), translateObjectType (objectType), translateValueType (objectType, propertyIdentifier), value.substring (separatorIndex + 1), priority);
				}
			} else if (function.equals ("scanner")) {
				scannerBrowseObjectProperties (deviceInstance, objectInstance, translateObjectType (objectType));
			} else {

				// Unknown function
				throw new Exception ();

			}

		}

		// If a syntax error occurs, log it and return.

		catch (Exception e) {
			String m = e.getMessage ();
			if (m == null) {
				raldabex.errorLog ("ioCommandDispatcher - syntax error: " + serverName + "." + id + "=" + value);		
			} else {
				raldabex.errorLog ("ioCommandDispatcher - syntax error [" + m + "]: " + serverName + "." + id + "=" + value);
			}
		}
	}

	//
	// Translate object_type from readable name into integer, fail if no match
	//

	private int translateObjectType (String name) throws Exception {
		Integer value = BACnetObjectTypeIndex.get(name.toLowerCase());
		if (value == null) {
			try {
				return Integer.parseInt(name);
			} catch (Exception e) {
				throw new Exception ("Unknown ObjectType: " + name);
			}
		}
		return value;
	}

	private String translateObjectType (int value) throws Exception {
		String name = BACnetObjectType.get(value);
		if (name == null) {
			return Integer.toString(value);
		} else {
			return name;
		}
	}
	
	//
	// Translate property_identifier from readable name into integer, fail if no match
	//

	private int translatePropertyIdentifier (String name) throws Exception {
		Integer value = BACnetPropertyIdentifierIndex.get(name.toLowerCase());
		if (value == null) {
			try {
				return Integer.parseInt(name);
			} catch (Exception e) {
				throw new Exception ("Unknown PropertyIdentifier: " + name);
			}
		}
		return value;
	}
	
	private int translateValueType (String objectType, String property) throws Exception {
		Integer value = BACnetWritePropertyType.get(objectType.toLowerCase() + "." + property.toLowerCase());
		if (value == null) {
			value = BACnetWritePropertyType.get(property.toLowerCase());
			if (value == null) {
				throw new Exception ("Unknown Value Type for: " + objectType.toLowerCase() + "." + property.toLowerCase());
			} else {
				return value;
			}
		} else {
			return value;
		}
	}
	
	private String translatePropertyIdentifier (int value) throws Exception {
		String name = BACnetPropertyIdentifier.get(value);
		if (name == null) {
			return Integer.toString(value);
		} else {
			return name;
		}
	}
	

}
