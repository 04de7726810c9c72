/*
 * Shows a modal window in which the user picks one measurement. A calendar on the left asks the
 * callback for the measurements in its visible range and groups them into one item per hour;
 * clicking such an item fills the grid on the right with that hour's entries. Selecting a grid row
 * reports the entry to the callback and closes the window. The day, week and month buttons and the
 * calendar's own date clicks set the visible span and currentButtonUnit, which the back and
 * forward buttons then use as their step size. Callers set the span with setCalendarSpan or
 * setLatestDate, then open the window with showSelector.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import de.selsavel.server.data.types.Timespan;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChartCallback;
import de.selsavel.server.perspectives.uielements.widgets.types.MeasurementEntry;
import de.selsavel.server.tools.Localizer;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.vaadin.addon.calendar.Calendar;
import org.vaadin.addon.calendar.handler.BasicDateClickHandler;
import org.vaadin.addon.calendar.item.BasicItem;
import org.vaadin.addon.calendar.ui.CalendarComponentEvents;

import tools.DateTools;

/**
 * A window to select measurements
 */
@SuppressWarnings("ALL")
public class MeasurementSelector<T> extends Window {

    private static final long serialVersionUID = -3416398126541612558L;
    protected final Calendar<GroupedCalendarItem> calendar;
    /**
     * Step unit used by moveInterval. It starts as days and is changed by the span buttons and by
     * the day, week and month switches of the date click handler.
     */
    private ChronoUnit currentButtonUnit = ChronoUnit.DAYS;
    protected final Grid<MeasurementEntry<T>> gridDataSelector;
    /**
     * Passed back as the sender argument of every callback call. This field and callback are
     * transient, so they are not kept if the window is serialized.
     */
    private final transient Object sender;
    private final transient SelsavelChartCallback<T> callback;

    public MeasurementSelector(Object sender, String caption, SelsavelChartCallback<T> callback) {
        this.sender = sender;
        this.callback = callback;
        setId("window.measurementselector");
        this.setCaption(caption);

        calendar = new Calendar<>();

        calendar.setSizeFull();
        calendar.setTimeFormat(Calendar.TimeFormat.Format24H);
        // The calendar, the hour grouping in the data provider and the grid's date column all use
        // the client zone, so an entry appears in the hour the user sees.
        calendar.setZoneId(DateTools.getClientTimeZone());

        DateTimeFormatter formatter = DateTools.getDateFormat();

        calendar.setWeeklyCaptionProvider(formatter::format);
        // Initially the calendar shows the month up to now.
        calendar.setStartDate(ZonedDateTime.now().minusMonths(1));
        calendar.setEndDate(ZonedDateTime.now());

        // Each override first lets the default handler switch the view, then records the unit now
        // shown, so later back and forward steps move by a day, a week or a month.
        calendar.setHandler(new BasicDateClickHandler() {

            @Override
            protected void switchToDay(CalendarComponentEvents.DateClickEvent event) {
                super.switchToDay(event);
                currentButtonUnit = ChronoUnit.DAYS;
            }

            @Override
            protected void switchToWeek(CalendarComponentEvents.DateClickEvent event) {
                super.switchToWeek(event);
                currentButtonUnit = ChronoUnit.WEEKS;
            }

            @Override
            protected void switchToMonth(CalendarComponentEvents.DateClickEvent event) {
                super.switchToMonth(event);
                currentButtonUnit = ChronoUnit.MONTHS;
            }
        });

        // measurements are grouped into one calendar item per hour
        calendar.setDataProvider((startDate, endDate) -> {

            // Asks the callback for the calendar's range as a Timespan, then keys each entry by
            // its date in the client zone truncated to the hour. For example, entries at 10:05 and
            // 10:50 both fall under 10:00.
            Map<ZonedDateTime, List<MeasurementEntry<T>>> mappedEntries = callback
                    .getMeasurementsBetween(sender, new Timespan(toDateTime(startDate), toDateTime(endDate)))
                    .stream()
                    .collect(Collectors.groupingBy(entry -> entry
                            .getDate()
                            .toInstant()
                            .atZone(DateTools.getClientTimeZone())
                            .truncatedTo(ChronoUnit.HOURS)
                    ));

            // Each hour bucket becomes one item running to the next hour and captioned with its
            // entry count. The two entries above give "2 Item(s)" from 10:00 to 11:00.
            return mappedEntries.entrySet().stream()
                    .map(entry -> new GroupedCalendarItem(String.format("%d Item(s)", entry.getValue().size()),
                            "", entry.getKey(), entry.getKey().plusHours(1), entry.getValue()))
                    .collect(Collectors.toList());
        });

        gridDataSelector = new Grid<>();
        gridDataSelector.setSizeFull();

        // Clicking a grouped item replaces the grid rows with that item's entries through
        // onItemClick.
        calendar.setHandler(this::onItemClick);

        // One formatter is shared by the date column and set to the client zone, so the shown time
        // matches the calendar's grouping.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone(DateTools.getClientTimeZone()));

        gridDataSelector.addColumn(MeasurementEntry::getName).setCaption(Localizer.text("measurementSelector.recording")).setWidth(300);
        gridDataSelector.addColumn(e -> sdf.format(e.getDate())).setCaption(Localizer.text("measurementSelector.date"));
        gridDataSelector.setSelectionMode(Grid.SelectionMode.SINGLE);

        // Acts only when a row is selected. A deselection gives an empty optional and does
        // nothing.
        gridDataSelector.addSelectionListener(event -> event.getFirstSelectedItem().ifPresent(this::selectMeasurement));

        Button btnDay = new Button("general.day");
        btnDay.addClickListener(event -> {
            // The start becomes midnight of the end date's day. For example, an end at 14:30 gives
            // a start at 00:00 of the same day.
            calendar.setStartDate(calendar.getEndDate().truncatedTo(ChronoUnit.DAYS));
            currentButtonUnit = ChronoUnit.DAYS;
        });

        Button btnWk = new Button("general.week");
        btnWk.addClickListener(event -> {
            // A week here is seven days counted inclusively: the end date minus six days.
            calendar.setStartDate(calendar.getEndDate().minusDays(6));
            currentButtonUnit = ChronoUnit.WEEKS;
        });

        Button btnMt = new Button("general.month");
        btnMt.addClickListener(event -> {
            calendar.setStartDate(calendar.getEndDate().minusMonths(1));
            currentButtonUnit = ChronoUnit.MONTHS;
        });

        Button btnMinus = new Button(VaadinIcons.BACKWARDS);
        // Back and forward shift the visible span by one currentButtonUnit.
        btnMinus.addClickListener(event -> moveInterval(-1));

        Button btnPlus = new Button(VaadinIcons.FORWARD);
        btnPlus.addClickListener(event -> moveInterval(1));


        CssLayout layoutButtonsPlusMinus = new CssLayout(new Component[]{btnMinus, btnPlus});
        layoutButtonsPlusMinus.addStyleName("v-component-group");

        CssLayout layoutButtonsSpans = new CssLayout(new Component[]{btnDay, btnWk, btnMt});
        layoutButtonsSpans.addStyleName("v-component-group");

        AbsoluteLayout alTable = new AbsoluteLayout();
        alTable.setSizeFull();
        alTable.addComponent(gridDataSelector, "top:10px;left:10px;right:10px;bottom:10px");

        AbsoluteLayout alCalendar = new AbsoluteLayout();
        alCalendar.setSizeFull();
        alCalendar.addComponent(layoutButtonsPlusMinus, "top:10px;left:10px;");
        alCalendar.addComponent(layoutButtonsSpans, "top:10px;right:10px;");
        alCalendar.addComponent(calendar, "top:50px;right:10px;left:10px;bottom:10px");

        AbsoluteLayout al = new AbsoluteLayout();
        al.setWidth("1000px");
        al.setHeight("600px");

        // Both panes share the fixed 1000px width. The calendar runs from 10px on the left to
        // 470px from the right, and the table runs from 520px on the left to 10px from the right.
        al.addComponent(alCalendar, "top:10px;right:470px;bottom:10px;left:10px");
        al.addComponent(alTable, "top:10px;right:10px;bottom:10px;left:520px");

        setContent(al);
    }

    protected void onItemClick(CalendarComponentEvents.ItemClickEvent event) {
        // The cast holds because the calendar is typed to GroupedCalendarItem and its data
        // provider produces only such items.
        GroupedCalendarItem item = (GroupedCalendarItem) event.getCalendarItem();
        gridDataSelector.setItems(item.getEntries());
    }

    public void setLatestDate(LocalDate latestDate) {
        // A null date fails at once with a NullPointerException. Otherwise the end is set to
        // midnight of that day in the client zone.
        Objects.requireNonNull(latestDate);
        calendar.setEndDate(latestDate.atStartOfDay(DateTools.getClientTimeZone()));
    }

    public void showSelector() {
        setModal(true);
        setResizable(false);

        // Clears rows left over from an earlier opening before the window is added to the current
        // UI.
        gridDataSelector.setItems(Collections.emptyList());
        UI.getCurrent().addWindow(this);
    }

    private void moveInterval(int distance) {
        // Both bounds move by the same amount, so the span shifts as a whole. For example, with
        // WEEKS and a distance of -1, both start and end move back seven days.
        ZonedDateTime newStart = calendar.getStartDate().plus(distance, currentButtonUnit);
        ZonedDateTime newEnd = calendar.getEndDate().plus(distance, currentButtonUnit);

        calendar.setStartDate(newStart);
        calendar.setEndDate(newEnd);
    }

    private void selectMeasurement(MeasurementEntry<T> measurement) {
        // Reports the choice to the callback first, then the window removes itself from the
        // current UI.
        callback.measurementSelected(sender, measurement);
        UI.getCurrent().removeWindow(this);
    }

    @Deprecated
    public void updateTimespans(Timespan maxRange, Timespan initialRange) {
        calendar.setStartDate(toZonedDateTime(initialRange.getFrom()));
        calendar.setEndDate(toZonedDateTime(initialRange.getTo()));
    }

    private static ZonedDateTime toZonedDateTime(DateTime dateTime) {
        // Converts through java.util.Date to an instant, then views that instant in the client
        // zone.
        return dateTime.toDate().toInstant().atZone(DateTools.getClientTimeZone());
    }

    private static DateTime toDateTime(ZonedDateTime zonedDateTime) {
        // Multiplying epoch seconds by 1000 drops any sub-second part. The Joda zone is a fixed
        // offset taken from the ZonedDateTime; for example, +02:00 becomes 7200000 ms.
        return new DateTime(zonedDateTime.toInstant().getEpochSecond() * 1000,
                DateTimeZone.forOffsetMillis(zonedDateTime.getOffset().getTotalSeconds() * 1000));
    }

    public void setCalendarSpan(Timespan timespan) {
        // Both bounds are converted into the client zone and become the calendar's visible range.
        calendar.setStartDate(toZonedDateTime(timespan.getFrom()));
        calendar.setEndDate(toZonedDateTime(timespan.getTo()));
    }

    /**
     * Calendar item holding all measurements of one hour. Its caption is passed empty to the base
     * class and is exposed instead through getDateCaptionFormat.
     */
    protected class GroupedCalendarItem extends BasicItem {
        private final String caption;
        private final transient List<MeasurementEntry<T>> entries;

        public GroupedCalendarItem(String caption, String description, ZonedDateTime startDate, ZonedDateTime endDate, List<MeasurementEntry<T>> entries) {
            super("", description, startDate, endDate);
            this.caption = caption;
            this.entries = entries;
        }

        @Override
        public ZonedDateTime getEnd() {
            return super.getEnd();
        }

        @Override
        public ZonedDateTime getStart() {
            return super.getStart();
        }

        public String getDateCaptionFormat() {
            return caption;
        }

        /**
         * Items cannot be moved or resized, only clicked, so the user can open an hour's entries
         * but not drag or stretch the item.
         */
        public boolean isMoveable() {
            return false;
        }

        public boolean isResizeable() {
            return false;
        }

        public boolean isClickable() {
            return true;
        }

        public List<MeasurementEntry<T>> getEntries() {
            return entries;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            MeasurementSelector<T>.GroupedCalendarItem that = (GroupedCalendarItem) o;
            return entries.equals(that.entries);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), entries);
        }
    }
}
