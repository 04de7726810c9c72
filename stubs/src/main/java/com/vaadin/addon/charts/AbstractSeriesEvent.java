/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;
import com.vaadin.ui.Component;

/**
 * Base of the chart events that concern one series.
 */
public abstract class AbstractSeriesEvent extends Component.Event {

	private final Series series;

	protected AbstractSeriesEvent(Chart source, Series series) {
		super(source);
		this.series = series;
	}

	/**
	 * @return the series the event happened on
	 */
	public Series getSeries() {
		return series;
	}
}
