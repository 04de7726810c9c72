/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts;

import com.vaadin.event.SerializableEventListener;

/**
 * Receives changes of the x range.
 */
@FunctionalInterface
public interface XAxesExtremesChangeListener extends SerializableEventListener {

	void onXAxesExtremesChange(XAxesExtremesChangeEvent event);
}
