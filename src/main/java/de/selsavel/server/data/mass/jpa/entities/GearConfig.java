/*
 * JPA entity holding a gear's type and kinematics as two free-text strings, with plain getters and
 * setters.
 */
package de.selsavel.server.data.mass.jpa.entities;

import java.io.Serializable;

import javax.persistence.Entity;

@Entity
public class GearConfig extends AbstractEntity implements Serializable {

  /**
   * Fixed so Java-serialized instances stay readable across recompiles of the class.
   */
  private static final long serialVersionUID = -7369992549549330855L;

  private String gearType;

  private String gearKinematics;

  public String getGearType() {
    return gearType;
  }

  public void setGearType(String gearType) {
    this.gearType = gearType;
  }

  public String getGearKinematics() {
    return gearKinematics;
  }

  public void setGearKinematics(String gearKinematics) {
    this.gearKinematics = gearKinematics;
  }


}
