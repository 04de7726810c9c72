/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of column series.
 */
public class PlotOptionsColumn extends AbstractPlotOptions {

	private Number borderWidth;
	private Number pointWidth;

	public PlotOptionsColumn() {
		super("column");
	}

	public void setBorderWidth(Number borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setPointWidth(Number pointWidth) {
		this.pointWidth = pointWidth;
	}
}
