/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Language texts of charts: month and weekday names, separators.
 */
public class Lang extends AbstractConfigurationObject {

	private static final long serialVersionUID = 1L;

	private String[] months;
	private String[] shortMonths;
	private String[] weekdays;
	private String thousandsSep;

	public String[] getMonths() {
		return months;
	}

	public void setMonths(String... months) {
		this.months = months;
	}

	public String[] getShortMonths() {
		return shortMonths;
	}

	public void setShortMonths(String... shortMonths) {
		this.shortMonths = shortMonths;
	}

	public String[] getWeekdays() {
		return weekdays;
	}

	public void setWeekdays(String... weekdays) {
		this.weekdays = weekdays;
	}

	public String getThousandsSep() {
		return thousandsSep;
	}

	public void setThousandsSep(String thousandsSep) {
		this.thousandsSep = thousandsSep;
	}
}
