/*
 * Stores raw ADC samples as two parallel fixed-size arrays of long indexes and byte values, filled
 * in order by the add methods through a cursor. size() reports the allocated length rather than
 * the count added, so unfilled slots read as index 0, value 0. The static from converts a numeric
 * collection into this form.
 */
package de.selsavel.server.data.types;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.conversion.ScaleFunction;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.type.PropertyValue;

import java.nio.ByteBuffer;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteAdcCollection extends AbstractDataCollection<Long, Byte> implements RawAdcCollection<Byte> {
	
	private long[] idxs;
	private byte[] values;
	
	/**
	 * Position of the next add; the constructor sets it to 0. Adding past the allocated length
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int insertIdx = -1; 
	
  protected static Logger logger =LoggerFactory.getLogger(ByteAdcCollection.class.getName()); 	
	
	
	private class RawDataIterator implements Iterator<GenericDataPoint<Long, Byte>> {
		
		/**
		 * One point object is reused for every element, so a point kept from next() changes on the
		 * following call; get(int) returns a fresh one.
		 */
		final SimpleDataPoint<Long, Byte> dp = new SimpleDataPoint<Long, Byte>(0L, (byte)0);
		int i = 0;
		@Override
		public boolean hasNext() {
			return i < size();
		}
		@Override
		public GenericDataPoint<Long, Byte> next() {
			dp.set(idxs[i], values[i]);
			i++;
			return dp;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}

	public ByteAdcCollection(int length) {
		idxs = new long[length];
		values = new byte[length];
	
		insertIdx = 0;
						
	}
	
	@Override
	public Iterator<GenericDataPoint<Long, Byte>> iterator() {
		return new RawDataIterator();
	}

	@Override
	public int size() {
		return idxs.length;
	}

	@Override
	public GenericDataPoint<Long, Byte> get(int i) {
		return new SimpleDataPoint<Long, Byte>(idxs[i], values[i]);
	}

	@Override
	public boolean isEmpty() {
		return idxs == null || idxs.length == 0;
	}

	public void add(long idx, byte val) {
		idxs[insertIdx] = idx;
		values[insertIdx] = val;
		insertIdx++;
	}
	
	public ByteAdcCollection add(byte val) {
		// Derives the index from the slot position and the sample rate, so metadata must be set
		// first: slot 3 at a rate of 1000 gives round(1e9 * 3 / 1000) = 3000000.
		idxs[insertIdx] = Math.round(1e9 * insertIdx / metaData.getSampleRate());
		values[insertIdx] = val;
		insertIdx++;
		return this;
	}
	
	public void setValue(int i, byte val) {
		values[i] = val;
	}
	
	@Override
	public long[] getIndexes() {
		// Returns the backing array, so the caller's writes change this collection; getValues does
		// the same.
		return idxs;
	}
	
	public byte[] getValues() {
		return values;
	}

	@Override
	public double getLengthMs() {
		return this.size() / 	metaData.getSampleRate() * 1000.0;
	}

	@Override
	public Long getIndex(int sampleOffset) {
		 return idxs[sampleOffset];
	}

	@Override
	public byte[] array(int bOffs, int len) {
		// Copies len bytes starting at bOffs into a new array.
		ByteBuffer bb = ByteBuffer.allocate(len);
		bb.put(values, bOffs, len);
		return bb.array();
	}

	@Override
	public Iterator<Long> iterateIndex(final int sampleOffset, final int count) {
		return new Iterator<Long>() {
			
			int relPos = 0;

			@Override
			public boolean hasNext() {
				return relPos < count && sampleOffset + relPos < idxs.length;
			}

			@Override
			public Long next() {
				return idxs[sampleOffset + relPos++];
			}


		};
	}
	
	/**
	 * Constructor from DataCollection and (optionally) a {@link PropertyValue} override and a propriate 
	 * {@link ScaleFunction}
	 * @param coll
	 * @param property
	 * @param func
	 * @return
	 */
	public static ByteAdcCollection from(DataCollection2D<Long, ? extends Number> coll, PropertyValue property, ScaleFunction func) {
		// Convert data
		ByteAdcCollection result = new ByteAdcCollection(coll.size()); 
		result.setMetaData(coll.getMetaData());
		if (property != null)
			result.getMetaData(false).setSensorProperty(property);		
		// Added after setMetaData, which had added FormatInt, to mark the values as bytes.
		result.getMetaData(false).addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatByte);

		int i = 0;
		for (GenericDataPoint<Long,? extends Number> dp : coll) {
			if (i % 100000 == 0) 
				logger.debug("toIntAdcCollection: " + i + " / " + coll.size());
			// The cast keeps only the low 8 bits of intValue: 300 becomes 44 and 200 becomes -56.
			result.add(dp.getIndex().longValue(), (byte) dp.getValue().intValue()); // TODO: scale values		
			i++;
		}
		return result;
	}
	
}
