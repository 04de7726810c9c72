/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * The navigator: a small overview chart below the main chart for choosing the shown x range.
 */
public class Navigator extends AbstractConfigurationObject {

	private Boolean enabled;
	private Boolean adaptToUpdatedData;
	private PlotOptionsSeries series;

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setAdaptToUpdatedData(Boolean adaptToUpdatedData) {
		this.adaptToUpdatedData = adaptToUpdatedData;
	}

	/**
	 * @return the series, created on first use
	 */
	public PlotOptionsSeries getSeries() {
		if (series == null) {
			series = new PlotOptionsSeries();
		}
		return series;
	}
}
