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

	private static final long serialVersionUID = 1L;

	private Number from;
	private Number to;
	private SolidColor color;
	private Label label;

	public Number getFrom() {
		return from;
	}

	public void setFrom(Number from) {
		this.from = from;
	}

	public Number getTo() {
		return to;
	}

	public void setTo(Number to) {
		this.to = to;
	}

	public SolidColor getColor() {
		return color;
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
