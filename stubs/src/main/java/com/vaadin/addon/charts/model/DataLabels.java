/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

/**
 * Labels drawn next to data points. The formatter is JavaScript code.
 */
public class DataLabels extends AbstractConfigurationObject {

	private Boolean enabled;
	private String format;
	private String formatter;
	private VerticalAlign verticalAlign;
	private Boolean allowOverlap;
	private Number y;
	private Shape shape;
	private SolidColor backgroundColor;
	private SolidColor color;
	private SolidColor borderColor;
	private Number borderWidth;
	private Number borderRadius;
	private Number padding;

	public DataLabels() {
	}

	public DataLabels(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public void setAllowOverlap(Boolean allowOverlap) {
		this.allowOverlap = allowOverlap;
	}

	public void setY(Number y) {
		this.y = y;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	public void setBackgroundColor(SolidColor backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setColor(SolidColor color) {
		this.color = color;
	}

	public void setBorderColor(SolidColor borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidth(Number borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setBorderRadius(Number borderRadius) {
		this.borderRadius = borderRadius;
	}

	public void setPadding(Number padding) {
		this.padding = padding;
	}
}
