/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * The main title of a chart.
 */
public class Title extends AbstractConfigurationObject {

	private String text;

	public void setText(String text) {
		this.text = text;
	}
}
