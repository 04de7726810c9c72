package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingRotationalSpeed;
import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.BearingTypesOfLoad;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * the following configuration corresponds to harmonic bearing specifications
 */
@Entity
public class OperatingConfig extends AbstractEntity implements Serializable {

  private static final long serialVersionUID = -7147542100191307421L;

  /**
   * Both enums are stored by name, so renaming a constant breaks rows that are already stored.
   */
  @Enumerated(EnumType.STRING)
  private BearingRotationalSpeed bearingRotationalSpeed;

  /**
   * - The heavy load, where thr bearing load for several revolutions describes a fixed value
   * relative to the rings - The rotating load, where the bearing load for one revolution describes
   * several values relative to the rings - The point load, where the bearing only rotates slightly
   * or moves on at a time
   */
  @Enumerated(EnumType.STRING)
  private BearingTypesOfLoad bearingTypesOfLoad;


  /**
   * Either value may be null until it is set.
   */
  public BearingRotationalSpeed getBearingRotationalSpeed() {
    return bearingRotationalSpeed;
  }

  public void setBearingRotationalSpeed(BearingRotationalSpeed bearingRotationalSpeed) {
    this.bearingRotationalSpeed = bearingRotationalSpeed;
  }

  public BearingTypesOfLoad getBearingTypesOfLoad() {
    return bearingTypesOfLoad;
  }

  public void setBearingTypesOfLoad(BearingTypesOfLoad bearingTypesOfLoad) {
    this.bearingTypesOfLoad = bearingTypesOfLoad;
  }

}
