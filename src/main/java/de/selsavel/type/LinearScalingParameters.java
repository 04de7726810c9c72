package de.selsavel.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * Parameters of the linear mapping {@code y = factor * x + offset}. Stored as the LINEARSCALING
 * parameter of a signal, where it maps the stored raw values back to physical values.
 */
public class LinearScalingParameters implements Serializable {

	private static final long serialVersionUID = -2914773052496460129L;

	private double factor;
	private double offset;

	/**
	 * A pure factor without offset.
	 */
	public LinearScalingParameters(double factor) {
		this(factor, 0d);
	}

	public LinearScalingParameters(double factor, double offset) {
		this.factor = factor;
		this.offset = offset;
	}

	/**
	 * Parameters of the line through (i1, o1) and (i2, o2), so that i1 maps to o1 and i2 to o2.
	 * If both inputs are equal (a constant signal) the line cannot be determined; then a pure shift
	 * with factor 1 is returned that maps i1 to o1 and stays invertible.
	 */
	public static LinearScalingParameters calculate(double i1, double o1, double i2, double o2) {
		if (i1 == i2) {
			// Example: calculate(5, 7, 5, 9) gives factor 1 and offset 2; o2 is ignored.
			return new LinearScalingParameters(1d, o1 - i1);
		}
		// Example: (0, 1) and (10, 21) give factor 2 and offset 1.
		final double factor = (o2 - o1) / (i2 - i1);
		return new LinearScalingParameters(factor, o1 - factor * i1);
	}

	public double getFactor() {
		return factor;
	}

	public double getOffset() {
		return offset;
	}

	/**
	 * @return the parameters of the inverse mapping {@code x = (y - offset) / factor}
	 * @throws IllegalStateException if the factor is 0, which maps everything to one value
	 */
	public LinearScalingParameters getInverted() {
		if (factor == 0d) {
			throw new IllegalStateException("a linear scaling with factor 0 cannot be inverted");
		}
		// Example: factor 2 and offset 1 invert to factor 0.5 and offset -0.5, which maps 21 back
		// to 10.
		return new LinearScalingParameters(1d / factor, -offset / factor);
	}

	@Override
	public int hashCode() {
		return Objects.hash(factor, offset);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		LinearScalingParameters other = (LinearScalingParameters) obj;
		// Double.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0, matching the boxed
		// hashing in hashCode.
		return Double.compare(factor, other.factor) == 0 && Double.compare(offset, other.offset) == 0;
	}

	@Override
	public String toString() {
		return "LinearScalingParameters [factor=" + factor + ", offset=" + offset + "]";
	}
}
