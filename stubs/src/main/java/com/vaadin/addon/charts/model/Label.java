/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

/**
 * The text label of a plot line or plot band.
 */
public class Label extends AbstractConfigurationObject {

	private String text;
	private Style style;

	public Label(String text) {
		this.text = text;
	}

	public void setStyle(Style style) {
		this.style = style;
	}
}
