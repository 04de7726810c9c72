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

	private static final long serialVersionUID = 1L;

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

	public Number getValue() {
		return value;
	}

	public void setValue(Number value) {
		this.value = value;
	}

	public Number getWidth() {
		return width;
	}

	public void setWidth(Number width) {
		this.width = width;
	}

	public SolidColor getColor() {
		return color;
	}

	public void setColor(SolidColor color) {
		this.color = color;
	}

	public DashStyle getDashStyle() {
		return dashStyle;
	}

	public void setDashStyle(DashStyle dashStyle) {
		this.dashStyle = dashStyle;
	}

	public Label getLabel() {
		return label;
	}

	public void setLabel(Label label) {
		this.label = label;
	}

	public Number getZIndex() {
		return zIndex;
	}

	public void setZIndex(Number zIndex) {
		this.zIndex = zIndex;
	}
}
