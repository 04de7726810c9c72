/*
 * Stand-in for the Calendar add-on (org.vaadin.addon.calendar), written from the project's calls.
 */
package org.vaadin.addon.calendar.item;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * A calendar item with caption, description, start and end; equal to another item of the same
 * class with the same values.
 */
public class BasicItem implements CalendarItem {


	private final String caption;
	private final String description;
	private final ZonedDateTime start;
	private final ZonedDateTime end;

	public BasicItem(String caption, String description, ZonedDateTime start, ZonedDateTime end) {
		this.caption = caption;
		this.description = description;
		this.start = start;
		this.end = end;
	}

	@Override
	public ZonedDateTime getStart() {
		return start;
	}

	public ZonedDateTime getEnd() {
		return end;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDateCaptionFormat() {
		return null;
	}

	@Override
	public boolean isClickable() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BasicItem that = (BasicItem) o;
		return Objects.equals(caption, that.caption) && Objects.equals(description, that.description)
				&& Objects.equals(start, that.start) && Objects.equals(end, that.end);
	}

	@Override
	public int hashCode() {
		return Objects.hash(caption, description, start, end);
	}
}
