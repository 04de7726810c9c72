/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * A colored band across the plot between two values of an axis.
 */
public class PlotBand extends AbstractConfigurationObject {

	private Number from;
	private Number to;
	private SolidColor color;
	private Label label;

	public void setFrom(Number from) {
		this.from = from;
	}

	public void setTo(Number to) {
		this.to = to;
	}

	public void setColor(SolidColor color) {
		this.color = color;
	}

	public Label getLabel() {
		return label;
	}

	public void setLabel(Label label) {
		this.label = label;
	}
}
