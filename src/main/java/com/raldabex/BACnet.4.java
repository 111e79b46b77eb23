package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

// Device cache, invoke-id and segment bookkeeping, the helpers that encode and decode BACnet
// application and context tags, and the decoding of broadcast I-Am and Who-Is messages.
public class BACnet {	
	private boolean logVerboseDumpMode=true;
	
	private int deviceId=590001;
	
	class deviceCacheElement {
		deviceCacheElement(int instance, InetAddress address, byte snet[], int apdulength, int segmentation, int vendor) {
			this.instance=instance;
			this.address=address;
			this.snet=(snet==null?null:Arrays.copyOf(snet, snet.length));
			this.apdulength=apdulength;
			this.segmentation=segmentation;
			this.vendorid=vendor;
			this.timestamp=System.currentTimeMillis();
		}
		int instance;
		InetAddress address;
		int apdulength;
		int segmentation;
		int vendorid;
		long timestamp;
		byte snet[];
	}
	
	private Hashtable<Integer,deviceCacheElement> deviceCache = new Hashtable<Integer,deviceCacheElement>();
	private Hashtable<String,Integer> addressMap = new Hashtable<String,Integer>();
	private Hashtable<Integer,Vector<Long>> invokeIdCache = new Hashtable<Integer,Vector<Long>>();
	private Hashtable<Long,ByteArrayOutputStream> segmentedMessagesData = new Hashtable<Long,ByteArrayOutputStream>();
	private Hashtable<Long,Integer> segmentedMessagesSequence = new Hashtable<Long,Integer>();	
	
	
	private static Hashtable<Integer,String> BACnetObjectType = new Hashtable<Integer,String>();
	
	class applicationTag {
		applicationTag(int length, int type, String value) {
			this.length=length;
			this.type=type;
			this.value=(((value!=null) && (!"null".equalsIgnoreCase(value) || (type==7)))?new String(value):null);
		}
		int length;
		int type;
		String value;
	}
	
	private deviceCacheElement getDevice(int instance) {
		try {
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
			return null;
		}		
	}
	
	private int getInvokeId(int instance) {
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
						long ts=ids.elementAt(i);
						if (ts<(now-5000)) {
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
	
	private boolean resetInvokeId(int instance,int invokeId) {
		try {
			synchronized (invokeIdCache) {
				Vector<Long> ids=invokeIdCache.get(instance);
				long ts=ids.elementAt(invokeId);
				ids.set(invokeId,0L);
				return ts>(System.currentTimeMillis()-5000);
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean addMessageSegment(int instance,int invokeId,int sequence,byte[] data,int off,int len) {	
		long key=instance*1000+invokeId;
		try {
			if (sequence==0) {
				ByteArrayOutputStream buffer=new ByteArrayOutputStream();
				buffer.write(data, off, len);
				segmentedMessagesData.put(key, buffer);
				segmentedMessagesSequence.put(key,0);
				return true;
			} else {
				int lastseq=segmentedMessagesSequence.get(key);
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
	
	private byte[] getMessage(int instance,int invokeId) {
		long key=instance*1000+invokeId;
		try {
			return segmentedMessagesData.get(key).toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	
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
		return new byte[] {(byte)(objectType>>>2), (byte)((byte)(objectType<<6) | (byte)(instanceNumber>>>16)), (byte)(instanceNumber>>>8) , (byte)(instanceNumber)};
	}
	
	
	private int decodeUnsignedIntegerApplicationTag(byte buffer[],int offset) throws Exception {
		int value=0;
		if (((buffer[offset]&(byte)0xf0)!=(byte)0x20)||((buffer[offset]&(byte)0x08)!=0)) throw new Exception("Unsigned Integer Application Tag format error");
		int length=(int)(buffer[offset]&(byte)0x07);
		for (int i=1;i<=length;i++) {
			value=(value<<8)+(int)(buffer[offset+i]&0x00ff);
		}
		return value;
	}
	
	private int decodeEnumeratedApplicationTag(byte buffer[],int offset) throws Exception {
		int value=0;
		if (((buffer[offset]&(byte)0xf0)!=(byte)0x90)||((buffer[offset]&(byte)0x08)!=0)) throw new Exception("Unsigned Integer Application Tag format error");
		int length=(int)(buffer[offset]&(byte)0x07);
		for (int i=1;i<=length;i++) {
			value=(value<<8)+(int)(buffer[offset+i]&0x00ff);
		}
		return value;
	}
	
	private Vector<applicationTag> decodeApplicationTag(byte buffer[],int offset,int nestlevel) throws Exception {
		Vector<applicationTag> tags=new Vector<applicationTag>();
		int tagNumber=(((int)buffer[offset]&0x00f0)>>>4);
		int tagLen=((int)buffer[offset]&0x0007);
		int len,tagLength,offsetData;
		if (tagLen<5) {
			offsetData=offset+1;
			len=tagLen;
			tagLength=len+1;
		} else if (tagLen==5) {
			switch (buffer[offset+1]&0x00ff) {
				case 0xFE: offsetData=offset+3; len=((((int)buffer[offset+2]&0x00ff)<<8)+((int)buffer[offset+3]&0x00ff)); tagLength=len+3; break;
				case 0xFF: offsetData=offset+5; len=(((int)buffer[offset+2]&0x00ff)<<24)+(((int)buffer[offset+3]&0x00ff)<<16)+(((int)buffer[offset+4]&0x00ff)<<8)+(((int)buffer[offset+4]&0x00ff)); tagLength=len+5; break;
				default: offsetData=offset+2; len=(int)buffer[offset+1]&0x00ff; tagLength=len+2; break;
			}
		}  else if (tagLen==6) {
			return decodeConstructedData(buffer,offset,tagNumber,nestlevel+1);
		} else {
			throw new Exception("ApplicationTag format error, at "+offset+": "+bytesToHexString(buffer,256,true)+" ...");
		}
		switch (tagNumber) {
			case 0: tags.add(new applicationTag(tagLength,tagNumber,"null"));	break; // Null			
			case 1: tags.add(new applicationTag(tagLength,tagNumber,Integer.toString(tagLen))); break; // Boolean
			case 2: // Unsigned Integer
			case 9: tags.add(new applicationTag(tagLength,tagNumber,new BigInteger(1,Arrays.copyOfRange(buffer,offsetData,offsetData+tagLen)).toString())); break; // Enumerated
			case 3: tags.add(new applicationTag(tagLength,tagNumber,new BigInteger(Arrays.copyOfRange(buffer,offsetData,offsetData+tagLen)).toString())); break; // SignedInt		
			case 4: tags.add(new applicationTag(tagLength,tagNumber,Float.toString(util.decodeFloat(Arrays.copyOfRange(buffer,offsetData,offsetData+4)).floatValue()))); break; // Real
			case 5: tags.add(new applicationTag(tagLength,tagNumber,Double.toString(util.decodeDouble(Arrays.copyOfRange(buffer,offsetData,offsetData+8)).doubleValue()))); break; // Double
			case 6: tags.add(new applicationTag(tagLength,tagNumber,bytesToHexString(Arrays.copyOfRange(buffer,offsetData,offsetData+len),len,false))); break; // Octet String
			case 7: try { // Character String
					String charset; 
					switch (buffer[offsetData]) {
						case 0: charset="UTF-8"; break;
						case 2: charset="EUC-JP"; break;
						case 4: charset="UCS-2"; break;
						case 5: charset="ISO-8859-1"; break;
						default: charset=null;
					}
					tags.add(new applicationTag(tagLength,tagNumber,new String(buffer,offsetData+1,len-1,charset)));
					} catch (Exception e) { 
						throw new Exception("ApplicationTag string character set not supported");
					} ; break;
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
				int objectType=(((int)buffer[offsetData+0]&0x00ff)<<2)+(((int)buffer[offsetData+1]&0x00c0)>>6);
				int instanceNumber=(((int)buffer[offsetData+1]&0x003f)<<16)+(((int)buffer[offsetData+2]&0x00ff)<<8)+((int)buffer[offsetData+3]&0x00ff);
				String objectTypeName=BACnetObjectType.get(objectType);
				tags.add(new applicationTag(tagLength,tagNumber,(objectTypeName==null?objectType:objectTypeName)+"."+instanceNumber));
				break;
			default: throw new Exception("Application datatype reserved for ASHRAE");
		}
		return tags;
	}
	
	private long decodeUnsignedIntegerCSTag(byte buffer[],int offset) throws Exception {
		long value=0;
		if (((int)buffer[offset]&0x08)!=0x08) throw new Exception("Context Specific Tag format error");
		int length=(int)(buffer[offset]&(byte)0x07);
		for (int i=1;i<=length;i++) {
			value=(value<<8)+(int)(buffer[offset+i]&0x00ff);
		}
		return value;
	}
	
	private Vector<applicationTag> decodeConstructedData(byte buffer[],int offset,int tagNumber,int nestlevel) throws Exception {
		Vector<applicationTag> tags=new Vector<applicationTag>();
		byte openingTag=(byte)((tagNumber<<4)|0x0e);
		byte closingTag=(byte)((tagNumber<<4)|0x0f);
		int pos=offset+1;
		if (buffer[offset]!=openingTag) {
			return null;
		} 
		while (buffer[pos]!=closingTag) {
			Vector<applicationTag> itags=decodeApplicationTag(buffer,pos,nestlevel);
			for (int i=0;i<itags.size();i++) {
				applicationTag tag=itags.elementAt(i);
				tags.add(tag);
				pos+=tag.length;				
			}
			if (itags.size()>1) {
				pos+=2;
			} else {
				if (itags.size()==0) {
					pos++;
				}
			}
		}
		return tags;
	}
	
	
	private String decodeBroadcastNPDU(InetAddress address,byte buffer[],int length,int offset) throws Exception {
		if (length!=((((int)buffer[offset+0]&0xff)<<8)+((int)buffer[offset+1]&0xff))) throw new Exception("Broadcast NPDU length mismatch");
		if (buffer[offset+2]!=1) throw new Exception("Protocol version is not 1");
		int pos=offset+3;
		if ((buffer[offset+3]&0x80)!=0) return null; // No support for Network layer messages
		int dlen,slen=0;
		byte[] snet=null;
		boolean hop=false;
		if ((buffer[offset+3]&0x20)!=0) {
			hop=true;
			dlen=buffer[pos+3]&0xff;		
			pos+=3+dlen;
		}
		if ((buffer[offset+3]&0x08)!=0) {
			slen=buffer[pos+3]&0xff;		
			snet=Arrays.copyOfRange(buffer,pos+1,pos+1+3+slen);
			pos+=3+slen;
		}
		if (hop) pos++;
		pos++; // move to the APDU
		if ((buffer[pos]==(byte)0x10)&&(buffer[pos+1]==(byte)0x00)) { // I-Am-Request
			if (buffer[pos+2]!=(byte)0xC4) throw new Exception("I-Am-Request: iAmDeviceIdentifier format error");
			int	objectType=((int)(buffer[pos+3]&0x00ff)<<2)+(((int)buffer[pos+4]&0x00c0)>>6);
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
}
