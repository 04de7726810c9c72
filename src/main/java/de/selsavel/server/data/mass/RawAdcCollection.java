package de.selsavel.server.data.mass;

import de.selsavel.server.data.types.DataCollection2D;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Raw sample series as it is stored block by block: values indexed by long sample positions
 * (nanosecond offsets) that can be handed out as big-endian bytes in the collection's
 * {@link RawDataFormat}.
 *
 * @param <T> the type of one raw value
 */
public interface RawAdcCollection<T extends Serializable> extends DataCollection2D<Long, T> {

	/**
	 * The index of every sample, or null when the collection derives its indices from the sample
	 * rate instead of storing them. Implementations may return their internal array.
	 */
	public long[] getIndexes();

	/**
	 * The index of the sample at the given position.
	 */
	public Long getIndex(int sampleOffset);

	/**
	 * The values of len samples starting at sample sampleOffset, as big-endian bytes of the raw
	 * format (so the result holds len times the format's byte size).
	 */
	public byte[] array(int sampleOffset, int len);

	/**
	 * Walks the indices of at most count samples from sampleOffset on.
	 */
	public Iterator<Long> iterateIndex(int sampleOffset, int count);
}
