/*
 * Serves Date-indexed double values from two arrays of equal length, building a fresh point on
 * each get.
 */
package de.selsavel.server.data.types;

import java.util.Date;

/**
 *  Implementation of the DataCollection2D<I,V> interface with I = Date and V = Double
 */
public class DateDoubleArrayCollection extends DoubleArrayCollection<Date> {

	private Date[] dates;

	public DateDoubleArrayCollection(final Date[] dates, final double[] data) {
		super();
		
		// Check constraints
		if (dates == null || data == null)
			throw new NullPointerException();
		if (dates.length != data.length)
			throw new IllegalArgumentException("arrays must have the same length");
		
		// Construct
		
		this.dates = dates;
		// Both arrays are kept by reference, so later changes by the caller show through.
		this.data = data;
	}

	@Override
	public GenericDataPoint<Date, Double> get(int i) {
		return new SimpleDataPoint.DateDouble(this.dates[i], this.data[i]);
	}

	@Override
	public String toString() {
		if (this.dates == null || this.dates.length == 0)
			return "empty DateDoubleArrayCollection";
		String s = "DateDoubleArrayCollection {";
		for (int i = 0; i < this.dates.length; i++)
			s+= this.dates[i] + " : " + this.data[i] + "; ";
		
		// Cuts the trailing "; " before closing: two entries give "DateDoubleArrayCollection {d1 :
		// 1.0; d2 : 2.0 }".
		s = s.substring(0, s.length() - 2);
		s += " }";
		return s;
	}

}
