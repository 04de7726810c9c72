/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * The tooltip of a chart, shown when hovering points. Formatters are JavaScript code.
 */
public class Tooltip extends AbstractConfigurationObject {

	private Boolean enabled;
	private Boolean shared;
	private Boolean useHTML;
	private String headerFormat;
	private String pointFormat;
	private String formatter;
	private String xDateFormat;
	private Number valueDecimals;

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	public void setUseHTML(Boolean useHTML) {
		this.useHTML = useHTML;
	}

	public void setHeaderFormat(String headerFormat) {
		this.headerFormat = headerFormat;
	}

	public void setPointFormat(String pointFormat) {
		this.pointFormat = pointFormat;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public void setXDateFormat(String xDateFormat) {
		this.xDateFormat = xDateFormat;
	}

	public void setValueDecimals(Number valueDecimals) {
		this.valueDecimals = valueDecimals;
	}
}
