/*
 * Stand-in for the Calendar add-on (org.vaadin.addon.calendar), written from the project's calls.
 */
package org.vaadin.addon.calendar.ui;

import com.vaadin.ui.Component;

import java.io.Serializable;
import java.time.ZonedDateTime;

import org.vaadin.addon.calendar.Calendar;
import org.vaadin.addon.calendar.item.CalendarItem;

/**
 * Events of a {@link Calendar} and their handlers.
 */
public interface CalendarComponentEvents extends Serializable {

	/** A click on a date of the calendar. */
	class DateClickEvent extends Component.Event {
		private final ZonedDateTime date;

		public DateClickEvent(Calendar<?> source, ZonedDateTime date) {
			super(source);
			this.date = date;
		}

		/** @return the start of the clicked day */
		public ZonedDateTime getDate() {
			return date;
		}

		@Override
		public Calendar<?> getComponent() {
			return (Calendar<?>) super.getComponent();
		}
	}

	/** Handles clicks on dates. */
	@FunctionalInterface
	interface DateClickHandler extends Serializable {
		void dateClick(DateClickEvent event);
	}

	/** A click on an item of the calendar. */
	class ItemClickEvent extends Component.Event {
		private final CalendarItem item;

		public ItemClickEvent(Calendar<?> source, CalendarItem item) {
			super(source);
			this.item = item;
		}

		/** @return the clicked item */
		public CalendarItem getCalendarItem() {
			return item;
		}

		@Override
		public Calendar<?> getComponent() {
			return (Calendar<?>) super.getComponent();
		}
	}

	/** Handles clicks on items. */
	@FunctionalInterface
	interface ItemClickHandler extends Serializable {
		void itemClick(ItemClickEvent event);
	}
}
