/*
 * Supplies the metadata handling, iteration, equality and double copying shared by two-dimensional
 * index/value collections, and leaves size, get and isEmpty to subclasses. Metadata is stored as a
 * writable copy. The public getter hands out clones, while getMetaData(false) and accessProperty
 * expose the stored object. Iteration and copying all go through get(int).
 */
package de.selsavel.server.data.types;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataCollection<I extends Serializable,V extends Serializable> implements DataCollection2D<I, V>, Serializable {
	private static final long serialVersionUID = -3694074360276331703L;
	
	protected static Logger logger = LoggerFactory.getLogger(AbstractDataCollection.class);
	
	
	protected SignalMetaData metaData;
	@Override
	public SignalMetaData setMetaData(SignalMetaData metaData) {
		// Copies the argument, so later changes to the caller's object don't reach this
		// collection, and a null argument throws NullPointerException here. Subclasses may add
		// another RAWFORMAT afterwards, as ByteAdcCollection.from does.
		this.metaData = metaData.copy();
		this.metaData.setWriteable(true);
		this.metaData.addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatInt);
		return this.metaData;
	}
	
	@Override
	public final SignalMetaData getMetaData() {
		return getMetaData(true);
	}
	
	@Override
	public final void setDimensionInfo(
			PropertyDimension domainDimension, final PropertyUnit domainUnit, 
			final PropertyDimension rangeDimension, final PropertyUnit rangeUnit) {
		// Requires metadata to have been set; copies stored through setMetaData are marked
		// writable.
		if (!metaData.isWriteable()) {
			throw new IllegalAccessError();
		}
		this.metaData.getSensorProperty(false).setDimensionInfo(
				domainDimension, domainUnit, 
				rangeDimension, rangeUnit);
	}
	

	@Override
	public Property accessProperty() {		
		return this.metaData.getSensorProperty(false);
	}	
	
	@Override
	public SignalMetaData getMetaData(boolean clone) {
		if (metaData == null)
			return null;
		if (clone)
			return metaData.clone();
		else
			return metaData;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the metadata enters the hash, so collections with equal metadata but different
		// points hash alike.
		result = prime * result
				+ ((metaData == null) ? 0 : metaData.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// TODO: wie vergleichen, wenn neben eigenschaften des staionary frequency spectrums noch die des raw^spectrums gespeichert werden
		if (!(obj instanceof DataCollection2D)) {
			return false;
		}
		// NaN precision makes the point comparison use plain equals instead of a tolerance.
		return this.equals(obj, Double.NaN);
	}
	
	public boolean equals(Object obj, double precision) {
		// A non-collection argument throws instead of returning false; equals(Object) returns
		// false for null and other types before calling this.
		if (!(obj instanceof DataCollection2D)) {
			throw new IllegalArgumentException();
		}
		DataCollection2D<? extends Number,? extends Number> other = (DataCollection2D<? extends Number,? extends Number>) obj;
		//  check data size
		if (this.size() != other.size()) {
			return false;
		}
		// check metadata
		if (this.hasMetaData() && !this.metaData.equals(other.getMetaData()))
			return false;
		// check data points
		Iterator<?> it2 = other.iterator();
		// Walks both collections in lockstep; the sizes are already equal, so it2 does not run
		// out. Metadata was compared only when this side has it, so a collection without metadata
		// can equal one with metadata.
		for(GenericDataPoint<I,V> dp: this) {
			Object dp2 = it2.next();
			// The tolerance comparison applies only when the other point is a GenericDataPoint and
			// a real precision was given; otherwise equals decides.
			if (dp2 instanceof GenericDataPoint && !Double.isNaN(precision)) {
				if (! dp.equals((GenericDataPoint<? extends Number, ? extends Number>)dp2, precision))
					return false;
			} else {
				if (! dp.equals(dp2))
					return false;
			}
		}
		return true;
	}
	
	private class TruncatedIterator implements Iterator<GenericDataPoint<I, V>> {

		private final int baseOffs;
		private int offs = 0;
		private int len;
		/**
		 * Captured from the outer size() when the iterator is created. hasNext stops at the
		 * earlier of len points or the end: offs 8 and len 5 over 10 points yield points 8 and 9.
		 */
		private final int baseSize = size();
		public TruncatedIterator(int offs, int len) {
			this.len = len;
			this.baseOffs = offs;
		}

		@Override
		public boolean hasNext() {
			return baseOffs + offs < baseSize && offs < len;
		}

		@Override
		public GenericDataPoint<I, V> next() {
			// Does not consult hasNext, so a call past the end gets whatever get(int) does for
			// that index.
			GenericDataPoint<I, V> dp = get(baseOffs + offs);
			offs++;
			return dp;
		}
		
	}
	
	@Override
	public Iterator<GenericDataPoint<I, V>> iterator(int offs, int length) {
		return new TruncatedIterator(offs, length);
	}

	@Override
	public Iterator<GenericDataPoint<I, V>> iterator() {
		return new TruncatedIterator(0, size());
	}
	
	@Override
	public boolean hasMetaData() {
		return (metaData != null);
	}
	
	@Override
	@Deprecated
	public double getLengthMs() {
		// 2000 points at a sample rate of 1000 give 2000.0; metadata must be set.
		return this.size() / 	metaData.getSampleRate() * 1000.0;
	}
	
	@Override
	public double[] copyAsDouble(int offset, int len) {
        // Only numeric values can be copied
        if (!(get(offset).getValue() instanceof Number))
        	throw new UnsupportedOperationException();
        
        if (len > 1_000_000) {
        	logger.debug("sequential data copy: " + len + " elements." );
        }
        // The check above looks only at get(offset), so a non-numeric value later in the range
        // fails with ClassCastException in the loop.
        double[] result = new double[len];
        for (int i=0; i < len; i++) {
        	result[i] = ((Number) get(offset + i).getValue()).doubleValue();
        }
        return result;
    }
	
	public void copyAsDoubleTo(double[] dest, int srcOffset, int desOffs, int len) {
		// Returns before the type check, so a zero-length copy never calls get and accepts any
		// srcOffset.
		if (len == 0)
			return;
	    // Only numeric values can be copied
	    if (!(get(srcOffset).getValue() instanceof Number))
	    	throw new UnsupportedOperationException();
	    
	    logger.debug("sequential data copy: " + len + " elements." );
	    for (int i=0; i < len; i++) {
	    	dest[desOffs + i] = ((Number) get(srcOffset + i).getValue()).doubleValue();
	    }
	}
	
	@Override
	public void prepareAccess(int fromIndex, int toIndex) {
		// optional to support: may prefetch or throw exception, if fromIndex, toIndex are not sensible
	}
	
	public Optional<I> getFirstIndex () {
		// Returns the index of the point at position 0, not the smallest index.
		if (this.size() == 0)
			return Optional.empty();
		else 
			return Optional.of(get(0).getIndex());
	}
}
