/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;

/**
 * A hidden series was shown again (e.g. by a click on its legend item).
 */
public class SeriesShowEvent extends AbstractSeriesEvent {

	public SeriesShowEvent(Chart source, Series series) {
		super(source, series);
	}
}
