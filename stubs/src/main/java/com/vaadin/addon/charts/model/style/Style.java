/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model.style;

import com.vaadin.addon.charts.model.AbstractConfigurationObject;

/**
 * CSS text style of chart texts (labels, titles, legend items).
 */
public class Style extends AbstractConfigurationObject {

	private SolidColor color;
	private String fontSize;
	private FontWeight fontWeight;

	public void setColor(SolidColor color) {
		this.color = color;
	}

	/**
	 * @param fontSize a CSS size, e.g. {@code "12px"}
	 */
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontWeight(FontWeight fontWeight) {
		this.fontWeight = fontWeight;
	}
}
