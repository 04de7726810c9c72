/*
 * Defines the negation options for a hypothesis. Each option's ID is the class name plus the
 * constant, e.g. "HypothesisNegation.Not", and that ID is the key for its localized text.
 */
package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

public enum HypothesisNegation {
  Header
  ,Not
  ;

  public String getLocalizedMessage() {
    return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
  }
  public String getID() {
    return getClass().getSimpleName() + "." + toString();
  }

  public static HypothesisNegation fromID(String id) {
    for (HypothesisNegation ms : HypothesisNegation.values()) {
      if (ms.getID().equals(id)) { return ms; }
    }
    return null;
  }

}
