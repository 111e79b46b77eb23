/*
 * A driverBase subclass that turns each command into a call to one base helper. It keeps the
 * config from init so that the post and serial commands can read url and comm. loop only sleeps
 * 200 ms. Each result is written back to the datapoint named by the command.
 */
package drivers.servicetest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import com.raldabex.driverBase;

// A test driver: each command runs one of driverBase's helpers and writes what came back
public class Driver extends driverBase {
    private HashMap<String, String> config;

    @Override
    public boolean init(String name, HashMap<String, String> config) {
        super.init(name);
        this.config = config;
        return true;
    }

    @Override
    public boolean loop() {
        sleep(200);
        return true;
    }

    @Override
    public void command(String name, String value) {
        String r;
        switch (name) {
            // The mail, get and date commands use fixed addresses, credentials and a fixed date,
            // so only the value varies between calls.
            case "mail": r = String.valueOf(sendMail("to@example.org", "from@example.org", "subject", value)); break;
            case "get": r = urlGet(value, "u", "p"); break;
            case "post": r = urlPost(config.get("url"), "text/plain", value, null, null); break;
            case "serial":
                // The port is read with length 0 before writing, then as many bytes as were
                // written are read back.
                readCommBytes(config.get("comm"), 0);
                writeCommBytes(config.get("comm"), value.getBytes(StandardCharsets.ISO_8859_1));
                byte[] b = readCommBytes(config.get("comm"), value.length());
                r = b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
                break;
            case "date": r = String.valueOf(dateSet(2030, 1, 2, 3, 4, 5)); break;
            // Both audioPlay overloads are called, one with a file and one with a language and
            // text, and their results are joined with a comma.
            case "audio": r = audioPlay("local", new File(value)) + "," + audioPlay("local", "en", value); break;
            default: r = value;
        }
        // String.valueOf turns a null result into the text null, so a failed helper still writes
        // something.
        ioWrite(name, String.valueOf(r));
    }
}
