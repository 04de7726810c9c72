package de.selsavel.type;

/**
 * Value of a Metra vibration sensor that its warning threshold is checked against.
 */
public enum MetraThresholdBase {
	/**
	 * The constants carry no data; only name and declaration order tell them apart.
	 */
	X_AXIS, Y_AXIS, Z_AXIS, VECTOR
}
