/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.io.Serializable;

/**
 * A point marker symbol: a predefined shape or an image. Written to JSON as its string form.
 */
public interface MarkerSymbol extends Serializable {
}
