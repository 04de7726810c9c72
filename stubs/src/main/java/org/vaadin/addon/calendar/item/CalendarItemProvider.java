/*
 * Stand-in for the Calendar add-on (org.vaadin.addon.calendar), written from the project's calls.
 */
package org.vaadin.addon.calendar.item;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Supplies the items of a calendar for the shown time range.
 *
 * @param <ITEM> the item type
 */
@FunctionalInterface
public interface CalendarItemProvider<ITEM extends CalendarItem> extends Serializable {

	/**
	 * @return the items between start (inclusive) and end (exclusive)
	 */
	List<ITEM> getItems(ZonedDateTime startDate, ZonedDateTime endDate);
}
