/*
 * Lists machine kinds and speed classes. Each constant's ID, e.g. "MachineType.LowSpeed", is the
 * key for its localized text.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum MachineType {
  Header
  ,Unknown
  
  ,Simple
  ,Complex
  ,Special
  ,Custom
  
  ,LowestSpeed
  ,LowSpeed
  ,HighSpeed
  ,HighestSpeed
  ;

  public String getLocalizedMessage() {
    return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
  }
  public String getID() {
    return getClass().getSimpleName() + "." + toString();
  }

  /**
   * Scans every constant in turn; an id that matches none, or a null id, yields null.
   */
  public static MachineType fromID(String id) {
    for (MachineType ms : MachineType.values()) {
      if (ms.getID().equals(id)) { return ms; }
    }
    return null;
  }

}
