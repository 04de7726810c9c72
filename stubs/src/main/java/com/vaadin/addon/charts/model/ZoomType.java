/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Dimensions in which the user can zoom by dragging.
 */
public enum ZoomType {
	X("x"),
	/**
	 * Vaadin Charts also has Y; this stub has only X and XY.
	 */
	XY("xy");

	private final String value;

	ZoomType(String value) {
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
