/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * The color axis of a heat map: maps values to colors between stops.
 */
public class ColorAxis extends Axis {

	private SolidColor minColor;
	private SolidColor maxColor;
	private Stop[] stops;

	public void setMinColor(SolidColor minColor) {
		this.minColor = minColor;
	}

	public void setMaxColor(SolidColor maxColor) {
		this.maxColor = maxColor;
	}

	public void setStops(Stop... stops) {
		this.stops = stops;
	}
}
