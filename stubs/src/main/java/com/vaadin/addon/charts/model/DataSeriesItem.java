/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.time.Instant;

/**
 * An item of a {@link DataSeries}: a point (x, y) or a range (x, low, high), with its own
 * selection state, data labels and marker.
 */
public class DataSeriesItem extends AbstractSeriesItem {

	private Number low;
	private Number high;
	private Boolean selected;
	private DataLabels dataLabels;
	private Marker marker;

	public DataSeriesItem(Number x, Number y) {
		super(x, y);
	}

	/**
	 * @param x a time, stored as milliseconds since the epoch
	 * @param y the value, or null for a gap
	 */
	public DataSeriesItem(Instant x, Number y) {
		super(x.toEpochMilli(), y);
	}

	/**
	 * A range item.
	 */
	public DataSeriesItem(Number x, Number low, Number high) {
		super(x, null);
		this.low = low;
		this.high = high;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public void setDataLabels(DataLabels dataLabels) {
		this.dataLabels = dataLabels;
	}

	/**
	 * @return this item's marker, created on first use
	 */
	public Marker getMarker() {
		if (marker == null) {
			marker = new Marker();
		}
		return marker;
	}
}
