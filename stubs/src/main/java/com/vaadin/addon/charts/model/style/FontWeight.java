/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model.style;

/**
 * CSS font weights.
 */
public enum FontWeight {
	/**
	 * Vaadin Charts also has BOLD; this stub has only NORMAL.
	 */
	NORMAL("normal");

	private final String value;

	FontWeight(String value) {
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
