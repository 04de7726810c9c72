/*
 * Stand-in for the Calendar add-on (org.vaadin.addon.calendar), written from the project's calls.
 */
package org.vaadin.addon.calendar.handler;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

import org.vaadin.addon.calendar.Calendar;
import org.vaadin.addon.calendar.ui.CalendarComponentEvents;
import org.vaadin.addon.calendar.ui.CalendarComponentEvents.DateClickEvent;

/**
 * Zooms the calendar on a date click: from a range longer than a week to the clicked date's week
 * (Monday to Sunday), from a week to the clicked day, and from a day to the clicked date's month.
 */
public class BasicDateClickHandler implements CalendarComponentEvents.DateClickHandler {


	@Override
	public void dateClick(DateClickEvent event) {
		Calendar<?> calendar = event.getComponent();
		Duration shown = Duration.between(calendar.getStartDate(), calendar.getEndDate());
		if (shown.compareTo(Duration.ofDays(7)) > 0) {
			switchToWeek(event);
		} else if (shown.compareTo(Duration.ofDays(1)) > 0) {
			switchToDay(event);
		} else {
			switchToMonth(event);
		}
	}

	/** Shows the clicked day. */
	protected void switchToDay(DateClickEvent event) {
		ZonedDateTime day = event.getDate().truncatedTo(ChronoUnit.DAYS);
		setRange(event, day, day.plusDays(1));
	}

	/** Shows the week (Monday to Sunday) of the clicked day. */
	protected void switchToWeek(DateClickEvent event) {
		ZonedDateTime monday = event.getDate().truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		setRange(event, monday, monday.plusWeeks(1));
	}

	/** Shows the month of the clicked day. */
	protected void switchToMonth(DateClickEvent event) {
		ZonedDateTime first = event.getDate().truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		setRange(event, first, first.plusMonths(1));
	}

	private static void setRange(DateClickEvent event, ZonedDateTime start, ZonedDateTime end) {
		Calendar<?> calendar = event.getComponent();
		calendar.setStartDate(start);
		calendar.setEndDate(end);
	}
}
