/*
 * JPA entity storing a machine's type and kinematics description for bearing condition evaluation;
 * the type is persisted by enum name, so renaming a MachineType constant breaks rows already
 * stored.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.MachineType;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
public class MachineConfig extends AbstractEntity implements Serializable {

  /**
   * Fixed so Java-serialized instances stay readable across recompiles.
   */
  private static final long serialVersionUID = 3345308469618109423L;

  @Enumerated(EnumType.STRING)
  private MachineType machineType;

  private String machineKinematics;

  public MachineType getMachineType() {
    return machineType;
  }

  public void setMachineType(MachineType machineType) {
    this.machineType = machineType;
  }

  public String getMachineKinematics() {
    return machineKinematics;
  }

  public void setMachineKinematics(String machineKinematics) {
    this.machineKinematics = machineKinematics;
  }

}
