/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.event.SerializableEventListener;

/**
 * Receives the hiding of series.
 */
@FunctionalInterface
public interface SeriesHideListener extends SerializableEventListener {

	void onHide(SeriesHideEvent event);
}
