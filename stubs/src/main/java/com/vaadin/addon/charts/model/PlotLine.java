/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * A line across the plot at a value of an axis.
 */
public class PlotLine extends AbstractConfigurationObject {

	private String id;
	private Number value;
	private Number width;
	private SolidColor color;
	private DashStyle dashStyle;
	private Label label;
	private Number zIndex;

	public PlotLine(Number value, Number width, SolidColor color) {
		this.value = value;
		this.width = width;
		this.color = color;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDashStyle(DashStyle dashStyle) {
		this.dashStyle = dashStyle;
	}

	public void setLabel(Label label) {
		this.label = label;
	}

	public void setZIndex(Number zIndex) {
		this.zIndex = zIndex;
	}
}
