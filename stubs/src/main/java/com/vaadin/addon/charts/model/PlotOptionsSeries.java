/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options that apply to series of any type (e.g. the navigator series).
 */
public class PlotOptionsSeries extends PointOptions {

	private Number threshold;
	private DataGrouping dataGrouping;

	public PlotOptionsSeries() {
		super(null);
	}

	public void setThreshold(Number threshold) {
		this.threshold = threshold;
	}

	/**
	 * @return the dataGrouping, created on first use
	 */
	public DataGrouping getDataGrouping() {
		if (dataGrouping == null) {
			dataGrouping = new DataGrouping();
		}
		return dataGrouping;
	}
}
