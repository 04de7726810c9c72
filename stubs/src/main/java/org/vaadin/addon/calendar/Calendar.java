/*
 * Stand-in for the Calendar add-on (org.vaadin.addon.calendar), written from the project's calls.
 */
package org.vaadin.addon.calendar;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.vaadin.addon.calendar.item.CalendarItem;
import org.vaadin.addon.calendar.item.CalendarItemProvider;
import org.vaadin.addon.calendar.ui.CalendarComponentEvents;
import org.vaadin.addon.calendar.ui.CalendarComponentEvents.DateClickEvent;
import org.vaadin.addon.calendar.ui.CalendarComponentEvents.ItemClickEvent;

/**
 * Shows the days from the start date to the end date (an end at midnight excludes its day), one row
 * per day: the day's caption, which is a button firing the date click handler, and the day's items
 * as buttons ("time caption") firing the item click handler. The items come from the data provider
 * for the whole shown range; the rows are rebuilt before the next response after any change.
 *
 * @param <ITEM> the item type
 */
public class Calendar<ITEM extends CalendarItem> extends CustomComponent {

	/** Format of the item times. */
	public enum TimeFormat {
		Format24H("HH:mm");

		private final String pattern;

		TimeFormat(String pattern) {
			this.pattern = pattern;
		}
	}

	/** Gives the caption of a day. */
	@FunctionalInterface
	public interface WeeklyCaptionProvider extends Serializable {
		String captionFrom(ZonedDateTime date);
	}

	private final VerticalLayout days = new VerticalLayout();
	private final Panel panel = new Panel(days);
	private ZoneId zoneId = ZoneId.systemDefault();
	private TimeFormat timeFormat = TimeFormat.Format24H;
	private WeeklyCaptionProvider weeklyCaptionProvider;
	private ZonedDateTime startDate;
	private ZonedDateTime endDate;
	private CalendarItemProvider<ITEM> dataProvider;
	private CalendarComponentEvents.DateClickHandler dateClickHandler;
	private CalendarComponentEvents.ItemClickHandler itemClickHandler;
	private boolean stale = true;

	public Calendar() {
		ZonedDateTime today = ZonedDateTime.now(zoneId).toLocalDate().atStartOfDay(zoneId);
		startDate = today.withDayOfMonth(1);
		endDate = startDate.plusMonths(1);
		days.setMargin(false);
		days.setSpacing(false);
		panel.addStyleName(ValoTheme.PANEL_BORDERLESS);
		setCompositionRoot(panel);
		setWidth(getWidth(), getWidthUnits());
		setHeight(getHeight(), getHeightUnits());
	}

	@Override
	public void setWidth(float width, Unit unit) {
		super.setWidth(width, unit);
		if (panel != null) {
			panel.setWidth(width < 0 ? -1 : 100, width < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	@Override
	public void setHeight(float height, Unit unit) {
		super.setHeight(height, unit);
		if (panel != null) {
			panel.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
		}
	}

	public void setTimeFormat(TimeFormat format) {
		this.timeFormat = format;
		changed();
	}

	public void setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
		changed();
	}

	public void setWeeklyCaptionProvider(WeeklyCaptionProvider provider) {
		this.weeklyCaptionProvider = provider;
		changed();
	}

	public void setStartDate(ZonedDateTime date) {
		this.startDate = date;
		changed();
	}

	public ZonedDateTime getStartDate() {
		return startDate;
	}

	public void setEndDate(ZonedDateTime date) {
		this.endDate = date;
		changed();
	}

	public ZonedDateTime getEndDate() {
		return endDate;
	}

	public void setDataProvider(CalendarItemProvider<ITEM> provider) {
		this.dataProvider = provider;
		changed();
	}

	/**
	 * No date click handler is set until one is passed here, so day captions do nothing by
	 * default, unlike the add-on, which registers its basic handlers, date click zoom included,
	 * when the calendar is built.
	 */
	public void setHandler(CalendarComponentEvents.DateClickHandler handler) {
		this.dateClickHandler = handler;
	}

	public void setHandler(CalendarComponentEvents.ItemClickHandler handler) {
		this.itemClickHandler = handler;
	}

	private void changed() {
		stale = true;
		markAsDirty();
	}

	@Override
	public void beforeClientResponse(boolean initial) {
		super.beforeClientResponse(initial);
		if (stale || initial) {
			stale = false;
			render();
		}
	}

	/** Rebuilds the day rows. */
	private void render() {
		// The stub draws the calendar on the server as a plain list of day rows made of Vaadin
		// buttons, while the add-on draws its month, week or day grid in the browser with its own
		// client-side widget.
		days.removeAllComponents();
		if (startDate == null || endDate == null) {
			return;
		}
		LocalDate first = startDate.withZoneSameInstant(zoneId).toLocalDate();
		ZonedDateTime end = endDate.withZoneSameInstant(zoneId);
		LocalDate last = end.toLocalTime().equals(LocalTime.MIDNIGHT) && end.isAfter(startDate)
				? end.toLocalDate().minusDays(1) : end.toLocalDate();
		Map<LocalDate, List<ITEM>> itemsByDay = new TreeMap<>();
		if (dataProvider != null && !last.isBefore(first)) {
			List<ITEM> items = dataProvider.getItems(first.atStartOfDay(zoneId), last.plusDays(1).atStartOfDay(zoneId));
			if (items != null) {
				for (ITEM item : items) {
					if (item != null && item.getStart() != null) {
						itemsByDay.computeIfAbsent(item.getStart().withZoneSameInstant(zoneId).toLocalDate(), d -> new ArrayList<>()).add(item);
					}
				}
			}
		}
		Locale locale = getLocale() != null ? getLocale() : Locale.getDefault();
		DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("EEE dd.MM.yyyy", locale);
		DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(timeFormat.pattern, locale);
		for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
			ZonedDateTime dayStart = day.atStartOfDay(zoneId);
			Button dayButton = new Button(weeklyCaptionProvider != null ? weeklyCaptionProvider.captionFrom(dayStart) : dayFormat.format(dayStart));
			dayButton.addStyleNames(ValoTheme.BUTTON_LINK, ValoTheme.BUTTON_SMALL);
			dayButton.setWidth(9, Unit.EM);
			dayButton.addClickListener((Button.ClickListener) e -> {
				if (dateClickHandler != null) {
					dateClickHandler.dateClick(new DateClickEvent(this, dayStart));
				}
			});
			CssLayout itemsLayout = new CssLayout();
			itemsLayout.setWidth(100, Unit.PERCENTAGE);
			List<ITEM> dayItems = itemsByDay.getOrDefault(day, new ArrayList<>());
			dayItems.sort(Comparator.comparing(CalendarItem::getStart));
			for (ITEM item : dayItems) {
				String text = item.getDateCaptionFormat() != null ? item.getDateCaptionFormat() : item.getCaption();
				Button itemButton = new Button(timeFormatter.format(item.getStart().withZoneSameInstant(zoneId)) + " " + (text != null ? text : ""));
				itemButton.addStyleNames(ValoTheme.BUTTON_TINY, "calendar-item");
				itemButton.setDescription(item.getDescription());
				itemButton.setEnabled(item.isClickable());
				itemButton.addClickListener((Button.ClickListener) e -> {
					if (itemClickHandler != null) {
						itemClickHandler.itemClick(new ItemClickEvent(this, item));
					}
				});
				itemsLayout.addComponent(itemButton);
			}
			if (dayItems.isEmpty()) {
				itemsLayout.addComponent(new Label("&nbsp;", ContentMode.HTML));
			}
			HorizontalLayout row = new HorizontalLayout(dayButton, itemsLayout);
			row.setWidth(100, Unit.PERCENTAGE);
			row.setExpandRatio(itemsLayout, 1f);
			row.addStyleName("calendar-day");
			days.addComponent(row);
		}
	}
}
