/*
 * Decodes an alarm hub payload in the same way as the base variant, but also keeps a status point
 * for each of four inputs. After the battery write, an "ff" test message refreshes every
 * in.N.status point. An "0e" event message pulses msg.in.N for each flagged input before setting
 * its status. Each 200 ms pulse is reset in a finally block, so the point returns to 0 even when
 * the sleep is interrupted.
 */
package drivers.sigfox;

import com.raldabex.userBase;

// Additional logics for the AlarmHubStatus

public class AlarmHubStatus {

	public static void decodeMsg(String devId,String s,Driver driver) {
					try {
						
			            String tempBatt=s.substring(10);
			            double batt=Integer.parseInt(tempBatt,16);
			            batt=batt/100;
			            driver.ioWrite("device."+devId.toLowerCase()+".batt.idle",""+batt);
			            
			            if (s.startsWith("ff")) {
			            	  driver.ioWriteForced("device."+devId.toLowerCase()+".msg.test","1");
			            	  try {
			            		  Thread.sleep(200);
			            	  } finally {
			            		  driver.ioWriteForced("device."+devId.toLowerCase()+".msg.test","0");
			            	  }
			            	  
			            	  String inputs=s.substring(2,10);
			            	  int j = 0;  
			            	  // Reads only the second character of each two-character pair
			            	  // (offsets 1, 3, 5, 7) as the status of inputs 1 to 4. Any character
			            	  // other than '0' counts as on.
			            	  for (int x=1; x < 9; x=x+2) {
			            		  j++;
			            		  if (inputs.charAt(x)=='0') {
			            			  driver.ioWrite("device."+devId.toLowerCase()+".in."+j+".status","0");
			            		  } else {
			            			  driver.ioWrite("device."+devId.toLowerCase()+".in."+j+".status","1");
			            		  }
			            	  }
			            	  
			            } else if (s.startsWith("0a")) { 
			               // do nothing
			            } else if (s.startsWith("0e")) {
			            	String inputs=s.substring(2,10);
			            	
			            	int j = 0;  
			            	for (int x=0; x < 8; x=x+2) {
			            		j++;

			            		// The first character of a pair flags an event. Pulses run one
			            		// after another, so a message flagging all four inputs blocks for
			            		// about 800 ms.
			            		if (inputs.charAt(x)=='1') {
			            			driver.ioWriteForced("device."+devId.toLowerCase()+".msg.in."+j,"1");
			            			driver.ioWrite("device."+devId.toLowerCase()+".in."+j+".status","1");
			            			try {
			            				Thread.sleep(200);
			            			} finally {
			            				driver.ioWriteForced("device."+devId.toLowerCase()+".msg.in."+j,"0");
			            				driver.ioWrite("device."+devId.toLowerCase()+".in."+j+".status","0");
			            			}
			            		}
			            		
			            		// The second character overwrites the status reset above. For
			            		// example, pair "11" ends with status 1 and pair "10" ends with
			            		// status 0.
			            		if (inputs.charAt(x+1)=='0') {
			            			driver.ioWrite("device."+devId.toLowerCase()+".in."+j+".status","0");
			            		} else {
			            			driver.ioWrite("device."+devId.toLowerCase()+".in."+j+".status","1");
			            		}
			            	}
			            }
					} catch (Exception e) {
						if (e instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
						userBase.errorLog("AlarmHubStatus - failed to decode message for device " + devId + " - " + e);
					}
					
				}

}
