// Stand-in for the Sigfox radio network's backend: sends one device message as the HTTP GET
// callback drivers.sigfox (CallbackThread) receives, from 127.0.0.1, and prints the status line.
// Run: java alarm.SigfoxBackend port path key deviceId dataHex [deviceTypeId] [seqNumber] [lqi]
package alarm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SigfoxBackend {
    public static void main(String[] a) throws Exception {
        System.out.println(callback(Integer.parseInt(a[0]), a[1], a[2], a[3], a[4],
                a.length > 5 ? a[5] : "0", a.length > 6 ? a[6] : "1", a.length > 7 ? a[7] : "Good"));
    }

    // returns the reply's status line
    public static String callback(int port, String path, String key, String id, String data, String deviceTypeId,
            String seq, String lqi) throws Exception {
        String query = "id=" + id + "&time=" + System.currentTimeMillis() / 1000 + "&seqNumber=" + seq + "&data=" + data
                + "&key=" + key + "&lqi=" + lqi + "&deviceTypeId=" + deviceTypeId;
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + "?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("US-ASCII"));
            out.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
        }
    }
}
