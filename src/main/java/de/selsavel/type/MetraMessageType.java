package de.selsavel.type;

/**
 * Kind of message a Metra vibration sensor sends. Stored by ordinal, with increasing importance:
 * aggregates take the maximum, so a bucket with a measurement is not reported as heartbeat.
 */
public enum MetraMessageType {
	/**
	 * Sign of life without measurement values.
	 */
	HEARTBEAT,
	/**
	 * Regular measurement values.
	 */
	MEASUREMENT,
	/**
	 * Measurement values above the warning threshold.
	 */
	ALARM
}
