/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of spline (smoothed line) series.
 */
public class PlotOptionsSpline extends PointOptions {

	public PlotOptionsSpline() {
		super("spline");
	}
}
