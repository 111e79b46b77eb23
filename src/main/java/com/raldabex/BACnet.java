package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BACnet {

    private static final String PREFIX = "__raldabex__bacnet.";
    private static final long INVOKEID_TIMEOUT = 5000; // [ms]
    private static final int RECEIVE_QUEUE_MAX_SIZE = 256;  // max number of datagrams to be stored in a receive queue
    private static Hashtable<String,LinkedList<QueuedDatagramPacket>> receiveQueues = new Hashtable<String,LinkedList<QueuedDatagramPacket>>();	// receive queues by name
    private static Hashtable<Integer,DatagramSocket> serverSockets = new Hashtable<Integer,DatagramSocket>();   // shared udp server sockets
    private String serverName;
    private int port;
    private DatagramSocket serverSocket;
    private InetSocketAddress broadcastSocketAddress;
    private InetAddress myInetAddress;
    private short myInetAddressNetworkPrefixLength;
    private long commandDispatcherHeartbeat = System.currentTimeMillis();

    // logging and scanner control
    private boolean logMode = false;                      // on = logging BACnet communication 
    private boolean logVerboseDumpMode = true;     
    private boolean scannerMode = false;                  // on = discover all BACnet objects in the BACnet controller
    private int scannerDevice = -1;                       // select target device (controller) to scan during discovery mode (all=-1) 
    private int scannerObject = -1;
    private int scannerObjectType = -1;

    private int deviceId = 590001;
    private boolean guiSupport = true;

    private ArrayBlockingQueue<String> ioqtx = null;      // i/o tx queue
    private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<Integer, deviceCacheElement>();	// it contains a cache of the discoverd bacnet device controllers
    private Hashtable<String, Integer> addressMap = new Hashtable<String, Integer>();
    private Hashtable<Integer, Vector<Long>> invokeIdCache = new Hashtable<Integer, Vector<Long>>();
    private Hashtable<Long, ByteArrayOutputStream> segmentedMessagesData = new Hashtable<Long, ByteArrayOutputStream>();
    private Hashtable<Long, Integer> segmentedMessagesSequence = new Hashtable<Long, Integer>();
    
    // controller scanner data
    private Vector<String> scannerObjects = new Vector<String>();
    private Vector<BACnetProperty> scannerProperties = new Vector<BACnetProperty>();
    private Vector<BACnetDevice> scannerDevices = new Vector<BACnetDevice>();
    private Vector<BACnetDevice> userDevices = new Vector<BACnetDevice>();
    private long userDeviceLastCheckHeartbeat = System.nanoTime();

    private static boolean tablesInitialized = false;

    // lookup tables for object types and property identifiers
    private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<Integer, String>();
    private static Hashtable<String, Integer> BACnetObjectTypeIndex = new Hashtable<String, Integer>();
    private static Hashtable<Integer, String> BACnetPropertyIdentifier = new Hashtable<Integer, String>();
    private static Hashtable<String, Integer> BACnetPropertyIdentifierIndex = new Hashtable<String, Integer>();
    private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
    private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();

    // driver instances by id
    private static HashMap<String, BACnet> instances = new HashMap<String, BACnet>(1);


  // BACnetDevice ---------------------------------------------------------------------------
  private class BACnetDevice {

    private Integer id;
    private Integer vendor;
    private InetAddress address;
    private Long addTimestamp;

    BACnetDevice(Integer id, Integer vendor, InetAddress address) {
      this.id = id;
      this.vendor = vendor;
      this.address = address;
      this.addTimestamp = System.nanoTime();
    }
  }




  // BACnetProperty ---------------------------------------------------------------------------

  private class BACnetProperty {

    private String name;
    private String value;
    private boolean writable;

    BACnetProperty(String name, String value, boolean writable) { 
      this.name = name;
      this.value = value;
      this.writable = writable;
    }
   }




  // QueuedDatagramPacket ---------------------------------------------------------------------------
  
  class QueuedDatagramPacket {

    DatagramPacket datagram;
    byte[] data;
    
    QueuedDatagramPacket(DatagramPacket datagram, byte[] data) {
    	  this.datagram = datagram;
		  this.data = Arrays.copyOf(data, datagram.getLength()); // defensive copying of the content 
    }
    
    DatagramPacket getDatagramPacket() {
    	return this.datagram;
    }
    
    byte[] getData() {
    	return this.data;
    }
  }

  
  // InetAddressWithNetworkPrefix ---------------------------------------------------------------------------

  class  InetAddressWithNetworkPrefix {

	  InetAddress address;
	  short networkPrefixLength;

	  InetAddressWithNetworkPrefix(InetAddress address, short networkPrefixLength) {
		  this.address = address;
		  this.networkPrefixLength = networkPrefixLength;
	  }

	  InetAddress getAddress() {
		  return this.address;
	  }

	  short getNetworkPrefixLength() {
		  return this.networkPrefixLength;
	  }
  }








  // commandDispatcher ----------------------------------------------------------------------  
  
  class commandDispatcher implements Runnable {

    @Override public void run() 
    {
    	try {
      while(true) { 
    	  String item = ioqtx.poll(10, TimeUnit.SECONDS);		// check for items in input queue every x seconds		  
     	  commandDispatcherHeartbeat = System.currentTimeMillis();
          if (item != null) {
        	  int equalidx = item.indexOf('=');
              commandExecutor(item.substring(0, equalidx), item.substring(equalidx + 1));
          }
      }
    	} catch (Exception x) {
    		// do nothing
    	}
    }
  }




  // deviceCacheElement ---------------------------------------------------------------------------
  
  class deviceCacheElement {

    int instance;
    InetAddress address;
    int apdulength;
    int segmentation;
    int vendorid;
    long timestamp;
    byte[] snet;    // BACnet source network

    deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength, int segmentation, int vendorid) {
      this.instance = instance;
      this.address = address;
      this.snet = (snet==null) ? null : Arrays.copyOf(snet, snet.length);
      this.apdulength = apdulength;
      this.segmentation = segmentation;
      this.vendorid = vendorid;
      this.timestamp = System.currentTimeMillis();
    }
  }




  // applicationTag ---------------------------------------------------------------------------

  class applicationTag {
    int length;
    int type;
    String value;

    applicationTag(int length, int type, String value) {
      this.length = length;
      this.type = type;
      // the text "null" is kept only for character strings (type 7)
      this.value = (value != null && ((!"null".equalsIgnoreCase(value)) || (type == 7))) ? new String(value) : null;
    }
  }


  public static BACnet getInstance(String id) {
    return instances.get(id);
  }

}
