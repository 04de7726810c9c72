/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * A color stop of a color axis: the color at a position from 0 to 1.
 */
public class Stop extends AbstractConfigurationObject {

	private Number position;
	private SolidColor color;

	public Stop(float position, SolidColor color) {
		this.position = position;
		this.color = color;
	}
}
