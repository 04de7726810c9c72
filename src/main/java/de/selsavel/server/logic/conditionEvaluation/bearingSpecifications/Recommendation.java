/*
 * Lists recommendation codes. Each ID is the class name plus "." plus the constant, such as
 * "Recommendation.Growth", and keys its localized text.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum Recommendation {
  Header
  ,Undamaged
  ,Appearance
  ,Growth
  ,Transition
  ,EndStage
  ,SkiSlope
  ,Settling
  ,FrequencyResolution
  ,AmplitudeResolution
  ,AmplitudeSteps
  ;

  public String getLocalizedMessage() {
    return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
  }
  public String getID() {
    return getClass().getSimpleName() + "." + toString();
  }

  /**
   * When no constant's full ID equals id, this returns null instead of throwing, so callers must
   * check the result.
   */
  public static Recommendation fromID(String id) {
    for (Recommendation re : Recommendation.values()) {
      if (re.getID().equals(id)) { return re; }
    }
    return null;
  }

}
