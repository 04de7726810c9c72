/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

/**
 * The value labels of an axis. The formatter is JavaScript code.
 */
public class Labels extends AbstractConfigurationObject {

	private Style style;
	private String format;
	private String formatter;
	private Number y;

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

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public void setY(Number y) {
		this.y = y;
	}
}
