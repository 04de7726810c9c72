/*
 * Growable list of number-indexed data points, where add and sort are synchronized on the instance
 * while reads are not.
 */
package de.selsavel.server.data.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NumberCollection extends AbstractDataCollection<Number,Number> implements Serializable {
   private static final long serialVersionUID = 4657219271509134444L;

   List<GenericDataPoint<Number,Number>> data = new ArrayList<>();

   public synchronized void add(Number index,Number value) {
      data.add(new SimpleDataPoint<>(index,value));
   }

   @Override
   public Iterator<GenericDataPoint<Number,Number>> iterator() {
      return data.iterator();
   }

   @Override
   public GenericDataPoint<Number,Number> get(int index) {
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
      return size()/metaData.getSampleRate()*1000;
   }

   public synchronized void sort() {
      // Compares indexes after longValue, so fractional indexes such as 1.2 and 1.7 count as equal
      // and keep their order, since List.sort is stable.
      data.sort((dp1, dp2) -> Long.compare(dp1.getIndex().longValue(),
              dp2.getIndex().longValue()));
   }
}
