package de.selsavel.type;

import java.io.Serializable;
import java.util.Objects;

/**
 * A single value with physical dimension and unit. Also the Gson target for stored scalar
 * parameters (fields {@code value}, {@code dimension}, {@code unit}).
 *
 * @param <O> type of the value
 */
public class GenericScalar<O> implements ScalarValue<O>, Serializable {

	private static final long serialVersionUID = -5321386618012315427L;

	protected O value;
	protected PropertyDimension dimension;
	protected PropertyUnit unit;

	/**
	 * All fields stay null until set, e.g. by Gson when reading a stored parameter.
	 */
	public GenericScalar() {
	}

	public GenericScalar(O value, Scalars.DimensionInfo dim) {
		// Dimension and unit come straight from the DimensionInfo; a null dim throws
		// NullPointerException.
		this(value, dim.dim, dim.unit);
	}

	/**
	 * The dimension is taken from the unit; a null unit gives a scalar without unit and dimension.
	 */
	public GenericScalar(O value, PropertyUnit unit) {
		this(value, unit == null ? null : unit.getDimension(), unit);
	}

	public GenericScalar(O value, PropertyDimension dimension, PropertyUnit unit) {
		this.value = value;
		this.dimension = dimension;
		this.unit = unit;
	}

	@Override
	public O get() {
		return value;
	}

	@Override
	public PropertyDimension getDimension() {
		return dimension;
	}

	@Override
	public PropertyUnit getUnit() {
		return unit;
	}

	/**
	 * Converts a numeric value into another unit of the same dimension (a rotational frequency may
	 * also be given in Hertz).
	 *
	 * @throws IllegalArgumentException      for a unit of another dimension
	 * @throws UnsupportedOperationException for a value that is not a number
	 */
	public GenericScalar<?> translateUnit(PropertyUnit unit) {
		if (!(value instanceof Number)) {
			throw new UnsupportedOperationException("only numeric scalars can be translated: " + this);
		}
		// Converts from this scalar's own unit; the check above guarantees the cast to Number
		// succeeds.
		return new Scalars.NumericQuantity((Number) value, dimension, this.unit).translateUnit(unit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, dimension, unit);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GenericScalar)) {
			return false;
		}
		GenericScalar<?> other = (GenericScalar<?>) obj;
		// Enums compare by identity, and two null values are equal. A subclass instance can equal
		// a plain GenericScalar.
		return Objects.equals(value, other.value) && dimension == other.dimension && unit == other.unit;
	}

	@Override
	public String toString() {
		// Example: 5 with m/s² prints "5 m/s²"; with no unit or an empty formula it prints only
		// "5".
		return value + (unit == null || unit.getFormula().isEmpty() ? "" : " " + unit.getFormula());
	}
}
