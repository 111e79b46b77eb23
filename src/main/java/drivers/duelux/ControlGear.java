/*
 * Describes one control gear on a channel, turning its type bit mask into a set of type numbers
 * and a readable list; state, diagnostics and color stay null until set.
 */
package drivers.duelux;

import java.util.BitSet;

/**
 * Data class for control gear.
 *
 */
class ControlGear {
  String controlGearName;
  String dataPointName;
  int channel;
  int cg;

  int type;
  BitSet types = new BitSet(9);
  String typesString;

  boolean binaryType;
  int option;

  Boolean diagGfail;
  Boolean diagLfail;

  Integer state;
  Integer onValue;
  Long onTime;
  Integer diag;

  Integer colorTc;
  Integer colorR;
  Integer colorG;
  Integer colorB;

  ControlGear(String controlGearName, int channel, int cg, int type, int option) throws Exception {
    StringBuffer sb = new StringBuffer();

    this.controlGearName = new String(controlGearName);
    this.channel = channel;
    this.cg = cg;
    // type value 128 marks binary control gear
    this.binaryType = (type == 128);

    // Only bits 0 to 8 are read, so type 40 (bits 3 and 5) gives "DT3,DT5" and type 128 gives
    // "DT7".
    for (int i = 0; i < 9; i++) {
      if ((type & (1 << i)) != 0) {
        types.set(i);

        if (sb.length() > 0)
          sb.append(',');

        sb.append(new StringBuilder("DT").append(i).toString());
      }
    }

    this.type = type;
    // With none of bits 0 to 8 set, as for 0 or 512, the list reads "UNKNOWN".
    this.typesString = (types.cardinality() > 0) ? sb.toString() : "UNKNOWN";

    this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("o").append(cg).toString();
    this.option = option;
  }
}
