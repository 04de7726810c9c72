package de.selsavel.type;

import java.util.function.Function;

/**
 * Sensitivity of a vibration (IEPE) sensor, scaling its raw voltage in V to acceleration in m/s².
 * Stored by name as the SCALE parameter of a signal.
 */
public enum VibrationScale implements PropertyScalingFunction<Double, Double> {

	/**
	 * 100 mV per g: 1 V is 10 g, i.e. 98.0665 m/s².
	 */
	s_100mVPerG(0.1);

	private final double voltsPerG;

	VibrationScale(double voltsPerG) {
		this.voltsPerG = voltsPerG;
	}

	@Override
	public Function<Double, Double> scale() {
		// Example: 9.80665 / 0.1 gives 98.0665 m/s² per volt, so 0.5 V becomes 49.033 m/s².
		final double factor = PropertyUnit.STANDARD_GRAVITY / voltsPerG;
		// A null input throws NullPointerException on unboxing.
		return volts -> volts * factor;
	}

	@Override
	public PropertyValue getInputProperty() {
		return PropertyValue.VibrationRawVoltage;
	}

	@Override
	public PropertyValue getOutProperty() {
		return PropertyValue.VibrationAcceleration;
	}
}
