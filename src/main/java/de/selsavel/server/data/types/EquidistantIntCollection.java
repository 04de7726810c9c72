/*
 * Holds integer samples taken at a fixed rate and derives each sample's index from its position,
 * the sample rate in the metadata and an optional start offset. get, the iterator and iterateIndex
 * all compute indices through getIndex, while array packs a range of values into bytes. Metadata
 * with a sample rate must therefore be set before any index is read.
 */
package de.selsavel.server.data.types;

import de.selsavel.server.data.mass.RawAdcCollection;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

public class EquidistantIntCollection extends AbstractDataCollection<Long, Integer> implements RawAdcCollection<Integer> {

	private static final long serialVersionUID = -1807299394507548560L;

	private final class EquidistantIterator implements Iterator<GenericDataPoint<Long, Integer>> {
		private int i = 0;

		@Override
		public boolean hasNext() {
			return i < data.size();
		}

		@Override
		public GenericDataPoint<Long, Integer> next() {
			if (!hasNext())
				throw new NoSuchElementException();
			// Same derivation as getIndex.
			long idx = getIndex(i);
			// The position advances only after the index is computed, so the value read next uses
			// i - 1 to stay on the same sample.
			i++;
			return new SimpleDataPoint<>(idx, EquidistantIntCollection.this.data.get(i - 1));
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Marks that no start offset is set; setFirstIndex refuses negatives, so this value cannot be
	 * set by a caller.
	 */
	public static final long UNSET_FIRST_INDEX = -1;

	private final List<Integer> data;

	private long firstIndex = UNSET_FIRST_INDEX;

	public EquidistantIntCollection(int initSize) {
		this.data = new ArrayList<>(initSize);
	}

	/**
	 * Wraps the given list without copying, so later changes by the caller or by add show in both.
	 */
	public EquidistantIntCollection(List<Integer> wrapList) {
		this.data = wrapList;
	}

	public synchronized EquidistantIntCollection add(int value) {
		data.add(value);
		return this;
	}

	@Override
	public Iterator<GenericDataPoint<Long, Integer>> iterator() {
		return new EquidistantIterator();
	}

	@Override
	public GenericDataPoint<Long, Integer> get(int i) {
		Objects.requireNonNull(this.metaData);
		return new SimpleDataPoint<>(getIndex(i), data.get(i));
	}

	public int getValue(int index) {
		return data.get(index);
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}

	@Override
	public double getLengthMs() {
		return size() / this.metaData.getSampleRate() * 1000.0;
	}

	@Override
	public Long getIndex(int i) {
		// Example: at rate 500 with first index 2,000, sample 4 gives round(4e9 / 500) =
		// 8,000,000, plus 2,000 = 8,002,000.
		long idx = Math.round(1e9 * i / metaData.getSampleRate());
		if (this.firstIndex != UNSET_FIRST_INDEX)
			idx += this.firstIndex;
		return idx;
	}

	@Override
	public byte[] array(int bOffs, int len) {
		// Integer.SIZE / Byte.SIZE gives four bytes per sample; subList throws if the range runs
		// past the end.
		ByteBuffer bb = ByteBuffer.allocate(len * Integer.SIZE / Byte.SIZE);
		IntBuffer ib = bb.asIntBuffer();
		this.data.subList(bOffs, bOffs + len).forEach(ib::put);
		return bb.array();
	}

	@Override
	public Iterator<Long> iterateIndex(final int sampleOffset, final int count) {
		// Indices here are derived, so iteration needs no stored list and stops after count items
		// or at the end of the data.
		return new Iterator<Long>() {

			int relPos = 0;

			@Override
			public boolean hasNext() {
				return relPos < count && sampleOffset + relPos < size();
			}

			@Override
			public Long next() {
				return getIndex(sampleOffset + relPos++);
			}
		};
	}

	@Override
	public long[] getIndexes() {
		// No index array exists; indices are only derived on demand.
		throw new UnsupportedOperationException();
	}

	public void setFirstIndex(long firstIndex) {
		if (firstIndex < 0)
			throw new IllegalArgumentException();
		this.firstIndex = firstIndex;
	}

	@Override
	public Optional<Long> getFirstIndex() {
		return this.firstIndex == UNSET_FIRST_INDEX? Optional.empty() : Optional.of(this.firstIndex);
	}


}
