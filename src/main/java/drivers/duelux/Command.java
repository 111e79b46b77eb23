/*
 * Holds a numbered command with its name and equation flag; state stays null until set.
 */
package drivers.duelux;

/**
 * Data class for commands.
 *
 */
class Command {
  String commandName;
  String dataPointName;
  int c;

  Boolean state;
  Boolean equation;

  Command(String commandName, int c, boolean equation) {
    this.commandName = new String(commandName);
    this.c = c;
    this.equation = equation;

    // c 7 gives "c7".
    this.dataPointName = new StringBuilder("c").append(c).toString();
  }
}
