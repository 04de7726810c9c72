/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * The symbol drawn at data points.
 */
public class Marker extends AbstractConfigurationObject {

	private Boolean enabled;
	private Number radius;
	private MarkerSymbol symbol;
	private SolidColor fillColor;
	private States states;

	public Marker() {
	}

	public Marker(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setRadius(Number radius) {
		this.radius = radius;
	}

	public void setSymbol(MarkerSymbol symbol) {
		this.symbol = symbol;
	}

	public void setFillColor(SolidColor fillColor) {
		this.fillColor = fillColor;
	}

	public void setStates(States states) {
		this.states = states;
	}
}
