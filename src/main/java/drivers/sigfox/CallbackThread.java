/*
 * Serves a single HTTP callback connection on its own thread. run reads only the request line and
 * rejects callers whose address lies outside the configured ranges. Accepted requests go to
 * handleRequest, which parses the query string, checks the shared key and forwards the fields to
 * the driver. Each reply is a bare status line written before the stream is closed, and the socket
 * is closed in every outcome.
 */
package drivers.sigfox;

import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * run closes its socket when it finishes, so one instance serves exactly one connection.
 */
public class CallbackThread extends Thread {
    
    private Socket connectionSocket;
    private Driver driver;
    
    public CallbackThread(Socket s,Driver d) {
        this.connectionSocket=s;
        driver=d;
    }
    
    public void run() {
        
        BufferedReader in = null;
        DataOutputStream out = null;
      
        
        try {
            
           in = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
           out = new DataOutputStream(connectionSocket.getOutputStream());
  
           String response = null;
                 // Takes the request target, the second space-separated token of the request line.
                 // For example, "GET /cb?id=1A2B&key=k HTTP/1.1" gives "/cb?id=1A2B&key=k". A
                 // closed connection yields a null line, and the resulting exception is only
                 // logged.
                 String URL=in.readLine().split(" ")[1];
                 String path=URL.split("\\?")[0];
                 
                 if (driver.isVerbose()) {
                     // the callback key is masked so it does not end up in the log
                     raldabex.messageLog(driver.name+" - debug http - "+connectionSocket.getInetAddress().getHostAddress()+" - "+URL.replaceAll("(?<=[?&])key=[^&]*","key=***"));
                 }
                 
                 // check if the source is allowed to call
                 if (checkRange(connectionSocket.getInetAddress().getHostAddress(),driver)) {
                     
                     if (driver.isVerbose()) {
                         raldabex.messageLog(driver.name+" - debug http - "+connectionSocket.getInetAddress().getHostAddress()+" - Call accepted");
                     }
                     
                     handleRequest(response,path,URL,out);
                 } else {
                     
                     if (driver.isVerbose()) {
                         raldabex.messageLog(driver.name+" - debug http - "+connectionSocket.getInetAddress().getHostAddress()+" - Call ignored - address out of the trusted net");
                     }
                     
                     // Callers outside the allowed ranges get the same 404 reply as a request for
                     // an unknown path.
                     response = "HTTP/1.1 404 path not found\r\n";
                     out.write(response.getBytes("UTF-8"));
                     out.close();
                 }
            
        } catch (SocketException e) {
            userBase.errorLog("connection problems with Sigfox cloud - "+e.getMessage());
        }
        catch (Exception f) {
            userBase.errorLog("error processing incoming callback request - "+f.getMessage());
        }
        finally {
            // Runs after either branch and after any exception, so the socket is closed even when
            // no reply could be written.
            try { connectionSocket.close(); } catch(Exception g) { }
        }
    }
    
    /**
     * The response argument passed in is not read; it is always reassigned before being written.
     */
    private void handleRequest(String response,String path,String URL, DataOutputStream out) throws UnsupportedEncodingException, IOException {
        if (path.equals(driver.callbackPath)) {
            // A matching path with no query string throws here. The caller then only logs the
            // error, and no reply is sent.
            String body=URL.split("\\?")[1];
            String[] fields=body.split("&");

            String id=null;
            String timestamp=null;
            String seqNumber=null;
            String data=null;
            String batt=null;
            String temp=null;
            String key=null;
            String lqi=null;
            String deviceTypeId=null;
            
                for (String field : fields) {
                    // The limit of 2 keeps any '=' that appears inside a value. Parameters that
                    // are missing a value or have an empty one are skipped, and a repeated name
                    // keeps its last value.
                    String[] pair=field.split("=",2);
                    if (pair.length<2 || pair[1].isEmpty()) {
                        continue;
                    }
                    String fieldId=pair[0];
                    String fieldValue=pair[1];
                    
                    if (fieldId.equals("id")) {
                        id=fieldValue;
                    } else if (fieldId.equals("data")) {
                        data=fieldValue;
                    } else if (fieldId.equals("time")) {
                        timestamp=fieldValue;
                    } else if (fieldId.equals("seqNumber")) {
                        seqNumber=fieldValue;
                    } else if (fieldId.equals("batt")) {
                        batt=fieldValue;
                    } else if (fieldId.equals("temp")) {
                        temp=fieldValue;
                    } else if (fieldId.equals("key")) {
                        key=fieldValue;
                    } else if (fieldId.equals("lqi")) {
                        lqi=convertLqi(fieldValue);
                    } else if (fieldId.equals("deviceTypeId")) {
                        deviceTypeId=fieldValue;
                    }                
                }
            

            // The key is checked before the id, so a request with a wrong or missing key gets 401
            // even when it also lacks an id.
            if (key!=null && key.equals(driver.callbackkey)) {
                
                if (id==null) {
                    response = "HTTP/1.1 400 Format error: device id must not be empty\r\n";
                } else {
                                
                    long newTimestamp;
                    if (timestamp!=null) {
                        // The time parameter is read as epoch seconds and scaled to milliseconds,
                        // so 1000 becomes 1000000. A non-numeric value throws, and the request
                        // gets no reply.
                        newTimestamp=Long.parseLong(timestamp)*1000;
                    } else {
                        newTimestamp=System.currentTimeMillis();
                    }

                    // Only id is required. seqNumber, data, temp, batt, lqi and deviceTypeId reach
                    // the driver as null when they are absent.
                    driver.updateMsg(id,seqNumber,data,newTimestamp,temp,batt,lqi,deviceTypeId);
                    response = "HTTP/1.1 200 OK\r\n";
                }
            } else {
                response = "HTTP/1.1 401 Unauthorized\r\n";
            }
            
        } else {
            response = "HTTP/1.1 404 path not found\r\n";
        }
        
        out.write(response.getBytes("UTF-8"));
        out.flush();
        out.close();
    }
    
    /**
     * Maps the link-quality name, ignoring case, to "0" for limit up to "3" for excellent. Any
     * other name yields "4".
     */
    public  String convertLqi (String val) {
        String value=val.toLowerCase();
        
        if (value.equals("limit")) {
            return ""+0;
        } else if (value.equals("average")) {
            return ""+1;
        } else if (value.equals("good")) {
            return ""+2;
        } else if (value.equals("excellent")) {
            return ""+3;
        } else {
            return ""+4;
        }
    }
    
    /**
     * Accepts the caller only if its address falls inside one of the comma-separated, inclusive
     * lo-hi ranges in callbackiprange. An unset or empty setting rejects the call, and so does any
     * parse error, such as a range without '-'.
     */
    private static boolean checkRange(String ipToCheck,Driver driver) {
        
        try {
            long test=ipToLong(InetAddress.getByName(ipToCheck));
            String rangeStr=driver.callbackiprange;
            if (rangeStr==null || rangeStr.isEmpty()) {
                return false;
            } else {
                String[] rangeSplit=rangeStr.split(",");
                for (String range : rangeSplit) {
                    long lo=ipToLong(InetAddress.getByName(range.split("-")[0]));   
                    long hi=ipToLong(InetAddress.getByName(range.split("-")[1])); 
                    if (test>=lo && test<=hi) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception ex) { }
        
        return false;
    }
    
    /**
     * Packs the address bytes big-endian into a long. Each byte is masked with 0xff so that octets
     * above 127 are not sign-extended.
     */
    private static long ipToLong(InetAddress ip) {
          byte[] octets = ip.getAddress();
          long result = 0;
          for (byte octet : octets) {
            result <<= 8;
            result |= octet & 0xff;
          }
          return result;
        }
}
