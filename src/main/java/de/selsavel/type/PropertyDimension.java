package de.selsavel.type;

import java.util.ArrayList;
import java.util.List;

/**
 * Physical dimension of a domain or range of a {@link Property}; each {@link PropertyUnit} belongs
 * to exactly one dimension.
 */
public enum PropertyDimension {

	Time("t"),
	/**
	 * Calendar date; used for the x axis of trends (unit {@link PropertyUnit#DateTime}).
	 */
	Date("d"),
	Frequency("f"),
	/**
	 * Rotational frequency; it has no unit of its own and is given in {@link PropertyUnit#Hertz}.
	 */
	RotFreq("n"),
	Acceleration("a"),
	Speed("v"),
	Length("s"),
	/**
	 * Discrete states such as binary impulses or switches.
	 */
	State("S"),
	Voltage("U"),
	Force("F"),
	Pressure("p"),
	Temperature("T"),
	Angle("\u03c6"),
	/**
	 * Empty symbol, the same string getRangeSymbol returns for a null dimension.
	 */
	None("");

	private final String defaultSymbol;

	PropertyDimension(String defaultSymbol) {
		this.defaultSymbol = defaultSymbol;
	}

	/**
	 * @return the formula symbol used for this dimension in axis titles and tooltips, e.g. "t"
	 *         for time
	 */
	public String getDefaultSymbol() {
		return defaultSymbol;
	}

	/**
	 * @return the units that can express values of this dimension, in declaration order; for
	 *         {@link #RotFreq} this is {@link PropertyUnit#Hertz}
	 */
	public List<PropertyUnit> getAvailableUnits() {
		// A new list is built on each call, so callers may change it.
		final List<PropertyUnit> units = new ArrayList<>();
		for (PropertyUnit unit : PropertyUnit.values()) {
			if (unit.getDimension() == this) {
				units.add(unit);
			}
		}
		// No unit declares RotFreq as its dimension, so Hertz, which belongs to Frequency, is
		// added here.
		if (this == RotFreq) {
			units.add(PropertyUnit.Hertz);
		}
		return units;
	}
}
