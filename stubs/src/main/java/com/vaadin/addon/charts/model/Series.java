/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.io.Serializable;

/**
 * A series of data shown in a chart.
 */
public interface Series extends Serializable {

	/**
	 * @return the id, or null
	 */
	String getId();

	String getName();

	/**
	 * @return the series' own plot options, or null for the chart's defaults
	 */
	AbstractPlotOptions getPlotOptions();
}
