/*
 * Holds a fixed-capacity series of long indexes and short samples in two parallel arrays, filled
 * in order through add with insertIdx marking the next free slot. Samples are read as data points,
 * raw arrays, big-endian bytes or an index iterator limited by count and array end.
 */
package de.selsavel.server.data.types;

import de.selsavel.server.data.mass.RawAdcCollection;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

public class RawDataCollection extends AbstractDataCollection<Long, Short> implements RawAdcCollection<Short>, Serializable {
   private class RawDataIterator implements Iterator<GenericDataPoint<Long, Short>> {
      int i = 0;

      @Override
      public boolean hasNext() {
         return i < RawDataCollection.this.size();
      }

      @Override
      public GenericDataPoint<Long, Short> next() {
         // Each next() returns a fresh point from get, so points taken from the iterator can be
         // kept.
         GenericDataPoint<Long, Short> result = RawDataCollection.this.get(i);
         i++;
         return result;
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }
   }

   private static final long serialVersionUID = 2012656933124666552L;
   private long idxs[];
   private short values[];

   private int insertIdx = -1;

   public RawDataCollection(int length) {
      idxs = new long[length];
      values = new short[length];
      insertIdx = 0;
   }

   @Override
   public Iterator<GenericDataPoint<Long, Short>> iterator() {
      return new RawDataIterator();
   }

   @Override
   public int size() {
      // Capacity, not the number of added samples; slots not yet filled read as index 0, value 0.
      return idxs.length;
   }

   @Override
   public GenericDataPoint<Long, Short> get(int i) {
      return new SimpleDataPoint<>(idxs[i], values[i]);
   }

   @Override
   public boolean isEmpty() {
      return (idxs == null || idxs.length == 0);
   }

   public RawDataCollection add(long idx, short val) {
      // No capacity check; writing past the array length throws ArrayIndexOutOfBoundsException
      // before insertIdx is incremented.
      idxs[insertIdx] = idx;
      values[insertIdx] = val;
      insertIdx++;
      return this;
   }

   public RawDataCollection add(long[] idx, short[] val) {
      // Lengths must match; pairs are appended one by one, so on overflow the pairs already
      // written by this call stay added.
      if (idx.length != val.length) throw new IllegalArgumentException();
      for (int i = 0; i < val.length; i++) {
         add(idx[i], val[i]);
      }
      return this;
   }

   public void setValue(int i, short val) {
      values[i] = val;
   }

   @Override
   public double getLengthMs() {
      return size()/metaData.getSampleRate()*1000;
   }

   @Override
   public Long getIndex(int sampleOffset) {
      return idxs[sampleOffset];
   }

   @Override
   public byte[] array(int bOffs, int len) {
      // bOffs is a sample position in values; len samples give len*2 bytes in big-endian order,
      // e.g. len 4 gives 8 bytes.
      ByteBuffer bb = ByteBuffer.allocate(len * 2);
      bb.asShortBuffer().put(values, bOffs, len);
      return bb.array();
   }

   @Override
   public long[] getIndexes() {
      // Returns the internal array, not a copy.
      return idxs;
   }

   public short[] getValues() {
      return values;
   }

   @Override
   public Iterator<Long> iterateIndex(final int sampleOffset, final int count) {
      return new Iterator<Long>() {
         int relPos = 0;

         @Override
         public boolean hasNext() {
            return (relPos < count) && (sampleOffset + relPos < idxs.length);
         }

         @Override
         public Long next() {
            return idxs[sampleOffset + (relPos++)];
         }
      };
   }

   @Override
   public String toString() {
      return "RawDataCollection [idxs=" + Arrays.toString(idxs) + ", values=" + Arrays.toString(values) + "]";
   }
}
