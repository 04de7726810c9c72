/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of flag series (flags marking events on a series or on the axis).
 */
public class PlotOptionsFlags extends AbstractPlotOptions {

	private String onSeries;

	public PlotOptionsFlags() {
		super("flags");
	}

	public void setOnSeries(String onSeries) {
		this.onSeries = onSeries;
	}
}
