/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Base of the options of series drawn as points joined by lines (line, spline, scatter, area range, any).
 */
public abstract class PointOptions extends AbstractPlotOptions {

	private Marker marker;
	private Number lineWidth;
	private Number turboThreshold;

	protected PointOptions(String type) {
		super(type);
	}

	/**
	 * @return the marker, created on first use
	 */
	public Marker getMarker() {
		if (marker == null) {
			marker = new Marker();
		}
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setLineWidth(Number lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setTurboThreshold(Number turboThreshold) {
		this.turboThreshold = turboThreshold;
	}
}
