/*
 * Shows, for one year at a time, a heatmap of how many recordings the current asset has on each
 * day, with one column per week and one row per weekday, and lets the user pick a recording from
 * the chart, a combo box, a calendar popup or, if configured, a channel combo. Controller messages
 * call availableRecordingsChanged, which groups recordings by client-zone day into
 * dataPointRMapping, sets the from/to data bounds and redraws through alterYearData. createData
 * fills pointIndexRMapping so a chart click can be mapped back to that day's recordings. It also
 * sets dataAvailable, which configureColorAxis reads afterwards. initGUI must run before any
 * message handler, because it creates the chart, date field and selector they use.
 */
package de.selsavel.server.perspectives.uielements.impl;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartModel;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.ColorAxis;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataLabels;
import com.vaadin.addon.charts.model.DateTimeLabelFormats;
import com.vaadin.addon.charts.model.HeatSeries;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.LayoutDirection;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.PlotOptionsHeatmap;
import com.vaadin.addon.charts.model.SeriesTooltip;
import com.vaadin.addon.charts.model.Stop;
import com.vaadin.addon.charts.model.VerticalAlign;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.data.HasValue;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.datefield.DateResolution;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.InlineDateField;
import com.vaadin.ui.Notification;

import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.Timespan;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.TimelineItemSelected;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChartCallback;
import de.selsavel.server.perspectives.uielements.widgets.MeasurementSelector;
import de.selsavel.server.perspectives.uielements.widgets.types.MeasurementEntry;
import de.selsavel.server.tools.DiagnosisTools;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.viritin.layouts.MVerticalLayout;
import org.vaadin.viritin.util.HtmlElementPropertySetter;

import tools.DateTools;

@Component("selsavelHeatTimeline")
@Scope("prototype")
public class SelsavelHeatTimeline extends AbstractView<SelsavelHeatTimeline.HtViewConfiguration>
						         implements SelsavelChartCallback<RecordingMetaDataEntity>{
	private static final Logger logger = LoggerFactory.getLogger(SelsavelHeatTimeline.class);
	private static final long serialVersionUID = -3684077060453300999L;
	/**
	 * Low end of the color axis and the only color used when the shown year has no recordings.
	 */
	private static final SolidColor NIL_COLOR = new SolidColor("#E5E5E5");
	private static final SolidColor MILD_BLACK = new SolidColor("#222222");
	
	/**
	 * Sorted by day, so firstKey and lastKey give the data bounds and floorKey finds the latest
	 * day with data at or before a given date; values keep the order in which recordings were
	 * added.
	 */
	private final TreeMap<LocalDate, List<RecordingMetaDataEntity>> dataPointRMapping = new TreeMap<>();
	/**
	 * Maps each chart point index, i.e. the position in the array built by createData, to that
	 * day's recordings, or to null for days without any; rebuilt each time a year is drawn.
	 */
	private final Map<Integer, List<RecordingMetaDataEntity>> pointIndexRMapping = new HashMap<>();
	private final ComboBox<ComboRecordingItem> comboRecs = new ComboBox<>();
	private ComboBox<SignalMetaDataEntity> comboChannels;
	private MeasurementSelector<RecordingMetaDataEntity> measurementSelector;
	private Chart timeline;
	private InlineDateField df;
	/**
	 * Replaced as a whole by configure; channelSelectionEnabled is read in initGUI, so configure
	 * must come before initGUI for the channel combo to exist.
	 */
	private HtViewConfiguration config = new HtViewConfiguration();
	/**
	 * First and last day that have recordings; both are set to null when the asset has none, and
	 * the button and year handlers treat a null to as no data.
	 */
	private LocalDate from, to;
	/**
	 * Written by createData for the year just built and read by configureColorAxis.
	 */
	private boolean dataAvailable = false;

	public SelsavelHeatTimeline(final AbstractPerspective parent, final UserInteractionController diagController) {
		super(parent, diagController, "timeline.caption",AbstractUIElement.MaximizeButton.BORDERLESS);
	}
	
	/**
	 * The flag goes into the default configuration object; a later configure call replaces that
	 * object and with it this value.
	 */
	public SelsavelHeatTimeline(final AbstractPerspective parent, final UserInteractionController diagController, boolean autoHide) {
		super(parent, diagController, "timeline.caption",AbstractUIElement.MaximizeButton.BORDERLESS);
		config.autoHide = autoHide;
	}

	@Override
	public void configure(HtViewConfiguration config) {
		this.config = config;
	}
	
	@Override
	public void initGUI() {
		// Everything up to the final availableRecordingsChanged call must exist first, because
		// that call fills the date field, selector, combos and chart.
		timeline = new Chart();
		timeline.setSizeFull();
		
		measurementSelector = new MeasurementSelector<>(this,"timeline.selector.caption", this);
		
		createTimeLineConfig(timeline);
		
		// Starts on the first day of the current year; year resolution means the user only picks a
		// year.
		df = new InlineDateField("", LocalDate.of(Year.now().getValue(), 1, 1));
		df.setResolution(DateResolution.YEAR);
		df.setId("yearselector");
		df.setDescription("timeline.yearselector.caption");
		df.addStyleName("tiny");
		df.addValueChangeListener(l -> yearChanged(l));

		
		MVerticalLayout layout = new MVerticalLayout(timeline)
								 .withMargin(false)
								 .withSpacing(true)
								 .withExpand(timeline, 1f);
	
		setContent(layout);
		
		Button showPopup = new Button();
		showPopup.setId("diagramMeasurementSelector");
		showPopup.setDescription("timeline.selector.caption");
		showPopup.setIcon(VaadinIcons.CALENDAR);
		showPopup.addStyleName("icon-only");
		showPopup.addStyleName("quiet");
		
		Button lastYear = new Button();
		lastYear.setDescription("timeline.lastyear.caption");
		lastYear.setId("lastyearbutton");
		lastYear.setIcon(VaadinIcons.BULLSEYE);
		lastYear.addStyleName("icon-only");
		lastYear.addStyleName("quiet");
	
		comboRecs.setWidth(300.0f, Sizeable.Unit.PIXELS);
		comboRecs.setId("selectRecordings");
		comboRecs.addStyleName("tiny");
		comboRecs.setItemCaptionGenerator(ComboRecordingItem::summary);
		// Programmatic setValue calls, e.g. from updateCurrentRecordingCombo, are ignored here. If
		// the user clears the combo, the previous item is put back, so a user cannot leave it
		// empty.
		comboRecs.addValueChangeListener(l -> {
                                                                                                                if(!l.isUserOriginated()) return;
								                                                                                if(l.getValue() != null) {
								                                                                                    selectRecording(l.getValue().rmde);
								                                                                                }
								                                                                                else {
								                                                                                    comboRecs.setValue(l.getOldValue());
								                                                                                }
								                                                                            });
	
		HtmlElementPropertySetter heps = new HtmlElementPropertySetter(comboRecs);
        heps.setProperty("./input", "autocomplete", "off");
	
        if (config.channelSelectionEnabled) {
            comboChannels = new ComboBox<>();
            comboChannels.setEmptySelectionAllowed(false);
    
            comboChannels.setWidth(150.0f, Sizeable.Unit.PIXELS);
            comboChannels.setId("selectChannel");
            comboChannels.addStyleName("tiny");
            comboChannels.setItemCaptionGenerator(item -> item.formatChannelName());
            // Ignoring non-user events matters because updateChannelsCombo selects the current
            // channel in code. Without this check, each refresh would start an analysis.
            comboChannels.addValueChangeListener(l -> {
                if (! l.isUserOriginated()) {
                    return;
                }
        
                selectChannel(l.getValue());
            });
    
            heps = new HtmlElementPropertySetter(comboChannels);
            heps.setProperty("./input", "autocomplete", "off");
        }
        
		addHeaderElement(showPopup, getComponentCount() -1);
		addHeaderElement(lastYear, getComponentCount() -1);
		addHeaderElement(df, getComponentCount()-1);
		addHeaderElement(comboRecs, getComponentCount()-1);
		if(comboChannels != null)
		    addHeaderElement(comboChannels, getComponentCount()-1);
		
		
		// Uses the last day of the displayed year to find the latest day with data at or before
		// it, falling back to the overall last day, and opens the selector on the Monday-to-Sunday
		// week around that day.
		showPopup.addClickListener(e -> {
																 if (to == null) {
																    showNoDataAlert();
																 }
																 else {
																    LocalDate lastDay = df.getValue().with(TemporalAdjusters.lastDayOfYear());
																    measurementSelector.setLatestDate(latestAvailableData(lastDay));
																    measurementSelector.setCalendarSpan(aWeekOrSo(lastDay));
																    measurementSelector.showSelector();
																 }
															 });

		
		// Jumps to the year of the latest recording; setting df in code does not trigger
		// yearChanged, so the chart is redrawn explicitly.
		lastYear.addClickListener(e -> {
																
																if(to == null) {
																	showNoDataAlert();
																}
																else {
																	df.setValue(to);
																	alterYearData(to.getYear());
																}
															});
		
		timeline.addPointClickListener(e -> timelineItemSelected(e));
		
		// Recordings are regrouped and the chart redrawn whenever the asset, project or set of
		// recordings changes.
		addUiControllerListener(this::availableRecordingsChanged, UserInteractionController.InteractionControlMessage.CurrentAssetChanged,
				UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged,
				UserInteractionController.InteractionControlMessage.CurrentProjectChanged);
		addUiControllerListener(this::currentRecordingChanged, UserInteractionController.InteractionControlMessage.CurrentRecordingChanged);
		addUiControllerListener(this::updateChannelsCombo, UserInteractionController.InteractionControlMessage.AvailableChannelsChanged,
				UserInteractionController.InteractionControlMessage.CurrentChannelChanged);
		addUiControllerListener(this::analysisStarted, UserInteractionController.InteractionControlMessage.AnalysisInitialized);
		addUiControllerListener(this::analysisDone, UserInteractionController.InteractionControlMessage.AnalysisFailedNoData,
				UserInteractionController.InteractionControlMessage.AnalysisFailedWithException,
				UserInteractionController.InteractionControlMessage.AnalysisCompleted);
			
		// Initial fill; the handler does not use its message argument, so null is passed.
		availableRecordingsChanged(null);
	}

    private void selectChannel(SignalMetaDataEntity value) {
        // Throws NullPointerException for a null value; the channel combo disallows empty
        // selection, so a user selection always carries a channel.
        Objects.requireNonNull(value);
        uiController.selectChannel(value);
        DiagnosisTools.startCheckedAnalysis(uiController, false);
    }
    
    private void analysisStarted(UserInteractionController.InteractionControlMessage msg) {
        // The view is disabled while an analysis runs and enabled again once it completes or fails
        // for any reason.
        setEnabled(false);
    }
    
    private void analysisDone(UserInteractionController.InteractionControlMessage msg) {
        setEnabled(true);
    }
    
	/** interface SelsavelChartCallback implementation -----------------------------------------*/
	@Override
	public Collection<MeasurementEntry<RecordingMetaDataEntity>> getMeasurementsBetween(Object source, Timespan span) {
		// Both ends are inclusive at day level. Example: a span from the 1st to the 7th of a month
		// returns the recordings of all seven days, in day order and, within a day, in the order
		// they were grouped.
		NavigableMap<LocalDate, List<RecordingMetaDataEntity>> subMap = dataPointRMapping.subMap(span.fromToLocalDate(), true, span.toToLocalDate(), true);
		Collection<MeasurementEntry<RecordingMetaDataEntity>> mesurements = new ArrayList<>();
		subMap.values().forEach(list -> mesurements.addAll(list.stream()
																.map(ld -> new MeasurementEntry<>(ld.getRecordingDate(),ld.getName(),ld))
																.collect(Collectors.toList())));
			
		return mesurements;
	}
	
	private void showNoDataAlert() {
		Notify.info(text("timeline.info.nodata"),null);
	}

	@Override
	public void measurementSelected(Object source, MeasurementEntry<RecordingMetaDataEntity> measurement) {
		// A null measurement is ignored.
		if(measurement != null) {
			selectRecording(measurement.getPayload());
		}
	}

	@Override
	public void measurementsSelected(Object source, Timespan selected) {}
	
	@Override
	public void measurementsNavigated(Object source, long navigated) {}
	
	@Override
	public void dataPointClicked(Object source, String seriesID, int pointIndex, GenericDataPoint<?, ? extends Number> dataPoint) {}

	/* component widgets logic - -----------------------------------------------------------*/
	private void updateCurrentRecordingCombo() {
		Optional<RecordingMetaDataEntity> optRec = uiController.getCurrentUserRecording();
		// The current recording is only shown if it belongs to the current asset; otherwise the
		// combo is cleared. The year field is set in code, which yearChanged ignores, so the year
		// is redrawn here directly.
		if(optRec.isPresent() && uiController.getCurrentAsset().isPresent() && uiController.getCurrentAsset().get().equals(optRec.get().getAsset())) {
			RecordingMetaDataEntity rmde = optRec.get();
			LocalDate day = toLocalDate(rmde.getRecordingDate());
			comboRecs.setValue(new ComboRecordingItem(rmde));
			df.setValue(day);
			alterYearData(day.getYear());
		}
		else {
			comboRecs.clear();
		}
	}
	
	private void selectRecording(RecordingMetaDataEntity entity) {
		// The controller's IllegalStateException is reported as a running analysis; in that case
		// no TimelineItemSelected event is posted.
		try {
			uiController.selectRecording(entity);
			BusProvider.get().post(new TimelineItemSelected());
		}
		catch(IllegalStateException ex) {
			logger.warn("Analysis still running?",ex);
			Notification.show(text("timeline.warn.analysisrunning"), Notification.Type.WARNING_MESSAGE);
			
		}
	}

	private void currentRecordingChanged(UserInteractionController.InteractionControlMessage msg) {
		updateCurrentRecordingCombo();
		updateChannelsCombo();
	}
	
	private void updateChannelsCombo(final UserInteractionController.InteractionControlMessage interactionControlMessage) {
		updateChannelsCombo();
	}
	
	private void updateChannelsCombo() {
		if (comboChannels == null) {
			return;
		}
		
		// Cleared before new items are set so no selection from the old channel list survives.
		comboChannels.clear();
		
		List<SignalMetaDataEntity> channels = uiController.getAvailableChannels();
		comboChannels.setItems(channels);
		
		// The combo stays cleared while the current channel is not among the channels.
		if (channels.contains(uiController.getCurrentChannelMeta())) {
			comboChannels.setSelectedItem(uiController.getCurrentChannelMeta());
		}
	}
	
	public static boolean filterRecordingItemByCaption(String itemCaption, String filterText, Collection<ComboRecordingItem> comboItems) {
		// Filter words are split on single spaces and matched case-insensitively against
		// description, name and caption of the item shown with this caption. A null or empty filter
		// accepts every item.
		if(filterText != null && !filterText.isEmpty()) {
			final String[] spl = filterText.toLowerCase().split(" ");
			// Only the item whose summary equals the caption is checked; if none has that caption,
			// the result is false. One matching word is enough. Example: filter "pump test"
			// accepts an item whose name contains "pump", even if "test" appears nowhere.
			// Consecutive spaces produce empty words, and those match every item.
			return comboItems.stream().filter(item -> itemCaption.equals(item.summary())).anyMatch(item -> {
				for (String f : spl) {
					if(item.rmde.getDescription() != null &&
					   item.rmde.getDescription().toLowerCase().contains(f)) {
						return true;
					}
					if(item.rmde.getName() != null &&
					   item.rmde.getName().toLowerCase().contains(f)) {
						return true;
					}
					if(itemCaption.toLowerCase().contains(f)) {
						return true;
					}
				}
				return false;
			});
		}
		else {
			return true;
		}
	}
	
	protected void availableRecordingsChanged(UserInteractionController.InteractionControlMessage msg) {
		// Combo items are refreshed before the map, so the combo reflects the asset's recordings
		// even when the view is hidden.
		updateComboItems();
		
		Collection<RecordingMetaDataEntity> coll = uiController.getAssetRecordings();
		dataPointRMapping.clear();
		
		// With at most one recording and autoHide on, the view is hidden, the map stays empty and
		// the chart is not redrawn.
		if((coll.size() <= 1) && config.autoHide) {
			setVisible(false);
		}
		else {
			setVisible(true);
			
			for (RecordingMetaDataEntity rmde : coll) {
				// clustering on a day level
				LocalDate day = toLocalDate(rmde.getRecordingDate());
				List<RecordingMetaDataEntity> recordings = dataPointRMapping.get(day);
				if(recordings == null) {
					recordings = new ArrayList<>();
					dataPointRMapping.put(day, recordings);
				}
				recordings.add(rmde);
			 }
			LocalDate lastKey = null;
			// Without recordings, the current year is shown empty and both bounds become null.
			if(dataPointRMapping.isEmpty()) {
				lastKey = Year.now().atDay(1);
				from = null;
				to = null;
			}
			else {	
				LocalDate firstKey = dataPointRMapping.firstKey();
				lastKey = dataPointRMapping.lastKey();
				from = firstKey;
				to = lastKey;
				// The selector span runs from the start of the first data day to the last instant
				// of the last data day, in the client time zone.
				Date f = fromLocalDateTime(from.atStartOfDay());
				Date t = fromLocalDateTime(to.atTime(LocalTime.MAX));
				measurementSelector.updateTimespans(new Timespan(f,t), new Timespan(f,t));
			}
			df.setValue(lastKey);
			alterYearData(lastKey.getYear());
		}
		updateCurrentRecordingCombo();
		updateChannelsCombo();
		// Runs after the combos are updated, so the recording it selects replaces a current
		// recording that belongs to another asset.
		autoSelectLatestRecording();
	}
	
	protected int updateComboItems() {
		// The filter closure keeps this unsorted list, while the combo shows a copy sorted by
		// recording id; the method returns the item count.
		List<ComboRecordingItem> comboItems = uiController.streamAssetRecordings()
				 										  .map(recording -> new ComboRecordingItem(recording))
				 										  .collect(Collectors.toList());
		comboRecs.setItems(
				(itemCaption, filterText) -> filterRecordingItemByCaption(itemCaption, filterText, comboItems)
				, comboItems.stream().sorted().collect(Collectors.toList()));
		return comboItems.size();
	}
	
	
	 protected void autoSelectLatestRecording() {
		// Selects the asset's latest recording only when an asset is set and there is either no
		// current recording or one from another asset.
		if(uiController.getCurrentAsset().isPresent() && (!uiController.getCurrentUserRecording().isPresent() ||
				!uiController.getCurrentUserRecording().get().getAsset().equals(uiController.getCurrentAsset().get()))) {
			Optional<RecordingMetaDataEntity> optLatest = uiController.getLatestAssetRecording();
			if(optLatest.isPresent()) {
				selectRecording(optLatest.get());
			}
		}
	}

	private void yearChanged(HasValue.ValueChangeEvent<LocalDate> l) {
		if(!l.isUserOriginated()) return;
		if(to == null) {
			df.setValue(l.getOldValue());
			showNoDataAlert();
			return;
		}
		// Years outside the data bounds are rejected and the old value restored. Example: with
		// data from one year to two years later, picking the year after the last one snaps back.
		if(l.getValue().getYear() > to.getYear() || l.getValue().getYear() < from.getYear()) {
			df.setValue(l.getOldValue());
			Notify.info(text("timeline.info.outofbounds"),null);
			return;
		}
		
		alterYearData(l.getValue().getYear());
	}

	/* Chart logic -------------------------------------------------------------------------*/
	private void alterYearData(int isoYear) {
		// The data must be built before the color axis is configured, because createData sets
		// dataAvailable.
		HeatSeries ds = createHeatSeries(isoYear);
		ds.setData(createData(isoYear));
		
		Configuration config = timeline.getConfiguration();
		config.setSeries(ds);
		configureColorAxis(config);
		timeline.drawChart(config);
	}
	
	private void timelineItemSelected(PointClickEvent e) {
		// The point index matches the index used in createData; days without recordings map to
		// null and are ignored.
		List<RecordingMetaDataEntity> list = pointIndexRMapping.get(e.getPointIndex());
		
		if((list != null) && !list.isEmpty()){ 
			if(list.size() == 1) {
				selectRecording(list.get(0));
			}
			else {
				// open selector
				Timestamp recordingDate = list.get(list.size()-1).getRecordingDate();
				LocalDate ld = toLocalDate(recordingDate);
				measurementSelector.setLatestDate(ld);
				measurementSelector.setCalendarSpan(fullDay(ld));
				measurementSelector.showSelector();
			}
		}
	}
	
	private Number[][] createData(int year) {
		// Each point is {x, y, count}. x is the UTC midnight of the first day of the point's week
		// column, y is 7 minus the ISO weekday (Monday 6, Sunday 0), and count is that day's
		// recording count.
		pointIndexRMapping.clear();
		
		// data[][] { xValue, yValue, recordingsAmount}
		LocalDate currDate = LocalDate.ofYearDay(year, 1);
		LocalDate xDate = currDate;
		
		// week number of the default locale's week-based year; the first week may cover days of the previous year
		WeekFields weekFields = WeekFields.of(Locale.getDefault());
		int currWeek = currDate.get(weekFields.weekOfWeekBasedYear());
		
		// pad the beginning and the end to full weeks
		int daysToFirstMonday = currDate.getDayOfWeek().getValue() - 1;
		int daysToLastSunday = 7 - currDate.with(TemporalAdjusters.lastDayOfYear()).getDayOfWeek().getValue();
		
		if(daysToFirstMonday > 0) {
			currDate = currDate.minusDays(daysToFirstMonday);
			xDate = currDate;
			currWeek = currDate.get(weekFields.weekOfWeekBasedYear());
		}
	
		// the total amount of days used
		int days = daysToFirstMonday + Year.of(year).length() + daysToLastSunday;
		Number[][] data = new Number[days][];
	
		dataAvailable = false;
		for (int i = 0; i < days; i++) {
	
			int weekOfDate = currDate.get(weekFields.weekOfWeekBasedYear());
			DayOfWeek dow = currDate.getDayOfWeek();
	
			// A new column starts whenever the default locale's week number changes, and all
			// following days share that column's x value.
			if (weekOfDate != currWeek) {
				currWeek = weekOfDate;
				xDate = currDate;
			}
			
			int amount = dataPointRMapping.containsKey(currDate) ? dataPointRMapping.get(currDate).size() : 0;
			if(amount > 0) dataAvailable = true;
			
			data[i] = new Number[] { timeInMillis(xDate), 7 - dow.getValue(), amount};
			
			// Null is stored for empty days, matching the null check in timelineItemSelected.
			pointIndexRMapping.put(i,dataPointRMapping.get(currDate));
			
			currDate = currDate.plusDays(1);
		}
		return data;
	}
	
	private HeatSeries createHeatSeries(int isoYear) {
		HeatSeries hs = new HeatSeries();
		hs.setPlotOptions(createPlotOptions(isoYear));
		return hs;
	}
	
	private PlotOptionsHeatmap createPlotOptions(int isoYear) {
	    PlotOptionsHeatmap plotOptionsHeatmap = new PlotOptionsHeatmap();
	    plotOptionsHeatmap.setBorderColor(SolidColor.WHITE);
	    plotOptionsHeatmap.setBorderWidth(3);

	    plotOptionsHeatmap.setDataLabels(new DataLabels());
	    plotOptionsHeatmap.getDataLabels().setEnabled(false);
	    
	    // One week
	    plotOptionsHeatmap.setColsize(1000d * 60 * 60 * 24 * 7);

	    SeriesTooltip tooltip = new SeriesTooltip();
	    tooltip.setHeaderFormat("");
	    
	    // The tooltip script derives a day from the column's x and the row's y by shifting to a
	    // week start and adding 6 minus y days, then prints it with the client date pattern and
	    // the recording count.
	    tooltip.setPointFormatter("function() { var year=" + isoYear + ";"+
	    						  "var simple = new Date(this.x);var dow = simple.getDay();var ISOweekStart = simple;" +
	    						  "if (dow <= 4) {  ISOweekStart.setDate(simple.getDate() - simple.getDay() + 1);}else " +
	    						  "{  ISOweekStart.setDate(simple.getDate() + 8 - simple.getDay());}ISOweekStart.setDate(ISOweekStart.getDate() + (6 - this.y));" +
	    						  "return Highcharts.dateFormat('"+ DateTools.toHighcharts(DateTools.getDatePattern()) + "', ISOweekStart) + '<br/>"+ 
	    								  Localizer.text("timeline.selector.recordings") + ": <b>' + this.value + '</b>';}"); 
 
	    plotOptionsHeatmap.setTooltip(tooltip);
	    
	    return plotOptionsHeatmap;
	}
	
	private Configuration createTimeLineConfig(Chart timeline) {
	   
		// Sets up title, axes and legend once; the series is only added later by alterYearData.
		Configuration config = timeline.getConfiguration();

		setMainProperties(config);
		configureAxes(config);
		configureLegend(config);

		return config;
	}

	private void setMainProperties(Configuration config) {
	    // Prepare graph
	    config.setTitle("");
	    ChartModel model = config.getChart();
	    model.setType(ChartType.HEATMAP);
	    model.setMarginTop(40);
	    model.setMarginBottom(40);
	}
	
	private void configureAxes(Configuration config) {
		configureXaxis(config);
		configureYaxis(config);
		configureColorAxis(config);
	}

	private Date fromLocalDateTime(LocalDateTime date) {
		// Turns a local date-time into an instant using the client time zone, matching how
		// recordings are grouped into days.
		return Date.from(date.atZone(TimeZone.getTimeZone(DateTools.getClientTimeZone()).toZoneId()).toInstant());
	}
	
	private LocalDate toLocalDate(Date date) {
		return toLocalDateTime(date).toLocalDate();
	}
	private LocalDateTime toLocalDateTime(Date date) {
		// Uses the client time zone, whereas chart x values use UTC midnights, so a day's key and
		// its column position do not depend on the server zone.
		return (date.toInstant()).atZone(TimeZone.getTimeZone(DateTools.getClientTimeZone()).toZoneId()).toLocalDateTime();
	}

	private void configureXaxis(Configuration config) {
		XAxis xAxis = config.getxAxis();
		xAxis.setType(AxisType.DATETIME);
		xAxis.getLabels().setY(-335);
		
		DateTimeLabelFormats labels = xAxis.getDateTimeLabelFormats();
		// Every tick level uses the month abbreviation, so labels always name months whatever
		// spacing the chart chooses.
		labels.setDay("%b");
		labels.setWeek("%b");
		labels.setMonth("%b");
		labels.setYear("%b");
	}
	
	private void configureYaxis(Configuration config) {
		YAxis yAxis = config.getyAxis();
		yAxis.setTitle("");
		// Index 0 is Sunday and index 6 is Monday, matching y = 7 minus the ISO weekday in
		// createData.
		yAxis.setCategories(new String[] { "Su", "Sa", "Fr", "Th", "We", "Tu", "Mo" });
		// Only every third weekday label is shown.
		yAxis.setTickInterval(3);
		yAxis.setHeight("50%");
	}
	
	private void configureColorAxis(Configuration config) {
		ColorAxis cAxis = config.getColorAxis();
		cAxis.setMin(0);
		// With data, the color scale runs through gray stops to MILD_BLACK for the highest count;
		// without data, the whole scale is NIL_COLOR, so an empty year looks uniform.
		if(dataAvailable) {
			cAxis.setMinColor(NIL_COLOR);
			cAxis.setMaxColor(SolidColor.DARKGRAY);
			cAxis.setStops(new Stop(0, NIL_COLOR), new Stop((float).33,SolidColor.LIGHTGRAY), new Stop((float).66, SolidColor.DARKGRAY),new Stop(1, MILD_BLACK));

		}
		else {
			cAxis.setMinColor(NIL_COLOR);
			cAxis.setMaxColor(NIL_COLOR);
			cAxis.setStops(new Stop(0, NIL_COLOR), new Stop((float).90, NIL_COLOR));
		}
	}
	
	private void configureLegend(Configuration config) {
		Legend legend = config.getLegend();
		legend.setLayout(LayoutDirection.VERTICAL);
		legend.setAlign(HorizontalAlign.RIGHT);
		legend.setMargin(0);
		legend.setVerticalAlign(VerticalAlign.TOP);
		legend.setY(25);
		legend.setSymbolHeight(150);
	}

	private long timeInMillis(LocalDate date) {
		// UTC midnight, so a date always maps to the same millisecond value whatever the client or
		// server zone.
		return date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	@Override
	public Class<HtViewConfiguration> getConfigurationClass() {
		return HtViewConfiguration.class;
	}
		
	private Timespan fullDay(LocalDate around) {
		// From the start of the day to its last nanosecond in the client time zone, so every
		// recording of that day falls inside.
		return new Timespan(fromLocalDateTime(around.atStartOfDay()),fromLocalDateTime(around.atTime(LocalTime.MAX)));
	}
	
	/** returns the week around the latest data day at or before the given date, 
	 *  or the whole data span if there is none. 
	 */
	private Timespan aWeekOrSo(LocalDate around) {
		LocalDate floorKey = dataPointRMapping.floorKey(around);
		LocalDate f,t;
		if(floorKey == null) {
			f = from;
			t = to;
		}
		else {
			// Moves within the ISO week. Example: a Wednesday gives the Monday two days earlier
			// and the Sunday four days later; the span ends at that Sunday's midnight, as does the
			// fallback span at the last data day.
			f = floorKey.with(DayOfWeek.MONDAY);
			t = floorKey.with(DayOfWeek.SUNDAY);
		}
		return new Timespan(fromLocalDateTime(f.atStartOfDay()),fromLocalDateTime(t.atStartOfDay()));
	}
	
	private LocalDate latestAvailableData(LocalDate lastDay) {
		// Falls back to the last data day when no data day lies at or before the given day, i.e.
		// when the shown year is before all data.
		LocalDate floorKey = dataPointRMapping.floorKey(lastDay);
		if(floorKey == null) {
			floorKey = to;
		}
		return floorKey;
	}

	public ComboBox<ComboRecordingItem> getComboRecs() {
		return comboRecs;
	}

	/**
	 * autoHide can be set through the fluent setter; channelSelectionEnabled has no setter here
	 * and defaults to false.
	 */
	public static class HtViewConfiguration implements ViewConfiguration {
		boolean autoHide;
		boolean channelSelectionEnabled = false;

		public HtViewConfiguration setAutoHide(boolean autoHide) {
			this.autoHide = autoHide;
			return this;
		}
	}

	private class ComboRecordingItem implements Comparable<ComboRecordingItem>{
		final RecordingMetaDataEntity rmde;
		
		/**
		 * Equality and hash use the wrapped recording, so a new item for the same recording
		 * matches the combo's existing item in updateCurrentRecordingCombo.
		 */
		public int hashCode() {
			return rmde.hashCode();
		};
		
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj == null) return false;
			if(getClass() != obj.getClass()) return false;
			ComboRecordingItem other = (ComboRecordingItem) obj;
			return rmde.equals(other.rmde);
		};
		
		public ComboRecordingItem(RecordingMetaDataEntity rmde) {
			this.rmde = rmde;
		}
		
		public String summary() {
			// Also serves as the filter's lookup key. Descriptions over 20 characters are cut to
			// 17 plus "...": a 25-character one becomes 20 characters, while one of exactly 20
			// stays whole.
			String result = DateTools.formatClientShortDateTime(rmde.getRecordingDateTime());
			if(rmde.getName() != null) {
				result += " " + rmde.getName();
			}
			if(rmde.getDescription() != null) {
				String descr = rmde.getDescription();
				if(descr.length() > 20) {
					descr = descr.substring(0, 17) + "...";
				}
				result += " (" + descr + ")";
			}
			return result;
		}

		@Override
		public int compareTo(ComboRecordingItem o) {
			
			// Combo entries are ordered by recording id, not by recording date.
			return Long.compare(rmde.getId(), o.rmde.getId());
		}
	}
}
