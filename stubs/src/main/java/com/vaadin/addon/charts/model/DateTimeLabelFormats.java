/*
 * Stand-in for the Vaadin Charts add-on (a renderer that is not served by any registry),
 * written from the project's calls.
 */
package com.vaadin.addon.charts.model;

/**
 * Date formats of datetime axis labels, per unit.
 */
public class DateTimeLabelFormats extends AbstractConfigurationObject {

	private String day;
	private String week;
	private String month;
	private String year;

	public void setDay(String day) {
		this.day = day;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
