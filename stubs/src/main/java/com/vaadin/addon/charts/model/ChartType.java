/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Kinds of chart and series.
 */
public enum ChartType {
	AREARANGE("arearange"),
	HEATMAP("heatmap"),
	LINE("line"),
	SCATTER("scatter"),
	SOLIDGAUGE("solidgauge"),
	SPLINE("spline");

	private final String value;

	ChartType(String value) {
		this.value = value;
	}

	/**
	 * @return the value as written in the chart JSON
	 */
	@Override
	public String toString() {
		return value;
	}
}
