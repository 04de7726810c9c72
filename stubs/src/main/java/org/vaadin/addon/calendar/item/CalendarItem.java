/*
 * Stand-in for the Calendar add-on (org.vaadin.addon.calendar), written from the project's calls.
 */
package org.vaadin.addon.calendar.item;

import java.io.Serializable;
import java.time.ZonedDateTime;

/**
 * An entry of a {@link org.vaadin.addon.calendar.Calendar}.
 */
public interface CalendarItem extends Serializable {

	ZonedDateTime getStart();

	String getCaption();

	String getDescription();

	/**
	 * @return the text shown after the item's time in the calendar, or null to show the caption
	 */
	String getDateCaptionFormat();

	/**
	 * @return true if clicking the item calls the calendar's item click handler
	 */
	boolean isClickable();
}
