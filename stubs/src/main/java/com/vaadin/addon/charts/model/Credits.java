/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * The credits label of a chart.
 */
public class Credits extends AbstractConfigurationObject {

	private Boolean enabled;

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
