/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

/**
 * The title shown above the legend items.
 */
public class LegendTitle extends AbstractConfigurationObject {

	private String text;
	private Style style;

	public LegendTitle(String text) {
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
}
