/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of scatter series.
 */
public class PlotOptionsScatter extends PointOptions {

	public PlotOptionsScatter() {
		super("scatter");
	}
}
