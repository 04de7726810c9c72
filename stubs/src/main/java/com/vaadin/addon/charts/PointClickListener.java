/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.event.SerializableEventListener;

/**
 * Receives clicks on data points.
 */
@FunctionalInterface
public interface PointClickListener extends SerializableEventListener {

	void onClick(PointClickEvent event);
}
