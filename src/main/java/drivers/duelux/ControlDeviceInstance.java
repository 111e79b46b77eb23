/*
 * Describes one instance of a control device on a channel, with type, enabled flag and scale
 * factor; state stays null until set.
 */
package drivers.duelux;

/**
 * Data class for control device instances.
 *
 */
class ControlDeviceInstance {
  String controlDeviceName;
  String instanceName;
  String dataPointName;
  int channel;
  int cd;
  int instance;
  int type;
  boolean enabled;
  int scaleFactor;

  Integer state;

  ControlDeviceInstance(String controlDeviceName, String instanceName, int channel, int cd, int instance, int type, boolean enabled, int scaleFactor) throws Exception {
    this.controlDeviceName = new String(controlDeviceName);
    this.instanceName = new String(instanceName);
    this.channel = channel;
    this.cd = cd;
    this.instance = instance;
    this.enabled = enabled;
    this.scaleFactor = scaleFactor;

    // Types 1 to 3 get the "di" prefix and any other value "ai", with type stored unchanged either
    // way, so channel 2, device 5, instance 0 of type 2 gives "2.di5.0".
    switch (type) {
      case 1:
      case 2:
      case 3:
        this.type = type;
        this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("di").append(cd).append(".").append(instance).toString();
        break;
      default:
        this.type = type;
        this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("ai").append(cd).append(".").append(instance).toString();
    }
  }
}
