/*
 * Turns one hex payload string from an alarm hub into driver I/O writes. The part after the tenth
 * character becomes a battery value, and the two-character prefix decides between a test pulse, no
 * action, or a pulse on one of four input points. Any failure, such as a too-short or non-hex
 * payload, is only logged.
 */
package drivers.sigfox;

import com.raldabex.userBase;

// Additional logics for the AlarmHubBase

public class AlarmHubBase {
    
    
    
    public static void decodeMsg(String devId,String s,Driver driver) {
        try {
            
            // Example: a tail of "1f4" parses as 500 and is written as 5.0. A payload of ten
            // characters or fewer throws here, before anything is written.
            String tempBatt=s.substring(10);
            double batt=Integer.parseInt(tempBatt,16);
            batt=batt/100;
            driver.ioWrite("device."+devId.toLowerCase()+".batt.idle",""+batt);


            if (s.startsWith("ff")) {
               driver.ioWriteForced("device."+devId.toLowerCase()+".msg.test","1");
               Thread.sleep(200);
               driver.ioWriteForced("device."+devId.toLowerCase()+".msg.test","0");
            } else if (s.startsWith("0a")) {
               // do nothing
            } else if (s.startsWith("0e")) { 
                
                String inputs=s.substring(2,10);
                int input;
                // Only these three exact patterns select inputs 1 to 3. Every other pattern,
                // including all zeros, falls to input 4.
                if (inputs.equals("01000000"))  { input=1; } else if (inputs.equals("00010000"))  { input=2; }
                else if (inputs.equals("00000100"))  { input=3; } else { input=4; }
                
                driver.ioWriteForced("device."+devId.toLowerCase()+".msg.in."+input,"1");
                Thread.sleep(200);
                driver.ioWriteForced("device."+devId.toLowerCase()+".msg.in."+input,"0");
            }

        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            userBase.errorLog("AlarmHubBase - failed to decode message for device " + devId + " - " + e);
        }
        
    }
    
}
