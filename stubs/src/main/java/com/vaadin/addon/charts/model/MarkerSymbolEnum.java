/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Predefined marker shapes.
 */
public enum MarkerSymbolEnum implements MarkerSymbol {
	DIAMOND("diamond"),
	SQUARE("square"),
	TRIANGLE("triangle"),
	TRIANGLE_DOWN("triangle-down");

	private final String value;

	MarkerSymbolEnum(String value) {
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
