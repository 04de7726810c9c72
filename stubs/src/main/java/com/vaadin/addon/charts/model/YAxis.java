/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * A y (vertical) axis.
 */
public class YAxis extends Axis {

	private String height;
	private Boolean showEmpty;

	public void setHeight(String height) {
		this.height = height;
	}

	public void setShowEmpty(Boolean showEmpty) {
		this.showEmpty = showEmpty;
	}
}
