/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

import java.io.Serializable;

/**
 * Base of every chart configuration object; they are written to JSON by
 * {@link com.vaadin.addon.charts.util.ChartSerialization} under their field names.
 */
public abstract class AbstractConfigurationObject implements Serializable {
}
