package de.selsavel.type;

import java.io.Serializable;

/**
 * Parameters of a {@code LinearScaling}: {@code scaled = oMin + scale * (unscaled - iMin)}. A new
 * instance describes the identity (oMin 0, scale 1, iMin 0).
 */
public class LinearScalingParams implements Serializable {

	private static final long serialVersionUID = 6127207165713905337L;

	/**
	 * Example: oMin 10, scale 2 and iMin 5 map input 8 to 10 + 2 * (8 - 5) = 16.
	 */
	private Number oMin = 0;
	private double scale = 1d;
	private Number iMin = 0;

	public LinearScalingParams() {
	}

	/**
	 * @param oMin  output for iMin
	 * @param scale output units per input unit
	 * @param iMin  input that maps to oMin
	 */
	public void set(Number oMin, double scale, Number iMin) {
		// Values are stored without checks; null bounds are kept as given.
		this.oMin = oMin;
		this.scale = scale;
		this.iMin = iMin;
	}

	public Number getoMin() {
		return oMin;
	}

	public double getScale() {
		return scale;
	}

	public Number getiMin() {
		return iMin;
	}
}
