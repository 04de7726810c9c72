/*
 * Keeps points in a list of GenericDataPoint in insertion order and implements the accessors
 * directly over it. Metadata and equality come from AbstractDataCollection.
 */
package de.selsavel.server.data.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tech.tablesaw.plotly.Plot;
import tech.tablesaw.plotly.api.LinePlot;

/** 
 *  DataPoint2DCollection
 *  Generic implementation of the {@link de.selsavel.server.data.types.DataCollection2D} interface,
 *  based on a java list of generic {@link de.selsavel.server.data.types.GenericDataPoint} objects.
 *
 * @param <I> index type
 * @param <V> value type
 */
public class DataPoint2DCollection<I extends Serializable,V extends Serializable> extends AbstractDataCollection<I, V> implements Serializable {
	
	private static final long serialVersionUID = -5396433688135260922L;

	
	List<GenericDataPoint<I,V>> data;
	
	public DataPoint2DCollection() {
		super();		
		data =  new ArrayList<>();
	}

	public DataPoint2DCollection(int len) {
		super();
		// The argument only presizes the list; the collection starts empty.
		data =  new ArrayList<>(len);
	}
	
	
	/**
	 * Only add is synchronized; reads and the list returned by getData bypass that lock.
	 */
	public synchronized DataPoint2DCollection<I, V> add(I index, V value) {
		data.add(new SimpleDataPoint<>(index, value));
		return this;
	}

	@Override
	public Iterator<GenericDataPoint<I, V>> iterator() {
		return data.iterator();
	}

	@Override
	public GenericDataPoint<I, V> get(int index) {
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
	public String toString() {
		return "DataPoint2DCollection [\n\tmeta: " + (metaData != null ? metaData.toString() : "-") +"]";
	}
	
	@Override
	public double getLengthMs() {
		return this.size() / 	metaData.getSampleRate() * 1000.0;
	
	}
	public List<GenericDataPoint<I, V>> getData() {
		// Returns the live list, so changes through it alter this collection.
		return data;
	}
	
	public void plot(int reduce, String title) {
				
		// Plots every reduce-th point: 10 points with reduce 3 give 3 points, at positions 0, 3
		// and 6. A reduce of 0 throws ArithmeticException.
		int size = this.size()/reduce;
		double[] x = new double[size];
		double[] y = new double[size];
		for (int i=0; i < size; i++) {
			GenericDataPoint<I, V> point = get(reduce * i);
			// The casts require Long indexes and Double values; other types throw
			// ClassCastException.
			x[i] = (Long) point.getIndex();
			y[i] = (Double) point.getValue();
		}
		Plot.show(LinePlot.create(title, "x-Axis", x, "y-Axis", y));
	}

}
