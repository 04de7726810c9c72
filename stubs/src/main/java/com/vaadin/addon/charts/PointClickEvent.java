/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;

/**
 * A click on a data point of a series.
 */
public class PointClickEvent extends AbstractSeriesEvent {

	private final int pointIndex;
	private final double x;

	public PointClickEvent(Chart source, Series series, int pointIndex, double x) {
		super(source, series);
		this.pointIndex = pointIndex;
		this.x = x;
	}

	/**
	 * @return the index of the clicked point within its series
	 */
	public int getPointIndex() {
		return pointIndex;
	}

	/**
	 * @return the x value of the clicked point
	 */
	public double getX() {
		return x;
	}
}
