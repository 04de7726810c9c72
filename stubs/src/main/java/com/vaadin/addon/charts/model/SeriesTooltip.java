/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Tooltip options of one series or series type. The point formatter is JavaScript code.
 */
public class SeriesTooltip extends AbstractConfigurationObject {

	private String headerFormat;
	private String pointFormatter;
	private String xDateFormat;
	private Number valueDecimals;

	public void setHeaderFormat(String headerFormat) {
		this.headerFormat = headerFormat;
	}

	public void setPointFormatter(String pointFormatter) {
		this.pointFormatter = pointFormatter;
	}

	public void setXDateFormat(String xDateFormat) {
		this.xDateFormat = xDateFormat;
	}

	public void setValueDecimals(Number valueDecimals) {
		this.valueDecimals = valueDecimals;
	}
}
