/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of a marker while the pointer is over it.
 */
public class Hover extends AbstractConfigurationObject {

	private Number radius;

	public void setRadius(Number radius) {
		this.radius = radius;
	}
}
