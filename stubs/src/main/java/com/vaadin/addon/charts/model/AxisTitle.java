/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

/**
 * The title of an axis.
 */
public class AxisTitle extends AbstractConfigurationObject {

	private String text;
	private Style style;
	private Number rotation;
	private Number margin;
	private Number y;

	public AxisTitle() {
	}

	public AxisTitle(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the style, created on first use
	 */
	public Style getStyle() {
		if (style == null) {
			style = new Style();
		}
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void setRotation(Number rotation) {
		this.rotation = rotation;
	}

	public void setMargin(Number margin) {
		this.margin = margin;
	}

	public void setY(Number y) {
		this.y = y;
	}
}
