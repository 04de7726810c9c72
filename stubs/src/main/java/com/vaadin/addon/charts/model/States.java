/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Options of markers in interaction states.
 */
public class States extends AbstractConfigurationObject {

	private Hover hover;

	/**
	 * @return the hover, created on first use
	 */
	public Hover getHover() {
		if (hover == null) {
			hover = new Hover();
		}
		return hover;
	}
}
