package de.selsavel.type;

import de.selsavel.server.data.types.DataCollection2D;

import java.io.Serializable;

public class Scalars {

	public enum DimensionInfo {
		TimeInMillis(PropertyDimension.Time, PropertyUnit.MilliSecond),
		TimeInNanos(PropertyDimension.Time, PropertyUnit.NanoSecond),
		FrequencyInHz(PropertyDimension.Frequency, PropertyUnit.Hertz);
		
		PropertyDimension dim;
		PropertyUnit unit;
		
		DimensionInfo(PropertyDimension dim, PropertyUnit unit) {
			this.dim = dim;
			this.unit = unit;
		}
	}

	/**
	 * @return a new scalar value for the given value with the given dimension info
	 */
	public static <O> ScalarValue<O> get(O val, DimensionInfo dim) {
		return new GenericScalar<O>(val, dim);
	}
	
	public static <O> ScalarValue<O> get(O val, PropertyUnit unit) {
		return new GenericScalar<O>(val, unit);
	}

	/**
	 * @param data data collection to read the index from
	 * @param i position of the entry
	 * @return a new scalar value with unit for the index value of the given DataCollection2D's i-th entry
	 */
	public static NumericQuantity getIndex(DataCollection2D<? extends Number, ? extends Number> data, int i) {
		// Index dimension and unit come from the sensor property's domain, not its value
		// dimension.
		Property prop = data.getMetaData(false).getSensorProperty(false);
		// The i-th entry's index is wrapped with that domain unit, e.g. a time-domain series gives
		// a Time quantity.
		return new NumericQuantity((Number) data.get(i).getIndex(), prop.getDomainDimension(), prop.getDomainUnit());
	}

	public static class StringValue extends GenericScalar<String> implements Serializable {

		private static final long serialVersionUID = -438226645581702854L;

		public StringValue() {
			super();
		}

		public StringValue(String value, DimensionInfo dim) {
			super(value, dim);
		}

		public StringValue(String value, PropertyDimension dimension, PropertyUnit unit) {
			super(value, dimension, unit);
		}

		@Override
		public NumericQuantity translateUnit(PropertyUnit unit) {
			// String values have no numeric magnitude, so unit translation always fails.
			throw new UnsupportedOperationException("StringValue's cannot be translated!");
		}
	}

	public static class NumericQuantity extends GenericScalar<Number> implements Serializable {

		private static final long serialVersionUID = 7116124772136895497L;

		public NumericQuantity() {
			super();
		}

		public NumericQuantity(Number value, DimensionInfo dim) {
			super(value, dim);
		}

		public NumericQuantity(Number value, PropertyDimension dimension, PropertyUnit unit) {
			super(value, dimension, unit);
		}

		/**
		 * TODO: this method may need to be overridden in a more specific scalar implementation!
		 */
		@Override
		public NumericQuantity translateUnit(PropertyUnit unit) {
			// Only same-dimension conversions are allowed, with one exception: a RotFreq value may
			// be translated into Hertz.
			if (dimension != unit.getDimension()
					&& (unit != PropertyUnit.Hertz || dimension != PropertyDimension.RotFreq)) {
				throw new IllegalArgumentException("illegal unit conversion: " + dimension + " --> " + unit); //TODO: use index dimensioning, if present!
			}
			// Scales by the ratio of unit scales; converting 2 with source scale 1 to a unit with
			// scale 1000 yields 2000.
			return new NumericQuantity(value.doubleValue() * (unit.getScale() / this.unit.getScale()), dimension, unit);
		}
	}

	public static class DoubleQuantity extends GenericScalar<Double> implements Serializable {

		private static final long serialVersionUID = 6983398571033872414L;

		public DoubleQuantity() {
			super();
		}

		public DoubleQuantity(Double value, DimensionInfo dim) {
			super(value, dim);
		}

		public DoubleQuantity(Double value, PropertyUnit unit) {
			super(value, unit);
		}

		/**
		 * TODO: this method may need to be overridden in a more specific scalar implementation!
		 */
		@Override
		public DoubleQuantity translateUnit(PropertyUnit unit) {
			// Same conversion rule as NumericQuantity.translateUnit.
			if (dimension != unit.getDimension()
					&& (unit != PropertyUnit.Hertz || dimension != PropertyDimension.RotFreq)) {
				throw new IllegalArgumentException("illegal unit conversion: " + dimension + " --> " + unit); //TODO: use index dimensioning, if present!
			}
			// The new quantity is built from the unit alone, so its dimension comes from the
			// target unit's constructor path, not the original dimension.
			return new DoubleQuantity(value.doubleValue() * (unit.getScale() / this.unit.getScale()), unit);
		}
	}

	/**
	 * shorthand creator method for NumericQuantity
	 * @param value
	 * @param dim
	 * @return a new NumericQuantity
	 */
	public static NumericQuantity numeric(double value, DimensionInfo dim) {
		return new NumericQuantity(value, dim);
	}
	
	/**
	 * shorthand creator method for NumericQuantity
	 * @param value
	 * @param unit
	 * @return a new NumericQuantity
	 */
	public static NumericQuantity numeric(double value, PropertyUnit unit) {
		// Dimension is taken from the unit, so a null unit throws here.
		return new NumericQuantity(value, unit.getDimension(), unit);
	}

	/**
	 * shorthand creator method for DoubleQuantity
	 * @param value
	 * @param unit
	 * @return a new DoubleQuantity
	 */
	public static DoubleQuantity d(double value, PropertyUnit unit) {
		return new DoubleQuantity(value, unit);
	}

	/**
	 * shorthand creator method for unitless DoubleQuantity
	 * @param value
	 * @return a new DoubleQuantity without unit
	 */
	public static DoubleQuantity d(double value) {
		// Passes a null unit; translateUnit on the result dereferences the unit and will fail.
		return d(value, null);
	}
	
}
