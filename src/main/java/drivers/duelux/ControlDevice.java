/*
 * Holds one control device on a channel; the diagnostic flag stays null until set.
 */
package drivers.duelux;

/**
 * Data class for control devices.
 *
 */
class ControlDevice {
  String controlDeviceName;
  String dataPointName;
  int channel;
  int cd;

  Boolean diagDerr;

  ControlDevice(String controlDeviceName, int channel, int cd) {
    this.controlDeviceName = new String(controlDeviceName);
    this.channel = channel;
    this.cd = cd;

    // Channel 1, device 4 gives "1.i4".
    this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("i").append(cd).toString();
  }
}
