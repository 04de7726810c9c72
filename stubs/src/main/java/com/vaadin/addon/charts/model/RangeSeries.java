/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * A series of ranges: each item has an x, a low and a high value.
 */
public class RangeSeries extends DataSeries {

	public RangeSeries() {
	}

	public RangeSeries(String name) {
		super(name);
	}

	/**
	 * @param values rows of {x, low, high}
	 */
	public RangeSeries(String name, Number[][] values) {
		super(name);
		for (Number[] row : values) {
			add(new DataSeriesItem(row[0], row[1], row[2]));
		}
	}
}
