package de.selsavel.server.data.types;

import de.selsavel.tools.DataCollections;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.util.Arrays;
import java.util.Optional;

/**
 * Data collection that stores the Y-values/data in a double[] and stores the X-values/index as long (in ns)
 * The X-values can be generated from a start time and the sample rate.
 */
public class NanotimeDoubleArrayCollection extends DoubleArrayCollection<Long> {
	private static final long serialVersionUID = -8015602413791647439L;

	/**
	 * This is a constant for {@link #firstIndex}. It marks {@link #firstIndex} as unset.<br>
	 * It is not possible to set a <i>firstIndex</i> to this value by calling {@link #setFirstIndex(long)}
	 */
	public static final long UNSET_FIRST_INDEX = -1;

	/**
	 * If set, this number is added to each loop index value to make the first index <i>firstIndex</i> instead of index <i>0</i>
	 */
	private long firstIndex = UNSET_FIRST_INDEX;

	/**
	 * Creates a nanotime double array collection with the given array as values. The array is internally copied.
	 *
	 * @param values The values the collection should contain.
	 */
	public NanotimeDoubleArrayCollection(double[] values) {
		// Copies the array, so later changes to the argument do not affect this collection.
		this(values, true);
	}

	/**
	 * Creates a nanotime double array collection with the given array as values. The array can be configured to be copied or not.
	 *
	 * @param values The values the collection should contain.
	 * @param copy   Whether the given array of values should first be copied. If not, changing the array afterwards has an effect on the collection.
	 */
	public NanotimeDoubleArrayCollection(double[] values, boolean copy) {
		if (copy) {
			set(Arrays.copyOf(values, values.length));
		} else {
			set(values);
		}
	}

	public NanotimeDoubleArrayCollection(DataCollection2D<Long, ? extends Number> rawInputData, boolean checkIfEquidistant) {
		// Only the values are kept. Timestamps are rebuilt later from the sample rate and
		// firstIndex, so the input's own indexes are dropped.
		this(rawInputData.copyAsDouble(0, rawInputData.size()));
		setMetaData(rawInputData.getMetaData());
		// Expects the metadata to carry a sensor property.
		getMetaData(false).getSensorProperty(false).setDomain(PropertyDimension.Time, PropertyUnit.NanoSecond);
		if (checkIfEquidistant) {
			DataCollections.testOnEquidistancy(rawInputData);
		}
		if (size() > 0) {
			//test if something gone wrong while creation of DoubleArray
			logger.debug("check for bug in collections....");
			GenericDataPoint<Long, ? extends Number> dp1 = rawInputData.get(0);
			GenericDataPoint<Long, ? extends Number> dp2 = get(0);
			// A mismatch is only logged at debug level and does not fail construction.
			if (!dp1.equals(dp2)) {
				logger.debug("data point should match! {}; {} ", dp1, dp2);
			}
		}
	}

	@Override
	public GenericDataPoint<Long, Double> get(int i) {
		return new SimpleDataPoint<>(getTimeForIndex(i), data[i]);
	}

	/**
	 * This method returns the timestamp in <b>nano-seconds</b> (!) for a given data array index
	 * @param i data array index
	 * @return timestamp in <b>nano-seconds</b>
	 */
	public long getTimeForIndex(int i) {
		// Nanoseconds from the sample position, e.g. i = 250 at 1000 Hz gives round(2.5e8) =
		// 250000000 ns.
		long dpIndex = Math.round((1e9 * i) / metaData.getSampleRate());
		if (firstIndex != UNSET_FIRST_INDEX) {
			dpIndex += firstIndex;
		}
		return dpIndex;
	}

	/**
	 * Creates a collection from the given input without checking it for equidistancy.
	 */
	public static NanotimeDoubleArrayCollection from(DataCollection2D<Long, ? extends Number> input) {
		return new NanotimeDoubleArrayCollection(input, false);
	}

	public static NanotimeDoubleArrayCollection from(DataCollection2D<Long, ? extends Number> rawInputData, int offset, int length) {
		// Metadata is copied but the time domain is not set, and firstIndex stays unset, so
		// timestamps start at 0 regardless of offset.
		NanotimeDoubleArrayCollection result = new NanotimeDoubleArrayCollection(rawInputData.copyAsDouble(offset, length));
		result.setMetaData(rawInputData.getMetaData());
		return result;
	}

	/**
	 * Sets the first index <i>firstIndex</i> of this data collection.<br>
	 * This index value is added on accessing the {@link #get(int)} indizes.
	 * E.g., if time is given in <b>nano-seconds</b>, and <i>firstIndex</i> is {@code 1e6}, then the first time-stamp is {@code 1e6}.
	 * @param firstIndex first index value
	 */
	public void setFirstIndex(long firstIndex) {
		// Negative values are rejected so that UNSET_FIRST_INDEX (-1) can never be set as a real
		// index.
		if (firstIndex < 0) {
			throw new IllegalArgumentException();
		}
		this.firstIndex = firstIndex;
	}

	@Override
	public Optional<Long> getFirstIndex() {
		return firstIndex == UNSET_FIRST_INDEX ? Optional.empty() : Optional.of(firstIndex);
	}
}
