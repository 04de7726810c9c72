package de.selsavel.type;

/**
 * Measuring mode of a Metra vibration sensor, giving the unit of its characteristic values.
 */
public enum MetraOperationMode {
	/**
	 * Vibration acceleration in m/s².
	 */
	ACCELERATION(PropertyUnit.MeterPerSquareSecond),
	/**
	 * Vibration velocity in mm/s.
	 */
	VELOCITY(PropertyUnit.MilliMeterPerSecond);

	/**
	 * Velocity uses mm/s, which PropertyUnit scales by 1e3 against the m/s base of Speed.
	 */
	private final PropertyUnit propertyUnit;

	MetraOperationMode(PropertyUnit propertyUnit) {
		this.propertyUnit = propertyUnit;
	}

	/**
	 * @return the unit of the values measured in this mode
	 */
	public PropertyUnit getPropertyUnit() {
		return propertyUnit;
	}
}
