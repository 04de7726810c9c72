/*
 * Base for collections whose values live in a primitive double array, leaving the index type and
 * get(i) to subclasses. A null array means empty, and size then reports 0. Iteration and equals
 * both go through size and get, so comparisons walk the data points in order.
 */
package de.selsavel.server.data.types;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

public abstract class DoubleArrayCollection<I extends Serializable> extends AbstractDataCollection<I, Double>
		implements Serializable {

	private static final long serialVersionUID = 841737202961893378L;

	/**
	 * set and getArray share this array with callers without copying, so outside changes to it
	 * show in the collection.
	 */
	protected double[] data = null;

	protected class DoubleArrayCollectionIterator implements Iterator<GenericDataPoint<I, Double>> {

		int i = 0;

		@Override
		public boolean hasNext() {
			return i < size();
		}

		@Override
		public GenericDataPoint<I, Double> next() {
			final GenericDataPoint<I, Double> result = DoubleArrayCollection.this.get(i);
			i++;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Returns a new iterator over the data points.
	 */
	@Override
	public Iterator<GenericDataPoint<I, Double>> iterator() {
		return new DoubleArrayCollectionIterator();
	}

	@Override
	public int size() {
		if (isEmpty())
			return 0;
		return data.length;
	}

	public double getValue(int i) {
		// Positions out of range give NaN instead of an exception.
		if ((i < 0) || (i >= data.length))
			return Double.NaN;
		return data[i];
	}

	@Override
	public boolean isEmpty() {
		return (data == null);
	}

	public void set(double[] t) {
		data = t;
	}

	public double[] getArray() {
		return data;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof DoubleArrayCollection))
			return false;
		final DoubleArrayCollection<?> other = (DoubleArrayCollection<?>) obj;
		// Collections of different sizes differ; otherwise points are compared in order with their
		// own equals, so the result depends on the point type each subclass's get returns.
		if (other.size() != size())
			return false;
		final Iterator<?> it = other.iterator();
		for (final GenericDataPoint<I, Double> dp : this)
			if (!dp.equals(it.next()))
				return false;
		return true;
	}

	@Override
	public double[] copyAsDouble(int offset, int len) {
		// copyOfRange pads with 0.0 when offset + len runs past the end, and throws when offset
		// lies beyond it.
		return Arrays.copyOfRange(this.data, offset, offset+len);
	}

}
