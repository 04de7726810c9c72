package de.selsavel.server.assetmanagement;

import java.io.Serializable;

/**
 * Type of an entity, identified by a URL.
 */
public interface EntityType extends Serializable {
	
	/**
	 * The type of the Entity, like a Urn.
	 * @return
	 */
	public String getUrl();
	
	/**
	 * Returns a new array on every call, so callers may change it freely.
	 */
	public static FixedEntityType[] getDOs(){
		return new FixedEntityType[]{FixedEntityType.Machine, FixedEntityType.Bearing, FixedEntityType.Transmission};
	}
	

	/**
	 * Built-in entity types.
	 */
	public enum FixedEntityType implements EntityType {
		
        Location,
        Engine,
        MachineSet,
        Machine,
        MachinePart,
        FAN,
        SHAFT,
        Bearing,
        BearingSet,
        Transmission,
        VibrationAccelerationSensor,
        MeasurementLocation,
        MeasurementChannel,
        Characteristic,
        MONITORING_OBJECT,
        FOLDER,;
        

        @Override
        public String getUrl() {
            // URL is prefixed with "selsavel:" and includes the enum's binary class name, so
            // renaming or moving the enum changes every stored URL.
            return "selsavel:" + getClass().getName() + "." + name();
        }

	}
}
