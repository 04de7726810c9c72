/*
 * Lists situations for shaft and cage cycling frequency. Each constant's ID, e.g.
 * "RotationSpeedVariance.AlternatingCyclingFrequency", is both the key for localized text and the
 * string that fromID maps back.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum RotationSpeedVariance {
  Header
  ,FixAndKnownCyclingFrequency
  ,FixAndMesuredCyclingFrequency
  ,FixAndAbnormalCyclingFrequency
  ,AlternatingCyclingFrequencyTarget
  ,AlternatingCyclingFrequency
  ,ControledCyclingFrequency
  ,CageCyclingFrequencyAboveTarget
  ,CageCyclingFrequencyUnderTarget
  ,ShaftCyclingFrequencyAboveTarget
  ,ShaftCyclingFrequencyUnderTarget
  ;

  public String getLocalizedMessage() {
    return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
  }
  public String getID() {
    return getClass().getSimpleName() + "." + toString();
  }

  /**
   * Compares against full IDs, so a bare constant name such as "Header" matches nothing and
   * returns null, as does a null id.
   */
  public static RotationSpeedVariance fromID(String id) {
    for (RotationSpeedVariance ms : RotationSpeedVariance.values()) {
      if (ms.getID().equals(id)) { return ms; }
    }
    return null;
  }

}
