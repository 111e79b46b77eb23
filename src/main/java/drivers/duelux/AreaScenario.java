/*
 * Holds one scenario of one area; setpoint, delay, auto and presence stay null until set
 * elsewhere.
 */
package drivers.duelux;

/**
 * Data class for area scenarios.
 *
 */
class AreaScenario {
  String areaScenarioName;
  String dataPointName;
  int area;
  int scenario;

  Integer setpoint;
  Integer delay;
  Boolean auto;
  Boolean presence;

  AreaScenario(String areaScenarioName, int area, int scenario) {
    this.areaScenarioName = new String(areaScenarioName);
    // Area 3, scenario 2 gives "a3.s2".
    this.dataPointName = new StringBuilder("a").append(area).append(".s").append(scenario).toString();
    this.area = area;
    this.scenario = scenario;
  }
}
