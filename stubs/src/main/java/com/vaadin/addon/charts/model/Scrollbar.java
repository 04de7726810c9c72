/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * The scrollbar below the x axis (with the navigator).
 */
public class Scrollbar extends AbstractConfigurationObject {

	private Boolean enabled;
	private Boolean liveRedraw;

	public Scrollbar(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setLiveRedraw(Boolean liveRedraw) {
		this.liveRedraw = liveRedraw;
	}
}
