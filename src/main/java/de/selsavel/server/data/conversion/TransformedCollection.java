/*
 * Wraps a two-dimensional collection and presents its values through a scaling function applied
 * lazily on each read, without copying the data. An optional offset and length window limits which
 * raw elements are seen, and size, indexed access, iteration, bulk copy and prepareAccess all
 * shift by that offset. Metadata comes from a writable copy of the raw collection's metadata when
 * one exists, otherwise from the raw collection itself.
 */
package de.selsavel.server.data.conversion;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.types.AbstractDataCollection;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.SimpleDataPoint;
import de.selsavel.type.PropertyScalingFunction;

import java.io.Serializable;
import java.util.Iterator;
import java.util.function.Function;

public class TransformedCollection<X extends Serializable, I extends Serializable, O extends Number> extends AbstractDataCollection<X, O> {

	
	protected final DataCollection2D<X, I> raw;
	/**
	 * Applied on every value read rather than once, so each read of the same point runs the
	 * function again.
	 */
	protected Function<? super I, O> scaleValues;
	
	/**
	 * Window into the raw collection: truncateOffs raw elements are skipped and at most
	 * truncateLength are exposed; the default shows everything.
	 */
	protected int truncateOffs = 0, truncateLength = Integer.MAX_VALUE;
	
	
	
	
	///
	/// CONSTRUCTORS
	///
	public TransformedCollection(DataCollection2D<X,I> raw, Function<? super I,O> scaleValues) {
		if(scaleValues	== null) throw new IllegalArgumentException();
		
		this.raw		= raw;
		this.scaleValues= scaleValues;
		if(raw.hasMetaData()) {
			this.metaData	= raw.getMetaData(true).setWriteable(true);
		}
	}
	
	
	public TransformedCollection(DataCollection2D<X,I> raw) {
		this.raw		= raw;
		// Identity mapping, used when the raw values already have the output type.
		this.scaleValues= v->(O)v;
		if(raw.hasMetaData()) {
			this.metaData	= raw.getMetaData(true).setWriteable(true);
		}
	}
	
	public TransformedCollection(DataCollection2D<X,I> raw, PropertyScalingFunction<? super I, O> scaleValues) {
		if(scaleValues	== null) throw new IllegalArgumentException();
		this.raw				= raw;
		this.scaleValues		= scaleValues.scale();		
		// Unlike the other constructors, this one always copies the metadata and stamps the
		// scaling function's output property onto it as the sensor property.
		this.metaData			= raw.getMetaData(true).setWriteable(true);
		metaData.setSensorProperty(scaleValues.getOutProperty());
	}
	
	
		
	/// 
	/// INTERFACE
	///	
	@Override
	public int size() {
		// Truncation caps the length; e.g. raw size 100 with truncateLength 40 reports 40,
		// and the offset is subtracted from the raw size.
		return Math.min(raw.size() - truncateOffs, truncateLength);
	}
	
	
	@Override
	public SignalMetaData getMetaData(boolean clone) {
		// Own metadata exists only if the raw collection had some when constructed; otherwise the
		// raw collection's metadata is returned.
		if(metaData != null) return super.getMetaData(clone);
		
		return raw.getMetaData(clone);
	}

	@Override
	public GenericDataPoint<X, O> get(int i) {
		if(i < 0 || i >= size()) throw new IndexOutOfBoundsException();
		
		// Index i is relative to the window, so raw position is truncateOffs + i.
		return new ScalingDataPoint(raw.get(truncateOffs+i));
	}

	@Override
	public boolean isEmpty() {
		return raw.isEmpty() || truncateLength < 1 ;
	}

	@Override
	@Deprecated
	public double getLengthMs() {
		// Samples divided by rate, scaled to milliseconds: 500 samples at 250 Hz give 2000.0.
		return (1000.0*this.size())/getMetaData().getSampleRate();
	}

	@Override
	public Iterator<GenericDataPoint<X, O>> iterator() {
		return new ScalingIterator();
	}
	
	
	private class ScalingIterator implements Iterator<GenericDataPoint<X,O>> {
		
		/**
		 * One wrapper is shared and rebound on each next(), so a returned point changes when the
		 * iterator advances; callers must read or copy it first.
		 */
		ScalingDataPoint 					dp 		= new ScalingDataPoint(null);
		Iterator<GenericDataPoint<X,I>>	 	delegate= raw.iterator(truncateOffs, truncateLength);
		
		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public GenericDataPoint<X, O> next() {
			return dp.set(delegate.next());
		}
	}
	
	private class ScalingDataPoint implements GenericDataPoint<X,O> {

		private static final long serialVersionUID = -3755042997748769191L;
		
		private GenericDataPoint<X,I> dpIn;
		
		public ScalingDataPoint(GenericDataPoint<X,I> dpIn) {
			super();
			set(dpIn);
		}

		public GenericDataPoint<X, O> set(GenericDataPoint<X, I> dpIn) {
			this.dpIn = dpIn;
			return this;
		}
		
		@Override
		public X getIndex() {
			return dpIn.getIndex();
		}
		
		@Override
		public O getValue() {
			return scaleValues.apply(dpIn.getValue());
		}

		@Override
		public String toString() {
			return "ScalingDataPoint [getIndex()=" + getIndex() + ", getValue()=" + getValue() + "]";
		}
		
		@Override
		public boolean equals(GenericDataPoint<?, ?> dp2, double precision) {
			return SimpleDataPoint.compareNumericDataPoints(this, dp2, precision);
		}
	}
	
	
	
	public TransformedCollection<X,I,O> truncate(int length) {
		return truncate(0, length);
	}
	/**
	 * Changes this instance in place and returns it for chaining; offs counts from the raw start,
	 * not from any earlier window.
	 */
	public TransformedCollection<X,I,O> truncate(int offs, int length) {
		truncateOffs 	= offs;
		truncateLength	= length;
		return this;
	}



	@Override
	public void copyAsDoubleTo(double[] dest, int srcOffset, int desOffs, int len) {
		
		if(!(raw instanceof AbstractDataCollection)) throw new UnsupportedOperationException();
		
		((AbstractDataCollection<?,?>)raw).copyAsDoubleTo(dest, truncateOffs+srcOffset, desOffs, len);
		
		logger.debug("sequential data copy: {} elements.", len);
		// Each copied value is then cut to an int, passed through the scaling function and written
		// back over itself.
		for(int i=0; i<len; i++) {
			Integer iVal	= (int)dest[desOffs+i];
			dest[desOffs+i]	= (Double)scaleValues.apply((I)iVal);
		}
	}
	
	@Override
	public String toString() {
		return "TransformedCollection [size: "+size()+", channel: "+metaData.getChannelNumber()+" / "+metaData.getChannelName();
	}

	@Override
	public void prepareAccess(int fromIndex, int toIndex) {
		// Clamps the range to the window, then shifts it to raw positions: offset 10, size 40,
		// request (5, 100) gives toIndex 45 and raw range (15, 55).
		toIndex  = Math.min(fromIndex+size(), toIndex);
		raw.prepareAccess(truncateOffs+fromIndex, truncateOffs+toIndex);
	}
}
