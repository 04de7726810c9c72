/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of solid gauge series.
 */
public class PlotOptionsSolidgauge extends AbstractPlotOptions {

	private static final long serialVersionUID = 1L;

	public PlotOptionsSolidgauge() {
		super("solidgauge");
	}
}
