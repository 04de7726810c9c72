/*
 * Pairs a long index array with the double value array kept by DoubleArrayCollection, and both
 * must have the same length. from converts any long-indexed numeric collection into this form, or
 * returns the argument as is if it already is one. Equality and hashing add the index array to the
 * superclass's comparison.
 */
package de.selsavel.server.data.types;

import java.util.Arrays;

/** Instances of this class are data collections with indizes of type long and values of type double.<br>
 * This data collection wraps arrays of longs and doubles for indizes and data. <br>
 * Both arrays must have the same length<br>
 *
 **/
public class LongDoubleArrayCollection extends DoubleArrayCollection<Long> {
	private long[] indices;

	public LongDoubleArrayCollection(long[] xData, double[] yData, boolean copy) {
		if (xData.length != yData.length) {
			throw new IllegalArgumentException("Input and output collections must have the same length.");
		} else {
			// With copy false, both arrays are shared with the caller, so later writes to them
			// show up in this collection.
			if (copy) {
				this.indices = xData.clone();
				this.data = yData.clone();
			} else {
				this.indices = xData;
				this.data = yData;
			}
		}
	}

	@Override
	public GenericDataPoint<Long,Double> get(int i) {
		return new SimpleDataPoint.LongDouble(indices[i], data[i]);
	}

	public static LongDoubleArrayCollection from(DataCollection2D<Long,? extends Number> data) {
		// Returns the same instance, not a copy, so changes to the result affect the argument.
		if (data instanceof LongDoubleArrayCollection) return ((LongDoubleArrayCollection) data);
		int size = data.size();
		long[] xData = new long[size];
		double[] yData = new double[size];
		data.prepareAccess(0,size);
		for(int i = 0; i < size; i++) {
			GenericDataPoint<Long,? extends Number> dataPoint = data.get(i);
			xData[i] = dataPoint.getIndex();
			yData[i] = dataPoint.getValue().doubleValue();
		}
		LongDoubleArrayCollection collection = new LongDoubleArrayCollection(xData,yData,false);
		collection.setMetaData(data.getMetaData());
		return (collection);
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public long[] getIndices() {
		return indices;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		LongDoubleArrayCollection that = (LongDoubleArrayCollection) o;
		return Arrays.equals(indices, that.indices);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + Arrays.hashCode(indices);
		return result;
	}

	@Override
	public String toString() {
		return "LongDoubleArrayCollection{" +
				"indices=" + Arrays.toString(indices) +
				",\n data=" + Arrays.toString(data) +
				",\n metaData=" + metaData +
				'}';
	}
}
