package drivers.duelux;

/**
 * Data class for broadcast commands.
 *
 */
class Broadcast {
  String dataPointName;

  int channel;                // channel

  Integer state;              // state
  Integer fadetime;           // fade time

  Integer onValue;

  boolean hasControlGearsWithColorInformation = false;

  Integer colorTc;            // color temperature
  Integer colorR;             // color red
  Integer colorG;             // color green
  Integer colorB;             // color blue

  Broadcast(int channel) {
    this.channel = channel;

    this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("broadcast").toString();
  }
}
