/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Layouts of legend items.
 */
public enum LayoutDirection {
	HORIZONTAL("horizontal"),
	VERTICAL("vertical");

	private final String value;

	LayoutDirection(String value) {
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
