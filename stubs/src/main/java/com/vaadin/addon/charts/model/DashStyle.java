/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Dash patterns of lines.
 */
public enum DashStyle {
	SOLID("Solid"),
	DASH("Dash"),
	DASHDOT("DashDot"),
	SHORTDOT("ShortDot");

	private final String value;

	DashStyle(String value) {
		this.value = value;
	}

	/**
	 * @return the value as written in the chart JSON
	 */
	@Override
	public String toString() {
		return value;
	}
}
