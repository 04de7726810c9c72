/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * The tooltip of a chart, shown when hovering points. Formatters are JavaScript code.
 */
public class Tooltip extends AbstractConfigurationObject {

	private static final long serialVersionUID = 1L;

	private Boolean enabled;
	private Boolean shared;
	private Boolean useHTML;
	private String headerFormat;
	private String pointFormat;
	private String formatter;
	private String xDateFormat;
	private Number valueDecimals;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getShared() {
		return shared;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

	public Boolean getUseHTML() {
		return useHTML;
	}

	public void setUseHTML(Boolean useHTML) {
		this.useHTML = useHTML;
	}

	public String getHeaderFormat() {
		return headerFormat;
	}

	public void setHeaderFormat(String headerFormat) {
		this.headerFormat = headerFormat;
	}

	public String getPointFormat() {
		return pointFormat;
	}

	public void setPointFormat(String pointFormat) {
		this.pointFormat = pointFormat;
	}

	public String getFormatter() {
		return formatter;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public String getXDateFormat() {
		return xDateFormat;
	}

	public void setXDateFormat(String xDateFormat) {
		this.xDateFormat = xDateFormat;
	}

	public Number getValueDecimals() {
		return valueDecimals;
	}

	public void setValueDecimals(Number valueDecimals) {
		this.valueDecimals = valueDecimals;
	}
}
