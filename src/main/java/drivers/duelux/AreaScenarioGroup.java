package drivers.duelux;

/**
 * Data class for area scenario groups.
 *
 */
class AreaScenarioGroup {
  String dataPointName;

  int area;       // area
  int scenario;   // scenario
  int group;      // group
  int channel;    // channel

  Integer activationvalue;    // group state that activates scenario
  Integer deactivationvalue;  // group state that deactivates scenario
  Integer commandonvalue;     // group state in scenario when active
  Integer commandoffvalue;    // group state in scenario when not active

  AreaScenarioGroup(int area, int scenario, int group, int channel) {
    this.dataPointName = new StringBuilder(String.valueOf(channel)).append(".").append("a").append(area).append(".s").append(scenario).append(".g").append(group).toString();
    this.area = area;
    this.scenario = scenario;
    this.group = group;
    this.channel = channel;
  }
}
