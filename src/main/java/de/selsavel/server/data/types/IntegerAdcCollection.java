/*
 * Holds a fixed-capacity series of long indexes and int samples in two parallel arrays, filled in
 * order through add with insertIdx as the next free slot. Samples are read back as data points,
 * raw arrays, big-endian bytes or doubles. The static from copies any long-indexed numeric
 * collection into one. scaleCollectionToInt first maps double values linearly onto the full int
 * range and records the scaling in the result's metadata.
 */
package de.selsavel.server.data.types;

import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.conversion.LongTransformedCollection;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.mass.RawDataFormat;
import de.selsavel.server.logic.PropertyUtil;
import de.selsavel.type.LinearScalingParameters;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyValue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerAdcCollection extends AbstractDataCollection<Long,Integer> implements RawAdcCollection<Integer> {
   // iterator reuses a single data point instance for all elements
   private class RawDataIterator implements Iterator<GenericDataPoint<Long, Integer>> {
      /**
       * Because next() overwrites and returns this same point, a caller that keeps a point past
       * the following call sees its contents change.
       */
      final SimpleDataPoint<Long, Integer> dp = new SimpleDataPoint<>(0l,0);
      int i = 0;

      @Override
      public boolean hasNext() {
         return i < IntegerAdcCollection.this.size();
      }

      @Override
      public GenericDataPoint<Long, Integer> next() {
         dp.set(idxs[i],values[i]);
         i++;
         return dp;
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }
   }
   
   private long idxs[];
   private int values[];
   private int insertIdx = -1;

   protected static Logger logger = LoggerFactory.getLogger(IntegerAdcCollection.class.getName());

   public IntegerAdcCollection(int length) {
      idxs = new long[length];
      values = new int[length];
      insertIdx = 0;
   }

   @Override
   public Iterator<GenericDataPoint<Long,Integer>> iterator() {
      return new RawDataIterator();
   }

   @Override
   public int size() {
      // Returns the allocated capacity, not the count of added samples, so slots not yet filled
      // are reported with index 0 and value 0.
      return idxs.length;
   }

   @Override
   public GenericDataPoint<Long,Integer> get(int i) {
      return new SimpleDataPoint<>(idxs[i],values[i]);
   }

   @Override
   public boolean isEmpty() {
      return (idxs==null || idxs.length==0);
   }

   public void add(long idx,int val) {
      // No capacity check here; once insertIdx reaches the array length the write throws
      // ArrayIndexOutOfBoundsException.
      idxs[insertIdx] = idx;
      values[insertIdx] = val;
      insertIdx++;
   }

   public IntegerAdcCollection add(int val) {
      if (insertIdx >= idxs.length) throw new IllegalStateException();
      // The index is derived as nanoseconds from the slot number and the metadata sample rate, so
      // metadata must be set first; e.g. at sample rate 1000, slot 3 gets round(3e9/1000) =
      // 3000000.
      idxs[insertIdx] = Math.round(1e9*insertIdx/metaData.getSampleRate());
      values[insertIdx] = val;
      insertIdx++;
      return this;
   }

   public void setValue(int i,int val) {
      values[i] = val;
   }

   @Override
   public long[] getIndexes() {
      // Returns the internal array, not a copy; writes to it change this collection.
      return idxs;
   }

   public int[] getValues() {
      return values;
   }

   @Override
   public double getLengthMs() {
      // E.g. 2000 samples at sample rate 1000 give 2000/1000*1000 = 2000.
      return size()/metaData.getSampleRate()*1000;
   }

   @Override
   public Long getIndex(int sampleOffset) {
      return idxs[sampleOffset];
   }

   @Override
   public byte[] array(int bOffs, int len) {
      // bOffs is a position in values, not a byte offset; len samples become len*4 bytes in
      // ByteBuffer's default big-endian order, e.g. len 3 gives 12 bytes.
      ByteBuffer bb = ByteBuffer.allocate(len*4);
      bb.asIntBuffer().put(values,bOffs,len);
      return bb.array();
   }

   @Override
   public Iterator<Long> iterateIndex(final int sampleOffset, final int count) {
      return new Iterator<Long>() {
         int relPos = 0;
         @Override
         public boolean hasNext() {
            return ( relPos < count ) && ( sampleOffset+relPos < idxs.length );
         }

         @Override
         public Long next() {
            return idxs[sampleOffset+(relPos++)];
         }
      };
   }

   public static IntegerAdcCollection from(DataCollection2D<Long,? extends Number> coll, PropertyValue property,  LinearScalingParameters scaleParams)  {
   	IntegerAdcCollection result = new IntegerAdcCollection(coll.size());
   	result.setMetaData(coll.getMetaData());
   	if (property != null) result.getMetaData(false).setSensorProperty(property);
   	// Marks the samples as int raw data and stores scaleParams as the LINEARSCALING parameter.
   	result.getMetaData(false).addPropertyParameters(SignalMetaData.MetaParameter.RAWFORMAT, RawDataFormat.FormatInt)
   			.addPropertyParameters(SignalMetaData.MetaParameter.LINEARSCALING,scaleParams);
   	
   	int i=0;
   	for (GenericDataPoint<Long, ? extends Number> dp : coll) {
   		if (i%100000==0) logger.debug("toIntAdcCollection: "+i+" / "+coll.size());
   		// intValue truncates any fractional part, so 2.9 becomes 2.
   		result.add(dp.getIndex(),dp.getValue().intValue());
      	i++;
   	}
   	
   	return result;
   }

	@Override
	public void copyAsDoubleTo(double[] dest, int srcOffset, int desOffs, int len) {
		// If fewer than len values remain after srcOffset, arr is shorter than len and arraycopy
		// throws IndexOutOfBoundsException.
		double[] arr = Arrays.stream(values).skip(srcOffset).limit(len).asDoubleStream().toArray();
		System.arraycopy(arr, 0, dest, desOffs, len);
	}
	
  public static RawAdcCollection<? extends Number> scaleCollectionToInt(DataCollection2D<Long,Double> coll, double channelMin, double channelMax) {
   	// Get output property. If present, check if it matches the input property.
   	PropertyValue outProp = null;
   	Optional<PropertyScalingFunction> optScale = coll.getMetaData().getPropertyParameter(SignalMetaData.MetaParameter.SCALE, PropertyScalingFunction.class);
		if (optScale.isPresent()) {
			// When a SCALE parameter exists, coll is checked against its input property and the
			// result takes its output property; otherwise outProp stays null.
			PropertyUtil.verifyProperty(coll, optScale.get().getInputProperty());
			outProp = optScale.get().getOutProperty();
		}
		
  	// prepare scaling
  	double outMin = Integer.MIN_VALUE;
  	double outMax = Integer.MAX_VALUE;
  	
   	// calc and apply
  	LinearScalingParameters scaleParams = LinearScalingParameters.calculate(channelMin, outMin, channelMax, outMax); 
  	LinearScaling.DoubleToIntegerLinearScaling valScale = new LinearScaling.DoubleToIntegerLinearScaling(scaleParams);
  	LongTransformedCollection<Double, Integer> trans = new LongTransformedCollection<>(coll, valScale);
   	// The metadata receives getInverted() of the forward parameters, not the forward parameters
   	// themselves.
   	return IntegerAdcCollection.from(trans, outProp, valScale.getParams().getInverted());
   }


}
