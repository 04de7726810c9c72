/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Base of series items: a point with x and y value and an optional name.
 */
public abstract class AbstractSeriesItem extends AbstractConfigurationObject {

	private String name;
	private Number x;
	private Number y;

	protected AbstractSeriesItem() {
	}

	protected AbstractSeriesItem(Number x, Number y) {
		this.x = x;
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Number getX() {
		return x;
	}

	/**
	 * @return the y value, or null for a gap
	 */
	public Number getY() {
		return y;
	}
}
