/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Horizontal alignments.
 */
public enum HorizontalAlign {
	LEFT("left"),
	CENTER("center"),
	RIGHT("right");

	private final String value;

	HorizontalAlign(String value) {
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
