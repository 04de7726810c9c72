/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * An x (horizontal) axis.
 */
public class XAxis extends Axis {

	private Crosshair crosshair;
	private DateTimeLabelFormats dateTimeLabelFormats;

	public void setCrosshair(Crosshair crosshair) {
		this.crosshair = crosshair;
	}

	/**
	 * @return the dateTimeLabelFormats, created on first use
	 */
	public DateTimeLabelFormats getDateTimeLabelFormats() {
		if (dateTimeLabelFormats == null) {
			dateTimeLabelFormats = new DateTimeLabelFormats();
		}
		return dateTimeLabelFormats;
	}
}
