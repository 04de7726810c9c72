/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * Options of heat map series.
 */
public class PlotOptionsHeatmap extends AbstractPlotOptions {

	private SolidColor borderColor;
	private Number borderWidth;
	private Number colsize;

	public PlotOptionsHeatmap() {
		super("heatmap");
	}

	public void setBorderColor(SolidColor borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidth(Number borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setColsize(Number colsize) {
		this.colsize = colsize;
	}
}
