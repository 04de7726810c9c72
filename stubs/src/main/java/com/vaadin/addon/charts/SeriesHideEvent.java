/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;

/**
 * A series was hidden (e.g. by a click on its legend item).
 */
public class SeriesHideEvent extends AbstractSeriesEvent {

	public SeriesHideEvent(Chart source, Series series) {
		super(source, series);
	}
}
