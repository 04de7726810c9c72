package de.selsavel.server.logic.type;

import de.selsavel.server.assetmanagement.EntityType;

public enum DiagnosisObjectType implements EntityType {

  Machine,
  Gear,
  RollerBearing;

  @Override
  public String getUrl() {
    // URL has the form "selsavel:" plus the enum's class name, a dot and the constant name.
    return "selsavel:" + this.getClass().getName() + "."
        + this.name();
  }

}
