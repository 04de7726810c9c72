package de.selsavel.server.data.types;

import java.util.Arrays;

/**
 * Double-double collection on double arrays.
 *
 */
public class DoubleDoubleArrayCollection extends DoubleArrayCollection<Double> {

	protected double[] indices;

	/**
	 * Constructor for DoubleDoubleArrayCollection.
	 * 
	 * @param xData
	 *            : array of x values
	 * @param yData
	 *            : array of y values
	 * @param truncateToShorter
	 *            : truncate both arrays to size of smaller one.
	 * @param checkTimeStamps
	 *            : check if the two sets of timestamps are identical
	 */
	public DoubleDoubleArrayCollection(DataCollection2D<?, ? extends Number> xData,
			DataCollection2D<?, ? extends Number> yData, boolean truncateToShorter, boolean checkTimeStamps) {
		// Without truncation, unequal lengths are rejected; with it, both sides are cut to the
		// shorter length.
		if (!truncateToShorter)
			if (xData.size() != yData.size())
				throw new IllegalArgumentException("Input and output collections must have the same length.");
		final int length = Math.min(xData.size(), yData.size());
		if (checkTimeStamps)
			for (int i = 0; i < length; i++)
				if (!xData.get(i).getIndex().equals(yData.get(i).getIndex()))
					throw new IllegalArgumentException("Timestamps of input collections do not match.");
		this.indices = xData.copyAsDouble(0, length);
		this.data = yData.copyAsDouble(0, length);
	}

	/**
	 * Constructor for DoubleDoubleArrayCollection.
	 * 
	 * @param xData
	 *            : array of x values
	 * @param yData
	 *            : array of y values
	 * @param truncateToShorter
	 *            : truncate both arrays to size of smaller one.
	 * @param copy
	 *            : deep copy of input arrays
	 */
	public DoubleDoubleArrayCollection(double[] xData, double[] yData, boolean truncateToShorter, boolean copy) {
		if (!truncateToShorter)
			if (xData.length != yData.length)
				throw new IllegalArgumentException("Input and output collections must have the same length.");
		final int length = Math.min(xData.length, yData.length);
		if (copy) {
			this.indices = Arrays.copyOf(xData, length);
			this.data = Arrays.copyOf(yData, length);
		} else {
			// Without copying, arrays are shared as-is, so they must already match even when
			// truncateToShorter is set.
			if (xData.length != yData.length)
				throw new IllegalArgumentException(
						"If data is not copied, input and output collections must have the same length.");
			else {
				this.indices = xData;
				this.data = yData;
			}
		}
	}

	@Override
	public GenericDataPoint<Double, Double> get(int i) {
		return new SimpleDataPoint.DoubleDouble(indices[i], data[i]);
	}

	/**
	 * In-place trailing moving average over values and indices separately; position k becomes the
	 * mean of elements k..k+order-1, e.g. order 2 over 1,3,5 gives 2,4,5. The last order-1 entries
	 * keep their old values.
	 */
	public void filterMovingAverage(int order) {
		if (order < 2)
			throw new IllegalArgumentException("Filter order for must be 2 or more");
		double val;
		double sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum += data[i];
			if (i >= order - 1) {
				// The oldest element is saved before being overwritten so it can still be
				// subtracted from the running sum.
				val = data[i - order + 1];
				data[i - order + 1] = sum / order;
				sum -= val;
			}
		}
		sum = 0;
		for (int i = 0; i < indices.length; i++) {
			sum += indices[i];
			if (i >= order - 1) {
				val = indices[i - order + 1];
				indices[i - order + 1] = sum / order;
				sum -= val;
			}
		}
	}

	public double[] getIndices() {
		return this.indices;
	}
}
