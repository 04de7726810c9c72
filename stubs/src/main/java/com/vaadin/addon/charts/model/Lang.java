/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Language texts of charts: month and weekday names, separators.
 */
public class Lang extends AbstractConfigurationObject {

	private String[] months;
	private String[] shortMonths;
	private String[] weekdays;
	private String thousandsSep;

	public void setMonths(String... months) {
		this.months = months;
	}

	public void setShortMonths(String... shortMonths) {
		this.shortMonths = shortMonths;
	}

	public void setWeekdays(String... weekdays) {
		this.weekdays = weekdays;
	}

	public void setThousandsSep(String thousandsSep) {
		this.thousandsSep = thousandsSep;
	}
}
