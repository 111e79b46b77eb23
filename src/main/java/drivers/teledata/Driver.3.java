/*
 * Polls one panel's holding registers and turns each register into a sensor state. For each loop
 * it makes three reads at the configured host and unit id, of 100, 100 and 40 registers, so 240
 * consecutive registers become sensors 1 to 240 of that loop. Each byte pair of a response is
 * decoded into a number. Only when that number differs from the value stored under the sensor's
 * name does the code write the value, twelve status flags with exactly one at 1 and, when gui is
 * set, the visibility of twelve matching indicators. A missing or unexpected response marks the
 * driver offline through the online and readError fields.
 */
package drivers.teledata;

import com.raldabex.driverBase;
import com.raldabex.userBase;

/**
 * The unqualified calls below resolve through this class and its driverBase superclass: sleep,
 * isVerboseLog, messageLog, ioWrite, ioWriteNoEvents, uiSet, bytesToHex and byteArrayToInt. The
 * Modbus read and ioGet are static userBase calls.
 */
public class Driver extends driverBase {

    /**
     * Target of every userBase.modbusReadHoldingRegisters call. It starts null and is passed as it
     * is, so it has to be assigned before readSensorsStatus is called.
     */
    private String host = null;
    /**
     * Modbus unit id sent with every read of a polling pass. It defaults to 1.
     */
    private int unitid = 1;
    /**
     * When true, every published change is also pushed to the user interface through uiSet: the
     * raw code as the value attribute of the sensor object, and the visible attribute of its
     * twelve indicators. When false, only the io writes happen.
     */
    private boolean gui = true;
    /**
     * Set to true only in the two failure branches, and only at the moment online changes from a
     * non-zero value to 0. Further failures while online is already 0 leave it as it is, so it
     * records the transition and not each failed read.
     */
    private boolean readError = false;
    /**
     * Chooses between ioWrite and ioWriteNoEvents for every io variable the polling method writes.
     * It starts true, so the writes go through ioWrite until something clears it.
     */
    private boolean startupevent = true;
    /**
     * Prefix of the full io name read back with userBase.ioGet, and of every log line. If it is
     * still null, Java string concatenation puts the text null in front of those names.
     */
    private String name = null;
    /**
     * Connection state. It starts at -1 and a failed read forces it to 0. Because the tests below
     * compare against 0 rather than against 1, the first failure after start-up (from -1) counts
     * as a transition, just like a failure from any other value.
     */
    private int online = -1;

    /**
     * Panel number placed in every io name, ui id and log line. The polling method reads it but
     * never changes it, so every sensor of every loop read in one call is filed under the same
     * panel.
     */
    private int currentPanelIndex = 1;

    /**
     * Number of loops read in one call, each taking 240 consecutive registers. With the default of
     * 1 a call reads exactly 240 registers. A value of 0 or less skips the outer loop, so nothing
     * is read, written or logged.
     */
    private int loopsNumber = 1;


    /**
     * Reads every loop of the current panel starting at register startingReg and publishes each
     * sensor's state. The parameter is a local copy that the method advances: for each loop it
     * reads start to start+99, start+100 to start+199 and start+200 to start+239, then moves to
     * start+240. Example with startingReg 1000 and loopsNumber 2: loop 1 covers 1000 to 1239 and
     * loop 2 covers 1240 to 1479. The caller's variable is unchanged because Java passes the int
     * by value.
     */
    private void readSensorsStatus(int startingReg) {

        // One pass per loop. The sensor counter and the register cursor carried in startingReg tie
        // each register to a sensor number: register = startingReg + 240 x (loop - 1) + (sensor -
        // 1). With 1000 as the start, loop 2 sensor 1 is register 1240.
        for (int currentLoopIndex = 1; currentLoopIndex <= loopsNumber; currentLoopIndex++) {

            // Reset for each loop but not for each block, so numbering runs 1 to 100 over the
            // first block, 101 to 200 over the second and 201 to 240 over the third.
            int currentSensorIndex = 1;

            // Three requests per loop instead of one: the first two fetch 100 registers each and
            // the last fetches 40, for 240 in all.
            for (int i = 1; i <= 3; i++) {

                // Declared inside the block loop, so every block starts with no response and only
                // the reply to its own request is parsed.
                byte[] response = null;

                // MODBUS REQUEST
                if (i > 1) {
                    // Advances the cursor before the second and third reads only. With a start of
                    // 1000 the blocks begin at 1000, 1100 and 1200. The first block uses the value
                    // as it arrived, or as the previous loop left it.
                    startingReg = startingReg + 100;
                }
                // Blocks 1 and 2 request 100 registers. The count here must match the number of
                // byte pairs the parser below expects, because sensor numbers are assigned one per
                // pair.
                if (i < 3) {
                    response = userBase.modbusReadHoldingRegisters(host, unitid, startingReg, 100);
                } else {
                    // The last block is shorter, so 100 + 100 + 40 = 240 registers per loop. The
                    // loop's last register is this block's start plus 39, for example 1200 + 39 =
                    // 1239.
                    response = userBase.modbusReadHoldingRegisters(host, unitid, startingReg, 40);
                }
                // Pauses after every request, whether or not it succeeded, before the reply is
                // examined. With loopsNumber 1 a call makes three of these pauses, plus the
                // sleep(5) after each parsed sensor.
                sleep(100);

                // The register logged is the start of the block just requested, because the
                // increment above has already been applied.
                if (isVerboseLog()) {
                    messageLog(name + ": panel " + currentPanelIndex + " | loop: " + currentLoopIndex + " | sensors status, reading from register: " + startingReg);
                }

                // A null response skips parsing and goes to the offline handling at the bottom.
                // The block loop still continues, so the next block is requested at the next
                // address.
                if (response != null) {

                    // Hex text of the whole reply. It is used to test the leading byte and in the
                    // error log below.
                    String responseHex = bytesToHex(response);

                    // Verbose only: logs the raw block, so a published code can be checked against
                    // the bytes it came from.
                    if (isVerboseLog()) {
                        messageLog(name + ": panel " + currentPanelIndex + " | loop: " + currentLoopIndex + " | sensors status, response: " + bytesToHex(response));
                    }
                    // Only a reply whose hex text starts with 03 is parsed. That is the function
                    // code of a Modbus read holding registers request. Any other leading byte
                    // sends the whole block to the error branch, and none of its sensors are
                    // touched.
                    if (responseHex.startsWith("03")) {

                        // parse all response bytes, two bytes per sensor
                        for (int j = 2; j < response.length; j++) {

                            // Parsing starts at index 2, skipping the first two bytes, and takes
                            // one byte pair per sensor. j advances by two in total, once in the
                            // loop header and once at the bottom. A 100-register block gives 2 +
                            // 200 = 202 bytes, so j runs 2, 4, ..., 200 and yields 100 sensors. A
                            // 40-register block of 82 bytes yields 40.
                            byte[] arrB = {response[j], response[j + 1]};
                            // The pair becomes one integer through byteArrayToInt. That number is
                            // the state code the switch below decodes.
                            int value = byteArrayToInt(arrB);

                            // Full name used only for the comparison read. The io writes below
                            // pass the shorter panel.N.loop.N.sensor.N.value form without the name
                            // prefix. With name x, panel 1, loop 2 and sensor 15, this is
                            // x.panel.1.loop.2.sensor.15.value.
                            String sensorName = name + ".panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".value";
                            // Decimal text of the code; for example 9 becomes "9". The same text
                            // is compared, written and shown.
                            String newValue = String.valueOf(value);
                            // Starts false for each sensor, so nothing is written unless the
                            // comparison below finds a change or throws.
                            boolean set = false;

                            // Previously stored value for this sensor, the reference for change
                            // detection.
                            String oldValue = userBase.ioGet(sensorName);
                            if (isVerboseLog()) {
                                messageLog(name + ": sensors, last value: " + oldValue + " | current value: " + newValue);
                            }

                            // Only changes are published. A stored "3" and a new "3" leave set
                            // false and skip every write for this sensor, while a stored "3" and a
                            // new "0" set it. The comparison is on text, so a stored "03" would
                            // not match a new "3" and would count as a change.
                            try {
                                // has the value changed since the last check?
                                if (!oldValue.equalsIgnoreCase(newValue)) {
                                    if (isVerboseLog()) {
                                        messageLog(name + ": sensors, last value: " + oldValue + " | current value: " + value + " | set = true");
                                    }
                                    set = true;
                                }
                            } catch (Exception ex) {
                                // Reached when the comparison throws, for instance when oldValue
                                // is null, since Java raises a NullPointerException when
                                // equalsIgnoreCase is called through a null reference. The sensor
                                // is then treated as changed, so it receives a value and flags.
                                if (isVerboseLog()) {
                                    messageLog(name + ": sensors, last value: " + oldValue + " | current value: " + value + " | EXCEPTION set = true");
                                }
                                set = true;
                            }

                            // Gates every write for this sensor. When nothing changed, control
                            // drops straight to the pause and the index increments at the bottom.
                            // Those must still run so that j and the sensor number stay in step.
                            if (set){

                                // ioWrite while startupevent is true, ioWriteNoEvents otherwise.
                                // Every case below repeats the same choice, so the value and its
                                // flags always go out through the same kind of write.
                                if (startupevent == true) {
                                    ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".value", String.valueOf(value));
                                } else {
                                    ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".value", String.valueOf(value));
                                }

                                // Sets the sensor object's value attribute to the raw code,
                                // whether or not the switch below recognises it.
                                if (gui) uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex, "value", String.valueOf(value));

                                // Decodes codes 0 to 11. Each case sets the flag at the same
                                // position in the list normal, firealarm, short, lost, excluded,
                                // maintenance, radiolowbattery, radiotamper, radiointerference,
                                // alarm, prealarm, techalarm to 1 and the other eleven to 0. There
                                // is no default, so a code such as 12 updates only the value
                                // written above and leaves the previous flags and indicators as
                                // they were.
                                switch (value) {

                                    // NORMAL
                                    case 0:

                                        // Code 0 sets normal to 1 and the other eleven flags to 0.
                                        // All twelve are written each time, not only the one that
                                        // turned on, so a sensor coming back from, say, code 9 has
                                        // its alarm flag cleared here. Example: with startingReg
                                        // 1000, register 1000 holding 0 on panel 1, loop 1 belongs
                                        // to sensor 1, whose keys begin panel.1.loop.1.sensor.1.
                                        if (startupevent == true) {
                                            // The flag for code 0 is written first. Until the
                                            // alarm write further down runs, anything reading the
                                            // io state can see both normal and a previous flag at
                                            // 1.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            // Last of the twelve writes. Only after it has run is
                                            // exactly one flag at 1 for this sensor.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Same twelve flags with the same values through the
                                            // NoEvents variant. The two branches must stay in
                                            // lockstep so that both modes leave identical io
                                            // state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility mirrors the flags: only the normal indicator
                                        // is shown and the other eleven are hidden. This runs only
                                        // when gui is true, whatever startupevent is.
                                        if (gui) {
                                            // The sole indicator switched to visible for code 0.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Without this break, control would fall into case 1 and
                                        // overwrite these flags with the fire alarm state.
                                        break;

                                    // FIRE
                                    case 1:
                                        // Code 1 sets firealarm as the single flag at 1. Example:
                                        // with startingReg 1000 and loop 1, register 1056 holding
                                        // 1 belongs to sensor 57, so
                                        // panel.1.loop.1.sensor.57.firealarm goes to 1 and normal,
                                        // which may have been 1, is cleared first.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            // Second position in the flag list, matching code 1.
                                            // Normal is written as 0 just before it, so here the
                                            // old state is cleared before the new one is raised.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Mirrors the ioWrite branch above value for value. A
                                            // change to one branch must be made to the other as
                                            // well.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            // The NoEvents counterpart of the fire alarm write.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only the firealarm indicator is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            // Second indicator, made visible to match code 1.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 1 before case 2 can overwrite the flags.
                                        break;

                                    // SHORT
                                    case 2:

                                        // Code 2 raises the short flag. Example in the second
                                        // block: with startingReg 1000, register 1100 is the first
                                        // pair of the reply starting at 1100, and
                                        // currentSensorIndex has already reached 101 after the
                                        // first block, so a 2 there sets
                                        // panel.1.loop.1.sensor.101.short.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            // Third position, matching code 2. Writes happen only
                                            // on a code change, so if something else alters these
                                            // flags they are not rewritten until the register
                                            // value changes again.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free write of the same twelve values, chosen
                                            // when startupevent is false.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            // Short flag raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Shows only the short indicator. The ui ids are the io
                                        // names without the name prefix, for example
                                        // panel.1.loop.1.sensor.101.short.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            // The one visible indicator for code 2.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Stops before the lost case.
                                        break;

                                    // LOST
                                    case 3:

                                        // Code 3 raises lost. Example in the third block: with
                                        // startingReg 1000 this block reads 1200 to 1239, and its
                                        // first pair is sensor 201, so register 1200 holding 3
                                        // sets panel.1.loop.1.sensor.201.lost.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            // Fourth flag, matching code 3. The three flags before
                                            // it are already 0 when this write lands.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the lost state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            // Lost raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility for code 3: lost shown, everything else
                                        // hidden.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            // Shows the lost indicator.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Prevents fall-through into the excluded case.
                                        break;

                                    // EXCLUDED
                                    case 4:

                                        // Code 4 raises excluded. Example across loops: with
                                        // loopsNumber 2 and startingReg 1000, loop 2 begins at
                                        // 1240 and the sensor counter restarts, so register 1240
                                        // holding 4 sets panel.1.loop.2.sensor.1.excluded.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            // Fifth position, matching code 4.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Same values as above through the NoEvents variant.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            // Excluded raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only the excluded indicator is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            // The visible indicator for code 4.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Leaves the switch before the maintenance case.
                                        break;

                                    // MAINTENANCE
                                    case 5:

                                        // Code 5 raises maintenance. Example at the end of a loop:
                                        // with startingReg 1000 and loopsNumber 2, register 1479 =
                                        // 1000 + 240 + 239 is the last pair of loop 2's third
                                        // block, which is sensor 240 of loop 2.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            // Sixth flag, matching code 5.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free copy of the maintenance state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            // Maintenance raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Shows maintenance and hides the eleven others.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            // The single visible indicator for code 5.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 5.
                                        break;

                                    // LOW BATTERY
                                    case 6:
                                        // Code 6 raises radiolowbattery. A change from 6 back to 0
                                        // goes through case 0, which clears this flag. A change
                                        // from 6 to 7 goes through case 7, which clears it the
                                        // same way, because each case writes all twelve.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            // Seventh position, matching code 6.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the low battery state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            // Low battery raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility for code 6: only radiolowbattery is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            // Made visible for code 6.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Stops before the radio tamper case.
                                        break;

                                    // RADIO TAMPER
                                    case 7:
                                        // Code 7 raises radiotamper. Example: with startingReg
                                        // 1000 and loop 1, register 1150 lies in the second block
                                        // at offset 50, so it is sensor 151 and a 7 there sets
                                        // panel.1.loop.1.sensor.151.radiotamper.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            // Eighth flag, matching code 7.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // The same twelve values without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            // Radio tamper raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Shows only radiotamper.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            // Visible indicator for code 7.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 7 before case 8.
                                        break;

                                    // RADIO INTERFERENCE
                                    case 8:
                                        // Code 8 raises radiointerference. Example: register 1239,
                                        // the last one read in loop 1 with a start of 1000, is
                                        // sensor 240 and is the final pair of the 40-register
                                        // block.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            // Ninth position, matching code 8.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the radio interference state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            // Radio interference raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only the radiointerference indicator stays visible.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            // Shown for code 8.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Prevents falling into the alarm case.
                                        break;

                                    // ALARM
                                    case 9:
                                        // Code 9 raises alarm. Example: if sensor 57's register
                                        // changes from 1 to 9, firealarm is written back to 0
                                        // before alarm goes to 1, so the io state never holds both
                                        // at once through this sequence.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            // Tenth position, matching code 9. Only prealarm and
                                            // techalarm are written after it.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Same values through the NoEvents variant when
                                            // startupevent is false.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            // Alarm raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Visibility for code 9: only alarm is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            // The one visible indicator for code 9.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Ends case 9.
                                        break;

                                    // PRE-ALARM
                                    case 10:
                                        // Code 10 raises prealarm. A sensor moving from 10 to 9
                                        // passes through case 9 above, which writes prealarm back
                                        // to 0 right after raising alarm.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            // Eleventh position, matching code 10.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "1");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        } else {
                                            // Event-free mirror of the prealarm state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            // Prealarm raised through ioWriteNoEvents.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "1");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "0");
                                        }

                                        // Only prealarm is shown.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            // Visible indicator for code 10.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "true");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "false");
                                        }

                                        // Stops before the technical alarm case.
                                        break;

                                    // TECHNICAL ALARM
                                    case 11:
                                        // Code 11, the highest code decoded, raises techalarm. Any
                                        // code above 11 matches no case, so after such a value the
                                        // flags still show whichever of these twelve states was
                                        // last written.
                                        if (startupevent == true) {
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            // Twelfth and last position, matching code 11. Every
                                            // other flag is already 0 when it is written.
                                            ioWrite("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "1");
                                        } else {
                                            // Event-free mirror of the technical alarm state.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "0");
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "0");
                                            // Technical alarm raised without events.
                                            ioWriteNoEvents("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "1");
                                        }

                                        // Shows only techalarm.
                                        if (gui) {
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".normal", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".firealarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".short", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".lost", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".excluded", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".maintenance", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiolowbattery", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiotamper", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".radiointerference", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".alarm", "visible", "false");
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".prealarm", "visible", "false");
                                            // The last indicator, visible for code 11.
                                            uiSet("panel." + currentPanelIndex + ".loop." + currentLoopIndex + ".sensor." + currentSensorIndex + ".techalarm", "visible", "true");
                                        }

                                        // Ends the switch; control goes on to the pause and the
                                        // index increments.
                                        break;
                                }

                            }
                            // Runs for every sensor, changed or not, so a 100-register block adds
                            // 100 sleep(5) calls on top of any writes.
                            sleep(5);
                            // Second step of j. Together with the header's j++ it moves to the
                            // next byte pair, for example from 2 to 4.
                            j++;
                            // Advances the sensor number in step with the byte pair. It carries
                            // into the next block of the same loop and resets only when the outer
                            // loop starts a new loop.
                            currentSensorIndex++;
                        }

                    } else {
                        // Verbose only: logs the hex of the unexpected reply, which is useful to
                        // see which leading byte caused the rejection.
                        if (isVerboseLog()) {
                            messageLog(name + ": response error code: " + responseHex);
                        }
                        // Marks the driver offline. readError is raised only on the change to 0,
                        // so a run of failed blocks records a single transition.
                        if (online != 0) {
                            online = 0;
                            readError = true;
                        }
                    }
                } else {
                    // No reply at all for this block. Logged only in verbose mode.
                    if (isVerboseLog()) {
                        messageLog(name + ": no MODBUS TCP response");
                    }
                    // The same offline handling as an unexpected reply. The block's sensors keep
                    // their previous values and flags.
                    if (online != 0) {
                        online = 0;
                        readError = true;
                    }
                }

            }

            // After the third block the cursor sits at that block's start, base + 200. Adding 40
            // moves it past the last register read, to base + 240, where the next loop begins.
            // With a base of 1000 it becomes 1240.
            startingReg = startingReg + 40;
            // Logs startingReg - 1, which is the last register read in this loop, for example 1239
            // for a loop that began at 1000.
            if (isVerboseLog()) {
                messageLog(name + ": current panel " + currentPanelIndex + " | last register: " + (startingReg - 1));
            }
        }

    }

}
