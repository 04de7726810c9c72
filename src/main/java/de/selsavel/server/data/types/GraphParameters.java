/*
 * Holds a graph's value range and colour and converts them to and from the text form
 * min|max|color. Ranges are compared with a tiny absolute tolerance, and a NaN bound on either
 * side counts as matching.
 */
package de.selsavel.server.data.types;

import java.io.Serializable;

public class GraphParameters implements Serializable {
	private static final long serialVersionUID = 6240644402470556147L;

	private static final double EPS = 1E-20;

	private double minGraphRange;
	private double maxGraphRange;
	private int color;

	public static GraphParameters fromString(String source) {
		// The bar is escaped because split takes a regular expression; fewer than three parts
		// throw ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException.
		String[] splitted = source.split("\\|");
		return new GraphParameters(Double.parseDouble(splitted[0]), Double.parseDouble(splitted[1]),
				Integer.parseInt(splitted[2]));
	}

	public GraphParameters(double min, double max, int color) {
		this.minGraphRange = min;
		this.maxGraphRange = max;
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public double getMaxGraphRange() {
		return maxGraphRange;
	}

	public double getMinGraphRange() {
		return minGraphRange;
	}

	// Compare two parameter sets and tell if range is identical
	public boolean isSameRange(GraphParameters other) {

		boolean equal = true;

		// A bound is compared only when both sides are numbers, so a min of NaN against 5.0 leaves
		// equal true.
		if (!Double.isNaN(minGraphRange))
			if (!Double.isNaN(other.minGraphRange))
				equal &= doubleEquals(minGraphRange, other.minGraphRange);

		if (!Double.isNaN(maxGraphRange))
			if (!Double.isNaN(other.maxGraphRange))
				equal &= doubleEquals(maxGraphRange, other.maxGraphRange);

		return equal;

	}

	/**
	 * String representation in 'a|b|c' format
	 */
	@Override
	public String toString() {
		// String concatenation writes NaN as "NaN", which Double.parseDouble reads back, so unset
		// bounds survive a round trip through fromString.
		return "" + minGraphRange + "|" + maxGraphRange + "|" + color;
	}

	/**
	 * Float equality check
	 */
	private boolean doubleEquals(double a, double b) {
		// EPS of 1e-20 is absolute, so for ordinary magnitudes this is close to exact equality.
		return (Math.abs(a - b) < EPS);
	}

	public void setColor(int color) {
		this.color = color;
	}
}
