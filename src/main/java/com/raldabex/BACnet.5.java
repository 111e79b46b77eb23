package com.raldabex;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class BACnet {
	
	private boolean 					logVerboseDumpMode=true;
	private boolean 					scannerMode=false;
	private Hashtable <Integer,deviceCacheElement>	deviceCache=new Hashtable<Integer, deviceCacheElement>();
	private Hashtable <String,Integer>	addressMap=new Hashtable<String,Integer>();
	private String						serverName;

	class deviceCacheElement {
		int			instance;
		InetAddress address;
		int 		apdulength;
		int			segmentation;
		int			vendorid;
		long		timestamp;
		byte[] 		snet;

		deviceCacheElement(int inst, InetAddress addr, byte[] snt, int alen, int seg, int vend) {
			this.instance=inst;
			this.address=addr;
			this.snet=snt==null ? null : Arrays.copyOf(snt, snt.length);
			this.apdulength=alen;
			this.segmentation=seg;
			this.vendorid=vend;
			timestamp=System.currentTimeMillis();
		}
		
	}

	class applicationTag {
		int			length;
		int			type;
		String		value;
		
		applicationTag (int len, int tag, String value) {
			this.length=len;
			this.type=tag;
			this.value=value==null || ("null".equalsIgnoreCase(value) && tag!=7) ? null:new String(value);
		}
	}

	private String decodeUnicastNPDU(InetAddress address,byte[] buffer, int length,int offset) throws Exception {
		
		// Check NPDU length
		if(length!=((buffer[offset]  &0xFF)<<8)+  (buffer[offset+1] &0xFF))
			throw new Exception("Unicast NPDU length mismatch");
						
		// Check protocol version
		if(buffer[offset+2]!=1) throw new Exception("Protocol version is not 1");
				
		boolean		routed=false;
		int			ofs=offset+3;
				
		// If it is a network layer message, ignore it
		if((buffer[offset+3] & 0xFF & 0x80) !=0) return null;

		// Check if destination specifier present
		if((buffer[offset+3] & 0xFF & 0x20) != 0) {
			routed=true;
			ofs+=3+(buffer[ofs+3] & 0xFF);
		}

		// Check if source specifier present
		byte snet[]=null;
		
		if((buffer[offset+3] & 0xFF & 0x08) != 0) {
			int len=(buffer[ofs+3] & 0xFF);
			snet=Arrays.copyOfRange(buffer, ofs+1, ofs+1+3+len);
			ofs+=3+len;
		} 
				
		// If routed read hopcount
		if (routed) ofs++;

		ofs++;
		
		// Look up the device in the cache
		Integer deviceInstance=addressMap.get(snet==null ? address.getHostAddress() : snetToString(snet));

		if(buffer[ofs]==0x10 &&	buffer[ofs+1]==0x00) { // I-AM-REQUEST
			// Check iAmDeviceIdentifier object identifier
				
			if(buffer[ofs+2]!=(byte) 0xC4) throw new Exception("I-Am-Request: iAmDeviceIdentifier format error");				
			int objectType=(buffer[ofs+3] &0xFF)<<(2+((buffer[ofs+4]&0xC0)>>6));
			if (objectType!=8) throw new Exception("I-Am-Request: object type is not 8 (device)");
			int objectId=(int)((buffer[ofs+4] &0x3F)<<16)+((buffer[ofs+5] &0xFF)<<8)+(buffer[ofs+6] &0xFF);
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
			return null;
		} else if (buffer[ofs]==0x30 &&	buffer[ofs+2]==0x0C) {
			// RP-ACK
			int invokeId=buffer[ofs+1]&0xFF;
			
			if (resetInvokeId(deviceInstance, invokeId)==false) return null;

			if(buffer[ofs+3]!=0x0C) throw new Exception("Read-Property-Response: ObjectIdentifier format error");

			int objectType=(int)((buffer[ofs+4] &0xFF)<<2)+((buffer[ofs+5]&0xC0)>>6);
			int objectId=(int)((buffer[ofs+5] &0x3F)<<16)+((buffer[ofs+6] &0xFF)<<8)+(buffer[ofs+7] &0xFF);										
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
		} else if ((buffer[ofs] & 0xF8)==0x38 ) {
			// COMPLEX-ACK
			
			boolean	mor=(buffer[ofs] & 0x04) != 0x00; // more follows?
			int invokeId=buffer[ofs+1]&0xFF;
			int sequence=buffer[ofs+2]&0xFF;
			// skip the proposed window size
			ofs+=4;
			
			if (buffer[ofs]!=0x0C) return null;
			
			if (resetInvokeId(deviceInstance, invokeId)==false) return null;

			ofs++;
			
			if(mor) {
				if (addMessageSegment(deviceInstance,invokeId,sequence,buffer,ofs,length-ofs)) segmentAck(deviceInstance,sequence);
				return null;
			}
			
			if (addMessageSegment(deviceInstance,invokeId,sequence,buffer,ofs,length-ofs)) segmentAck(deviceInstance,sequence);
			else {
				return null;
			}			
			
			buffer=getMessage(deviceInstance,invokeId);
			
			ofs=0;
			
			if(buffer[ofs]!=0x0C) throw new Exception("Read-Property-Response: ObjectIdentifier format error");

			int objectType=(int)((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			int objectId=(int)((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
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
			if(Configuration.verboseLog && logVerboseDumpMode) return "Unicast Who-Is Unconfirmed-Request";
			return null;
		} else if (  (buffer[offset+3]&4)!=0 && (buffer[ofs]&0xE0)==0 && buffer[ofs+3]==0x01) {
			// CONFIRMED-COV-NOTIFICATION
			int propertyId=-1;
			int invokeId=buffer[ofs+2]&0xFF;

			ofs+=4;
			// decode process id
			if (buffer[ofs]!=0x09 || buffer[ofs+1]!=0x00 || buffer[ofs+2]!=0x1C) {
				throw new Exception("Confirmed-COV-Notification: Process Identifier format error");
			}
			ofs+=2;
			// decode initiating device id
			if (buffer[ofs]!=0x1C) {
				throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier format error");
			}
			int objectType=(int)((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			int objectId=(int)((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			if(objectType!=8 || objectId!=deviceInstance) {
				throw new Exception("Confirmed-COV-Notification: Initiating Device Identifier mismatch");
			}
			
			ofs+=5;
			
			if (buffer[ofs]!=0x2C)  {
				throw new Exception("Confirmed-COV-Notification: Monitored Object Identifier format error");
			}
			
			objectType=(int)((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			objectId=(int)((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			ofs+=5;
			
			// skip time remaining
			decodeUnsignedIntegerCSTag(buffer,ofs);
			ofs+=1+(buffer[ofs] & 0x07);

			if (buffer[ofs]!=0x4E || buffer[length-1]!=0x4F) throw new Exception("Confirmed-COV-Notification: List Of Values format error");				
			ofs++;
			
			// decode property value(s)
			while(buffer[ofs]==0x09) {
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
						ofs+=2+tag.elementAt(0).length;
						ioWrite(fullname+"["+(i+1)+"]", tag.elementAt(i).value);							
					}
				}
			}
			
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
			int objectType=(int)((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			int objectId=(int)((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
			if(objectType!=8 || objectId!=deviceInstance) {
				throw new Exception("Unconfirmed-COV-Notification: Initiating Device Identifier mismatch");
			}
			
			ofs+=5;
			
			if (buffer[ofs]!=0x2C)  {
				throw new Exception("Unconfirmed-COV-Notification: Monitored Object Identifier format error");
			}
			
			objectType=(int)((buffer[ofs+1] &0xFF)<<2)+((buffer[ofs+2]&0xC0)>>6);
			objectId=(int)((buffer[ofs+2] &0x3F)<<16)+((buffer[ofs+3]&0xFF)<<8)+(buffer[ofs+4]&0xFF);
			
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
				Vector <applicationTag> tag=decodeConstructedData(buffer, ofs,20,0);
					
				if(tag==null) throw new Exception("Unconfirmed-COV-Notification: Values format error");				
				
				String fullname=serverName+"."+deviceInstance+"."+translateObjectType(objectType)+"."+objectId+"."+translatePropertyIdentifier(propertyId);
					
				if(tag.size()==1) {				
					ofs+=2+tag.elementAt(0).length;
					ioWrite(fullname, tag.elementAt(0).value);
				} else if (tag.size()>1) {
					for (int i=0;i<tag.size();i++) {
						ofs+=2+tag.elementAt(0).length;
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



}
