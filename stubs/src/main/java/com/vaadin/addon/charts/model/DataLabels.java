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

	private static final long serialVersionUID = 1L;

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

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormatter() {
		return formatter;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public VerticalAlign getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(VerticalAlign verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public Boolean getAllowOverlap() {
		return allowOverlap;
	}

	public void setAllowOverlap(Boolean allowOverlap) {
		this.allowOverlap = allowOverlap;
	}

	public Number getY() {
		return y;
	}

	public void setY(Number y) {
		this.y = y;
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	public SolidColor getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(SolidColor backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public SolidColor getColor() {
		return color;
	}

	public void setColor(SolidColor color) {
		this.color = color;
	}

	public SolidColor getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(SolidColor borderColor) {
		this.borderColor = borderColor;
	}

	public Number getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(Number borderWidth) {
		this.borderWidth = borderWidth;
	}

	public Number getBorderRadius() {
		return borderRadius;
	}

	public void setBorderRadius(Number borderRadius) {
		this.borderRadius = borderRadius;
	}

	public Number getPadding() {
		return padding;
	}

	public void setPadding(Number padding) {
		this.padding = padding;
	}
}
