package de.selsavel.server.data.types;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

/**
 * List-backed collection whose points can be put in index order.
 */
public class DataPoint2DCollectionSortable <I extends Comparable<I> & Serializable, V extends Serializable> 
		extends DataPoint2DCollection<I, V> {

	private static final long serialVersionUID = -7936672166517453033L;

	/**
	 * Sort the collection - for example after intermix of different point series of different frequency or after multithreaded
	 * data collection
	 */
	public void sort() {
		// Sorts the backing list in place. Collections.sort is stable, so points with equal
		// indexes keep their insertion order.
		Collections.sort(data, 
				new Comparator<GenericDataPoint<I, V>>() {
					@Override
					public int compare(GenericDataPoint<I, V> o1, GenericDataPoint<I, V> o2) {
						I cmp1 = o1.getIndex();
						I cmp2 = o2.getIndex(); 
						return cmp1.compareTo(cmp2);
					}});
	}

}
