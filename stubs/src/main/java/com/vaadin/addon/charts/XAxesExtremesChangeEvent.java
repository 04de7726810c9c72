/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.ui.Component;

/**
 * The visible range of the x axes changed (zoom, pan or navigator).
 */
public class XAxesExtremesChangeEvent extends Component.Event {

	private final Double minimum;
	private final Double maximum;

	public XAxesExtremesChangeEvent(Chart source, Double minimum, Double maximum) {
		super(source);
		this.minimum = minimum;
		this.maximum = maximum;
	}

	/**
	 * @return the new lower end of the x range
	 */
	public Double getMinimum() {
		return minimum;
	}

	/**
	 * @return the new upper end of the x range
	 */
	public Double getMaximum() {
		return maximum;
	}
}
