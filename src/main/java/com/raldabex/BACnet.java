/*
 * Runs a BACnet/IP client for one configured I/O server over one UDP port. monitor() binds the
 * port, or shares it, and starts a commandDispatcher thread that turns "id=value" items from the
 * transmit queue into requests; it then loops over received datagrams and decodes them into I/O
 * variable writes. Requests (Who-Is, I-Am, ReadProperty, WriteProperty, SubscribeCOV and acks) are
 * built byte by byte and sent from that socket, once the target device has been found in
 * deviceCache, which I-Am messages fill. Instances on the same port share one socket through the
 * static serverSockets map, and datagrams outside an instance's own network are forwarded into the
 * static receiveQueues of matching instances. Static tables, filled by the first constructor, map
 * object type and property names to codes and back, and give the tag type for writes. A scanner
 * mode, driven from the GUI through utilCommands, collects devices, objects and properties for
 * getAllDevices, getAllObjects and getAllProperties.
 */
package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import plugins.bacnetutil.BACnetUtil;

/**
 * Each instance serves one configured I/O server index; the monitor thread, the dispatcher thread
 * and GUI calls all read and change the same instance fields, such as the caches and the scanner
 * selection.
 */
public class BACnet {

    private static final String PREFIX = "__raldabex__bacnet.";
    /**
     * A slot in invokeIdCache can be reused once its timestamp is this old, and resetInvokeId
     * treats a reply as late, and discards it, when its slot was stamped longer ago than this.
     */
    private static final long INVOKEID_TIMEOUT = 5000; // [ms]
    private static final int RECEIVE_QUEUE_MAX_SIZE = 256;  // max number of datagrams to be stored in a receive queue
    private static Hashtable<String,LinkedList<QueuedDatagramPacket>> receiveQueues = new Hashtable<String,LinkedList<QueuedDatagramPacket>>();	// receive queues by name
    /**
     * Keyed by UDP port: the instance whose bind succeeds stores its socket here, and a later
     * instance whose bind fails with BindException sends and receives through this stored socket
     * instead.
     */
    private static Hashtable<Integer,DatagramSocket> serverSockets = new Hashtable<Integer,DatagramSocket>();   // shared udp server sockets
    /**
     * Prefix of every I/O variable name built from received values, and the name used in log lines
     * and for GUI registration.
     */
    private String serverName;
    private int port;
    /**
     * Either this instance's own bound socket or the shared one from serverSockets; every request
     * and ack method sends through it, so they can only work after monitor has set it.
     */
    private DatagramSocket serverSocket;
    /**
     * Configured address of this I/O server: its address is the target for broadcasts and the key
     * for finding the local interface, and its port serves as the BACnet port for binding and for
     * every unicast send.
     */
    private InetSocketAddress broadcastSocketAddress;
    /**
     * Local interface address whose broadcast address equals the configured one; datagrams from it
     * are skipped as our own echoes, and together with the prefix length it defines the local
     * network.
     */
    private InetAddress myInetAddress;
    private short myInetAddressNetworkPrefixLength;
    /**
     * Refreshed by the dispatcher thread on every poll; monitor stops once it is more than 30 s
     * old. It starts at construction time so the first check in monitor passes before the
     * dispatcher has polled.
     */
    private long commandDispatcherHeartbeat = System.currentTimeMillis();

    // logging and scanner control
    private boolean logMode = false;                      // on = logging BACnet communication 
    /**
     * Together with Configuration.verboseLog, gates the hex dumps of every sent and received
     * datagram and the decoded summaries; the option disableverbosedump clears it.
     */
    private boolean logVerboseDumpMode = true;     
    /**
     * While on, ReadProperty results for the selected device and object are also copied into
     * scannerObjects and scannerProperties, and the GUI heartbeat re-reads the selected object.
     */
    private boolean scannerMode = false;                  // on = discover all BACnet objects in the BACnet controller
    /**
     * -1 means no device is selected; scannerAddObject and scannerAddProperty ignore results for
     * any other device.
     */
    private int scannerDevice = -1;                       // select target device (controller) to scan during discovery mode (all=-1) 
    /**
     * Object instance and type code of the object whose properties are shown; both -1 when none is
     * selected.
     */
    private int scannerObject = -1;
    private int scannerObjectType = -1;

    /**
     * Our own device instance: sent in every I-Am and compared with the low and high limits of
     * received Who-Is ranges; the deviceid option replaces it.
     */
    private int deviceId = 590001;
    /**
     * Cleared by the option gui=false, which stops monitor from registering the instance, makes
     * utilCommands do nothing and skips the GUI-only parts of the scanner methods.
     */
    private boolean guiSupport = true;

    /**
     * Taken from Configuration.ioQueueTx in monitor; each item has the form "id=value" and is
     * taken only by the commandDispatcher thread.
     */
    private ArrayBlockingQueue<String> ioqtx = null;      // i/o tx queue
    /**
     * Keyed by device instance and filled from I-Am messages; getDevice treats an entry older than
     * 60 s as missing and sends Who-Is again.
     */
    private Hashtable<Integer, deviceCacheElement> deviceCache = new Hashtable<Integer, deviceCacheElement>();	// it contains a cache of the discoverd bacnet device controllers
    /**
     * Maps the sender's host address, or the snetToString form of a routed source, to the device
     * instance from its I-Am, so that replies, which carry no sender device identifier in their
     * header, can be linked to a device.
     */
    private Hashtable<String, Integer> addressMap = new Hashtable<String, Integer>();
    /**
     * Per device, index = invoke id and value = time the id was handed out or last acknowledged; 0
     * marks an id freed by a reply. All access is synchronized on this table.
     */
    private Hashtable<Integer, Vector<Long>> invokeIdCache = new Hashtable<Integer, Vector<Long>>();
    /**
     * Reassembly buffers for segmented Complex-ACKs keyed by instance*1000+invokeId, e.g. device
     * 12 with invoke id 5 gives 12005; segmentedMessagesSequence holds the last sequence number
     * appended under the same key.
     */
    private Hashtable<Long, ByteArrayOutputStream> segmentedMessagesData = new Hashtable<Long, ByteArrayOutputStream>();
    private Hashtable<Long, Integer> segmentedMessagesSequence = new Hashtable<Long, Integer>();
    
    // controller scanner data
    private Vector<String> scannerObjects = new Vector<String>();
    /**
     * Properties of the selected object, one entry per formatted name; an entry is updated in
     * place when the same property is read again.
     */
    private Vector<BACnetProperty> scannerProperties = new Vector<BACnetProperty>();
    /**
     * Devices seen through I-Am, one entry per instance, replaced by each new I-Am from that
     * instance.
     */
    private Vector<BACnetDevice> scannerDevices = new Vector<BACnetDevice>();
    /**
     * Devices added by hand through utilCommands; each has null vendor and address, and monitor
     * removes it once it is more than 30 s old.
     */
    private Vector<BACnetDevice> userDevices = new Vector<BACnetDevice>();
    /**
     * nanoTime of the last expiry pass over userDevices; monitor runs such a pass at most every 5
     * s.
     */
    private long userDeviceLastCheckHeartbeat = System.nanoTime();

    /**
     * Set at the end of the first constructor run, so the static tables below are filled once and
     * shared by all instances.
     */
    private static boolean tablesInitialized = false;

    // lookup tables for object types and property identifiers
    private static Hashtable<Integer, String> BACnetObjectType = new Hashtable<Integer, String>();
    /**
     * Reverse maps built from the forward tables at the end of the constructor, so a lowercase
     * name resolves to its code.
     */
    private static Hashtable<String, Integer> BACnetObjectTypeIndex = new Hashtable<String, Integer>();
    private static Hashtable<Integer, String> BACnetPropertyIdentifier = new Hashtable<Integer, String>();
    private static Hashtable<String, Integer> BACnetPropertyIdentifierIndex = new Hashtable<String, Integer>();
    /**
     * Keys are "objecttype.property", or a bare property name used as a fallback for any type;
     * values are the application tag number encodeApplicationTag uses for a write. A typed key
     * also marks a property writable in the scanner.
     */
    private static Hashtable<String, Integer> BACnetWritePropertyType = new Hashtable<String, Integer>();
    /**
     * For each object type code, the property codes scannerBrowseObjectProperties requests one by
     * one; a type missing here cannot be browsed.
     */
    private static Hashtable<Integer, int[]> BACnetObjectTypeProperties = new Hashtable<Integer, int[]>();

    // driver instances by id
    private static HashMap<String, BACnet> instances = new HashMap<String, BACnet>(1);


  // BACnetDevice ---------------------------------------------------------------------------
  private class BACnetDevice {

    /**
     * id and vendor are boxed so user-added devices can carry null vendor and address;
     * createDevicesView passes them on unchanged.
     */
    private Integer id;
    private Integer vendor;
    private InetAddress address;
    /**
     * nanoTime at creation, read only by the 30 s expiry of userDevices in monitor.
     */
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
    /**
     * True when BACnetWritePropertyType has an "objecttype.property" entry; set once when the
     * property is first added to the scanner list.
     */
    private boolean writable;

    BACnetProperty(String name, String value, boolean writable) { 
      this.name = name;
      this.value = value;
      this.writable = writable;
    }
   }




  // QueuedDatagramPacket ---------------------------------------------------------------------------
  
  class QueuedDatagramPacket {

    /**
     * Keeps the packet for its sender address, port and length only; the packet still points at
     * the receiving socket's buffer, which the next receive overwrites.
     */
    DatagramPacket datagram;
    byte[] data;
    
    QueuedDatagramPacket(DatagramPacket datagram, byte[] data) {
    	  this.datagram = datagram;
		  // Only the first getLength() bytes are copied, so readers must take bytes from
		  // getData(), e.g. a 25-byte datagram in the 2048-byte receive buffer yields a 25-byte
		  // array.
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

	  /**
	   * Result of getMyInetAddressWithNetworkPrefix: the local address and its prefix length,
	   * which isLocal uses to decide which datagrams belong to this instance.
	   */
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

    /**
     * Takes commands from ioqtx and runs each one on this thread, so the waits in getDevice and
     * getInvokeId never stall monitor's receive loop, which must keep running to deliver the I-Am
     * replies getDevice waits for.
     */
    @Override public void run() 
    {
    	// Runs until an exception ends it; monitor's interrupt at shutdown makes poll throw
    	// InterruptedException, which is caught here and ends the thread.
    	try {
      while(true) { 
    	  // Waiting at most 10 s per poll refreshes the heartbeat regularly even with no commands,
    	  // well inside monitor's 30 s limit; a command that blocks longer delays the next
    	  // refresh.
    	  String item = ioqtx.poll(10, TimeUnit.SECONDS);		// check for items in input queue every x seconds		  
     	  commandDispatcherHeartbeat = System.currentTimeMillis();
          if (item != null) {
        	  // The split is at the first '=', so the value may itself contain '=', e.g.
        	  // "12.analogvalue.1=writeproperty:description:a=b" gives id "12.analogvalue.1" and
        	  // value "writeproperty:description:a=b".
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

    /**
     * Fields mirror the I-Am contents; the request builders and getDevice read only address, snet
     * and timestamp.
     */
    int instance;
    InetAddress address;
    int apdulength;
    int segmentation;
    int vendorid;
    long timestamp;
    /**
     * Bytes SNET (2), SLEN (1) and SADR copied from the NPCI source part; null when the device was
     * heard directly. The request builders write these bytes back after the control byte, followed
     * by a hop count.
     */
    byte[] snet;    // BACnet source network

    deviceCacheElement(int instance, InetAddress address, byte[] snet, int apdulength, int segmentation, int vendorid) {
      this.instance = instance;
      this.address = address;
      this.snet = (snet==null) ? null : Arrays.copyOf(snet, snet.length);
      this.apdulength = apdulength;
      this.segmentation = segmentation;
      this.vendorid = vendorid;
      // getDevice accepts the entry only while this is at most 60 s old.
      this.timestamp = System.currentTimeMillis();
    }
  }




  // applicationTag ---------------------------------------------------------------------------

  class applicationTag {
    /**
     * Total encoded size of the tag in bytes, header included, which decodeConstructedData and the
     * COV decoders add to step over it; -1 for tags built only for encoding.
     */
    int length;
    int type;
    String value;

    /**
     * A null value, or the text "null" in any case for types other than 7, is stored as null; a
     * character string "null" stays text, and encodeApplicationTag writes a Null tag for any null
     * value regardless of type.
     */
    applicationTag(int length, int type, String value) {
      this.length = length;
      this.type = type;
      // the text "null" is kept only for character strings (type 7)
      this.value = (value != null && ((!"null".equalsIgnoreCase(value)) || (type == 7))) ? new String(value) : null;
    }
  }


  /**
   * Returns null for an unknown id and for any server started with gui=false, because monitor
   * registers only GUI-enabled instances.
   */
  public static BACnet getInstance(String id) {
    return instances.get(id);
  }

    BACnet() {
        // Only the first instance fills the shared tables; later constructors find the flag set
        // and skip the whole block.
        if (!tablesInitialized) {
		    // value is the BACnet application tag used when writing the property
		    BACnetWritePropertyType.put( "accumulator.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "accumulator.presentvalue", 2 ); 
		    BACnetWritePropertyType.put( "accumulator.pulserate", 2 ); 
		    BACnetWritePropertyType.put( "accumulator.valuebeforechange", 2 ); 
		    BACnetWritePropertyType.put( "accumulator.valueset", 2 ); 
		    BACnetWritePropertyType.put( "analoginput.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "analoginput.covincrement", 4 ); 
		    BACnetWritePropertyType.put( "analoginput.presentvalue", 4 ); 
		    BACnetWritePropertyType.put( "analogoutput.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "analogoutput.covincrement", 4 ); 
		    BACnetWritePropertyType.put( "analogoutput.presentvalue", 4 ); 
		    BACnetWritePropertyType.put( "analogoutput.relinquishdefault", 4 ); 
		    BACnetWritePropertyType.put( "analogvalue.covincrement", 4 ); 
		    BACnetWritePropertyType.put( "analogvalue.presentvalue", 4 ); 
		    BACnetWritePropertyType.put( "analogvalue.relinquishdefault", 4 ); 
		    BACnetWritePropertyType.put( "averaging.attemptedsamples", 2 ); 
		    BACnetWritePropertyType.put( "averaging.windowinterval", 2 ); 
		    BACnetWritePropertyType.put( "averaging.windowsamples", 2 ); 
		    BACnetWritePropertyType.put( "binaryinput.activetext", 7 ); 
		    BACnetWritePropertyType.put( "binaryinput.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "binaryinput.inactivetext", 7 ); 
		    BACnetWritePropertyType.put( "binaryinput.presentvalue", 9 ); 
		    BACnetWritePropertyType.put( "binaryoutput.activetext", 7 ); 
		    BACnetWritePropertyType.put( "binaryoutput.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "binaryoutput.inactivetext", 7 ); 
		    BACnetWritePropertyType.put( "binaryoutput.presentvalue", 9 ); 
		    BACnetWritePropertyType.put( "binaryoutput.relinquishdefault", 9 ); 
		    BACnetWritePropertyType.put( "binaryvalue.activetext", 7 ); 
		    BACnetWritePropertyType.put( "binaryvalue.inactivetext", 7 ); 
		    BACnetWritePropertyType.put( "binaryvalue.presentvalue", 9 ); 
		    BACnetWritePropertyType.put( "binaryvalue.relinquishdefault", 9 ); 
		    BACnetWritePropertyType.put( "command.presentvalue", 2 ); 
		    BACnetWritePropertyType.put( "lifesafetypoint.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "lifesafetypoint.mode", 9 ); 
		    BACnetWritePropertyType.put( "lifesafetypoint.reliability", 9 ); 
		    BACnetWritePropertyType.put( "lifesafetypoint.trackingvalue", 9 ); 
		    BACnetWritePropertyType.put( "lifesafetyzone.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "lifesafetyzone.mode", 9 ); 
		    BACnetWritePropertyType.put( "lifesafetyzone.reliability", 9 ); 
		    BACnetWritePropertyType.put( "lifesafetyzone.trackingvalue", 9 ); 
		    BACnetWritePropertyType.put( "loop.covincrement", 4 ); 
		    BACnetWritePropertyType.put( "multistateinput.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "multistateinput.presentvalue", 2 ); 
		    BACnetWritePropertyType.put( "multistateoutput.devicetype", 7 ); 
		    BACnetWritePropertyType.put( "multistateoutput.presentvalue", 2 ); 
		    BACnetWritePropertyType.put( "multistateoutput.relinquishdefault", 2 ); 
		    BACnetWritePropertyType.put( "multistatevalue.presentvalue", 2 ); 
		    BACnetWritePropertyType.put( "multistatevalue.relinquishdefault", 2 ); 
		    BACnetWritePropertyType.put( "program.programchange", 9 ); 
		    BACnetWritePropertyType.put( "pulseconverter.adjustvalue", 4 ); 
		    BACnetWritePropertyType.put( "pulseconverter.covincrement", 4 ); 
		    BACnetWritePropertyType.put( "pulseconverter.presentvalue", 4 ); 
		    BACnetWritePropertyType.put( "accessdoor.dooralarmstate", 9 ); 
		    BACnetWritePropertyType.put( "accessdoor.doorstatus", 9 ); 
		    BACnetWritePropertyType.put( "accessdoor.lockstatus", 9 ); 
		    BACnetWritePropertyType.put( "accessdoor.presentvalue", 9 ); 
		    BACnetWritePropertyType.put( "accessdoor.relinquishdefault", 9 );
		    BACnetWritePropertyType.put( "loadcontrol.enable", 1 );
		    BACnetWritePropertyType.put( "loadcontrol.requestedshedlevel", 4 );
		    // Bare key without an object type: translateValueType falls back to it for any object,
		    // so description is written as a character string (tag 7) for every type.
		    BACnetWritePropertyType.put( "description", 7 );
	
		    // Object type codes to lowercase names; unknown codes are shown as decimal numbers
		    // wherever names are built.
		    BACnetObjectType.put( 0x20, "accesscredential" );
		    BACnetObjectType.put( 0x1e, "accessdoor" );
		    BACnetObjectType.put( 0x21, "accesspoint" );
		    BACnetObjectType.put( 0x22, "accessrights" );
		    BACnetObjectType.put( 0x23, "accessuser" );
		    BACnetObjectType.put( 0x24, "accesszone" );
		    BACnetObjectType.put( 0x17, "accumulator" );
		    BACnetObjectType.put( 0x0, "analoginput" );
		    BACnetObjectType.put( 0x1, "analogoutput" );
		    BACnetObjectType.put( 0x2, "analogvalue" );
		    BACnetObjectType.put( 0x12, "averaging" );
		    BACnetObjectType.put( 0x3, "binaryinput" );
		    BACnetObjectType.put( 0x4, "binaryoutput" );
		    BACnetObjectType.put( 0x5, "binaryvalue" );
		    BACnetObjectType.put( 0x27, "bitstringvalue" );
		    BACnetObjectType.put( 0x6, "calendar" );
		    BACnetObjectType.put( 0x28, "characterstringvalue" );
		    BACnetObjectType.put( 0x7, "command" );
		    BACnetObjectType.put( 0x25, "credentialdatainput" );
		    BACnetObjectType.put( 0x29, "datepatternvalue" );
		    BACnetObjectType.put( 0x2a, "datevalue" );
		    BACnetObjectType.put( 0x2b, "datetimepatternvalue" );
		    BACnetObjectType.put( 0x2c, "datetimevalue" );
		    BACnetObjectType.put( 0x8, "device" );
		    BACnetObjectType.put( 0x9, "eventenrollment" );
		    BACnetObjectType.put( 0x19, "eventlog" );
		    BACnetObjectType.put( 0xa, "file" );
		    BACnetObjectType.put( 0x1a, "globalgroup" );
		    BACnetObjectType.put( 0xb, "group" );
		    BACnetObjectType.put( 0x2d, "integervalue" );
		    BACnetObjectType.put( 0x2e, "largeanalogvalue" );
		    BACnetObjectType.put( 0x15, "lifesafetypoint" );
		    BACnetObjectType.put( 0x16, "lifesafetyzone" );
		    BACnetObjectType.put( 0x1c, "loadcontrol" );
		    BACnetObjectType.put( 0xc, "loop" );
		    BACnetObjectType.put( 0xd, "multistateinput" );
		    BACnetObjectType.put( 0xe, "multistateoutput" );
		    BACnetObjectType.put( 0x13, "multistatevalue" );
		    BACnetObjectType.put( 0x26, "networksecurity" );
		    BACnetObjectType.put( 0xf, "notificationclass" );
		    BACnetObjectType.put( 0x2f, "octetstringvalue" );
		    BACnetObjectType.put( 0x30, "positiveintegervalue" );
		    BACnetObjectType.put( 0x10, "program" );
		    BACnetObjectType.put( 0x18, "pulseconverter" );
		    BACnetObjectType.put( 0x11, "schedule" );
		    BACnetObjectType.put( 0x1d, "structuredview" );
		    BACnetObjectType.put( 0x31, "timepatternvalue" );
		    BACnetObjectType.put( 0x32, "timevalue" );
		    BACnetObjectType.put( 0x14, "trendlog" );
		    BACnetObjectType.put( 0x1b, "trendlogmultiple" );

			// Property identifier codes to lowercase names; the same names appear in I/O variable
			// names built from replies and in readproperty and writeproperty commands.
			BACnetPropertyIdentifier.put( 0xf4, "absenteelimit" );
			BACnetPropertyIdentifier.put( 0xaf, "acceptedmodes" );
			BACnetPropertyIdentifier.put( 0xf5, "accessalarmevents" );
			BACnetPropertyIdentifier.put( 0xf6, "accessdoors" );
			BACnetPropertyIdentifier.put( 0xf7, "accessevent" );
			BACnetPropertyIdentifier.put( 0xf8, "accesseventauthenticationfactor" );
			BACnetPropertyIdentifier.put( 0xf9, "accesseventcredential" );
			BACnetPropertyIdentifier.put( 0x142, "accesseventtag" );
			BACnetPropertyIdentifier.put( 0xfa, "accesseventtime" );
			BACnetPropertyIdentifier.put( 0xfb, "accesstransactionevents" );
			BACnetPropertyIdentifier.put( 0xfc, "accompaniment" );
			BACnetPropertyIdentifier.put( 0xfd, "accompanimenttime" );
			BACnetPropertyIdentifier.put( 0x1, "ackrequired" );
			BACnetPropertyIdentifier.put( 0x0, "ackedtransitions" );
			BACnetPropertyIdentifier.put( 0x2, "action" );
			BACnetPropertyIdentifier.put( 0x3, "actiontext" );
			BACnetPropertyIdentifier.put( 0xfe, "activationtime" );
			BACnetPropertyIdentifier.put( 0xff, "activeauthenticationpolicy" );
			BACnetPropertyIdentifier.put( 0x98, "activecovsubscriptions" );
			BACnetPropertyIdentifier.put( 0x4, "activetext" );
			BACnetPropertyIdentifier.put( 0x5, "activevtsessions" );
			BACnetPropertyIdentifier.put( 0xd4, "actualshedlevel" );
			BACnetPropertyIdentifier.put( 0xb0, "adjustvalue" );
			BACnetPropertyIdentifier.put( 0x6, "alarmvalue" );
			BACnetPropertyIdentifier.put( 0x7, "alarmvalues" );
			BACnetPropertyIdentifier.put( 0xc1, "alignintervals" );
			BACnetPropertyIdentifier.put( 0x8, "all" );
			BACnetPropertyIdentifier.put( 0x9, "allwritessuccessful" );
			BACnetPropertyIdentifier.put( 0xa, "apdusegmenttimeout" );
			BACnetPropertyIdentifier.put( 0xb, "apdutimeout" );
			BACnetPropertyIdentifier.put( 0xc, "applicationsoftwareversion" );
			BACnetPropertyIdentifier.put( 0xd, "archive" );
			BACnetPropertyIdentifier.put( 0x100, "assignedaccessrights" );
			BACnetPropertyIdentifier.put( 0x7c, "attemptedsamples" );
			BACnetPropertyIdentifier.put( 0x101, "authenticationfactors" );
			BACnetPropertyIdentifier.put( 0x102, "authenticationpolicylist" );
			BACnetPropertyIdentifier.put( 0x103, "authenticationpolicynames" );
			BACnetPropertyIdentifier.put( 0x104, "authenticationstatus" );
			BACnetPropertyIdentifier.put( 0x105, "authorizationmode" );
			BACnetPropertyIdentifier.put( 0xa9, "autoslavediscovery" );
			BACnetPropertyIdentifier.put( 0x7d, "averagevalue" );
			BACnetPropertyIdentifier.put( 0x152, "backupandrestorestate" );
			BACnetPropertyIdentifier.put( 0x99, "backupfailuretimeout" );
			BACnetPropertyIdentifier.put( 0x153, "backuppreparationtime" );
			BACnetPropertyIdentifier.put( 0x147, "basedevicesecuritypolicy" );
			BACnetPropertyIdentifier.put( 0x106, "belongsto" );
			BACnetPropertyIdentifier.put( 0xe, "bias" );
			BACnetPropertyIdentifier.put( 0x156, "bitmask" );
			BACnetPropertyIdentifier.put( 0x157, "bittext" );
			BACnetPropertyIdentifier.put( 0x7e, "buffersize" );
			BACnetPropertyIdentifier.put( 0xf, "changeofstatecount" );
			BACnetPropertyIdentifier.put( 0x10, "changeofstatetime" );
			BACnetPropertyIdentifier.put( 0x7f, "clientcovincrement" );
			BACnetPropertyIdentifier.put( 0x9a, "configurationfiles" );
			BACnetPropertyIdentifier.put( 0x13, "controlledvariablereference" );
			BACnetPropertyIdentifier.put( 0x14, "controlledvariableunits" );
			BACnetPropertyIdentifier.put( 0x15, "controlledvariablevalue" );
			BACnetPropertyIdentifier.put( 0xb1, "count" );
			BACnetPropertyIdentifier.put( 0xb2, "countbeforechange" );
			BACnetPropertyIdentifier.put( 0xb3, "countchangetime" );
			BACnetPropertyIdentifier.put( 0x16, "covincrement" );
			BACnetPropertyIdentifier.put( 0xb4, "covperiod" );
			BACnetPropertyIdentifier.put( 0x80, "covresubscriptioninterval" );
			BACnetPropertyIdentifier.put( 0x15d, "covuperiod" );
			BACnetPropertyIdentifier.put( 0x15e, "covurecipients" );
			BACnetPropertyIdentifier.put( 0x107, "credentialdisable" );
			BACnetPropertyIdentifier.put( 0x108, "credentialstatus" );
			BACnetPropertyIdentifier.put( 0x109, "credentials" );
			BACnetPropertyIdentifier.put( 0x10a, "credentialsinzone" );
			BACnetPropertyIdentifier.put( 0x9b, "databaserevision" );
			BACnetPropertyIdentifier.put( 0x17, "datelist" );
			BACnetPropertyIdentifier.put( 0x18, "daylightsavingsstatus" );
			BACnetPropertyIdentifier.put( 0x10b, "daysremaining" );
			BACnetPropertyIdentifier.put( 0x19, "deadband" );
			BACnetPropertyIdentifier.put( 0x1a, "derivativeconstant" );
			BACnetPropertyIdentifier.put( 0x1b, "derivativeconstantunits" );
			BACnetPropertyIdentifier.put( 0x1c, "description" );
			BACnetPropertyIdentifier.put( 0x1d, "descriptionofhalt" );
			BACnetPropertyIdentifier.put( 0x1e, "deviceaddressbinding" );
			BACnetPropertyIdentifier.put( 0x1f, "devicetype" );
			BACnetPropertyIdentifier.put( 0x9c, "directreading" );
			BACnetPropertyIdentifier.put( 0x148, "distributionkeyrevision" );
			BACnetPropertyIdentifier.put( 0x149, "donothide" );
			BACnetPropertyIdentifier.put( 0xe2, "dooralarmstate" );
			BACnetPropertyIdentifier.put( 0xe3, "doorextendedpulsetime" );
			BACnetPropertyIdentifier.put( 0xe4, "doormembers" );
			BACnetPropertyIdentifier.put( 0xe5, "dooropentoolongtime" );
			BACnetPropertyIdentifier.put( 0xe6, "doorpulsetime" );
			BACnetPropertyIdentifier.put( 0xe7, "doorstatus" );
			BACnetPropertyIdentifier.put( 0xe8, "doorunlockdelaytime" );
			BACnetPropertyIdentifier.put( 0xd5, "dutywindow" );
			BACnetPropertyIdentifier.put( 0x20, "effectiveperiod" );
			BACnetPropertyIdentifier.put( 0x21, "elapsedactivetime" );
			BACnetPropertyIdentifier.put( 0x10c, "entrypoints" );
			BACnetPropertyIdentifier.put( 0x85, "enable" );
			BACnetPropertyIdentifier.put( 0x22, "errorlimit" );
			BACnetPropertyIdentifier.put( 0x23, "eventenable" );
			BACnetPropertyIdentifier.put( 0x15f, "eventmessagetexts" );
			BACnetPropertyIdentifier.put( 0x24, "eventstate" );
			BACnetPropertyIdentifier.put( 0x82, "eventtimestamps" );
			BACnetPropertyIdentifier.put( 0x25, "eventtype" );
			BACnetPropertyIdentifier.put( 0x53, "eventparameters" );
			BACnetPropertyIdentifier.put( 0x26, "exceptionschedule" );
			BACnetPropertyIdentifier.put( 0x10d, "exitpoints" );
			BACnetPropertyIdentifier.put( 0xd6, "expectedshedlevel" );
			BACnetPropertyIdentifier.put( 0x10e, "expirytime" );
			BACnetPropertyIdentifier.put( 0x10f, "extendedtimeenable" );
			BACnetPropertyIdentifier.put( 0x110, "failedattemptevents" );
			BACnetPropertyIdentifier.put( 0x111, "failedattempts" );
			BACnetPropertyIdentifier.put( 0x112, "failedattemptstime" );
			BACnetPropertyIdentifier.put( 0x27, "faultvalues" );
			BACnetPropertyIdentifier.put( 0x28, "feedbackvalue" );
			BACnetPropertyIdentifier.put( 0x29, "fileaccessmethod" );
			BACnetPropertyIdentifier.put( 0x2a, "filesize" );
			BACnetPropertyIdentifier.put( 0x2b, "filetype" );
			BACnetPropertyIdentifier.put( 0x2c, "firmwarerevision" );
			BACnetPropertyIdentifier.put( 0xd7, "fulldutybaseline" );
			BACnetPropertyIdentifier.put( 0x143, "globalidentifier" );
			BACnetPropertyIdentifier.put( 0x159, "groupmembers" );
			BACnetPropertyIdentifier.put( 0x15a, "groupmembernames" );
			BACnetPropertyIdentifier.put( 0x2d, "highlimit" );
			BACnetPropertyIdentifier.put( 0x2e, "inactivetext" );
			BACnetPropertyIdentifier.put( 0x2f, "inprocess" );
			BACnetPropertyIdentifier.put( 0xb5, "inputreference" );
			BACnetPropertyIdentifier.put( 0x30, "instanceof" );
			BACnetPropertyIdentifier.put( 0x31, "integralconstant" );
			BACnetPropertyIdentifier.put( 0x32, "integralconstantunits" );
			BACnetPropertyIdentifier.put( 0xc3, "intervaloffset" );
			BACnetPropertyIdentifier.put( 0x158, "isutc" );
			BACnetPropertyIdentifier.put( 0x14a, "keysets" );
			BACnetPropertyIdentifier.put( 0x113, "lastaccessevent" );
			BACnetPropertyIdentifier.put( 0x114, "lastaccesspoint" );
			BACnetPropertyIdentifier.put( 0x115, "lastcredentialadded" );
			BACnetPropertyIdentifier.put( 0x116, "lastcredentialaddedtime" );
			BACnetPropertyIdentifier.put( 0x117, "lastcredentialremoved" );
			BACnetPropertyIdentifier.put( 0x118, "lastcredentialremovedtime" );
			BACnetPropertyIdentifier.put( 0x14b, "lastkeyserver" );
			BACnetPropertyIdentifier.put( 0xad, "lastnotifyrecord" );
			BACnetPropertyIdentifier.put( 0xc4, "lastrestartreason" );
			BACnetPropertyIdentifier.put( 0x9d, "lastrestoretime" );
			BACnetPropertyIdentifier.put( 0x119, "lastusetime" );
			BACnetPropertyIdentifier.put( 0xa6, "lifesafetyalarmvalues" );
			BACnetPropertyIdentifier.put( 0x34, "limitenable" );
			BACnetPropertyIdentifier.put( 0xb6, "limitmonitoringinterval" );
			BACnetPropertyIdentifier.put( 0x35, "listofgroupmembers" );
			BACnetPropertyIdentifier.put( 0x36, "listofobjectpropertyreferences" );
			BACnetPropertyIdentifier.put( 0x38, "localdate" );
			BACnetPropertyIdentifier.put( 0x39, "localtime" );
			BACnetPropertyIdentifier.put( 0x3a, "location" );
			BACnetPropertyIdentifier.put( 0xe9, "lockstatus" );
			BACnetPropertyIdentifier.put( 0x11a, "lockout" );
			BACnetPropertyIdentifier.put( 0x11b, "lockoutrelinquishtime" );
			BACnetPropertyIdentifier.put( 0x83, "logbuffer" );
			BACnetPropertyIdentifier.put( 0x84, "logdeviceobjectproperty" );
			BACnetPropertyIdentifier.put( 0x86, "loginterval" );
			BACnetPropertyIdentifier.put( 0xb7, "loggingobject" );
			BACnetPropertyIdentifier.put( 0xb8, "loggingrecord" );
			BACnetPropertyIdentifier.put( 0xc5, "loggingtype" );
			BACnetPropertyIdentifier.put( 0x3b, "lowlimit" );
			BACnetPropertyIdentifier.put( 0x9e, "maintenancerequired" );
			BACnetPropertyIdentifier.put( 0x3c, "manipulatedvariablereference" );
			BACnetPropertyIdentifier.put( 0xaa, "manualslaveaddressbinding" );
			BACnetPropertyIdentifier.put( 0xea, "maskedalarmvalues" );
			BACnetPropertyIdentifier.put( 0x11c, "masterexemption" );
			BACnetPropertyIdentifier.put( 0x3d, "maximumoutput" );
			BACnetPropertyIdentifier.put( 0x87, "maximumvalue" );
			BACnetPropertyIdentifier.put( 0x95, "maximumvaluetimestamp" );
			BACnetPropertyIdentifier.put( 0x3e, "maxapdulenghtaccepted" );
			BACnetPropertyIdentifier.put( 0x11d, "maxfailedattempts" );
			BACnetPropertyIdentifier.put( 0x3f, "maxinfoframes" );
			BACnetPropertyIdentifier.put( 0x40, "maxmaster" );
			BACnetPropertyIdentifier.put( 0x41, "maxpresvalue" );
			BACnetPropertyIdentifier.put( 0xa7, "maxsegmentsaccepted" );
			BACnetPropertyIdentifier.put( 0x9f, "memberof" );
			BACnetPropertyIdentifier.put( 0x15b, "memberstatusflags" );
			BACnetPropertyIdentifier.put( 0x11e, "members" );
			BACnetPropertyIdentifier.put( 0x42, "minimumofftime" );
			BACnetPropertyIdentifier.put( 0x43, "minimumontime" );
			BACnetPropertyIdentifier.put( 0x44, "minimumoutput" );
			BACnetPropertyIdentifier.put( 0x88, "minimumvalue" );
			BACnetPropertyIdentifier.put( 0x96, "minimumvaluetimestamp" );
			BACnetPropertyIdentifier.put( 0x45, "minpresvalue" );
			BACnetPropertyIdentifier.put( 0xa0, "mode" );
			BACnetPropertyIdentifier.put( 0x46, "modelname" );
			BACnetPropertyIdentifier.put( 0x47, "modificationdate" );
			BACnetPropertyIdentifier.put( 0x11f, "musterpoint" );
			BACnetPropertyIdentifier.put( 0x120, "negativeaccessrules" );
			BACnetPropertyIdentifier.put( 0x14c, "networkaccesssecuritypolicies" );
			BACnetPropertyIdentifier.put( 0xcf, "nodesubtype" );
			BACnetPropertyIdentifier.put( 0xd0, "nodetype" );
			BACnetPropertyIdentifier.put( 0x11, "notificationclass" );
			BACnetPropertyIdentifier.put( 0x89, "notificationthreshold" );
			BACnetPropertyIdentifier.put( 0x48, "notifytype" );
			BACnetPropertyIdentifier.put( 0x49, "numberofapduretries" );
			BACnetPropertyIdentifier.put( 0x121, "numberofauthenticationpolicies" );
			BACnetPropertyIdentifier.put( 0x4a, "numberofstates" );
			BACnetPropertyIdentifier.put( 0x4b, "objectidentifier" );
			BACnetPropertyIdentifier.put( 0x4c, "objectlist" );
			BACnetPropertyIdentifier.put( 0x4d, "objectname" );
			BACnetPropertyIdentifier.put( 0x4e, "objectpropertyreference" );
			BACnetPropertyIdentifier.put( 0x4f, "objecttype" );
			BACnetPropertyIdentifier.put( 0x122, "occupancycount" );
			BACnetPropertyIdentifier.put( 0x123, "occupancycountadjust" );
			BACnetPropertyIdentifier.put( 0x124, "occupancycountenable" );
			BACnetPropertyIdentifier.put( 0x125, "occupancyexemption" );
			BACnetPropertyIdentifier.put( 0x126, "occupancylowerlimit" );
			BACnetPropertyIdentifier.put( 0x127, "occupancylowerlimitenforced" );
			BACnetPropertyIdentifier.put( 0x128, "occupancystate" );
			BACnetPropertyIdentifier.put( 0x129, "occupancyupperlimit" );
			BACnetPropertyIdentifier.put( 0x12a, "occupancyupperlimitenforced" );
			BACnetPropertyIdentifier.put( 0xa1, "operationexpected" );
			BACnetPropertyIdentifier.put( 0x50, "optional" );
			BACnetPropertyIdentifier.put( 0x51, "outofservice" );
			BACnetPropertyIdentifier.put( 0x52, "outputunits" );
			BACnetPropertyIdentifier.put( 0x14d, "packetreordertime" );
			BACnetPropertyIdentifier.put( 0x12b, "passbackexemption" );
			BACnetPropertyIdentifier.put( 0x12c, "passbackmode" );
			BACnetPropertyIdentifier.put( 0x12d, "passbacktimeout" );
			BACnetPropertyIdentifier.put( 0x54, "polarity" );
			BACnetPropertyIdentifier.put( 0x12e, "positiveaccessrules" );
			BACnetPropertyIdentifier.put( 0xb9, "prescale" );
			BACnetPropertyIdentifier.put( 0x55, "presentvalue" );
			BACnetPropertyIdentifier.put( 0x56, "priority" );
			BACnetPropertyIdentifier.put( 0x57, "priorityarray" );
			BACnetPropertyIdentifier.put( 0x58, "priorityforwriting" );
			BACnetPropertyIdentifier.put( 0x59, "processidentifier" );
			BACnetPropertyIdentifier.put( 0xa8, "profilename" );
			BACnetPropertyIdentifier.put( 0x5a, "programchange" );
			BACnetPropertyIdentifier.put( 0x5b, "programlocation" );
			BACnetPropertyIdentifier.put( 0x5c, "programstate" );
			BACnetPropertyIdentifier.put( 0x5d, "proportionalconstant" );
			BACnetPropertyIdentifier.put( 0x5e, "proportionalconstantunits" );
			BACnetPropertyIdentifier.put( 0x60, "protocolobjecttypessupported" );
			BACnetPropertyIdentifier.put( 0x8b, "protocolrevision" );
			BACnetPropertyIdentifier.put( 0x61, "protocolservicessupported" );
			BACnetPropertyIdentifier.put( 0x62, "protocolversion" );
			BACnetPropertyIdentifier.put( 0xba, "pulserate" );
			BACnetPropertyIdentifier.put( 0x63, "readonly" );
			BACnetPropertyIdentifier.put( 0x12f, "reasonfordisable" );
			BACnetPropertyIdentifier.put( 0x64, "reasonforhalt" );
			BACnetPropertyIdentifier.put( 0x66, "recipientlist" );
			BACnetPropertyIdentifier.put( 0x8c, "recordssincenotification" );
			BACnetPropertyIdentifier.put( 0x8d, "recordcount" );
			BACnetPropertyIdentifier.put( 0x67, "reliability" );
			BACnetPropertyIdentifier.put( 0x68, "relinquishdefault" );
			BACnetPropertyIdentifier.put( 0xda, "requestedshedlevel" );
			BACnetPropertyIdentifier.put( 0x15c, "requestedupdateinterval" );
			BACnetPropertyIdentifier.put( 0x69, "required" );
			BACnetPropertyIdentifier.put( 0x6a, "resolution" );
			BACnetPropertyIdentifier.put( 0xca, "restartnotificationrecipients" );
			BACnetPropertyIdentifier.put( 0x154, "restorecompletiontime" );
			BACnetPropertyIdentifier.put( 0x155, "restorepreparationtime" );
			BACnetPropertyIdentifier.put( 0xbb, "scale" );
			BACnetPropertyIdentifier.put( 0xbc, "scalefactor" );
			BACnetPropertyIdentifier.put( 0xae, "scheduledefault" );
			BACnetPropertyIdentifier.put( 0xeb, "securedstatus" );
			BACnetPropertyIdentifier.put( 0x14e, "securitypdutimeout" );
			BACnetPropertyIdentifier.put( 0x14f, "securitytimewindow" );
			BACnetPropertyIdentifier.put( 0x6b, "segmentationsupported" );
			BACnetPropertyIdentifier.put( 0x6c, "setpoint" );
			BACnetPropertyIdentifier.put( 0x6d, "setpointreference" );
			BACnetPropertyIdentifier.put( 0xa2, "setting" );
			BACnetPropertyIdentifier.put( 0xdb, "shedduration" );
			BACnetPropertyIdentifier.put( 0xdc, "shedleveldescriptions" );
			BACnetPropertyIdentifier.put( 0xdd, "shedlevels" );
			BACnetPropertyIdentifier.put( 0xa3, "silenced" );
			BACnetPropertyIdentifier.put( 0xab, "slaveaddressbinding" );
			BACnetPropertyIdentifier.put( 0xac, "slaveproxyenable" );
			BACnetPropertyIdentifier.put( 0x8e, "starttime" );
			BACnetPropertyIdentifier.put( 0xde, "statedescription" );
			BACnetPropertyIdentifier.put( 0x6e, "statetext" );
			BACnetPropertyIdentifier.put( 0x6f, "statusflags" );
			BACnetPropertyIdentifier.put( 0x8f, "stoptime" );
			BACnetPropertyIdentifier.put( 0x90, "stopwhenfull" );
			BACnetPropertyIdentifier.put( 0xd1, "structuredobjectlist" );
			BACnetPropertyIdentifier.put( 0xd2, "subordinateannotations" );
			BACnetPropertyIdentifier.put( 0xd3, "subordinatelist" );
			BACnetPropertyIdentifier.put( 0x130, "supportedformats" );
			BACnetPropertyIdentifier.put( 0x131, "supportedformatclasses" );
			BACnetPropertyIdentifier.put( 0x150, "supportedsecurityalgorithms" );
			BACnetPropertyIdentifier.put( 0x70, "systemstatus" );
			BACnetPropertyIdentifier.put( 0x132, "threatauthority" );
			BACnetPropertyIdentifier.put( 0x133, "threatlevel" );
			BACnetPropertyIdentifier.put( 0x71, "timedelay" );
			BACnetPropertyIdentifier.put( 0x72, "timeofactivetimereset" );
			BACnetPropertyIdentifier.put( 0xcb, "timeofdevicerestart" );
			BACnetPropertyIdentifier.put( 0x73, "timeofstatecountreset" );
			BACnetPropertyIdentifier.put( 0xcc, "timesynchronizationinterval" );
			BACnetPropertyIdentifier.put( 0x74, "timesynchronizationrecipients" );
			BACnetPropertyIdentifier.put( 0x91, "totalrecordcount" );
			BACnetPropertyIdentifier.put( 0x134, "traceflag" );
			BACnetPropertyIdentifier.put( 0xa4, "trackingvalue" );
			BACnetPropertyIdentifier.put( 0x135, "transactionnotificationclass" );
			BACnetPropertyIdentifier.put( 0xcd, "trigger" );
			BACnetPropertyIdentifier.put( 0x75, "units" );
			BACnetPropertyIdentifier.put( 0x76, "updateinterval" );
			BACnetPropertyIdentifier.put( 0x151, "updatekeysettimeout" );
			BACnetPropertyIdentifier.put( 0xbd, "updatetime" );
			BACnetPropertyIdentifier.put( 0x136, "userexternalidentifier" );
			BACnetPropertyIdentifier.put( 0x137, "userinformationreference" );
			BACnetPropertyIdentifier.put( 0x13d, "username" );
			BACnetPropertyIdentifier.put( 0x13e, "usertype" );
			BACnetPropertyIdentifier.put( 0x13f, "usesremaining" );
			BACnetPropertyIdentifier.put( 0x77, "utcoffset" );
			BACnetPropertyIdentifier.put( 0xce, "utctimesynchronizationrecipients" );
			BACnetPropertyIdentifier.put( 0x92, "validsamples" );
			BACnetPropertyIdentifier.put( 0xbe, "valuebeforechange" );
			BACnetPropertyIdentifier.put( 0xbf, "valueset" );
			BACnetPropertyIdentifier.put( 0xc0, "valuechangetime" );
			BACnetPropertyIdentifier.put( 0x97, "variancevalue" );
			BACnetPropertyIdentifier.put( 0x78, "vendoridentifier" );
			BACnetPropertyIdentifier.put( 0x79, "vendorname" );
			BACnetPropertyIdentifier.put( 0x146, "verificationtime" );
			BACnetPropertyIdentifier.put( 0x7a, "vtclassessupported" );
			BACnetPropertyIdentifier.put( 0x7b, "weeklyschedule" );
			BACnetPropertyIdentifier.put( 0x93, "windowinterval" );
			BACnetPropertyIdentifier.put( 0x94, "windowsamples" );
			BACnetPropertyIdentifier.put( 0x140, "zonefrom" );
			BACnetPropertyIdentifier.put( 0xa5, "zonemembers" );
			BACnetPropertyIdentifier.put( 0x141, "zoneto" );
			
			// property identifiers listed for each object type
			BACnetObjectTypeProperties.put( 0x17, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0xbb, 0x75, 0xb9, 0x41, 0xc0, 0xbe, 0xbf, 0xb8, 0xb7, 0xba, 0x2d, 0x3b, 0xb6, 0x11, 0x71, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			// Each array lists the property codes one type exposes, e.g. for analog input (0x0)
			// the list starts with objectidentifier, objectname, objecttype and presentvalue.
			BACnetObjectTypeProperties.put( 0x0, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0x76, 0x75, 0x45, 0x41, 0x6a, 0x16, 0x71, 0x11, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x1, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0x75, 0x45, 0x41, 0x6a, 0x57, 0x68, 0x16, 0x71, 0x11, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x6f, 0x24, 0x67, 0x51, 0x75, 0x57, 0x68, 0x16, 0x71, 0x11, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x12, new int[] { 0x4b, 0x4d, 0x4f, 0x88, 0x96, 0x7d, 0x97, 0x87, 0x95, 0x1c, 0x7c, 0x92, 0x4e, 0x93, 0x94, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x3, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0x54, 0x2e, 0x04, 0x10, 0x0f, 0x73, 0x21, 0x72, 0x71, 0x11, 0x06, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x4, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0x54, 0x2e, 0x04, 0x10, 0x0f, 0x73, 0x21, 0x72, 0x42, 0x43, 0x57, 0x68, 0x71, 0x11, 0x28, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x5, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x6f, 0x24, 0x67, 0x51, 0x2e, 0x04, 0x10, 0x0f, 0x73, 0x21, 0x72, 0x42, 0x43, 0x57, 0x68, 0x71, 0x11, 0x06, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x6, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x17, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x7, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x2f, 0x09, 0x02, 0x03, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x8, new int[] { 0x4b, 0x4d, 0x4f, 0x70, 0x79, 0x78, 0x46, 0x2c, 0x0c, 0x3a, 0x1c, 0x62, 0x8b, 0x61, 0x60, 0x4c, 0xd1, 0x3e, 0x6b, 0xa7, 0x7a, 0x05, 0x39, 0x38, 0x77, 0x18, 0x0a, 0x0b, 0x49, 0x74, 0x40, 0x3f, 0x1e, 0x9b, 0x9a, 0x9d, 0x99, 0x153, 0x155, 0x154, 0x152, 0x98, 0xac, 0xaa, 0xa9, 0xab, 0xc4, 0xcb, 0xca, 0xce, 0xcc, 0xc1, 0xc3, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x9, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x25, 0x48, 0x53, 0x4e, 0x24, 0x23, 0x00, 0x11, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0xa, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x2b, 0x2a, 0x47, 0x0d, 0x63, 0x29, 0x8d, 0xa8 } );
			BACnetObjectTypeProperties.put( 0xb, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x35, 0x55, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x15, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0xa4, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0xa0, 0xaf, 0x71, 0x11, 0xa6, 0x07, 0x27, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa3, 0xa1, 0x9e, 0xa2, 0x9c, 0x75, 0x9f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x16, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0xa4, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0xa0, 0xaf, 0x71, 0x11, 0xa6, 0x07, 0x27, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa3, 0xa1, 0x9e, 0xa5, 0x9f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0xc, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x6f, 0x24, 0x67, 0x51, 0x76, 0x52, 0x3c, 0x13, 0x15, 0x14, 0x6d, 0x6c, 0x02, 0x5d, 0x5e, 0x31, 0x32, 0x1a, 0x1b, 0x0e, 0x3d, 0x44, 0x58, 0x16, 0x71, 0x11, 0x22, 0x19, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0xd, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0x4a, 0x6e, 0x71, 0x11, 0x07, 0x27, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0xe, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x1f, 0x6f, 0x24, 0x67, 0x51, 0x4a, 0x6e, 0x57, 0x68, 0x71, 0x11, 0x28, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x13, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x6f, 0x24, 0x67, 0x51, 0x4a, 0x6e, 0x57, 0x68, 0x71, 0x11, 0x07, 0x27, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0xf, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x11, 0x56, 0x01, 0x66, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x10, new int[] { 0x4b, 0x4d, 0x4f, 0x5c, 0x5a, 0x64, 0x1d, 0x5b, 0x1c, 0x30, 0x6f, 0x67, 0x51, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x18, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0xb5, 0x6f, 0x24, 0x67, 0x51, 0x75, 0xbc, 0xb0, 0xb1, 0xbd, 0xb3, 0xb2, 0x16, 0xb4, 0x11, 0x71, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x11, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x20, 0x7b, 0x26, 0xae, 0x36, 0x58, 0x6f, 0x67, 0x51, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x14, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x85, 0x8e, 0x8f, 0x84, 0x86, 0x80, 0x7f, 0x90, 0x7e, 0x83, 0x8d, 0x91, 0x89, 0x8c, 0xad, 0x24, 0x11, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8, 0xc5, 0xc1, 0xc3, 0xcd, 0x6f, 0x67 } );
			BACnetObjectTypeProperties.put( 0x1e, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0xe7, 0xe9, 0xeb, 0xe4, 0xe6, 0xe3, 0xe8, 0xe5, 0xe2, 0xea, 0x9e, 0x71, 0x11, 0x07, 0x27, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x19, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x6f, 0x24, 0x67, 0x85, 0x8e, 0x8f, 0x90, 0x7e, 0x83, 0x8d, 0x91, 0x89, 0x8c, 0xad, 0x11, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x1c, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0xde, 0x6f, 0x24, 0x67, 0xda, 0x8e, 0xdb, 0xd5, 0x85, 0xd7, 0xd6, 0xd4, 0xdd, 0xdc, 0x11, 0x71, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x1d, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0xd0, 0xcf, 0xd3, 0xd2, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x1b, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x6f, 0x24, 0x67, 0x85, 0x8e, 0x8f, 0x84, 0xc5, 0x86, 0xc1, 0xc3, 0xcd, 0x90, 0x7e, 0x83, 0x8d, 0x91, 0x89, 0x8c, 0xad, 0x11, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x21, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x6f, 0x24, 0x67, 0x51, 0x104, 0xff, 0x121, 0x102, 0x103, 0x105, 0x146, 0x11a, 0x11b, 0x111, 0x110, 0x11d, 0x112, 0x133, 0x12a, 0x127, 0x123, 0xfd, 0xf7, 0x142, 0xfa, 0xf9, 0xf8, 0xf6, 0x58, 0x11f, 0x141, 0x140, 0x11, 0x135, 0xf5, 0xfb, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x24, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x143, 0x128, 0x6f, 0x24, 0x67, 0x51, 0x122, 0x124, 0xb0, 0x129, 0x126, 0x10a, 0x115, 0x116, 0x117, 0x118, 0x12c, 0x12d, 0x10c, 0x10d, 0x71, 0x11, 0x07, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x23, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x143, 0x6f, 0x67, 0x13e, 0x13d, 0x136, 0x137, 0x11e, 0x9f, 0x109, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x22, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x143, 0x6f, 0x67, 0x85, 0x120, 0x12e, 0xfc, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x20, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x143, 0x6f, 0x67, 0x108, 0x12f, 0x101, 0xfe, 0x10e, 0x107, 0x10b, 0x13f, 0xf4, 0x106, 0x100, 0x114, 0x113, 0x119, 0x134, 0x132, 0x10f, 0x11c, 0x12b, 0x125, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x25, new int[] { 0x4b, 0x4d, 0x4f, 0x55, 0x1c, 0x6f, 0x67, 0x51, 0x130, 0x131, 0xbd, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x28, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0x71, 0x11, 0x07, 0x27, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2c, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0x158, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2e, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x75, 0x57, 0x68, 0x16, 0x71, 0x11, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x27, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x157, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0x71, 0x11, 0x07, 0x156, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2f, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x32, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2d, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x75, 0x57, 0x68, 0x16, 0x71, 0x11, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x30, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x75, 0x57, 0x68, 0x16, 0x71, 0x11, 0x2d, 0x3b, 0x19, 0x34, 0x23, 0x00, 0x48, 0x82, 0x15f, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2a, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x2b, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x158, 0x57, 0x68, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x31, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x29, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x55, 0x6f, 0x24, 0x67, 0x51, 0x57, 0x68, 0xa8 } );
			BACnetObjectTypeProperties.put( 0x26, new int[] { 0x4b, 0x4d, 0x4f, 0x1c, 0x147, 0x14c, 0x14f, 0x14d, 0x148, 0x14a, 0x14b, 0x14e, 0x151, 0x150, 0x149, 0xa8 } );
			
			// reverse lookup tables: name -> code
			BACnetObjectType.keys().asIterator().forEachRemaining((key) -> {
				BACnetObjectTypeIndex.put( BACnetObjectType.get( key ), key ); } );
					
			BACnetPropertyIdentifier.keys().asIterator().forEachRemaining((key) -> {
				BACnetPropertyIdentifierIndex.put( BACnetPropertyIdentifier.get( key ), key ); } );

            // Set only after both reverse tables are complete.
            tablesInitialized = true;
        }
    }
	//
	// BACnet GUI interfaces
	//
	
    public String utilCommands (String cmd, String param, HashMap <String, String> submitted) {
		// Every command, known or not, returns "!"; a failure in any branch is swallowed by the
		// outer catch, so the GUI gets no error signal. Nothing runs when GUI support is off.
		if (guiSupport == true) {
			try {
				if (cmd.equals ("browse.server.id")) {
					// Empties the scanned device list, refreshes the device view and broadcasts a
					// global Who-Is, then leaves scanner mode, so I-Am replies rebuild the list.
					scannerBrowseDeviceList (true);
					scannerBrowserReset ();
				} else if (cmd.equals ("browse")) {
					// Form field carrying the selected device instance; an empty or missing field
					// means going back to the device list.
					String deviceSub = submitted.get ("__raldabex__bacnet.browse.device.id");
					if (deviceSub != null && deviceSub.length () > 0) {
						try {
							int device = Integer.parseInt (deviceSub);
							// Selecting the device already being scanned does nothing, so repeated
							// submits do not restart the object list read; negative values are
							// rejected by the check and non-numeric ones by the local catch.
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
					// Reuses the browse path with a synthetic form field, so a device selection
					// behaves exactly like a browse submit.
					fields.put("__raldabex__bacnet.browse.device.id", param);
					utilCommands("browse", null, fields);
				} else if (cmd.equals ("object.select")) {
					String objectName = param;
					// Splits at the last dot, e.g. "analoginput.3" gives instance 3 and type
					// "analoginput" (code 0); a name without a dot makes the parse fail and the
					// outer catch drops the command.
					int lastDotIndex = objectName.lastIndexOf('.');
					int objectInstance = Integer.parseInt(objectName.substring(lastDotIndex+1));
					int objectType = translateObjectType(objectName.substring(0, lastDotIndex));
					scannerBrowseObjectProperties(scannerDevice, objectInstance, objectType);
				} else if (cmd.equals ("write")) {
					String type = submitted.get ("__raldabex__bacnet.object.type");
					String property = submitted.get ("__raldabex__bacnet.object.name");
					int objectid = Integer.parseInt (submitted.get ("__raldabex__bacnet.object.id"));
					String s = submitted.get ("__raldabex__bacnet.object.priority");
					// An empty or missing priority becomes -1, and writePropertyRequest then sends
					// no priority tag; only 1 to 16 are ever encoded.
					int priority = s != null && s.length() != 0? Integer.parseInt (s): -1;
					String value = submitted.get ("__raldabex__bacnet.object.value");
					// An empty value is sent as null, which encodeApplicationTag turns into a Null
					// tag whatever the property's usual type.
					if (value != null && value.length () == 0) {
						value = null;
					}
					s = submitted.get ("__raldabex__bacnet.object.index");
					int index = s != null && s.length() != 0? Integer.parseInt (s): -1;
					// The value tag comes from translateValueType, so a property with neither a
					// typed nor a bare entry raises an exception and nothing is sent.
					writePropertyRequest (scannerDevice, objectid, index, translatePropertyIdentifier(property), translateObjectType(type), translateValueType(type, property), value, priority);
				} else if (cmd.equals ("add.user.device")) {
					// Only the instance is known; vendor and address stay null for this entry.
					BACnetDevice device = new BACnetDevice (Integer.parseInt(param), null, null);
					userDevices.add(device);
					// false keeps the current scanned devices and only refreshes the view and
					// broadcasts Who-Is.
					scannerBrowseDeviceList (false);
				} else if (cmd.equals ("heartbeat") && scannerMode == true) {
					// Each GUI heartbeat re-issues reads for every listed property of the selected
					// object, so the shown values stay current while scanner mode is on.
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
		
		// Created up front but started only after the socket is ready, so no command runs before
		// serverSocket is set; it is interrupted once the loop ends.
		Thread dispatcherThread = new Thread (new commandDispatcher ());
		
		int len;
		String[] options;
		byte[] buffer = null;
		String decoded;

		LinkedList <QueuedDatagramPacket> myReceiveQueue = null;
		
		// Marked uninitialized until the local address is found and the options parsed; the early
		// returns below leave it false.
		SystemState.ioServersInitializedSet (ioIndex, false);
		
		// Server name, broadcast address and transmit queue all come from the same index of the
		// configuration vectors.
		serverName = Configuration.ioServersName.elementAt(ioIndex);
		broadcastSocketAddress = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		port = broadcastSocketAddress.getPort();

		ioqtx = Configuration.ioQueueTx.elementAt (ioIndex);
		
		monitorState.dispatcher = false;
		
		// The interface whose broadcast address matches the configured one supplies our address
		// and prefix; without it the server cannot tell its own or local datagrams apart, so it
		// stops.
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
			
		
		// Options are comma-separated "name=value" pairs, a bare name meaning "true", e.g.
		// "eventslog, deviceid=1234" turns on logMode and sets deviceId to 1234; a bad entry is
		// logged and skipped without stopping the others.
		options = Configuration.ioServersOptions.elementAt (ioIndex).split (",");
		
		for (int i = 0; i < options.length; i++) {
			try {
				String option_data[] = options [i].split ("=");
				String param = option_data [0].trim ().toLowerCase ();
				String value = option_data.length == 1? "true": option_data[1].trim ().toLowerCase ();
				
				if (param.equals ("eventslog")) {
					// Any value other than "true" turns logging off, e.g. "eventslog=no".
					logMode = value.equals("true")? true: false;
				}
				else if (param.equals ("disableverbosedump")) {
					// Inverted: disableverbosedump=true turns the dumps off.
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
			// Registered only with GUI support, so getInstance and the GUI calls can find this
			// instance by serverName.
			PluginsWrapper.register (serverName, 34, this);
			instances.put(serverName, this);
		}

		try {
			// Datagrams longer than 2048 bytes are cut to the buffer size by
			// DatagramSocket.receive.
			buffer = new byte [2048];
			
			try {
				
				// The first instance on a port binds it on all local addresses and publishes the
				// socket for other instances.
				this.serverSocket = new DatagramSocket (port);
				serverSockets.put(port, serverSocket);
				
			} catch (BindException e) {
				
				// The port is already bound, so this instance registers a receive queue under its
				// network key and borrows the socket stored by the instance that bound it; from
				// then on it reads only what gets forwarded to its queue.
				myReceiveQueue = new LinkedList<QueuedDatagramPacket> ();
				receiveQueues.put (new String (myInetAddress.getHostAddress() + "/" + myInetAddressNetworkPrefixLength + ":" + port), myReceiveQueue);

				this.serverSocket = serverSockets.get(port);
			}
			
			if (myReceiveQueue == null) {
				// Only the socket owner blocks in receive; the 1 s timeout brings the loop back
				// regularly to update the heartbeat and check quit.
				this.serverSocket.setSoTimeout(1000);
				raldabex.messageLog("BACnet UDP server accepting packets on: " + this.serverSocket.getLocalAddress().getHostAddress() + ":" + port + " [" + serverName + "]");
			}
			else {
				raldabex.messageLog("BACnet UDP server accepting packets on: " + myInetAddress.getHostAddress() + ":" + port + " [" + serverName + "]");
			}
			
			dispatcherThread.start ();
			
			try {
				// Startup events run after the dispatcher starts, so any command they queue can be
				// handled at once; an exception from user code is logged and does not stop the
				// server.
				userCode.IOStartupEvent (ioIndex);
			} catch (Exception e) {
				raldabex.errorLog ("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
			}
			
			// Index 0 fires plain "IOSTART", others "IOSTART<index>", e.g. index 2 fires
			// "IOSTART2"; "IOSTART<serverName>" fires in every case.
			if (ioIndex > 0) {
				events.eventsExec ("IOSTART" + ioIndex, 0, 0, null);
			} else {
				events.eventsExec ("IOSTART", 0, 0, null);
			}
			
			events.eventsExec ("IOSTART" + serverName, 0, 0, null);
		
			// Each pass handles at most one datagram, then runs the user-device expiry and the GUI
			// heartbeat refresh.
			while (monitorState.quit == false) {

				DatagramPacket in = null;

				monitorState.heartbeat = System.currentTimeMillis ();
				
				// The dispatcher refreshes its heartbeat on every poll, so an age over 30 s means
				// it has stopped polling, for example because its thread ended, and the server
				// shuts down.
				if (commandDispatcherHeartbeat < monitorState.heartbeat - 30000) {
					monitorState.quit = true;
				} else {
					try {
						// Reset each pass so a summary from an earlier datagram is never logged
						// for this one.
						decoded = null;

						if (myReceiveQueue == null) {
							
							in = new DatagramPacket (buffer, buffer.length);
							// Fills the shared buffer; when nothing arrives within 1 s,
							// SocketTimeoutException is raised and handled below as an idle pass.
							this.serverSocket.receive (in);
							
						} else {
							
							// Quits when no socket is registered for the port any more.
							if (serverSockets.containsKey(port) == false) {
								in = null;
								buffer = null;
								monitorState.quit = true;
							} else {
								QueuedDatagramPacket qdp;
								// Forwarders append to this queue under the same lock, so the poll
								// and an add never interleave; an empty queue gives no datagram
								// for this pass.
								synchronized (myReceiveQueue) { qdp = myReceiveQueue.pollFirst (); }
								if (qdp != null) {
									in = qdp.getDatagramPacket();
									// From here on buffer is the datagram's own copy, exactly
									// getLength() bytes long.
									buffer = qdp.getData();
								} else {
									in = null;
									buffer = null;
								}
							}
						}
						
						// Datagrams sent from our own address, such as our broadcasts coming back,
						// are not processed.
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
										if (queue != null) synchronized (queue) {
										// Drops from the head, so when 256 entries are already
										// waiting the oldest is lost before the new one is added.
										while (queue.size() >= RECEIVE_QUEUE_MAX_SIZE) {
											queue.pollFirst();
										}
									
										// The current buffer is copied, which matters because the
										// owner's buffer is overwritten by its next receive.
										queue.add (new QueuedDatagramPacket (in, buffer));
										}
								
									}
								}
							
							} else {
							
								// For a socket read this is the datagram length within the
								// 2048-byte buffer; for a queued datagram it equals the copy's
								// length.
								len = in.getLength ();
								
								if (Configuration.verboseLog && logVerboseDumpMode == true) {
									raldabex.messageLog("BACnet Monitor " + in.getAddress ().getHostAddress () + "/" + port + ": length " + len + " < " + bytesToHexString (buffer, len, true));
								}
								
								try {
									// Only BACnet/IP frames (first byte 0x81) with function 0x0b
									// (Original-Broadcast-NPDU) or 0x0a (Original-Unicast-NPDU)
									// are decoded; offset 2 points each decoder at the two-byte
									// BVLC length field. Frames of 4 bytes or fewer are skipped.
									if (len > 4 && (buffer[0] & 0xff) == 0x81) {
										if ((buffer[1] & 0xff) == 0x0b) {
											decoded = decodeBroadcastNPDU (in.getAddress(), buffer, len, 2);
										} else if ((buffer[1] & 0xff) == 0x0a) {
											decoded = decodeUnicastNPDU (in.getAddress(), buffer, len, 2);
										}
									}
								
								} catch (Exception e) {
									// Decode errors, including index errors from short frames, are
									// logged only in verbose mode and never end the loop.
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
						// No datagram within 1 s: the loop runs its housekeeping and receives
						// again.
						;
					}
				}
				
				// Expiry pass at most every 5 s: a user device older than 30 whole seconds is
				// removed, e.g. one added 35 s ago gives diffSeconds 35 and goes, while one added
				// 30.9 s ago gives 30 and stays. The check time only moves while the list is
				// non-empty.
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
							// The device view is refreshed only when something was actually
							// removed.
							BACnetUtil.devicesRefresh();
						}
					}
				}
				
				// Called on every pass, that is after each datagram or each 1 s timeout for the
				// socket owner.
				BACnetUtil.heartbeatRefresh();
			}
			
		} catch (Exception e) {
			// Any other exception ends the receive loop; the finally block then releases the
			// socket or the queue.
			raldabex.errorLog ("BACnet UDP server on port: " + port + " - Generic exception - " + e.getLocalizedMessage () + " [" + serverName + "]");
		} finally {
			try {
				// Only the owner closes the shared socket; a borrower removes its queue with a key
				// that must match the one built when it registered.
				if (myReceiveQueue == null) {
					this.serverSocket.close();
				} else {
					receiveQueues.remove (myInetAddress.getHostAddress() + "/" + myInetAddressNetworkPrefixLength + ":" + port);
				}
			} catch (Exception e) {
				;
			}
			this.serverSocket = null;
		}
		
		// Ends the dispatcher thread: its waiting poll throws InterruptedException, which its run
		// method catches.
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
			// id must be exactly "device.type.instance" with an optional "[index]", e.g.
			// "12.analoginput.3[2]" gives device 12, type "analoginput", instance 3 and array
			// index 2; anything else is logged as a syntax error.
			if (idParts.length != 3) {
				throw new Exception ();
			}
			deviceInstance = Integer.parseInt(idParts[0]);
			objectType = idParts[1];
			lastBracketIndex = idParts[2].lastIndexOf('[');
			// lastBracketIndex > 0 requires at least one character before '[', so "[2]" alone
			// falls to the plain parse and fails.
			if (lastBracketIndex > 0 && idParts[2].endsWith("]")) {
				objectInstance = Integer.parseInt(idParts[2].substring(0, lastBracketIndex));
				index = Integer.parseInt(idParts[2].substring(lastBracketIndex+1, idParts[2].length() - 1));
			} else {
				objectInstance = Integer.parseInt(idParts[2]);
				index = -1;
			}

			// The function is everything before the first ':', lowercased, so
			// "readProperty:presentValue" selects readproperty with property "presentValue", which
			// translatePropertyIdentifier lowercases itself.
			equalidx = value.indexOf(':');
			function = (equalidx == -1? value: value.substring(0, equalidx)).toLowerCase();

			if (function.equals ("readproperty")) {
				// Without ':' the whole value is taken as the property name, e.g. "readproperty"
				// alone looks up a property named "readproperty" and fails.
				propertyIdentifier = value.substring (equalidx + 1);
				readPropertyRequest (deviceInstance, objectInstance, index, translatePropertyIdentifier (propertyIdentifier), translateObjectType (objectType));
			} else if (function.equals ("subscribecov")) {
				boolean confirmedRequest;
				boolean subscribeRequest;
				// The suffix picks the mode: cancel sends a request without the confirm and
				// lifetime fields, unconfirmed and confirmed set the confirm flag; no suffix means
				// confirmed.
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
				// An optional "/priority" follows the function name, e.g. "writeproperty/8" gives
				// priority 8; writePropertyRequest encodes only 1 to 16 and leaves out any other
				// value.
				separatorIndex = function.indexOf('/');
				if (separatorIndex == -1) {
					priority = -1;
				} else {
					priority = Integer.parseInt(function.substring(separatorIndex+1));
					function = function.substring(0, separatorIndex);
				}
				// Looks for the second ':', which separates property from value, e.g.
				// "writeproperty/8:presentvalue:21.5" gives property "presentvalue" and value
				// "21.5"; later ':' characters stay in the value, so a time such as "12:30:00"
				// passes whole.
				separatorIndex = (equalidx == -1? value.indexOf(':', 0): value.indexOf(':', equalidx+1));
				// Without a value part the write sends a Null tag.
				if (separatorIndex == -1) {
					propertyIdentifier = value.substring(equalidx+1);
					writePropertyRequest (deviceInstance, objectInstance, index, translatePropertyIdentifier (propertyIdentifier), translateObjectType (objectType), translateValueType (objectType, propertyIdentifier), null, priority);
				} else {
					propertyIdentifier = value.substring (equalidx + 1, separatorIndex);
					writePropertyRequest (deviceInstance, objectInstance, index, translatePropertyIdentifier (propertyIdentifier), translateObjectType (objectType), translateValueType (objectType, propertyIdentifier), value.substring (separatorIndex + 1), priority);
				}
			} else if (function.equals ("scanner")) {
				// Requests all listed properties of one object through the scanner path, as the
				// GUI's object selection does.
				scannerBrowseObjectProperties (deviceInstance, objectInstance, translateObjectType (objectType));
			} else {

				// Unknown function
				throw new Exception ();

			}

		}

		// If a syntax error occurs, log it and return.

		catch (Exception e) {
			// Exceptions thrown by the translate methods carry a message, which is added to the
			// log line; plain syntax errors carry none.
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
		// Known names match in any case; otherwise a decimal code is accepted, e.g. "AnalogValue"
		// gives 2, "130" gives 130, and "foo" throws with the name in the message.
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

	/**
	 * Unknown codes come back as decimal strings, which translateObjectType(String) accepts again,
	 * so names built from replies can be used in commands.
	 */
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
		// Same rules as for object types, e.g. "presentvalue" gives 0x55 (85) and "85" gives 85.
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
		// Looks up "objecttype.property" first, then the bare property, e.g. ("analogvalue",
		// "presentvalue") gives 4, ("binaryinput", "description") finds only the bare key and
		// gives 7, and ("analoginput", "units") throws; a numeric object type can match only bare
		// keys.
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
	
	/**
	 * Used when naming I/O variables from replies; unknown codes stay numeric so the name can
	 * still be parsed back.
	 */
	private String translatePropertyIdentifier (int value) throws Exception {
		String name = BACnetPropertyIdentifier.get(value);
		if (name == null) {
			return Integer.toString(value);
		} else {
			return name;
		}
	}
	

	private deviceCacheElement getDevice(int instance) {
		try {
			// Checks the cache up to 100 times, 25 ms apart (about 2.5 s), and broadcasts a Who-Is
			// for this instance on tries 0, 20, 40, 60 and 80; returns the entry as soon as one
			// updated within the last 60 s is there, else null. The calling thread waits
			// meanwhile.
			for (int counter=0;counter<100;counter++) {
				deviceCacheElement element=deviceCache.get(instance);
				if ((element!=null)&&(element.timestamp>=(System.currentTimeMillis()-60000))) {
					return element;
				};
				if ((counter%20)==0) {
					whoIsRequest(instance);
				}
				Thread.sleep(25);
			}
			return null;
		} catch (Exception e) {
			// An interrupt during the sleep also ends the wait with null.
			return null;
		}		
	}
	
	private int getInvokeId(int instance) {
		// Hands out the lowest id from 0 to 127 whose slot is older than INVOKEID_TIMEOUT and
		// stamps it with the current time; when every slot is younger it sleeps 250 ms and tries
		// again, so the caller can wait until a slot ages out.
		while (true) {
			synchronized (invokeIdCache) {
				long now=System.currentTimeMillis();
				Vector<Long> ids=invokeIdCache.get(instance);
				if (ids==null) {
					ids=new Vector<Long>();
					invokeIdCache.put(instance,ids);
				}
				for (int i=0;i<128;i++) {
					try {
						// When the vector has no element i yet, elementAt throws and a new slot is
						// appended instead, e.g. with three slots all busy, id 3 is created.
						long ts=ids.elementAt(i);
						if (ts<(now-INVOKEID_TIMEOUT)) {
							ids.set(i,now);
							return i;
						}
					} catch (Exception e) {
						ids.add(now);
						return i;
					}
				}
			}
			try {
				Thread.sleep(250);				
			} catch (Exception e) {}
		}				
	}
	
	/**
	 * Frees the slot by writing 0, which getInvokeId can reuse at once, and reports whether the
	 * reply came within INVOKEID_TIMEOUT of the slot's stamp; an unknown device or id returns
	 * false, and the decoders then drop the reply.
	 */
	private boolean resetInvokeId(int instance,int invokeId) {
		try {
			synchronized (invokeIdCache) {
				Vector<Long> ids=invokeIdCache.get(instance);
				long ts=ids.elementAt(invokeId);
				ids.set(invokeId,0L);
				return ts>(System.currentTimeMillis()-INVOKEID_TIMEOUT);
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Appends one segment of a segmented reply and reports whether it was accepted; the caller
	 * acknowledges only accepted segments.
	 */
	private boolean addMessageSegment(int instance,int invokeId,int sequence,byte[] data,int off,int len) {	
		// The key combines instance and invoke id, e.g. device 12 with id 5 gives 12005.
		long key=instance*1000+invokeId;
		try {
			// Sequence 0 always starts a fresh buffer, replacing any earlier one under the same
			// key.
			if (sequence==0) {
				ByteArrayOutputStream buffer=new ByteArrayOutputStream();
				buffer.write(data, off, len);
				segmentedMessagesData.put(key, buffer);
				segmentedMessagesSequence.put(key,0);
				return true;
			} else {
				int lastseq=segmentedMessagesSequence.get(key);
				// Only the next sequence number is appended; a repeat or a gap returns false, and
				// a key with no stored sequence fails when unboxing the null and also returns
				// false.
				if (sequence==lastseq+1) {
					ByteArrayOutputStream buffer=segmentedMessagesData.get(key);
					buffer.write(data, off, len);
					segmentedMessagesSequence.put(key, sequence);
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Returns the bytes collected so far, or null when nothing was stored under the key; the
	 * buffer stays in the map until sequence 0 for the same key replaces it.
	 */
	private byte[] getMessage(int instance,int invokeId) {
		long key=instance*1000+invokeId;
		try {
			return segmentedMessagesData.get(key).toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Uppercase hex, two digits per byte, with a space before every second byte when withSpace is
	 * set, e.g. {0x81, 0x0a, 0x00, 0x0c} gives "810A 000C"; a len beyond the array is limited to
	 * its length.
	 */
	private String bytesToHexString(byte[] bytes,int len,boolean withSpace) {
		StringBuffer	sb = new StringBuffer();
		try {
			for (int i=0; (i < bytes.length)&&(i<len); i++) {
				if ((withSpace)&&(i>0)&&((i%2)==0)) {
					sb.append(' ');
				}
				String hex = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	
	/**
	 * Big-endian bytes with up to three leading zero bytes removed, so at least one byte remains:
	 * 1476 (0x05C4) gives {0x05, 0xC4}, 0 gives {0x00}, and a negative value keeps all four bytes.
	 */
	private byte[] intToVariableByteArray(int value) {
		byte []bytes=new byte[]{(byte)(value>>>24),(byte)(value>>>16),(byte)(value>>>8),(byte)value};
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int skip=0;
		for (int i=0;i<3; i++) {
			if (bytes[i]!=0) break;
			skip=i+1;
		}
		bos.write(bytes,skip,4-skip);
		return bos.toByteArray();
	}

	
	/**
	 * Same trimming applied to the low 32 bits of a long, so values up to 4294967295 fit in four
	 * bytes; any higher bits are dropped.
	 */
	private byte[] unsignedIntToVariableByteArray(long value) {
		byte []bytes=new byte[]{(byte)(value>>>24),(byte)(value>>>16),(byte)(value>>>8),(byte)value};
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int skip=0;
		for (int i=0;i<3; i++) {
			if (bytes[i]!=0) break;
			skip=i+1;
		}
		bos.write(bytes,skip,4-skip);
		return bos.toByteArray();
	}
	
	/**
	 * Context-specific tag: high nibble = tag number, bit 0x08 = context class, low bits = data
	 * length, e.g. CSTag(1, 85) gives {0x19, 0x55}. A tag number outside 0 to 15 yields null.
	 */
	private byte[] CSTag(int number,int value) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			if ((number<0)||(number>15)) return null;
			byte[] bytes=intToVariableByteArray(value);
			if (bytes.length>4) return null;
			int header=(number<<4);
			header|=8;
			header|=bytes.length;
			bos.write(header);
			bos.write(bytes);
			return bos.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}
	
	

	private byte[] encodeObjectIdentifierValue(int objectType,int instanceNumber) {
		// Packs a 10-bit object type and a 22-bit instance big-endian, e.g. device (8) with
		// instance 100 gives 02 00 00 64.
		return new byte[] {(byte)(objectType>>>2), (byte)((byte)(objectType<<6) | (byte)(instanceNumber>>>16)), (byte)(instanceNumber>>>8) , (byte)(instanceNumber)};
	}
	
	
	private int decodeUnsignedIntegerApplicationTag(byte buffer[],int offset) throws Exception {
		int value=0;
		// Accepts only an application tag with number 2 (unsigned) and the class bit clear, then
		// reads the data bytes counted by the low bits, e.g. 22 05 C4 gives 1476.
		if (((buffer[offset]&(byte)0xf0)!=(byte)0x20)||((buffer[offset]&(byte)0x08)!=0)) throw new Exception("Unsigned Integer Application Tag format error");
		int length=(buffer[offset]&(byte)0x07);
		for (int i=1;i<=length;i++) {
			value=(value<<8)+(buffer[offset+i]&0x00ff);
		}
		return value;
	}
	
	private int decodeEnumeratedApplicationTag(byte buffer[],int offset) throws Exception {
		int value=0;
		// Same as above for application tag 9 (enumerated), e.g. 91 03 gives 3.
		if (((buffer[offset]&(byte)0xf0)!=(byte)0x90)||((buffer[offset]&(byte)0x08)!=0)) throw new Exception("Unsigned Integer Application Tag format error");
		int length=(buffer[offset]&(byte)0x07);
		for (int i=1;i<=length;i++) {
			value=(value<<8)+(buffer[offset+i]&0x00ff);
		}
		return value;
	}
	
	private Vector<applicationTag> decodeApplicationTag(byte buffer[],int offset,int nestlevel) throws Exception {
		Vector<applicationTag> tags=new Vector<applicationTag>();
		// Header byte: high nibble = tag number, low three bits = length or marker.
		int tagNumber=(((int)buffer[offset]&0x00f0)>>>4);
		int tagLen=((int)buffer[offset]&0x0007);
		int len,tagLength,offsetData;
		// Lengths 0 to 4 sit in the header; 5 means a length byte follows (254 and 255 introduce
		// 2- and 4-byte lengths); 6 is an opening tag, whose contents decodeConstructedData
		// decodes one level deeper; 7, a closing tag here, is an error. tagLength is the tag's
		// full size including header bytes.
		if (tagLen<5) {
			offsetData=offset+1;
			len=tagLen;
			tagLength=len+1;
		} else if (tagLen==5) {
			switch (buffer[offset+1]&0x00ff) {
				case 0xFE: offsetData=offset+4; len=((((int)buffer[offset+2]&0x00ff)<<8)+((int)buffer[offset+3]&0x00ff)); tagLength=len+4; break;
				case 0xFF: offsetData=offset+6; len=(((int)buffer[offset+2]&0x00ff)<<24)+(((int)buffer[offset+3]&0x00ff)<<16)+(((int)buffer[offset+4]&0x00ff)<<8)+(((int)buffer[offset+5]&0x00ff)); tagLength=len+6; break;
				default: offsetData=offset+2; len=(int)buffer[offset+1]&0x00ff; tagLength=len+2; break;
			}
		}  else if (tagLen==6) {
			return decodeConstructedData(buffer,offset,tagNumber,nestlevel+1);
		} else {
			throw new Exception("ApplicationTag format error, at "+offset+": "+bytesToHexString(buffer,256,true)+" ...");
		}
		switch (tagNumber) {
			// Null has no content; the applicationTag constructor stores its value as null.
			case 0: tags.add(new applicationTag(tagLength,tagNumber,"null"));	break; // Null			
			// For booleans the low three bits hold the value and no content follows, so the tag is
			// one byte, e.g. 0x11 gives "1" and 0x10 gives "0".
			case 1: tags.add(new applicationTag(1,tagNumber,Integer.toString(tagLen))); break; // Boolean: the value is in the tag, no content octets
			case 2: // Unsigned Integer
			// Unsigned and enumerated values are read as non-negative big-endian numbers, e.g. 21
			// 2A gives "42".
			case 9: tags.add(new applicationTag(tagLength,tagNumber,new BigInteger(1,Arrays.copyOfRange(buffer,offsetData,offsetData+tagLen)).toString())); break; // Enumerated
			// Signed integers are two's complement, e.g. 31 FF gives "-1".
			case 3: tags.add(new applicationTag(tagLength,tagNumber,new BigInteger(Arrays.copyOfRange(buffer,offsetData,offsetData+tagLen)).toString())); break; // SignedInt		
			case 4: tags.add(new applicationTag(tagLength,tagNumber,Float.toString(util.decodeFloat(Arrays.copyOfRange(buffer,offsetData,offsetData+4)).floatValue()))); break; // Real
			case 5: tags.add(new applicationTag(tagLength,tagNumber,Double.toString(util.decodeDouble(Arrays.copyOfRange(buffer,offsetData,offsetData+8)).doubleValue()))); break; // Double
			// Octet strings become uppercase hex without spaces, the form encodeApplicationTag
			// parses back.
			case 6: tags.add(new applicationTag(tagLength,tagNumber,bytesToHexString(Arrays.copyOfRange(buffer,offsetData,offsetData+len),len,false))); break; // Octet String
			case 7: try { // Character String
					String charset; 
					// The first content byte selects the character set and the text follows it,
					// e.g. 75 06 00 68 65 6C 6C 6F gives "hello" (length byte 6, UTF-8). An
					// unlisted set leaves charset null, the String constructor then throws, and
					// the error is reported as unsupported.
					switch (buffer[offsetData]) {
						case 0: charset="UTF-8"; break;
						case 2: charset="EUC-JP"; break;
						case 4: charset="UTF-16BE"; break;
						case 5: charset="ISO-8859-1"; break;
						default: charset=null;
					}
					tags.add(new applicationTag(tagLength,tagNumber,new String(buffer,offsetData+1,len-1,charset)));
					} catch (Exception e) { 
						throw new Exception("ApplicationTag string character set not supported");
					} ; break;
			// The first content byte counts unused trailing bits; the rest are read most
			// significant bit first into '0'/'1' characters until (len-1)*8 minus that count are
			// produced, e.g. 82 04 F0 gives "1111".
			case 8: StringBuffer sb=new StringBuffer(); // Bit String
					if (len>1) {
						int bitsnumber=((len-1)*8)-((int)buffer[offsetData]&0x00ff);
						for (int i=offsetData+1;i<offsetData+1+len;i++) {
							for (int b=7;b>=0;b--) {
								if (sb.length()>=bitsnumber) break;
								sb.append(((int)buffer[i]&(1<<b))!=0?"1":"0");
							}
						}
					}
					tags.add(new applicationTag(tagLength,tagNumber,sb.toString())); break;
			case 10: // Date
				sb=new StringBuffer();
				sb.append((buffer[offsetData]==(byte)0xff)?"*":Integer.valueOf(1900+((int)buffer[offsetData]&0x00ff)));
				sb.append("/");	
				switch ((int)buffer[offsetData+1]&0x00ff) {
					case 0x0d: sb.append("odd"); break;
					case 0x0e: sb.append("even"); break;
					case 0xff : sb.append("*");break;
					default: int temp=((int)buffer[offsetData+1]&0x00ff); if (temp<10) sb.append('0'); sb.append(temp); break;						
				};
				sb.append("/");
				switch ((int)buffer[offsetData+2]&0x00ff) {
					case 0x20: sb.append("last"); break;
					case 0x21: sb.append("odd"); break;
					case 0x22: sb.append("even"); break;
					case 0xff: sb.append("*"); break;
					default: int temp=((int)buffer[offsetData+2]&0x00ff); if (temp<10) sb.append('0'); sb.append(temp); break;
				}
				switch ((int)buffer[offsetData+3]&0x00ff) {
					case 1: sb.append("/mon"); break;
					case 2: sb.append("/tue"); break;
					case 3: sb.append("/wed"); break;
					case 4: sb.append("/thu"); break;
					case 5: sb.append("/fri"); break;
					case 6: sb.append("/sat"); break;
					case 7: sb.append("/sun"); break;
				}
				tags.add(new applicationTag(tagLength,tagNumber,sb.toString()));
				break;
			case 11: // Time
				sb=new StringBuffer();
				// Time becomes "hh:mm:ss", with ".cc" hundredths only when non-zero and "*" for
				// 0xFF fields, e.g. 0E 05 00 00 gives "14:05:00" and 0E 05 00 32 gives
				// "14:05:00.50".
				int temp=((int)buffer[offsetData]&0x00ff);
				if (temp==0xff) {sb.append("*");} else if (temp<10) {sb.append('0');sb.append(temp);} else sb.append(temp); sb.append(":");
				temp=((int)buffer[offsetData+1]&0x00ff);
				if (temp==0xff) {sb.append("*");} else if (temp<10) {sb.append('0');sb.append(temp);} else sb.append(temp); sb.append(":");
				temp=((int)buffer[offsetData+2]&0x00ff);
				if (temp==0xff) {sb.append("*");} else if (temp<10) {sb.append('0');sb.append(temp);} else sb.append(temp);
				temp=((int)buffer[offsetData+3]&0x00ff);
				if (temp==0xff) {sb.append(".*");} else if (buffer[offsetData+3]!=0) {sb.append(".");if (temp<10) sb.append('0');sb.append(((int)buffer[offsetData+3])&0xff);}
				tags.add(new applicationTag(tagLength,tagNumber,sb.toString()));
				break;
			case 12: // Object Identifier
				// Type is the top 10 bits and instance the low 22, e.g. 00 00 00 03 gives
				// "analoginput.3"; an unknown type stays numeric.
				int objectType=(((int)buffer[offsetData+0]&0x00ff)<<2)+(((int)buffer[offsetData+1]&0x00c0)>>6);
				int instanceNumber=(((int)buffer[offsetData+1]&0x003f)<<16)+(((int)buffer[offsetData+2]&0x00ff)<<8)+((int)buffer[offsetData+3]&0x00ff);
				String objectTypeName=BACnetObjectType.get(objectType);
				tags.add(new applicationTag(tagLength,tagNumber,(objectTypeName==null?objectType:objectTypeName)+"."+instanceNumber));
				break;
			// Tag numbers 13 to 15 cannot be decoded and abort the whole datagram.
			default: throw new Exception("Application datatype reserved for ASHRAE");
		}
		return tags;
	}
	
	private long decodeUnsignedIntegerCSTag(byte buffer[],int offset) throws Exception {
		long value=0;
		// Checks only the context class bit, not the tag number, so callers must know which tag
		// they are at; e.g. 19 55 gives 85, and a 4-byte length gives up to 4294967295, hence the
		// long.
		if (((int)buffer[offset]&0x08)!=0x08) throw new Exception("Context Specific Tag format error");
		int length=(buffer[offset]&(byte)0x07);
		for (int i=1;i<=length;i++) {
			value=(value<<8)+(buffer[offset+i]&0x00ff);
		}
		return value;
	}
	
	/**
	 * Decodes the tags between an opening and a closing context tag of the given number into one
	 * flat list.
	 */
	private Vector<applicationTag> decodeConstructedData(byte buffer[],int offset,int tagNumber,int nestlevel) throws Exception {
		Vector<applicationTag> tags=new Vector<applicationTag>();
		// For tag 3 these are 0x3E and 0x3F, for tag 2 0x2E and 0x2F.
		byte openingTag=(byte)((tagNumber<<4)|0x0e);
		byte closingTag=(byte)((tagNumber<<4)|0x0f);
		int pos=offset+1;
		// null, rather than an empty vector, tells the caller that the expected opening tag is
		// missing.
		if (buffer[offset]!=openingTag) {
			return null;
		} 
		// Walks inner tags until the closing byte, flattening nested constructed values into one
		// list; each tag's length moves pos past it.
		while (buffer[pos]!=closingTag) {
			Vector<applicationTag> itags=decodeApplicationTag(buffer,pos,nestlevel);
			for (int i=0;i<itags.size();i++) {
				applicationTag tag=itags.elementAt(i);
				tags.add(tag);
				pos+=tag.length;				
			}
			// A nested constructed value returned several tags whose lengths cover only their
			// contents, so its own opening and closing bytes are skipped here.
			if (itags.size()>1) {
				pos+=2;
			} else {
				// An empty nested value returns no tags; pos moves on by one byte.
				if (itags.size()==0) {
					pos++;
				}
			}
		}
		return tags;
	}
	
	
	/**
	 * Handles broadcast frames; only I-Am and Who-Is are processed, and any other APDU returns
	 * null.
	 */
	private String decodeBroadcastNPDU(InetAddress address,byte buffer[],int length,int offset) throws Exception {
		// The two bytes at offset are the BVLC length and must equal the datagram length, e.g. 00
		// 19 for a 25-byte frame.
		if (length!=((((int)buffer[offset+0]&0xff)<<8)+((int)buffer[offset+1]&0xff))) throw new Exception("Broadcast NPDU length mismatch");
		if (buffer[offset+2]!=1) throw new Exception("Protocol version is not 1");
		int pos=offset+3;
		// Control bit 0x80 marks a network-layer message, which carries no APDU and is ignored.
		if ((buffer[offset+3]&0x80)!=0) return null; // No support for Network layer messages
		int dlen,slen=0;
		byte[] snet=null;
		boolean hop=false;
		// Destination present (0x20): pos+3 holds DLEN, and pos moves to the last byte of DNET,
		// DLEN and DADR; a hop count byte follows the source part.
		if ((buffer[offset+3]&0x20)!=0) {
			hop=true;
			dlen=buffer[pos+3]&0xff;		
			pos+=3+dlen;
		}
		// Source present (0x08): SNET, SLEN and SADR are copied as one array, e.g. a routed IPv4
		// source gives 9 bytes (2 + 1 + 6), used as the device's addressMap key and sent back in
		// requests.
		if ((buffer[offset+3]&0x08)!=0) {
			slen=buffer[pos+3]&0xff;		
			snet=Arrays.copyOfRange(buffer,pos+1,pos+1+3+slen);
			pos+=3+slen;
		}
		if (hop) pos++;
		// Until here pos points at the last NPCI byte; this step lands on the first APDU byte.
		pos++; // move to the APDU
		// 0x10 0x00 is an unconfirmed I-Am. Its object identifier must be a device; max APDU
		// length, segmentation and vendor id follow as application tags, each moving pos on by 1
		// plus its length.
		if ((buffer[pos]==(byte)0x10)&&(buffer[pos+1]==(byte)0x00)) { // I-Am-Request
			if (buffer[pos+2]!=(byte)0xC4) throw new Exception("I-Am-Request: iAmDeviceIdentifier format error");
			int	objectType=((buffer[pos+3]&0x00ff)<<2)+(((int)buffer[pos+4]&0x00c0)>>6);
			if (objectType!=8) throw new Exception("I-Am-Request: object type is not 8 (device)");
			int instanceNumber=(((int)buffer[pos+4]&0x003f)<<16)+(((int)buffer[pos+5]&0x00ff)<<8)+((int)buffer[pos+6]&0x00ff);	
			pos+=7;
			int maxAPDULengthAccepted;
			try {
				maxAPDULengthAccepted=decodeUnsignedIntegerApplicationTag(buffer,pos);
				pos+=1+(buffer[pos]&7);	
			} catch (Exception e) {
				throw new Exception("I-Am-Request: maxAPDULengthAccepted "+e.getMessage());
			}
			int segmentationSupported; 
			try {
				segmentationSupported=decodeEnumeratedApplicationTag(buffer,pos);
				pos+=1+(buffer[pos]&7);	
			} catch (Exception e) {
				throw new Exception("I-Am-Request: segmentationSupported "+e.getMessage());
			}
			int vendorID;
			try {
				vendorID=decodeUnsignedIntegerApplicationTag(buffer,pos);
			} catch (Exception e) {
				throw new Exception("I-Am-Request: vendorID "+e.getMessage());
			}
			// An I-Am refreshes the cache entry, the address-to-instance map used by
			// decodeUnicastNPDU and the scanner device list, in that order.
			deviceCacheElement element=new deviceCacheElement(instanceNumber,address,snet,maxAPDULengthAccepted,segmentationSupported,vendorID);
			deviceCache.put(instanceNumber,element);
			addressMap.put(snet==null?address.getHostAddress():snetToString(snet),instanceNumber);
			scannerAddDevice(instanceNumber,vendorID,address);
			if ((Configuration.verboseLog)&&(logVerboseDumpMode)) {
				StringBuffer decoded=new StringBuffer();
				decoded.append("Broadcast I-Am-Request: Device Id=");
				decoded.append(instanceNumber);
				decoded.append(" APDU Length=");
				decoded.append(maxAPDULengthAccepted);
				decoded.append(" Segmentation=");
				decoded.append(segmentationSupported);
				decoded.append(" Vendor Id=");
				decoded.append(vendorID);
				return decoded.toString();
			}
		} else if ((buffer[pos]==(byte)0x10)&&(buffer[pos+1]==(byte)0x08)) { // Who-Is-Request
			// Bytes beyond the service choice mean a range is present as low and high context
			// tags, e.g. low 100 and high 200 get an answer only when deviceId lies between them;
			// a Who-Is without range is always answered. The I-Am goes unicast to the asker.
			if (length>(pos+2)) {
				try {
					int low=(int)decodeUnsignedIntegerCSTag(buffer,pos+2);
					int high=(int)decodeUnsignedIntegerCSTag(buffer,pos+3+(buffer[pos+2]&0x07));
					if ((low<=deviceId)&&(high>=deviceId)) {
						iAmRequest(address);
					}
				} catch (Exception e) {
					throw new Exception("Who-Is-Request: range format error");
				}						
			} else {
				iAmRequest(address);
			}
			if ((Configuration.verboseLog)&&(logVerboseDumpMode)) {
				return "Broadcast Who-Is Unconfirmed-Request";
			}
		}
		return null;
		
	}
	/**
	 * Handles unicast frames: I-Am, ReadProperty replies (whole or segmented), Who-Is, COV
	 * notifications and, only for logging, Error-PDUs; anything else returns null.
	 */
	private String decodeUnicastNPDU(InetAddress address,byte[] buffer, int length,int offset) throws Exception {
		
		// Check NPDU length
		if(length!=((buffer[offset]  &0xFF)<<8)+  (buffer[offset+1] &0xFF))
			throw new Exception("Unicast NPDU length mismatch");
						
		// Check protocol version
		if(buffer[offset+2]!=1) throw new Exception("Protocol version is not 1");
				
		boolean		routed=false;
		// ofs follows the same NPCI walk as pos in decodeBroadcastNPDU.
		int			ofs=offset+3;
				
		// If it is a network layer message, ignore it
		if((buffer[offset+3] & 0xFF & 0x80) !=0) return null;

		// Check if destination specifier present
		if((buffer[offset+3] & 0xFF & 0x20) != 0) {
			routed=true;
			// Skips DNET, DLEN and DADR when a destination is present.
			ofs+=3+(buffer[ofs+3] & 0xFF);
		}

		// Check if source specifier present
		byte snet[]=null;
		
		if((buffer[offset+3] & 0xFF & 0x08) != 0) {
			int len=(buffer[ofs+3] & 0xFF);
			// Source part copied as SNET, SLEN, SADR; it identifies a device behind a router and
			// becomes its addressMap key through snetToString.
			snet=Arrays.copyOfRange(buffer, ofs+1, ofs+1+3+len);
			ofs+=3+len;
		} 
				
		// If routed read hopcount
		if (routed) ofs++;

		// Moves from the last NPCI byte onto the APDU.
		ofs++;
		
		// Look up the device in the cache
		Integer deviceInstance=addressMap.get(snet==null ? address.getHostAddress() : snetToString(snet));

		// An I-Am is handled the same way as in decodeBroadcastNPDU, before the cache lookup
		// matters, so an I-Am sent unicast also registers the device.
		if(buffer[ofs]==0x10 &&	buffer[ofs+1]==0x00) { // I-AM-REQUEST
			// Check iAmDeviceIdentifier object identifier
				
			if(buffer[ofs+2]!=(byte) 0xC4) throw new Exception("I-Am-Request: iAmDeviceIdentifier format error");				
			int objectType=((buffer[ofs+3] &0xFF)<<2)+((buffer[ofs+4]&0xC0)>>6);
			if (objectType!=8) throw new Exception("I-Am-Request: object type is not 8 (device)");
			int objectId=((buffer[ofs+4] &0x3F)<<16)+((buffer[ofs+5] &0xFF)<<8)+(buffer[ofs+6] &0xFF);
			ofs+=7;
			
			// decode maxAPDULengthAccepted
			int maxAPDULengthAccepted;
			
			try {
				maxAPDULengthAccepted=decodeUnsignedIntegerApplicationTag(buffer,ofs);
				ofs+=1+(buffer[ofs] & 0x07);
			} catch (Exception e) {
				throw new Exception("I-Am-Request: maxAPDULengthAccepted "+e.getMessage());		
			}
						
			// decode segmentationSupported
			int segmentationSupported;
			try {
				segmentationSupported=decodeEnumeratedApplicationTag(buffer,ofs);
				ofs+=1+(buffer[ofs] & 0x07);
			} catch (Exception e) {
				throw new Exception("I-Am-Request: segmentationSupported "+e.getMessage());		
			}
			
			// decode vendorID
			int vendorID;
			try {
				vendorID=decodeUnsignedIntegerApplicationTag(buffer,ofs);							
			} catch (Exception e) {
				throw new Exception("I-Am-Request: vendorID "+e.getMessage());		
			}
						
			// Add device to cache
			deviceCacheElement element=new deviceCacheElement(objectId, address, snet, maxAPDULengthAccepted, segmentationSupported, vendorID);
			deviceCache.put(objectId, element);
			addressMap.put(snet==null ? address.getHostAddress() : snetToString(snet), objectId);	
			
			scannerAddDevice(objectId, vendorID,address);
			
			if(Configuration.verboseLog && logVerboseDumpMode) {
				StringBuffer buf=new StringBuffer();
				buf.append("Unicast I-Am-Request: Device Id=");
				buf.append(objectId);
				buf.append(" APDU Length=");
				buf.append(maxAPDULengthAccepted);
				buf.append(" Segmentation=");
				buf.append(segmentationSupported);
				buf.append(" Vendor Id=");
				buf.append(vendorID);
				return buf.toString();
			}				
			
			return null;
		} else if (deviceInstance==null) {
			// If device is not in cache, send Who-Is-Request
			whoIsRequest(address);
			// Every other APDU needs the sender in addressMap; an unknown sender gets a unicast
			// Who-Is and this datagram is dropped, and later ones are handled once its I-Am has
			// arrived.
			return null;
		} else if (buffer[ofs]==0x30 &&	buffer[ofs+2]==0x0C) {
			// RP-ACK
			int invokeId=buffer[ofs+1]&0xFF;
			
			// 0x30 is an unsegmented Complex-ACK and service 0x0C a ReadProperty reply; a reply
			// whose invoke id was not handed out within the last 5 s is ignored.
			if (resetInvokeId(deviceInstance, invokeId)==false) return null;

			// The reply body starts with context tag 0 holding the object identifier (0x0C plus 4
			// bytes).
			if(buffer[ofs+3]!=0x0C) throw new Exception("Read-Property-Response: ObjectIdentifier format error");

			int objectType=((buffer[ofs+4] &0xFF)<<2)+((buffer[ofs+5]&0xC0)>>6);
			int objectId=((buffer[ofs+5] &0x3F)<<16)+((buffer[ofs+6] &0xFF)<<8)+(buffer[ofs+7] &0xFF);										
			ofs+=8;
			
			// decode property id
			int propertyId;
			try {
				propertyId=(int)decodeUnsignedIntegerCSTag(buffer,ofs);
				ofs+=1+(buffer[ofs] & 0x07);
			} catch (Exception e) {
				throw new Exception("Read-Property-Response: Property Identifier "+e.getMessage());		
			}
			
			// decode array index if present
			int arrayIndex;
			// A length field of 6 marks the opening tag of the value, so no array index is
			// present; otherwise context tag 2 carries the index.
			if ((buffer[ofs] &0x07)!=6) {
				arrayIndex=(int)decodeUnsignedIntegerCSTag(buffer,ofs);
				ofs+=1+(buffer[ofs] & 0x07);
			} else {
				arrayIndex=-1;
			}
				
			// The value list sits inside constructed tag 3 (0x3E ... 0x3F).
			@SuppressWarnings("unchecked")
			Vector <applicationTag> tag=decodeConstructedData(buffer, ofs,3,0);
				
			// Variable names are serverName.device.type.instance.property with an optional
			// "[arrayIndex]", e.g. "bac1.12.analoginput.3.presentvalue".
			String fullname=serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectId+"."+translatePropertyIdentifier(propertyId);
			if (arrayIndex!=-1) fullname+="["+arrayIndex+"]";
			// A single value is written under the name itself; several values get "[1]", "[2]" and
			// so on appended after any array index.
			if(tag.size()==1) {
				ioWrite(fullname, tag.elementAt(0).value);
				if (scannerMode) scannerAddProperty(deviceInstance, objectId, objectType,propertyId, fullname,tag.elementAt(0).value);
			} else if (tag.size()>1) {
				for (int i=0;i<tag.size();i++) {
					// In scanner mode the device's objectlist (property 76) fills the object list
					// instead of creating one variable per object.
					if (scannerMode && objectType==8 && propertyId==76) scannerAddObject(deviceInstance, objectId, tag.elementAt(i).value);
					else {
						ioWrite(fullname+"["+(i+1)+"]", tag.elementAt(i).value);
						if (scannerMode) scannerAddProperty(deviceInstance, objectId, objectType,propertyId, fullname+"["+(i+1)+"]",tag.elementAt(i).value);
					}
				}
			}
				
			if(Configuration.verboseLog && logVerboseDumpMode) {
				StringBuffer buf=new StringBuffer();
				buf.append("Unicast Read-Property-Response: Device Id=");
				buf.append(deviceInstance);
				buf.append(" Object Id=");
				buf.append(objectId);
				buf.append(" Object Type=");
				buf.append(objectType);
				buf.append(" Property Id=");
				buf.append(propertyId);
				return buf.toString();
			}	
				
			return null;
		} else if ((buffer[ofs] & 0xF8)==0x38 ) {
			// COMPLEX-ACK
			
			boolean	mor=(buffer[ofs] & 0x04) != 0x00; // more follows?
			// (byte & 0xF8) == 0x38 means a Complex-ACK with the segmented bit set, and bit 0x04
			// says more segments follow; after type, invoke id and sequence number come the
			// proposed window size and then the service choice.
			int invokeId=buffer[ofs+1]&0xFF;
			int sequence=buffer[ofs+2]&0xFF;
			// skip the proposed window size
			ofs+=4;
			
			// Only ReadProperty replies (service 0x0C) are reassembled.
			if (buffer[ofs]!=0x0C) return null;
			
			// Clearing the slot here is followed by segmentAck re-stamping it, so the next segment
			// of the same reply still passes this check within 5 s.
			if (resetInvokeId(deviceInstance, invokeId)==false) return null;

			ofs++;
			
			if(mor) {
				// Intermediate segments are stored and acknowledged; nothing is decoded until the
				// last one.
				if (addMessageSegment(deviceInstance,invokeId,sequence,buffer,ofs,length-ofs)) segmentAck(deviceInstance,invokeId,sequence);
				return null;
			}
			
			// A last segment that does not follow the stored sequence is neither stored nor acked,
			// and the reply is dropped.
			if (addMessageSegment(deviceInstance,invokeId,sequence,buffer,ofs,length-ofs)) segmentAck(deviceInstance,invokeId,sequence);
			else {
				return null;
			}			
			
			// The reassembled bytes start directly with the service data, so decoding restarts at
			// offset 0 with the object identifier tag.
			buffer=getMessage(deviceInstance,invokeId);
			
			ofs=0;
			
			if(buffer[ofs]!=0x0C) throw new Exception("Read-Property-Response: ObjectIdentifier format error");

			// Same layout as the unsegmented reply above, shifted because no APDU header precedes
			// it.
			int objectType=((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			int objectId=((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			ofs+=5;
			
			// decode property id
			int propertyId;
			try {
				propertyId=(int)decodeUnsignedIntegerCSTag(buffer,ofs);
				ofs+=1+(buffer[ofs] & 0x07);
			} catch (Exception e) {
				throw new Exception("Read-Property-Response: Property Identifier "+e.getMessage());		
			}
			
			// decode array index if present
			int arrayIndex;
			if ((buffer[ofs] &0x07)!=6) {
				arrayIndex=(int)decodeUnsignedIntegerCSTag(buffer,ofs);
				ofs+=1+(buffer[ofs] & 0x07);
			} else {
				arrayIndex=-1;
			}
				
			@SuppressWarnings("unchecked")
			Vector <applicationTag> tag=decodeConstructedData(buffer, ofs,3,0);
				
			String fullname=serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectId+"."+translatePropertyIdentifier(propertyId);
			if (arrayIndex!=-1) fullname+="["+arrayIndex+"]";
			if(tag.size()==1) {
				ioWrite(fullname, tag.elementAt(0).value);
				if (scannerMode) scannerAddProperty(deviceInstance, objectId, objectType,propertyId, fullname,tag.elementAt(0).value);
			} else if (tag.size()>1) {
				for (int i=0;i<tag.size();i++) {
					if (scannerMode && objectType==8 && propertyId==76) scannerAddObject(deviceInstance, objectId, tag.elementAt(i).value);
					else {
						ioWrite(fullname+"["+(i+1)+"]", tag.elementAt(i).value);
						if (scannerMode) scannerAddProperty(deviceInstance, objectId, objectType,propertyId, fullname+"["+(i+1)+"]",tag.elementAt(i).value);
					}
				}
			}
				
			if(Configuration.verboseLog && logVerboseDumpMode) {
				StringBuffer buf=new StringBuffer();
				buf.append("Unicast Read-Property-Response: Device Id=");
				buf.append(deviceInstance);
				buf.append(" Object Id=");
				buf.append(objectId);
				buf.append(" Object Type=");
				buf.append(objectType);
				buf.append(" Property Id=");
				buf.append(propertyId);
				return buf.toString();
			}	
				
			return null;
		} else if (buffer[ofs]==0x10 &&	buffer[ofs+1]==0x08) {
			// WHO-IS
			iAmRequest(address);	
			// A unicast Who-Is is answered without checking any range.
			if(Configuration.verboseLog && logVerboseDumpMode) return "Unicast Who-Is Unconfirmed-Request";
			return null;
		} else if (  (buffer[offset+3]&4)!=0 && (buffer[ofs]&0xE0)==0 && buffer[ofs+3]==0x01) {
			// CONFIRMED-COV-NOTIFICATION
			int propertyId=-1;
			// Confirmed COV notification: control bit 0x04 (reply expected), APDU type 0 in the
			// top bits and service choice 1 after the invoke id; the invoke id is echoed in the
			// SimpleACK.
			int invokeId=buffer[ofs+2]&0xFF;

			ofs+=4;
			// decode process id
			if (buffer[ofs]!=0x09 || buffer[ofs+1]!=0x00 || buffer[ofs+2]!=0x1C) {
				// Only subscriber process 0 (09 00) followed by the initiating device tag 0x1C is
				// accepted, matching the process id subscribeCOVRequest sends.
				throw new Exception("Confirmed-COV-Notification: Process Identifier format error");
			}
			ofs+=2;
			// decode initiating device id
			if (buffer[ofs]!=0x1C) {
				throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier format error");
			}
			int objectType=((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			int objectId=((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			// The initiating device must be the device addressMap gave for this sender.
			if(objectType!=8 || objectId!=deviceInstance) {
				throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier mismatch");
			}
			
			ofs+=5;
			
			if (buffer[ofs]!=0x2C)  {
				throw new Exception("Confirmed-COV-Notification: Monitored Object Identifier format error");
			}
			
			// Monitored object (context tag 2, 0x2C) supplies type and instance for the variable
			// names below.
			objectType=((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			objectId=((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			ofs+=5;
			
			// skip time remaining
			decodeUnsignedIntegerCSTag(buffer,ofs);
			// Time remaining is read only to step over it.
			ofs+=1+(buffer[ofs] & 0x07);

			// The value list is context tag 4 (0x4E) and must end with 0x4F as the datagram's last
			// byte.
			if (buffer[ofs]!=0x4E || buffer[length-1]!=0x4F) throw new Exception("Confirmed-COV-Notification: List Of Values format error");				
			ofs++;
			
			// decode property value(s)
			while(buffer[ofs]==0x09) {
				// Each entry starts with property id tag 0x09, and its values sit inside
				// constructed tag 2; ofs moves on by the two opening and closing bytes plus each
				// value's length before the loop looks for another property.
				try {
					propertyId=(int)decodeUnsignedIntegerCSTag(buffer,ofs);
					ofs+=1+(buffer[ofs] & 0x07);
				} catch (Exception e) {
					throw new Exception("Confirmed-COV-Notification: Property Identifier "+e.getMessage());		
				}
				
				@SuppressWarnings("unchecked")
				Vector <applicationTag> tag=decodeConstructedData(buffer, ofs,2,0);
					
				if(tag==null) throw new Exception("Confirmed-COV-Notification: Values format error");				
				
				String fullname=serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectId+"."+translatePropertyIdentifier(propertyId);
					
				if(tag.size()==1) {				
					ofs+=2+tag.elementAt(0).length;
					ioWrite(fullname, tag.elementAt(0).value);
				} else if (tag.size()>1) {
					for (int i=0;i<tag.size();i++) {
						ofs+=(i==0?2:0)+tag.elementAt(i).length;
						ioWrite(fullname+"["+(i+1)+"]", tag.elementAt(i).value);							
					}
				}
			}
			
			// Acknowledges service 1 with the notification's invoke id after all values are
			// written.
			simpleAck(address,invokeId,1);
			
			if(Configuration.verboseLog && logVerboseDumpMode) {
				StringBuffer buf=new StringBuffer();
				buf.append("Unicast Confirmed-COV-Notification: Device Id=");
				buf.append(deviceInstance);
				buf.append(" Object Id=");
				buf.append(objectId);
				buf.append(" Object Type=");
				buf.append(objectType);
				buf.append(" Property Id=");
				buf.append(propertyId);
				return buf.toString();
			}	
				
			return null;
		} else if ( buffer[ofs]==0x10 && buffer[ofs+1]==0x02) {
			// UNCONFIRMED-COV-NOTIFICATION
			int propertyId=-1;
			// An unconfirmed notification (0x10 0x02) has the same body as the confirmed one but
			// no invoke id and no ack.
			ofs+=2;
			// decode process id
			if (buffer[ofs]!=0x09 || buffer[ofs+1]!=0x00 || buffer[ofs+2]!=0x1C) {
				throw new Exception("Unconfirmed-COV-Notification: Process Identifier format error");
			}
			ofs+=2;
			// decode initiating device id
			if (buffer[ofs]!=0x1C) {
				throw new Exception("Unconfirmed-COV-Notification: Initiating Device Identifier format error");
			}
			int objectType=((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			int objectId=((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			if(objectType!=8 || objectId!=deviceInstance) {
				throw new Exception("Unconfirmed-COV-Notification: Initiating Device Identifier mismatch");
			}
			
			ofs+=5;
			
			if (buffer[ofs]!=0x2C)  {
				throw new Exception("Unconfirmed-COV-Notification: Monitored Object Identifier format error");
			}
			
			objectType=((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			objectId=((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			ofs+=5;
			
			// skip time remaining
			decodeUnsignedIntegerCSTag(buffer,ofs);
			ofs+=1+(buffer[ofs] & 0x07);

			if (buffer[ofs]!=0x4E || buffer[length-1]!=0x4F) throw new Exception("Unconfirmed-COV-Notification: List Of Values format error");				
			ofs++;
			
			// decode property value(s)
			while(buffer[ofs]==0x09) {
				try {
					propertyId=(int)decodeUnsignedIntegerCSTag(buffer,ofs);
					ofs+=1+(buffer[ofs] & 0x07);
				} catch (Exception e) {
					throw new Exception("Unconfirmed-COV-Notification: Property Identifier "+e.getMessage());		
				}
				
				@SuppressWarnings("unchecked")
				Vector <applicationTag> tag=decodeConstructedData(buffer, ofs,2,0);
					
				if(tag==null) throw new Exception("Unconfirmed-COV-Notification: Values format error");				
				
				String fullname=serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectId+"."+translatePropertyIdentifier(propertyId);
					
				if(tag.size()==1) {				
					ofs+=2+tag.elementAt(0).length;
					ioWrite(fullname, tag.elementAt(0).value);
				} else if (tag.size()>1) {
					for (int i=0;i<tag.size();i++) {
						ofs+=(i==0?2:0)+tag.elementAt(i).length;
						ioWrite(fullname+"["+(i+1)+"]", tag.elementAt(i).value);							
					}
				}
			}
			
			
			if(Configuration.verboseLog && logVerboseDumpMode) {
				StringBuffer buf=new StringBuffer();
				buf.append("Unicast Unconfirmed-COV-Notification: Device Id=");
				buf.append(deviceInstance);
				buf.append(" Object Id=");
				buf.append(objectId);
				buf.append(" Object Type=");
				buf.append(objectType);
				buf.append(" Property Id=");
				buf.append(propertyId);
				return buf.toString();
			}
				
			return null;
		} else if (buffer[ofs]==0x50 && Configuration.verboseLog && logVerboseDumpMode) {
			// ERROR-PDU
			StringBuffer buf=new StringBuffer();
			// Error-PDU details are decoded only for the verbose log, reading fixed positions that
			// assume one-byte class and code values.
			buf.append("Unicast Error-PDU: Invoke Id=");
			buf.append(buffer[ofs+1]&0xFF);
			buf.append(" Service Choice=");
			buf.append(buffer[ofs+2]&0xFF);
			buf.append(" Error Class=");
			buf.append(buffer[ofs+4]&0xFF);
			buf.append(" Error Choice=");
			buf.append(buffer[ofs+6]&0xFF);
			return buf.toString();			
		}
					
		return null;			
	}



	/**
	 * Encodes one value as an application tag numbered by value.type, parsing the same string
	 * forms decodeApplicationTag produces.
	 */
	private byte[] encodeApplicationTag(applicationTag value) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// A null value always encodes as the single byte 0x00, the Null application tag, whatever
		// type was asked for.
		if (value.value == null) {
			return new byte[1];
		}

		switch (value.type) {
		// Null
		case 0:
			return new byte[1];
		// Boolean
		case 1:
			// Boolean keeps its value in the header: 0x11 for "true" or "1", 0x10 for "false" or
			// "0".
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
				// Header 0x20 plus the byte count, e.g. "1476" gives 22 05 C4.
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
				// Same scheme with header 0x30 and a 32-bit signed value.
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
				// Header 0x44 and the IEEE single-precision bits big-endian, e.g. "21.5" gives 44
				// 41 AC 00 00.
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
				// Header 0x55 with length byte 8, then the 64-bit IEEE bits big-endian.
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
				// Parses pairs of hex digits, e.g. "0A1B" gives 62 0A 1B; a trailing odd digit is
				// ignored.
				byte[] b = new byte[value.value.length() / 2];
				for (int i = 0; i < b.length; i++) {
					b[i] = (byte) Integer.parseInt(value.value.substring(i * 2, (i + 1) * 2), 16);
				}
				// encodePrimitiveDataLength supplies the length bits and any length bytes; OR-ing
				// 0x60 adds tag number 6 to the first byte.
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
				// Text is always sent as UTF-8 behind a character-set byte, so the length counts
				// one extra byte, e.g. "abc" gives 74 00 61 62 63.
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
				// One byte per started group of eight characters; any character other than '0'
				// counts as a set bit.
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
				// Same as unsigned with header 0x90.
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
				// Inverse of the date decoding: "2023/05/01/wed" gives A4 7B 05 01 03, and a
				// missing or unknown weekday gives 0xFF.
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
				// Inverse of the time decoding: "14:05:00" gives B4 0E 05 00 00 and "14:05:00.50"
				// gives hundredths 0x32; "*" in any field gives 0xFF.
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
			// The value has the form "type.instance", e.g. "analoginput.3" gives C4 00 00 00 03;
			// the type may be a name or a number.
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
		// Wraps the values in context tag 3 (0x3E ... 0x3F), the property value field of a
		// WriteProperty request.
		bos.write(0x3e); // Opening Tag

		for (int i = 0; i < values.length; i++) {
			bos.write(encodeApplicationTag(values[i]));
		}

		bos.write(0x3f); // Closing Tag

		return bos.toByteArray();
	}

	/**
	 * Returns only the length part of a tag header; callers OR the tag number into the first byte.
	 * Below 5 the length fits the header (3 gives {03}); up to 253 one byte follows (10 gives {05,
	 * 0A}); up to 65535 a 0xFE marker and two bytes; beyond that 0xFF and four bytes.
	 */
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

	/**
	 * logMode, set by the eventslog option, picks the logged or unlogged write for every value
	 * taken from the network.
	 */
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
			// A null address broadcasts to the configured broadcast address; otherwise the I-Am
			// goes unicast to the given host on our BACnet port.
			bos.write((address == null) ? 11 : 10); // Function - Broadcast or Unicast
			bos.write(0x00); // Message length (Msb)
			// 21 is the whole frame including these four BVLC bytes, matching the bytes written
			// below.
			bos.write(21); // Message length (Lsb)
			bos.write(1); // NPDU version
			bos.write(0x00); // NPCI data
			bos.write(16); // APDU type=1 (Unconfirmed Request)
			bos.write(0x00); // Service Choice=0 (I-Am)
			bos.write(196); // Application Tag=12 (Object Identifier): device object, instance deviceId
			// Announces our own deviceId as a device object.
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

	/**
	 * Builds a confirmed ReadProperty request; the reply is handled later by decodeUnicastNPDU,
	 * which writes the value to an I/O variable.
	 */
	private void readPropertyRequest(int deviceInstance, int objectInstance, int index, int propertyIdentifier,
			int objectType) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] propertyIdentifierTag, arrayIndexTag = new byte[] {};

		// Waits up to about 2.5 s while the device is located; an unknown device means the request
		// is not sent and nothing is reported.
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
					// 15 bytes are fixed: 4 BVLC, 2 NPCI, 4 APDU header and 5 for the object
					// identifier; e.g. presentvalue (85) without index adds CSTag 19 55 for 17.
					// The length goes out as one byte.
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length;
					bos.write((byte) length); // Message length - SNET & SADR not Present
					bos.write(1); // NPDU version
					bos.write(0x04); // NPCI data
				} else {
					// Routed devices add their stored SNET, SLEN and SADR bytes and a hop count of
					// 255 after the control byte.
					int length = 15 + propertyIdentifierTag.length + arrayIndexTag.length + device.snet.length + 1;
					bos.write((byte) length); // Message length - SNET & SADR Present
					bos.write(1); // NPDU version
					bos.write(0x24); // NPCI data - SNET & SADR Present
					bos.write(device.snet); // SNET & SADR
					bos.write((byte) 255); // Hop count
				}
				bos.write(2); // APDU type=0 (Confirmed Request), segmented response accepted
				bos.write(117); // APDU
				// Getting the invoke id may wait until a slot is free; the reply is matched back
				// to this request through it.
				bos.write(getInvokeId(deviceInstance));
				bos.write(12); // Service Choice = 12 (Read Property)
				bos.write(12); // Context Specific Tag=0 (Object Identifier)
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));
				bos.write(propertyIdentifierTag);
				bos.write(arrayIndexTag);

				byte[] buffer = bos.toByteArray();
				// Sent to the device's cached address on our BACnet port; for a routed device that
				// is the address the I-Am came from.
				serverSocket.send(new DatagramPacket(buffer, buffer.length, device.address, port));

				if (Configuration.verboseLog && logVerboseDumpMode) {
					raldabex.messageLog("BACnet Monitor " + device.address.getHostAddress() + "/" + port + ": length "
							+ buffer.length + " - " + bytesToHexString(buffer, buffer.length, true));
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Acknowledges one segment of a segmented reply with a window size of 1, so the device sends
	 * the next one.
	 */
	private void segmentAck(int deviceInstance, int invokeId, int sequence) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		deviceCacheElement device = getDevice(deviceInstance);
		if (device != null) {
			try {
				bos.write(0x81); // Type
				bos.write(10); // Function - Unicast
				bos.write(0x00); // Message length (Msb)
				if (device.snet == null) {
					// 10 bytes: 4 BVLC, 2 NPCI and the 4-byte Segment-ACK.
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
				bos.write(invokeId);
				// Re-stamping the slot that resetInvokeId cleared keeps the next segment of the
				// same reply acceptable.
				synchronized (invokeIdCache) { invokeIdCache.get(deviceInstance).set(invokeId, System.currentTimeMillis()); } // keep the slot for the next segment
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
			// 9 bytes: 4 BVLC, 2 NPCI and the 3-byte SimpleACK; sent straight back to the sender
			// without routing information.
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

	/**
	 * Builds a confirmed SubscribeCOV request; the notifications it asks for are decoded by
	 * decodeUnicastNPDU.
	 */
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
					// 17 bytes for a cancel (header, process id and object identifier); 21 when
					// the confirm flag and lifetime are added.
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
				// Process id 0 is the only one the COV decoders accept back.
				bos.write(0);

				// BACnetObjectIdentifier
				bos.write(28); // Context Specific Tag=1 (Monitored Object Identifier)
				bos.write(encodeObjectIdentifierValue(objectType, objectInstance));

				// Leaving out the confirm flag and lifetime makes the request a cancellation.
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

	/**
	 * Builds a confirmed WriteProperty request; the device's SimpleACK is not decoded, and an
	 * Error-PDU reply shows up only in the verbose log.
	 */
	private void writePropertyRequest(int deviceInstance, int objectInstance, int index, int propertyIdentifier,
			int objectType, int valueType, String value, int priority) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] propertyIdentifierTag, propertyValueTag, arrayIndexTag, priorityTag;

		// An unknown device means nothing is sent and no error is raised, while encoding errors
		// throw to the caller.
		deviceCacheElement device = getDevice(deviceInstance);
		applicationTag[] values = new applicationTag[1];
		if (device != null) {
			propertyIdentifierTag = CSTag(1, propertyIdentifier);
			arrayIndexTag = index < 0 ? null : CSTag(2, index);
			// Only priorities 1 to 16 produce a tag; -1 and any other value leave it out.
			priorityTag = (priority < 1 || priority > 16) ? null : CSTag(4, priority);
			values[0] = new applicationTag(-1, valueType, value);
			propertyValueTag = encodeConstructedData(values);
			// E.g. writing 21.5 as a real to presentvalue with priority 8: 15 + 2 (property tag) +
			// 7 (3E 44 xx xx xx xx 3F) + 2 (priority tag 49 08) = 26 bytes.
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

	/**
	 * Global Who-Is used by the device browser.
	 */
	private void whoIsRequest() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// 12 bytes: 4 BVLC, 6 NPCI with a global destination (DNET 0xFFFF, DLEN 0, hop count
			// 255) and 2 APDU bytes; with no range every device answers.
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

	// Who-Is broadcast/global broadcast
	private void whoIsRequest(int deviceInstance) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The instance must fit the 22-bit field of an object identifier; otherwise nothing is
		// sent.
		if (deviceInstance<0 || deviceInstance >= 1<<22)
			return;
		try {
			// BVLC (BACnet Virtual Link Control)
			byte[] rangetag = CSTag(0,deviceInstance);
			// Low and high limits are both the instance, so only that device answers; both tags
			// encode the same value and have the same size, e.g. instance 12 gives 09 0C and 19 0C
			// and a length of 16.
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
			// Unicast form of the unranged Who-Is, sent to one host on our BACnet port.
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

	/**
	 * true empties the scanned list first, so only devices answering the new Who-Is reappear.
	 */
	private void scannerBrowseDeviceList(boolean resetScannedDevices) {
		if (guiSupport) {
			if (resetScannedDevices)
				scannerDevices.clear();
			BACnetUtil.devicesRefresh();
			whoIsRequest();
		}
	}
	
	/**
	 * Selects a device, clears objects and properties, and asks for the device object's objectlist
	 * (property 76); replies come back through scannerAddObject while scannerMode is on. The read
	 * is sent even with GUI support off.
	 */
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
		// The property list is cleared only when the selection changes, so repeated calls for the
		// same object update values in place.
		if (guiSupport && (scannerObject!=objectInstance||scannerObjectType!=objectType)) {
			scannerObject = objectInstance;
			scannerObjectType = objectType;
			scannerProperties.clear();
			BACnetUtil.resetPropertiesPages();
			BACnetUtil.propertiesRefresh();
		}
		try {
			// Issues one "readproperty:<name>" command per listed property through
			// SystemState.ioSet, in the syntax commandExecutor parses; a type without a list makes
			// the loop throw and nothing is requested.
			int[] objectProperties = BACnetObjectTypeProperties.get(objectType);
			for (int property=0; property<objectProperties.length; property++)
				SystemState.ioSet(serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectInstance,"readproperty:"+translatePropertyIdentifier(objectProperties[property]));
		} catch (Exception e) {}
	}
	
	private void scannerAddDevice(int deviceInstance, int vendorId, InetAddress address) {
		// Looks for an entry with the same instance and replaces it, so each device appears once
		// with its latest vendor and address.
		int index = IntStream.range(0,scannerDevices.size()).filter(i -> (deviceInstance==scannerDevices.get(i).id)).findFirst().orElse(-1);
		BACnetDevice device = new BACnetDevice(deviceInstance,vendorId,address);
		if (index==-1)
			scannerDevices.add(device);
		else
			scannerDevices.set(index, device);
		BACnetUtil.devicesRefresh();
	}

	private void scannerAddObject(int deviceInstance, int objectInstance, String name) {
		// Objects are kept only for the selected device, and each name only once.
		if (deviceInstance==scannerDevice&&!scannerObjects.contains(name)) {
			scannerObjects.add(name);
			BACnetUtil.objectsRefresh();
		}
	}
	
	private void scannerAddProperty(int deviceInstance, int objectInstance, int objectType, int propertyIdentifier, String name, String value) {
		// Drops the first two dot parts (serverName and device), e.g.
		// "bac1.12.analoginput.3.presentvalue" becomes "analoginput.3.presentvalue".
		String formattedName = name.substring(name.indexOf('.', name.indexOf(".")+1)+1);
		int index = IntStream.range(0,scannerProperties.size()).filter(i -> (formattedName.equals(scannerProperties.get(i).name))).findFirst().orElse(-1);
		BACnetProperty BACnetproperty; 
		if (deviceInstance==scannerDevice && objectInstance==scannerObject && objectType==scannerObjectType) {
			if (index==-1) {
				boolean writable = false;
				try {
					// Writable only when a typed "objecttype.property" key exists; the bare
					// fallback keys do not count here.
					writable = BACnetWritePropertyType.containsKey(translateObjectType(objectType)+"."+translatePropertyIdentifier(propertyIdentifier));
				} catch (Exception e) {}
				// A null value is shown as "...".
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
		// scannerMode is cleared even with GUI support off; the selection is kept in that case.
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
			// Returns the first interface address, sub-interfaces included, whose broadcast
			// address text equals the configured one; addresses without a broadcast address are
			// skipped. null when none matches or enumeration fails.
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

	/**
	 * Two views keyed "scannerAdded" and "userAdded", each a list of maps with id, vendor and
	 * address; user entries carry null vendor and address.
	 */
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
	
	/**
	 * Returns the live vector rather than a copy; it changes as objectlist replies arrive.
	 */
	public Vector<String> getAllObjects() {
		return scannerObjects;
	}
	
	/**
	 * Builds fresh maps with name, value and writable for each scanned property.
	 */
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
