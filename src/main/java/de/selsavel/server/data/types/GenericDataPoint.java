package de.selsavel.server.data.types;

import java.io.Serializable;

/**
 * Generic data point provides both an index and a value.
 *
 * @param <I>
 *            Index type.
 * @param <V>
 *            Value type.
 * @see SimpleDataPoint
 *
 */
public interface GenericDataPoint<I extends Serializable, V extends Serializable> extends Serializable {
	/**
	 * @return Index.
	 */
	public I getIndex();

	/**
	 * @return Value.
	 */
	public V getValue();

	/**
	 * Compares two values with a given tolerance and ignores index. Both values
	 * must be of type {@link Number}.
	 *
	 * @param point
	 *            (right hand value of comparison)
	 * @param epsilon
	 *            (tolerance - must be a non-negative value)
	 * @return true if the absolute difference of both values is less then
	 *         tolerance
	 */
	public boolean equals(GenericDataPoint<?, ?> point, double epsilon);
}
