/*
 * Lists the scaling kinds a gain can use, each tied to the lowercase string that Jackson writes
 * for it through @JsonValue.
 */
package de.selsavel.utils.importer.ieperator.dto;

import com.fasterxml.jackson.annotation.JsonValue;

public enum  ScalingType {

  LINEAR("linear"),
  LOG("log");

  private String name;

  ScalingType(String name) {
    this.name = name;
  }

  @JsonValue
  public String getName() {
    return this.name;
  }

  /**
   * The match is exact and case-sensitive. A null or unknown name falls through the loop and
   * throws.
   */
  public static ScalingType getScalingTypeByName(String name) {
    for (ScalingType t : ScalingType.values()) {
      if (t.name.equals(name)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown scaling type " + name);
  }
}
