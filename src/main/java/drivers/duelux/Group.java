/*
 * Describes a group on a channel with its member list and fixed bus fail, power on, min and max
 * levels; state, lock, fade time, on value and color stay null until set.
 */
package drivers.duelux;

/**
 * Data class for groups.
 *
 */
class Group {
  String groupName;
  String dataPointName;
  int channel;
  int g;

  String controlGearList;

  int busFailValue;
  int powerOnValue;
  int minValue;
  int maxValue;

  Integer state;
  Boolean lock;
  Integer fadetime;           // fade time

  Integer onValue;

  boolean hasControlGearsWithColorInformation = false;

  Integer colorTc;            // color temperature
  Integer colorR;             // color red
  Integer colorG;             // color green
  Integer colorB;             // color blue

  Group(String groupName, int channel, int g, String controlGearList, int busFailValue, int powerOnValue, int minValue, int maxValue) {
    // A null name or control gear list throws a NullPointerException here, since new String needs
    // a non-null value.
    this.groupName = new String(groupName);
    this.channel = channel;
    this.g = g;
    this.controlGearList = new String(controlGearList);
    this.busFailValue = busFailValue;
    this.powerOnValue = powerOnValue;
    this.minValue = minValue;
    this.maxValue = maxValue;

    // Channel 0, group 12 gives "0.g12".
    this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("g").append(g).toString();
  }
}
