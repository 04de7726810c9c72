/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * Options of area range series (a band between a low and a high value).
 */
public class PlotOptionsArearange extends PointOptions {

	private SolidColor fillColor;
	private Number fillOpacity;
	private StepType step;

	public PlotOptionsArearange() {
		super("arearange");
	}

	public void setFillColor(SolidColor fillColor) {
		this.fillColor = fillColor;
	}

	public void setFillOpacity(Number fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	public void setStep(StepType step) {
		this.step = step;
	}
}
