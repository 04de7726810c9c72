/*
 * Lists machine states. Each state's ID is the class name plus the constant, e.g.
 * "MachineState.AsDesired"; getLocalizedMessage uses it to look up text, and fromID maps it back
 * to the constant.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum MachineState {
  Header
  ,Unknown
  ,AsDesired
  ,Unclear
  ,BearingError
  ,BearingDamage
  ,BearingDamageAndError
  ;

  public String getLocalizedMessage() {
    return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
  }
  public String getID() {
    return getClass().getSimpleName() + "." + toString();
  }

  public static MachineState fromID(String id) {
    for (MachineState ms : MachineState.values()) {
      if (ms.getID().equals(id)) { return ms; }
    }
    return null;
  }
  /**
   * Prints the ID "MachineState.AsDesired" and then its localized text.
   */
  public static void main(String[] args) {
    System.out.println(AsDesired.getID());
    System.out.println(AsDesired.getLocalizedMessage());
  }

}
