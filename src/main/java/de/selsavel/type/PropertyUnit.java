package de.selsavel.type;

/**
 * Physical unit with its dimension and its scale relative to the base unit of that dimension.
 * <p>
 * The scale is given in units per base unit, so a value {@code x} in unit {@code a} is
 * {@code x * b.getScale() / a.getScale()} in unit {@code b} of the same dimension, e.g. 2 s are
 * 2000 ms and 9.80665 m/s² are 1 g.
 */
public enum PropertyUnit {

	Second(PropertyDimension.Time, "s", 1d),
	MilliSecond(PropertyDimension.Time, "ms", 1e3),
	MicroSecond(PropertyDimension.Time, "\u00b5s", 1e6),
	NanoSecond(PropertyDimension.Time, "ns", 1e9),
	/**
	 * Absolute point in time (epoch based); only used as axis unit of trends.
	 */
	DateTime(PropertyDimension.Date, "", 1d),
	Hertz(PropertyDimension.Frequency, "Hz", 1d),
	MeterPerSquareSecond(PropertyDimension.Acceleration, "m/s\u00b2", 1d),
	/**
	 * Multiples of standard gravity: 1 g = 9.80665 m/s².
	 */
	G(PropertyDimension.Acceleration, "g", 1d / PropertyUnit.STANDARD_GRAVITY),
	/**
	 * 1e3 mm per m/s, the base unit of Speed implied by this scale.
	 */
	MilliMeterPerSecond(PropertyDimension.Speed, "mm/s", 1e3),
	/**
	 * Binary state (0 or 1).
	 */
	TwoLevel(PropertyDimension.State, "0/1", 1d),
	Volt(PropertyDimension.Voltage, "V", 1d),
	Newton(PropertyDimension.Force, "N", 1d),
	Pascal(PropertyDimension.Pressure, "Pa", 1d),
	DegreeCelsius(PropertyDimension.Temperature, "\u00b0C", 1d),
	Degree(PropertyDimension.Angle, "\u00b0", 1d),
	None(PropertyDimension.None, "", 1d);

	/**
	 * Standard gravity in m/s².
	 */
	public static final double STANDARD_GRAVITY = 9.80665;

	private final PropertyDimension dimension;
	private final String formula;
	/**
	 * Example: 2 s in ns is 2 * 1e9 / 1 = 2e9, and 1 g in m/s² is 1 * 1 / (1 / 9.80665) = 9.80665.
	 */
	private final double scale;

	PropertyUnit(PropertyDimension dimension, String formula, double scale) {
		this.dimension = dimension;
		this.formula = formula;
		this.scale = scale;
	}

	/**
	 * @return the dimension this unit measures
	 */
	public PropertyDimension getDimension() {
		return dimension;
	}

	/**
	 * @return the printable unit symbol, e.g. "m/s²"; empty for units without a symbol
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * @return units per base unit of the dimension, e.g. 1e9 for {@link #NanoSecond} (base:
	 *         second) and 1/9.80665 for {@link #G} (base: m/s²)
	 */
	public double getScale() {
		return scale;
	}

}
