/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * A heat map series: each point is a cell at x and y with a value that the color axis colors.
 */
public class HeatSeries extends AbstractSeries {

	private Number[][] data = new Number[0][];

	/**
	 * @param data rows of {x, y, value}
	 */
	public void setData(Number[][] data) {
		this.data = data;
	}
}
