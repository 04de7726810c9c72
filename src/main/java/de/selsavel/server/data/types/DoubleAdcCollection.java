/*
 * Holds ADC sample values as boxed doubles, with sample indices either stored one per value or
 * derived from a start offset and the sample rate in the metadata. Whether the indices list exists
 * fixes the mode at construction, and add, setFirstIndex, getIndex, getIndexes and iterateIndex
 * each branch on it. Values leave the collection as data points, as big-endian bytes through
 * array, or as primitive doubles through copyAsDoubleTo. The static from converts another
 * collection and picks the mode from its type.
 */
package de.selsavel.server.data.types;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoubleAdcCollection extends AbstractDataCollection<Long, Double> implements RawAdcCollection<Double> {

	/**
	 * Start offset added to derived indices; it is used only in implicit mode, where setFirstIndex
	 * may change it.
	 */
	private long firstIndex = 0;
	/**
	 * explicit sample indices of the values; null if indices are derived from
	 * the sample rate
	 */
	private final List<Long> indices;

	private final List<Double> values;

	protected static Logger logger = LoggerFactory.getLogger(DoubleAdcCollection.class.getName());

	public DoubleAdcCollection() {
		this(false);
	}

	/**
	 * A true storeIndices selects explicit mode, in which only add(long, double) is accepted;
	 * false permits only add(double).
	 */
	public DoubleAdcCollection(boolean storeIndices) {
		if (storeIndices)
			this.indices = new ArrayList<Long>();
		else
			this.indices = null;
		this.values = new ArrayList<Double>();
	}

	public DoubleAdcCollection(boolean storeIndices, int initialCapacity) {
		if (storeIndices)
			this.indices = new ArrayList<Long>(initialCapacity);
		else
			this.indices = null;
		this.values = new ArrayList<Double>(initialCapacity);
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the boxed array, so a collection built this
	 * way rejects later add calls with UnsupportedOperationException; indices are implicit.
	 */
	public DoubleAdcCollection(double[] rawData) {
		final Double[] doubleArray = ArrayUtils.toObject(rawData);
		this.values = Arrays.asList(doubleArray);
		this.indices = null;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public GenericDataPoint<Long, Double> get(int i) {
		return new SimpleDataPoint<>(getIndex(i), this.values.get(i));
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	public DoubleAdcCollection add(long sampleIndex, double value) {
		if (this.indices == null)
			throw new UnsupportedOperationException("indices are not initialized - use a fixed-lenght constructor!");
		this.indices.add(sampleIndex);
		this.values.add(value);
		return this;
	}

	public DoubleAdcCollection add(double value) {
		if (this.indices != null)
			throw new UnsupportedOperationException("index is mandatory!");
		this.values.add(value);
		return this;
	}

	@Override
	public long[] getIndexes() {
		// Returns null rather than an empty array in implicit mode, so callers must check for it.
		if (indices != null)
			return indices.stream().mapToLong(l -> l).toArray();
		else
			return null;
	}

	@Deprecated
	@Override
	public double getLengthMs() {
		return size() / this.metaData.getSampleRate() * 1000.0;
	}

	@Override
	public Long getIndex(int i) {
		// Implicit indices step by 1e9 divided by the sample rate from setMetaData, so metadata
		// must be set first: at rate 1000 and firstIndex 0, sample 3 maps to round(3e9 / 1000) =
		// 3,000,000. Each index is computed from i directly, so rounding errors do not add up over
		// many samples.
		if (this.indices == null)
			return this.firstIndex + Math.round(1e9 * i / metaData.getSampleRate());
		else
			return this.indices.get(i);
	}

	@Override
	public byte[] array(int bOffs, int len) {
		// bOffs and len count samples, not bytes, and the whole range must lie within size().
		if (bOffs + len > this.size())
			throw new IndexOutOfBoundsException(String.format("Copy exceeds size! %d > %d", bOffs+len, this.size()));
		// Eight bytes per sample, so len 2 yields 16 bytes in ByteBuffer's default big-endian
		// order.
		final ByteBuffer bb = ByteBuffer.allocate(len * Double.BYTES);
		double[] valuesAsArray = this.values.stream().skip(bOffs).limit(len).mapToDouble(d -> d).toArray();
		bb.asDoubleBuffer().put(valuesAsArray);
		return bb.array();
	}

	@Override
	public Iterator<Long> iterateIndex(int sampleOffset, int count) {
		// Derived indices are not iterated here; only the stored list is walked, stopping after
		// count items or at its end.
		if (this.indices == null)
			throw new UnsupportedOperationException("Only supported with explicit indices!");
		return new Iterator<Long>() {
			int relPos = 0;

			@Override
			public boolean hasNext() {
				return relPos < count && sampleOffset + relPos < indices.size();
			}

			@Override
			public Long next() {
				return indices.get(sampleOffset + relPos++);
			}
		};
	}

	@Override
	public void copyAsDoubleTo(double[] target, int sampleOffset, int srcPos, int length) {
		// arraycopy copies exactly length items, so length must not exceed size() minus
		// sampleOffset, and target needs room from srcPos on.
		double[] arr = values.stream().mapToDouble(d -> d).skip(sampleOffset).limit(length).toArray();
		System.arraycopy(arr, 0, target, srcPos, length);
	}

	/**
	 * Sets the meta data and adds the raw format property.
	 *
	 * @see AbstractDataCollection#setMetaData
	 */
	@Override
	public final SignalMetaData setMetaData(SignalMetaData signalMetaData) {
		// The RAWFORMAT property is added to the object the parent returns, marking the values as
		// doubles; final keeps subclasses from dropping this step.
		SignalMetaData result = super.setMetaData(signalMetaData);
		result.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatDouble);
		return result;
	}

	public DoubleAdcCollection setFirstIndex(long firstIndex) {
		if (firstIndex < 0)
			throw new IllegalArgumentException();
		// getIndex ignores the offset when indices are stored, so the offset is refused here
		// rather than kept.
		if (storesIndicesExplicit())
			throw new UnsupportedOperationException(
					"An absolute index offset is only supported for implicit indexing!");
		this.firstIndex = firstIndex;
		return this;
	}

	public boolean storesIndicesExplicit() {
		return this.indices != null;
	}

	public static DoubleAdcCollection from(DataCollection2D<Long, Double> genericCollection) {
		Objects.requireNonNull(genericCollection);
		// Only a NanotimeDoubleArrayCollection counts as equidistant: its values are copied in
		// implicit mode and its first index is carried over if present. Any other source is copied
		// point by point together with its indices.
		boolean isEquidistant = (genericCollection instanceof NanotimeDoubleArrayCollection);
		final int size = genericCollection.size();
		final DoubleAdcCollection adcCollection = new DoubleAdcCollection(!isEquidistant, size);
		if (isEquidistant) {
			final NanotimeDoubleArrayCollection nanotimeCollection = (NanotimeDoubleArrayCollection) genericCollection;
			for (double d : nanotimeCollection.getArray())
				adcCollection.add(d);
			// Runs only in implicit mode, which setFirstIndex requires.
			nanotimeCollection.getFirstIndex().ifPresent(adcCollection::setFirstIndex);
		} else {
			for (GenericDataPoint<Long, Double> point : genericCollection)
				adcCollection.add(point.getIndex(), point.getValue());
		}
		// Metadata is set last, after all values are copied; setMetaData also tags it with the
		// double raw format.
		adcCollection.setMetaData(genericCollection.getMetaData());
		return adcCollection;
	}
}
