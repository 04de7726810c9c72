/*
 * Holds ADC samples as boxed floats, with indices either stored one per value or derived from a
 * start offset and the metadata's sample rate. Whether the indices list exists fixes the mode at
 * construction, and add, setFirstIndex, getIndex, getIndexes and iterateIndex each branch on it.
 * Values leave as data points, as four-byte big-endian floats through array, or widened to doubles
 * through copyAsDoubleTo. setMetaData also tags the metadata with the float raw format.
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

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloatAdcCollection extends AbstractDataCollection<Long, Float> implements RawAdcCollection<Float> {

	/**
	 * Offset added to derived indices; it has no effect once indices are stored explicitly.
	 */
	private long firstIndex = 0;
	/**
	 * explicit sample indices of the values; null if indices are derived from
	 * the sample rate
	 */
	private final List<Long> indices;

	private final List<Float> values;

	protected static Logger logger = LoggerFactory.getLogger(FloatAdcCollection.class.getName());

	public FloatAdcCollection() {
		this(false);
	}

	/**
	 * A true storeIndices means every value must come with its index through add(long, float);
	 * false allows only add(float).
	 */
	public FloatAdcCollection(boolean storeIndices) {
		if (storeIndices)
			this.indices = new ArrayList<Long>();
		else
			this.indices = null;
		this.values = new ArrayList<Float>();
	}

	public FloatAdcCollection(boolean storeIndices, int initialCapacity) {
		if (storeIndices)
			this.indices = new ArrayList<Long>(initialCapacity);
		else
			this.indices = null;
		this.values = new ArrayList<Float>(initialCapacity);
	}

	/**
	 * The fixed-size list from Arrays.asList makes later add calls fail with
	 * UnsupportedOperationException.
	 */
	public FloatAdcCollection(float[] rawData) {
		final Float[] floatArray = ArrayUtils.toObject(rawData);
		this.values = Arrays.asList(floatArray);
		this.indices = null;
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public GenericDataPoint<Long, Float> get(int i) {
		return new SimpleDataPoint<>(getIndex(i), this.values.get(i));
	}

	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	/**
	 * Both lists grow together here, so position i in the index list matches position i in the
	 * value list.
	 */
	public FloatAdcCollection add(long sampleIndex, float value) {
		if (this.indices == null)
			throw new UnsupportedOperationException("indices are not initialized - use a fixed-lenght constructor!");
		this.indices.add(sampleIndex);
		this.values.add(value);
		return this;
	}

	public FloatAdcCollection add(float value) {
		if (this.indices != null)
			throw new UnsupportedOperationException("index is mandatory!");
		this.values.add(value);
		return this;
	}

	@Override
	public long[] getIndexes() {
		// Null, not an empty array, signals implicit indexing.
		if (indices != null)
			return indices.stream().mapToLong(l -> l).toArray();
		else
			return null;
	}

	@Override
	public Long getIndex(int i) {
		// At rate 250 and firstIndex 0, sample 5 maps to round(5e9 / 250) = 20,000,000; metadata
		// must be set before this is called.
		if (this.indices == null)
			return this.firstIndex + Math.round(1e9 * i / metaData.getSampleRate());
		else
			return this.indices.get(i);
	}

	@Override
	public byte[] array(int bOffs, int len) {
		// Offsets and lengths count samples; a range past size() is rejected before any
		// allocation.
		if (bOffs + len > this.size())
			throw new IndexOutOfBoundsException(String.format("Copy exceeds size! %d > %d", bOffs+len, this.size()));
		final ByteBuffer bb = ByteBuffer.allocate(len * Float.BYTES);
		float[] valuesAsArray = valuesToArray(bOffs, len);
		bb.asFloatBuffer().put(valuesAsArray);
		return bb.array();
	}

	@Override
	public Iterator<Long> iterateIndex(int sampleOffset, int count) {
		// Derived indices are not iterated; only the stored list is walked, up to count items or
		// its end.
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
		// Floats are widened before copying; length must not exceed the samples left after
		// sampleOffset, since arraycopy copies exactly length items.
		double[] arr = values.stream().mapToDouble(Float::doubleValue).skip(sampleOffset).limit(length).toArray();
		System.arraycopy(arr, 0, target, srcPos, length);
	}

	/**
	 * Sets the meta data and adds the raw format property.
	 *
	 * @see AbstractDataCollection#setMetaData
	 */
	@Override
	public final SignalMetaData setMetaData(SignalMetaData signalMetaData) {
		// Adding RAWFORMAT after the parent call marks the stored values as floats; final stops
		// subclasses from skipping it.
		SignalMetaData result = super.setMetaData(signalMetaData);
		result.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatFloat);
		return result;
	}

	private float[] valuesToArray() {
		return valuesToArray(0, this.values.size());
	}

	private float[] valuesToArray(int offset, int length) {
		final float[] valueArray = new float[length];
		for (int valueIndex = 0; valueIndex < length; valueIndex++) {
			// Reads through the list at the given offset, throwing IndexOutOfBoundsException if
			// offset + length passes size().
			valueArray[valueIndex] = this.values.get(valueIndex + offset);
		}
		return valueArray;
	}

	public FloatAdcCollection setFirstIndex(long firstIndex) {
		if (firstIndex < 0)
			throw new IllegalArgumentException();
		// An offset cannot apply to stored indices, so it is refused in explicit mode.
		if (storesIndicesExplicit())
			throw new UnsupportedOperationException(
					"An absolute index offset is only supported for implicit indexing!");
		this.firstIndex = firstIndex;
		return this;
	}

	public boolean storesIndicesExplicit() {
		return this.indices != null;
	}

}
