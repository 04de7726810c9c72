/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * An item of a flags series: a flag at x with a short title and a longer text.
 */
public class FlagItem extends DataSeriesItem {

	private String title;
	private String text;

	public FlagItem(Number x, String title, String text) {
		super(x, (Number) null);
		this.title = title;
		this.text = text;
	}
}
