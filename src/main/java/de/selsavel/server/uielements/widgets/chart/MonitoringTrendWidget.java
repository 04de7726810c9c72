/*
 * Abstract Vaadin view that plots one KPI assignment of the current asset as a trend: a navigator
 * strip covering the whole history, plus a detail chart over a selected time window. initGUI
 * checks that daoClass is set, registers controller listeners and loads the first assignment of
 * the current asset; onInitWidget then resets the window state and hands over to the subclass's
 * rebuildWidget. generateKpiTrendChart loads the navigator data, derives the detail window from
 * the aggregation panel and snaps it to known timestamps with normalizeExtremes.
 * collectAllDataForKpiAndAddToSeries then builds fresh series, lets subclass hooks fill them, adds
 * threshold lines, y extremes and zones, and hands everything to the chart. The window fields,
 * timestamp sets and y extremes are shared state written by one step and read by the next. All x
 * values are "user timezone" instants: wall-clock time in the client zone, encoded as if it were
 * UTC.
 */
package de.selsavel.server.uielements.widgets.chart;

import com.vaadin.addon.charts.model.AbstractSeriesItem;
import com.vaadin.addon.charts.model.DashStyle;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.LegendTitle;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.MarkerSymbolEnum;
import com.vaadin.addon.charts.model.PlotLine;
import com.vaadin.addon.charts.model.PlotOptionsArearange;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.PlotOptionsScatter;
import com.vaadin.addon.charts.model.RangeSeries;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.StepType;
import com.vaadin.addon.charts.model.style.FontWeight;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.annotations.JavaScript;
import com.vaadin.annotations.StyleSheet;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.connect.event.AggregateKpiValueSetMessage;
import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.format.KpiDisplayFormatter;
import de.selsavel.server.data.format.KpiDisplayHelper;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.AbstractAggregateKpiDao;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiZonesEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.ZoneRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.version.AbstractVersionableEntity;
import de.selsavel.server.data.mass.jpa.repositories.KpiToAssetAssignmentRepository;
import de.selsavel.server.data.services.AbstractAggregateValueService;
import de.selsavel.server.data.services.CharacteristicsService;
import de.selsavel.server.data.services.ChartAggregationService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringAggregationPanel;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.uielements.components.InfoPanel;
import de.selsavel.server.uielements.components.NavigableTrendComponent;
import de.selsavel.server.uielements.components.NavigableTrendComponent.CurrentXAxisExtremes;
import de.selsavel.server.uielements.widgets.attributes.AggregationInterval;
import de.selsavel.server.uielements.widgets.attributes.AggregationResolution;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyUnit;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import tools.DateTools;

/**
 * Chart with navigator and detail view.
 */
@Component("monitoringTrendWidget")
@Scope("prototype")
@StyleSheet("monitoringTrend.css")
@JavaScript("monitoringTrend.js")
public abstract class MonitoringTrendWidget extends AbstractView<MonitoringTrendWidget.ChartConfiguration> {

    private static final long serialVersionUID = 8234577319804368062L;

    private static final Logger logger = LoggerFactory.getLogger(MonitoringTrendWidget.class);

    /**
     * Point budget passed to the chart aggregation service, which picks a navigator resolution
     * that covers the whole history with about this many points; getMaxPoints also exposes it.
     */
    public static final long MAX_POINTS = 2000;

    /**
     * Ids of the series built by generateChartSeries. Every lookup by id throws
     * IllegalStateException when a series is missing, so the ids here, in SERIES_VISIBILITY and in
     * generateChartSeries must stay in step.
     */
    public static final String SERIES_RANGE = "range";
    public static final String SERIES_MIN = "min";
    public static final String SERIES_MAX = "max";
    public static final String SERIES_AVG = "avg";
    /**
     * Id of the scatter series that carries warning and error markers over the data.
     */
    public static final String SERIES_MARKERS = "markers";
    /**
     * Ids of the two step lines that trace the warning and alarm thresholds of each ranges version
     * over time.
     */
    public static final String SERIES_THRESHOLD_WARN = "thresh-warn";
    public static final String SERIES_THRESHOLD_ERROR = "thresh-error";


    /**
     * PNG image embedded as a data URI, so it can act as a marker symbol without a separate
     * resource.
     */
    public static final String WARNING_SYMBOL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAMAAAC6V+0/AAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6JgAAgIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAAkFBMVEUAAAD/1Sv/yzT/zDP/xDv/zDP/zTL/zTL/zDP/zTL//wD/zDP/zDP//wD/zDP/zTL/zDP/zDP/yDf/zDP/zDP/yzX/zDP/zDP/zzD/zDP/zDP/zDP/qlX/zDP/zDP/v0D/zDP/0i3/zDP/zDP/yTb/zDP/zTL/zDP/zDP/yzT/zTL/zDP/zDP/zDP/zDP///+sVpFYAAAALnRSTlMADJmaDZ+iOP49AcjNAl9g5egOhoci9/klrkFGA9HVBGoR6+0TkSn6+yys7nl3pVoo3QAAAAFiS0dELyPUIBEAAAAHdElNRQfjCAkBHyGRjbMwAAAAg0lEQVQY033R1xKCQAxA0dix94IVV7Gg3v//PBFYIazjfcuZyeQhIv+qVGt1BxvQLFvLA6+trdMlrtdXOCBpqK6MQATGkwJOSZFZbvOFxeXqiz4W8a2tyZFNattdEfeHBANUwceORuPpHGOYDdk6hCKXaxlvd4lwiuThopGncez18wtv9ogi18vCefEAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTktMDgtMDlUMDE6MzE6MzMrMDA6MDAUGceQAAAAJXRFWHRkYXRlOm1vZGlmeQAyMDE5LTA4LTA5VDAxOjMxOjMzKzAwOjAwZUR/LAAAAABJRU5ErkJggg==";
    /**
     * WebP image embedded as a data URI, the counterpart of WARNING_SYMBOL for errors.
     */
    public static final String ERROR_SYMBOL = "data:image/webp;base64,UklGRgABAABXRUJQVlA4TPQAAAAvE8AEEHehGJIkKedQGIzxR9vY12gwaiPJkTfiWv4w7nkE8l0rattI8hwUBsbwh7ba1zCObTtJviXBdaXtUBBtUCd7dwkoAYDdNqq38mzJIhISwvG70ZyDKOEiACIAKFwRivucVbghEAUEDEYGAgLgAAEAEEAMIdr4Y4svxuhx99f/n79/x+tmn2PW/HAYSbZp7eO3bc33+z///K4ziOj/BChp8519wqYwD6pvcGsFZCuAde7Xxdrzau4gwe7tM8LG2ON5cp1L1xIXS0cHH9qW/8Zv+zP6BPYlFfuQw0uaYJdsTFRdwq6PBREXxxj74T5sP1BU";

    /**
     * Zone fill colours: each has 0.20 alpha, so the data lines stay readable through the bands.
     */
    private static final SolidColor LIGHT_BLUE = new SolidColor(68, 170, 218, 0.20);
    private static final SolidColor LIGHT_GREEN = new SolidColor(0, 166, 90, 0.20);
    private static final SolidColor LIGHT_YELLOW = new SolidColor(243, 156, 18, 0.20);
    private static final SolidColor LIGHT_RED = new SolidColor(221, 75, 57, 0.20);

    /**
     * Maps each zone series id to its fill. generateChartSeries and extractZoneSeries both walk
     * this map, and addZonesStepLine draws the j-th zone value onto the j-th key in iteration
     * order, so the map's key order decides which colour each zone gets.
     */
    public static final Map<String, SolidColor> SERIES_ZONE_COLORS;

    /**
     * Id of a data-less range series whose only job is its legend entry, which toggles all four
     * zone series together.
     */
    public static final String SERIES_DUMMY_ZONES = "dummyZones";

    static {
        // Filled once in a static block; the keys double as series ids and names.
        SERIES_ZONE_COLORS = new HashMap<>();
        SERIES_ZONE_COLORS.put("A", LIGHT_BLUE);
        SERIES_ZONE_COLORS.put("B", LIGHT_GREEN);
        SERIES_ZONE_COLORS.put("C", LIGHT_YELLOW);
        SERIES_ZONE_COLORS.put("D", LIGHT_RED);
    }

    /**
     * Injected per widget instance, because the component has prototype scope; it reads oldest,
     * newest and interval-aggregated values.
     */
    @Autowired
    private AbstractAggregateValueService aggregateService;

    /**
     * Used to reload assignments by id. An unknown id throws IllegalArgumentException.
     */
    @Autowired
    private KpiToAssetAssignmentRepository assignmentRepository;

    /**
     * Static, so one map serves every widget instance. It holds the initial visibility that
     * generateChartSeries reads each time it builds series.
     */
    protected static Map<String, Boolean> SERIES_VISIBILITY = new HashMap<>();

    /**
     * Component id given to the chart so stylesheet and script can address it.
     */
    protected static final String MONITORING_TREND_WIDGET_TRENDCHART_ID = "monitoringTrendWidget.trendchart.id";

    /**
     * KPI assignment being plotted. When it is null, generateKpiTrendChart and updateChart return
     * early and getKpiToDisplay is empty.
     */
    protected transient KpiToAssetAssignmentEntity currentKpiAssignment;

    /**
     * Must be set before initGUI runs, which otherwise throws. collectAllNavigatorDataForKpi opens
     * this DAO type to build the aggregation service.
     */
    protected Class<? extends AbstractAggregateKpiDao> daoClass = null;

    /**
     * Bounds of the detail window. The navigator selection and the calculateDetailChartExtremes
     * paths store the end one millisecond past the snapped maximum. After data is loaded, both
     * bounds are overwritten with the end times of the first and last loaded aggregate.
     */
    protected OffsetDateTime firstDateTimeInDetailChart = null;
    protected OffsetDateTime lastDateTimeInDetailChart = null;

    /**
     * Null means nothing can be plotted: no asset, no assignment, or no navigator data. Callers
     * check for null before using it.
     */
    @Transient
    protected NavigableTrendComponent chart = null;

    /**
     * Sorted user-timezone instants that selections snap to. The navigator set holds the end time
     * of each non-null navigator point, plus the first interval's start when the resolution is
     * coarser than the highest available. The detail set holds the end time of each detail item
     * that addDataElement accepted as valid.
     */
    protected TreeSet<Instant> navigatorTimeStamps;
    protected TreeSet<Instant> detailTimeStamps;

    /**
     * Set in createDisplayFormatter during initGUI; falls back to KpiDisplayHelper.
     */
    private KpiDisplayFormatter displayFormatter;

    protected InfoPanel infoPanel;

    protected MonitoringAggregationPanel aggregationPanel;

    /**
     * Last applied detail window in user-timezone epoch millis. navigatorIntervalSelected compares
     * a new selection against it to decide whether to snap to detail or navigator timestamps; null
     * forces navigator snapping.
     */
    private CurrentXAxisExtremes currentExtremes;

    /**
     * Written by recalculateYAxisExtremes. addZonesStepLine uses them to close open zone bounds,
     * and chart.setSeries uses them as axis limits, so they must be computed before both.
     */
    protected double yAxisMaxValue;
    protected double yAxisMinValue;

    static {
        // Start-up visibility: average, markers, range and both thresholds are shown, while min,
        // max and the zone bands are hidden.
        SERIES_VISIBILITY.put(SERIES_AVG, true);
        SERIES_VISIBILITY.put(SERIES_MIN, false);
        SERIES_VISIBILITY.put(SERIES_MAX, false);
        SERIES_VISIBILITY.put(SERIES_MARKERS, true);
        SERIES_VISIBILITY.put(SERIES_RANGE, true);
        SERIES_VISIBILITY.put(SERIES_THRESHOLD_WARN, true);
        SERIES_VISIBILITY.put(SERIES_THRESHOLD_ERROR, true);
        SERIES_VISIBILITY.put(SERIES_DUMMY_ZONES, false);
    }

    public MonitoringTrendWidget(AbstractPerspective parent,
                                 UserInteractionController diagController) {
        // Caption key for the widget header; no maximize button is offered.
        super(parent, diagController, "widget.caption.monitoringtrend", AbstractUIElement.MaximizeButton.NOT_SHOWN);
    }

    @Override
    protected void initGUI(MenuBar.MenuItem menuParent) {
        // Fails fast, before any UI is built, because the navigator query depends on daoClass.
        if (daoClass == null)
            throw new IllegalStateException("KPIdao class not set! It must be set before this method is called!");

        super.initGUI(menuParent);

        // Header button that toggles the collapse-panels style name on the whole widget; the arrow
        // icon points up while expanded and down while collapsed.
        String collapseStyle = "collapse-panels";
        Button panelCollapseButton = new Button(VaadinIcons.ARROW_UP);
        panelCollapseButton.addClickListener(event -> {
            // getStyleName returns a space-separated string, so this is a substring test on the
            // style list.
            if (getStyleName().contains(collapseStyle)){
                removeStyleName(collapseStyle);
                panelCollapseButton.setIcon(VaadinIcons.ARROW_UP);
            }
            else{
                addStyleName(collapseStyle);
                panelCollapseButton.setIcon(VaadinIcons.ARROW_DOWN);
            }
        });
        panelCollapseButton.addStyleNames("borderless", "icon-only");
        addHeaderElement(panelCollapseButton, 1);

        // The aggregation panel must exist before onAssetChanged at the end of this method,
        // because onInitWidget and the chart build dereference it.
        setAggregationPanel();

        // Reads configuration, so configure must have run before initGUI for a configured
        // formatter class to take effect.
        createDisplayFormatter();

        setSizeFull();

        // An asset change reloads from that asset's first assignment, while recording changes only
        // rebuild. KPI value messages are handled inside uiAccess so that chart updates run in the
        // UI access context.
        addControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, interactionControlMessage -> onAssetChanged());
        addControllerListener(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged, interactionControlMessage -> rebuildWidget());
        addControllerListener(UserInteractionController.InteractionControlMessage.CurrentRecordingChanged, interactionControlMessage -> rebuildWidget());
        addExtendedControllerListener(AggregateKpiValueSetMessage.class, UserInteractionController.InteractionControlMessage.KpiValueChanged, message -> {uiAccess(() -> onNewDataFromAcquisitionTool(message));});
        // Initial load for whatever asset is already selected.
        onAssetChanged();
    }

    /**
     * Uses the first assignment of the current asset; for measurement locations that is the newest
     * version, since getAssetAssignments sorts those by version start descending. With no asset or
     * no assignments, null is passed on, and the chart then stays empty.
     */
    private void onAssetChanged(){
        onInitWidget(uiController.getCurrentAsset().flatMap(assetEntity -> getAssetAssignments(assetEntity).stream().findFirst()).orElse(null));
    }

    /**
     * Puts the widget back to an unzoomed state before switching KPI. Clearing the window fields
     * and currentExtremes makes the next build derive its window from the panel again, rather than
     * from a stale selection.
     */
    protected void onInitWidget(KpiToAssetAssignmentEntity assignmentEntity){
        uiAccess(() ->{
            getAggregationPanel().reset();

            if (chart != null)
                chart.resetZoom();
        });
        firstDateTimeInDetailChart = null;
        lastDateTimeInDetailChart = null;
        currentExtremes = null;

        changeCurrentKpi(assignmentEntity);
    }

    /**
     * Abstract method which must be implemented to rebuild the whole widget.
     */
    public abstract void rebuildWidget();

    /**
     * Preset interval ending now. The client offset arrives in milliseconds and is turned into
     * seconds, then added so the bounds become user-timezone millis. Example: offset 7200000 ms
     * gives 7200 s; at 10:00 UTC with a one-day interval, the window runs from yesterday 12:00 to
     * today 12:00, encoded as UTC millis.
     */
    public void onAggregationIntervalSelectChanged(AggregationInterval newAggregationInterval){
        int offset = DateTools.getClientTimeZoneOffset() / 1000;
        long probableLastDateTimeEpochMillis = OffsetDateTime.now().plusSeconds(offset).toInstant().toEpochMilli();
        long probableFirstDateTimeEpochMillis = OffsetDateTime.now().minus(newAggregationInterval.getDuration()).plusSeconds(offset).toInstant().toEpochMilli();

        calculateDetailChartExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis, offset);

        // Empty previous resolution: if too few points come back, the panel recalculates the
        // resolution instead of reverting.
        setDetailChartAggregation(Optional.empty());
    }

    /**
     * Selects the whole navigator range. Its timestamps are already user-timezone instants, so no
     * offset is added. Navigator data must have been loaded, because first() and last() throw on
     * an empty set.
     */
    public void onFullIntervalSelected(){
        int offset = DateTools.getClientTimeZoneOffset() / 1000;

        Instant startDate = navigatorTimeStamps.first();
        Instant endDate = navigatorTimeStamps.last();

        long probableFirstDateTimeEpochMillis = startDate.toEpochMilli();
        long probableLastDateTimeEpochMillis = endDate.toEpochMilli();

        calculateDetailChartExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis, offset);

        setDetailChartAggregation(Optional.empty());
    }

    /**
     * Custom date range in the client calendar. The end is the midnight after endDate, so the last
     * day is covered in full. Subtracting the offset and adding it again cancels out, leaving
     * wall-clock midnight encoded as UTC millis: start date D and end date E give the window D
     * 00:00 to (E+1) 00:00.
     */
    public void onAggregationIntervalSelectChanged(LocalDate startDate, LocalDate endDate){
        int offset = DateTools.getClientTimeZoneOffset() / 1000;

        long probableLastDateTimeEpochMillis = OffsetDateTime.of(endDate.atStartOfDay().plusDays(1).minusSeconds(offset), ZoneOffset.UTC).plusSeconds(offset).toInstant().toEpochMilli();
        long probableFirstDateTimeEpochMillis = OffsetDateTime.of(startDate.atStartOfDay().minusSeconds(offset), ZoneOffset.UTC).plusSeconds(offset).toInstant().toEpochMilli();


        calculateDetailChartExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis, offset);

        setDetailChartAggregation(Optional.empty());
    }

    /**
     * Keeps the current window and only changes its resolution. Both window bounds must already be
     * set. The old resolution is passed along so the panel can revert to it if the new one yields
     * too few points.
     */
    public void onAggregationResolutionSelectChanged(AggregationResolution previousResolution){
        int offset = DateTools.getClientTimeZoneOffset() / 1000;
        long probableLastDateTimeEpochMillis = convertToUserTimezoneInstant(lastDateTimeInDetailChart).toEpochMilli();
        long probableFirstDateTimeEpochMillis = convertToUserTimezoneInstant(firstDateTimeInDetailChart).toEpochMilli();

        calculateDetailChartExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis, offset);

        setDetailChartAggregation(Optional.of(previousResolution));
    }

    protected void changeCurrentKpi(KpiToAssetAssignmentEntity assignmentEntity){
        // Only stores the assignment; rebuildWidget decides how the view is rebuilt.
        currentKpiAssignment = assignmentEntity;
        rebuildWidget();
    }

    /**
     * Replaces the widget content with a centred "no data" label.
     */
    protected void showNoTrend() {
        VerticalLayout layout = new VerticalLayout();
        layout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
        layout.addComponentsAndExpand(new Label(text("monitoringtrend.nodata")));
        setContent(layout);
    }

    /**
     * Method to generate the initial trend chart.
     */
    protected void generateKpiTrendChart() {
        // Without an asset or an assignment, the chart is dropped, so later handlers such as
        // onNewDataFromAcquisitionTool see null and rebuild.
        Optional<AssetEntity> optCurrentAsset = uiController.getCurrentAsset();
        if (!optCurrentAsset.isPresent()) {
            logger.debug("Cannot load trendchart without an asset selected");
            chart = null;
            return;
        }
        if (currentKpiAssignment == null) {
            logger.debug("Cannot load trendchart without an available KPI");
            chart = null;
            return;
        }
        KpiEntity kpiEntity = currentKpiAssignment.getKpi();

        String yAxisDescription = generateLocalizedAxisDescription(kpiEntity);

        // An existing chart is reused, so zoom and listeners survive; only its y-axis title
        // follows the new KPI.
        if (chart == null)
            chart = generateChart(yAxisDescription);
        else
            chart.setYaxisTitle(yAxisDescription);

        // Loads the navigator first, because normalizeExtremes below snaps the window to the
        // navigator timestamps it fills.
        boolean hasInvalidValues = collectAllNavigatorDataForKpi(EntityId.of(currentKpiAssignment));

        // With no navigator points there is nothing to navigate, so the chart is discarded and
        // rebuilt on the next trigger.
        if (chart.getNavigatorSeries() == null || chart.getNavigatorSeries().getData().isEmpty()){
            chart = null;
            return;
        }

        //Evaluate time of interval to display. Value is stored in timezone UTC.
        OffsetDateTime probableLastDateTimeUTC = null;
        OffsetDateTime probableFirstDateTimeUTC = null;

        // Client offset converted from milliseconds to seconds.
        int offset = DateTools.getClientTimeZoneOffset() / 1000;

        // A preset interval counts back from now. Otherwise both custom dates must be set; if
        // either is missing, the method returns with only the navigator populated.
        if (getAggregationPanel().getAggregationIntervalSelect().getValue() != null) {
            probableLastDateTimeUTC = OffsetDateTime.now();
            probableFirstDateTimeUTC = probableLastDateTimeUTC.minus(getAggregationPanel().getAggregationIntervalSelect().getValue().getDuration());
        } else {
            if (getAggregationPanel().getCustomStartDate() == null || getAggregationPanel().getCustomEndDate() == null)
                return;

            // Local midnight expressed as a UTC instant: for offset 3600 s, local 00:00 becomes
            // 23:00 UTC of the previous day; the plusSeconds below turns it back into wall-clock
            // millis.
            probableLastDateTimeUTC = OffsetDateTime.of(getAggregationPanel().getCustomEndDate().atStartOfDay().plusDays(1).minusSeconds(offset), ZoneOffset.UTC);
            probableFirstDateTimeUTC = OffsetDateTime.of(getAggregationPanel().getCustomStartDate().atStartOfDay().minusSeconds(offset), ZoneOffset.UTC);
        }

        long probableLastDateTimeEpochMillis = probableLastDateTimeUTC.plusSeconds(offset).toInstant().toEpochMilli();
        long probableFirstDateTimeEpochMillis = probableFirstDateTimeUTC.plusSeconds(offset).toInstant().toEpochMilli();

        // The raw window is clamped and snapped to existing navigator timestamps. A null result
        // means there are no timestamps, and the detail chart is left untouched.
        CurrentXAxisExtremes rawExtremes = new CurrentXAxisExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis);
        CurrentXAxisExtremes newExtremes = normalizeExtremes(rawExtremes, navigatorTimeStamps);

        if (newExtremes == null)
            return;

        // Adding one millisecond to the snapped maximum keeps a point sitting exactly on that
        // timestamp inside the stored end bound.
        lastDateTimeInDetailChart = newExtremes.xAxisMaxAsODT(offset * 1000).plus(Duration.ofMillis(1));
        firstDateTimeInDetailChart = newExtremes.xAxisMinAsODT(offset * 1000);

        // Rebuilt from the stored bounds, so currentExtremes includes the extra millisecond and
        // uses the same user-timezone encoding as navigator selections.
        currentExtremes = new CurrentXAxisExtremes(
                convertToUserTimezoneInstant(firstDateTimeInDetailChart).toEpochMilli(),
                convertToUserTimezoneInstant(lastDateTimeInDetailChart).toEpochMilli());

        // An empty previous resolution lets the panel choose a resolution for this new window.
        boolean invalidDetailData = collectAllDataForKpiAndAddToSeries(currentKpiAssignment, Optional.empty());

        hasInvalidValues = hasInvalidValues || invalidDetailData;

        // One notice covers invalid values from either the navigator or the detail load.
        if (hasInvalidValues)
            Notify.info(text("recordingConfiguration.info.caption"), text("widget.trendchart.warn.hasinvalidvalues"));

        // if there is a data selection based on a user recording, mark it!
        markCurrentRecording();
    }

    /**
     * Method which generates a trend chart with default settings.
     *
     * @param yAxisUnit The unit of the y axis represented on the graph
     * @return trend chart
     */
    protected NavigableTrendComponent generateChart(String yAxisUnit) {

        // The visibility callback lets the legend entry of the dummy zones series drive the hidden
        // zone bands.
        NavigableTrendComponent chartTemp = new NavigableTrendComponent(yAxisUnit, this::seriesVisibilityChanged);
        chartTemp.setTooltipFormatter(getChartTooltipFormatter());
        chartTemp.setId(MONITORING_TREND_WIDGET_TRENDCHART_ID);

        // Legend styling: small normal-weight title; item text turns darker on hover and light
        // grey when its series is hidden.
        Legend legend = chartTemp.getLegend();
        LegendTitle legendTitle = new LegendTitle(text("monitoringtrend.legend.text"));
        legendTitle.getStyle().setFontWeight(FontWeight.NORMAL);
        legendTitle.getStyle().setColor(new SolidColor("#424245"));
        legendTitle.getStyle().setFontSize("8pt");
        legend.setTitle(legendTitle);

        Style itemStyle = legend.getItemStyle();
        itemStyle.setColor(new SolidColor("#424245"));
        legend.setItemStyle(itemStyle);

        itemStyle = legend.getItemHoverStyle();
        itemStyle.setColor(new SolidColor("#000000"));
        legend.setItemHoverStyle(itemStyle);

        itemStyle = legend.getItemHiddenStyle();
        itemStyle.setColor(new SolidColor("#dbdbdb"));
        legend.setItemHiddenStyle(itemStyle);

        return chartTemp;
    }

    /**
     * Method to get the unit of a KPI selected by ID.
     *
     * @param kpiAssignmentId The ID of the KPIAssignment to extract the unit from
     * @return Formula of the corresponding unit.
     */
    protected String getKpiUnit(long kpiAssignmentId) {
        // Throws IllegalArgumentException for an unknown id; a KPI without a unit yields the
        // localized "not available" text instead of null.
        KpiToAssetAssignmentEntity assignmentEntity = assignmentRepository.findById(kpiAssignmentId).orElseThrow(IllegalArgumentException::new);
        PropertyUnit unit = assignmentEntity.getKpi().getUnit();
        return unit == null ? text("notavailable") : unit.getFormula();
    }

    /**
     * Collects all data for the navigator series.
     *
     * @param assignmentId ID of the current KPI which should be plotted in the trend chart
     * @return true if some of the collected elements have invalid values
     */
    private boolean collectAllNavigatorDataForKpi(EntityId<KpiToAssetAssignmentEntity> assignmentId) {
        // Picks a resolution that fits the whole history into about MAX_POINTS, loads all
        // aggregates at it with open bounds, and rebuilds navigatorTimeStamps. Returns true when
        // any aggregate had no navigator value.
        Objects.requireNonNull(assignmentId);

        KpiToAssetAssignmentEntity assignmentEntity = assignmentRepository.findById(assignmentId.getId()).orElseThrow(IllegalArgumentException::new);
        ConfigurationSet projectConfiguration = uiController.getCurrentProject().getProjectConfiguration();

        // The aggregation service is built on a DAO of the subclass-provided daoClass in the
        // project realm; its result may be null, in which case collectDataForKpi returns no data.
        ChronoUnit aggregationResolution = DAOs.with(daoClass, uiController.getCurrentProject().getRealm(),
                dao -> EntityServiceFactory.<ChartAggregationService>create(ChartAggregationService.class, dao)
                        .getAggregationIntervalApproximation(assignmentEntity, projectConfiguration, Optional.empty(), Optional.empty(), MAX_POINTS));

        List<AbstractAggregateDTO> kpiViewResults = collectDataForKpi(assignmentId, Optional.empty(), Optional.empty(), aggregationResolution);

        // Cleared before the empty check, so an empty result leaves the navigator without data.
        this.chart.clearNavigatorData();

        if (kpiViewResults.isEmpty())
            return false;

        List<DataSeriesItem> navigatorData = new ArrayList<>();

        Instant firstStartDateTime = convertToUserTimezoneInstant(kpiViewResults.get(0).getStartDateTime());
        navigatorTimeStamps = new TreeSet<>();

        // With a coarser resolution, each point sits at its interval's end. A leading null point
        // at the first interval's start makes the navigator begin where the data begins, and that
        // start becomes a snap target too.
        if (aggregationResolution != AggregationResolution.getHighestAvailableResolution().getInterval()) {
            navigatorData.add(new DataSeriesItem(firstStartDateTime, null));
            navigatorTimeStamps.add(firstStartDateTime);
        }
        boolean hasValidValues = false;
        int validCount = 0;
        // Each aggregate is plotted at its end time. Null values are still added, leaving gaps in
        // the line, but they never become snap targets.
        for (AbstractAggregateDTO item : kpiViewResults) {
            Instant endDateTime = convertToUserTimezoneInstant(item.getEndDateTime());
            Double value = extractNavigatorValue(item);

            DataSeriesItem dsi = new DataSeriesItem(endDateTime, value);

            if (value != null) {
                navigatorTimeStamps.add(endDateTime);
                hasValidValues = true;
                validCount++;
            }
            navigatorData.add(dsi);

        }
        // navigatorTimeStamps is a set, so this count also differs when end times repeat or when
        // the extra start timestamp was added.
        if (navigatorTimeStamps.size() != kpiViewResults.size()) {
            Notify.info(text("recordingConfiguration.info.caption"), text("widget.trendchart.warn.hasinvalidvalues"));
        }

        // Navigator data is set only when at least one value is present; otherwise it stays
        // cleared, and generateKpiTrendChart or updateChart drops the chart.
        if (hasValidValues)
            this.chart.setNavigatorData(navigatorData);

        return validCount != kpiViewResults.size();
    }

    /**
     * Reloads the detail chart for the current window and discards the invalid-values flag.
     */
    public void setDetailChartAggregation(Optional<AggregationResolution> previousResolution) {
        collectAllDataForKpiAndAddToSeries(currentKpiAssignment, previousResolution);
    }

    /**
     * Callback which gets called on visibility changes of the series.
     *
     * @param series series whose visibility changed
     * @param visible new visibility
     */
    protected void seriesVisibilityChanged(Series series, boolean visible) {
        // Only the dummy zones entry matters here; toggling it in the legend shows or hides the
        // four zone series, which have no legend entries of their own.
        if (!series.getId().equals(SERIES_DUMMY_ZONES))
            return;

        logger.debug("Zone series visibility changed to {}", visible);

        // Set all ranges with id "A", "B", "C" and "D"
        extractZoneSeries(chart.getSeries()).forEach(s -> s.setVisible(visible));
    }

    /**
     * Creates a list of empty series for further data collection.<br>
     * Just sets Ids, plot options and visibilities.
     *
     * @return list of series
     */
    protected List<Series> generateChartSeries() {
        // Builds a fresh, empty series list on every call, in this order: average, max, min, four
        // zone bands, warning, alarm, range, dummy zones, markers. Callers find series by id,
        // except that the zone bands follow SERIES_ZONE_COLORS order. Animation is off on the
        // series so frequent redraws do not replay.
        List<Series> series = new ArrayList<>();

        DataSeries ls = new DataSeries();
        PlotOptionsLine plotOptionsL = new PlotOptionsLine();
        plotOptionsL.setDashStyle(DashStyle.SHORTDOT);
        plotOptionsL.setAnimation(false);
        ls.setPlotOptions(plotOptionsL);
        ls.setName(text("widget.trendchart.avg"));
        ls.setId(SERIES_AVG);
        ls.setVisible(SERIES_VISIBILITY.get(SERIES_AVG));
        series.add(ls);

        ls = new DataSeries();
        plotOptionsL = new PlotOptionsLine();
        Marker marker = new Marker();
        marker.setSymbol(MarkerSymbolEnum.SQUARE);
        plotOptionsL.setMarker(marker);
        plotOptionsL.setAnimation(false);
        ls.setPlotOptions(plotOptionsL);
        ls.setName(text("widget.trendchart.max"));
        ls.setId(SERIES_MAX);
        ls.setVisible(SERIES_VISIBILITY.get(SERIES_MAX));
        ls.setVisible(false);
        series.add(ls);

        ls = new DataSeries();
        plotOptionsL = new PlotOptionsLine();
        marker = new Marker();
        marker.setSymbol(MarkerSymbolEnum.DIAMOND);
        plotOptionsL.setMarker(marker);
        plotOptionsL.setAnimation(false);
        ls.setPlotOptions(plotOptionsL);
        ls.setName(text("widget.trendchart.min"));
        ls.setId(SERIES_MIN);
        ls.setVisible(SERIES_VISIBILITY.get(SERIES_MIN));
        ls.setVisible(false);
        series.add(ls);


        // Set all ranges with id "A", "B", "C" and "D"
        SERIES_ZONE_COLORS.forEach((id, color) -> {
            RangeSeries rangeSeries = new RangeSeries();

            rangeSeries.setId(id);
            rangeSeries.setName(id);

            PlotOptionsArearange plotOptionsArearange = new PlotOptionsArearange();
            plotOptionsArearange.setAnimation(false);
            plotOptionsArearange.setVisible(SERIES_VISIBILITY.get(SERIES_DUMMY_ZONES));
            plotOptionsArearange.setColor(new SolidColor(0, 0, 0, 0.0));
            plotOptionsArearange.setFillColor(color);
            plotOptionsArearange.setStep(StepType.LEFT);
            plotOptionsArearange.setShowInLegend(false);
            plotOptionsArearange.setFillOpacity(0.35);
            rangeSeries.setPlotOptions(plotOptionsArearange);

            series.add(rangeSeries);
        });

        // LEFT steps keep each threshold level flat until the next ranges version. With mouse
        // tracking off, these lines never take the tooltip away from data points.
        DataSeries warningDataSeries = new DataSeries(text("widget.trendchart.warn"));
        warningDataSeries.setId(MonitoringTrendWidget.SERIES_THRESHOLD_WARN);
        warningDataSeries.setVisible(SERIES_VISIBILITY.get(SERIES_THRESHOLD_WARN));

        plotOptionsL = new PlotOptionsLine();
        plotOptionsL.setConnectEnds(true);
        plotOptionsL.setStep(StepType.LEFT);
        plotOptionsL.setAnimation(false);
        plotOptionsL.getMarker().setEnabled(false);
        plotOptionsL.setEnableMouseTracking(false);
        plotOptionsL.setColor(SolidColor.ORANGE);
        warningDataSeries.setPlotOptions(plotOptionsL);

        series.add(warningDataSeries);

        DataSeries errorDataSeries = new DataSeries(text("widget.trendchart.alarm"));
        errorDataSeries.setId(MonitoringTrendWidget.SERIES_THRESHOLD_ERROR);
        errorDataSeries.setVisible(SERIES_VISIBILITY.get(SERIES_THRESHOLD_ERROR));

        plotOptionsL = new PlotOptionsLine();
        plotOptionsL.setConnectEnds(true);
        plotOptionsL.setAnimation(false);
        plotOptionsL.setStep(StepType.LEFT);
        plotOptionsL.getMarker().setEnabled(false);
        plotOptionsL.setEnableMouseTracking(false);
        plotOptionsL.setColor(SolidColor.RED);
        errorDataSeries.setPlotOptions(plotOptionsL);

        series.add(errorDataSeries);

        // Area range with its own semi-transparent teal fill; the subclass's addDataElement
        // supplies its points.
        RangeSeries data = new RangeSeries(text("widget.trendchart.area"));

        data.setId(MonitoringTrendWidget.SERIES_RANGE);
        data.setVisible(SERIES_VISIBILITY.get(SERIES_RANGE));
        PlotOptionsArearange poar = new PlotOptionsArearange();
        poar.setColor(new SolidColor(40, 126, 143, 0.28));
        data.setPlotOptions(poar);

        series.add(data);

        // No data is added to this series in this class; it exists for its legend entry, whose
        // visibility change drives seriesVisibilityChanged.
        RangeSeries emptySeriesForLegendRange = new RangeSeries(text("widget.trendchart.iso"));
        emptySeriesForLegendRange.setId(SERIES_DUMMY_ZONES);
        emptySeriesForLegendRange.setVisible(SERIES_VISIBILITY.get(SERIES_DUMMY_ZONES));
        poar.setAnimation(false);
        poar = new PlotOptionsArearange();
        poar.setAnimation(false);
        poar.setColor(new SolidColor(150, 150, 150, 0.6));
        emptySeriesForLegendRange.setPlotOptions(poar);

        series.add(emptySeriesForLegendRange);

        // Scatter series of triangle markers drawn over the lines; addTopMarkers fills it.
        ls = new DataSeries();
        PlotOptionsScatter plotOptionsS = new PlotOptionsScatter();
        plotOptionsS.setAnimation(false);
        plotOptionsS.setColor(SolidColor.ORANGERED);
        marker = new Marker(true);
        marker.setSymbol(MarkerSymbolEnum.TRIANGLE);
        plotOptionsS.setMarker(marker);
        ls.setPlotOptions(plotOptionsS);
        ls.setName(text("widget.trendchart.warnerrormarkers"));
        ls.setId(SERIES_MARKERS);
        ls.setVisible(SERIES_VISIBILITY.get(SERIES_MARKERS));
        series.add(ls);

        return series;
    }

    /**
     * Callback which gets called on a selection of an interval in the navigator series.
     *
     * @param extremes normalized extremes
     */
    protected void navigatorIntervalSelected(CurrentXAxisExtremes extremes) {
        // Check if a kpi is even visible.
        Optional<KpiToAssetAssignmentEntity> kpiToDisplay = getKpiToDisplay();
        // A selection without a KPI is ignored.
        if (!kpiToDisplay.isPresent())
            return;

        CurrentXAxisExtremes newExtremes = null;

        // A selection that reaches outside the current window snaps to the coarser navigator
        // timestamps; one inside it snaps to the finer detail timestamps. Example: with a current
        // window of 1000 to 5000, a selection of 2000 to 3000 uses detail timestamps, while 500 to
        // 3000 uses navigator ones.
        if (currentExtremes == null || extremes.getxAxisMin() < currentExtremes.getxAxisMin() || extremes.getxAxisMax() > currentExtremes.getxAxisMax()) {
            newExtremes = normalizeExtremes(extremes, navigatorTimeStamps);
        } else {
            newExtremes = normalizeExtremes(extremes, detailTimeStamps);
        }

        // No timestamps to snap to: forget the window, so the next selection falls back to
        // navigator snapping.
        if (newExtremes == null) {
            currentExtremes = null;
            return;
        }

        currentExtremes = newExtremes;

        // Unlike the other handlers, the offset stays in milliseconds here, which is the unit the
        // xAxis...AsODT helpers are called with elsewhere.
        int offset = DateTools.getClientTimeZoneOffset();
        OffsetDateTime minOf = currentExtremes.xAxisMinAsODT(offset);
        OffsetDateTime maxOf = currentExtremes.xAxisMaxAsODT(offset);

        logger.info("Setting time range to {} - {}", minOf, maxOf);

        // The selection becomes a custom date range in the panel, so panel and chart agree; only
        // the calendar dates of the bounds reach the panel.
        getAggregationPanel().getAggregationIntervalSelect().setValue(AggregationInterval.CUSTOM);

        getAggregationPanel().selectCustomDateRange(minOf.toLocalDate(), maxOf.toLocalDate());

        firstDateTimeInDetailChart = minOf;
        lastDateTimeInDetailChart = maxOf.plus(Duration.ofMillis(1));

        setDetailChartAggregation(Optional.empty());
    }

    /**
     * Method which normalizes extremes of the x axis when a navigator interval is selected.<br>
     * This method ensures that the extremes are set correctly depending on <code>timesStamps</code>.
     *
     * @param currExtremes currently selected extremes in interval selector
     * @param timeStamps collected time stamps in navigator or detail chart
     * @return normalized extremes for detail chart
     */
    private CurrentXAxisExtremes normalizeExtremes(CurrentXAxisExtremes currExtremes, TreeSet<Instant> timeStamps) {
        // Returns null for no timestamps. For more than one timestamp, the desired window is first
        // moved or clipped into [first, last] while keeping its width where possible. Each bound
        // that then falls strictly inside the range snaps to the nearer neighbouring timestamp,
        // and min and max are kept apart. An inverted window whose min is at or after first throws
        // IllegalStateException.
        if (timeStamps == null || timeStamps.isEmpty())
            return null;


        long newMin, newMax;

        // a single time stamp can't span a range
        if (timeStamps.size() > 1) {
            // Example with timestamps 1000, 2000, 3000, 4000 and desired window 500 to 800: it
            // lies wholly before the first timestamp and its width 300 fits, so it moves to 1000
            // to 1300. The max then snaps to 1000, the neighbour nearer to 800, and the
            // equal-bounds guard pushes it to 2000, giving 1000 to 2000.
            long desiredMin = currExtremes.getxAxisMin();
            long desiredMax = currExtremes.getxAxisMax();

            long firstTimeStamp = timeStamps.first().toEpochMilli();
            long lastTimeStamp = timeStamps.last().toEpochMilli();

            //calculate the duration of the current selection and sets boundaries to find.
            long desiredDuration = desiredMax - desiredMin;
            long timeStampDuration = lastTimeStamp - firstTimeStamp;

            // Window wholly before the data: shift it to start at the first timestamp, keeping its
            // width unless that exceeds the data span.
            if (desiredMin < firstTimeStamp && desiredMax < firstTimeStamp) {
                newMin = firstTimeStamp;
                if (desiredDuration <= timeStampDuration)
                    newMax = (firstTimeStamp + desiredMax) - desiredMin;
                else
                    newMax = lastTimeStamp;
            } else if (desiredMin < firstTimeStamp && desiredMax >= firstTimeStamp && desiredMax <= lastTimeStamp) {
                newMin = firstTimeStamp;
                newMax = desiredMax;
            } else if (desiredMin >= firstTimeStamp && desiredMin <= lastTimeStamp && desiredMax >= firstTimeStamp && desiredMax <= lastTimeStamp) {
                newMin = desiredMin;
                newMax = desiredMax;
            } else if (desiredMin >= firstTimeStamp && desiredMin <= lastTimeStamp && desiredMax > lastTimeStamp) {
                newMin = desiredMin;
                newMax = lastTimeStamp;
            } else if (desiredMin > lastTimeStamp && desiredMax > lastTimeStamp) {
                if (desiredDuration <= timeStampDuration)
                    newMin = (lastTimeStamp - desiredMax) + desiredMin;
                else
                    newMin = firstTimeStamp;
                newMax = lastTimeStamp;
            } else {
                // Reaching this branch legitimately means min is before first and max is after
                // last. Any other combination, such as an inverted window, throws.
                if (desiredMin >= firstTimeStamp || desiredMax <= lastTimeStamp)
                    throw new IllegalStateException("Illegal state of current extremes.");

                // selection covers all time stamps
                newMin = firstTimeStamp;
                newMax = lastTimeStamp;
            }

            // headSet is exclusive and tailSet inclusive, so the two neighbours bracket newMin.
            // Distance is measured from desiredMin, and a tie goes to the higher one. Example:
            // timestamps 1000 to 4000 in steps of 1000 and desired min 1400 give neighbours 1000
            // and 2000; 400 is less than 600, so the min becomes 1000.
            if (newMin > firstTimeStamp && newMin < lastTimeStamp) {
                // prevent unexpected magnetism
                long newSmallerMin = timeStamps.headSet(Instant.ofEpochMilli(newMin)).last().toEpochMilli();
                long newHigherMin = timeStamps.tailSet(Instant.ofEpochMilli(newMin)).first().toEpochMilli();

                if ((desiredMin - newSmallerMin) < (newHigherMin - desiredMin))
                    newMin = newSmallerMin;
                else
                    newMin = newHigherMin;
            }

            // Same snapping for the max: with desired max 3600, the neighbours are 3000 and 4000,
            // and 600 is not less than 400, so the max becomes 4000.
            if (newMax > firstTimeStamp && newMax < lastTimeStamp) {
                // prevent unexpected magnetism
                long newSmallerMax = timeStamps.headSet(Instant.ofEpochMilli(newMax)).last().toEpochMilli();
                long newHigherMax = timeStamps.tailSet(Instant.ofEpochMilli(newMax)).first().toEpochMilli();

                if ((desiredMax - newSmallerMax) < (newHigherMax - desiredMax))
                    newMax = newSmallerMax;
                else
                    newMax = newHigherMax;
            }

            // Snapping can collapse both bounds onto one timestamp. The min then steps back one
            // timestamp, or, when it is already the first, the max steps forward to the next one.
            if (newMax == newMin) {   // prevent min >= max
                if (newMin > timeStamps.first().toEpochMilli()) {
                    newMin = timeStamps.headSet(Instant.ofEpochMilli(newMin)).last().toEpochMilli();
                } else {
                    newMax = timeStamps.tailSet(Instant.ofEpochMilli(newMin + 1)).first().toEpochMilli();
                }
            }
        } else {
            // just re-draw the single point
            newMin = timeStamps.first().toEpochMilli();
            newMax = timeStamps.first().toEpochMilli();
        }
        return new CurrentXAxisExtremes(newMin, newMax);
    }

    protected List<KpiBean> getKpiBeansList(){
        // One bean per assignment of the current asset, in getAssetAssignments order; empty
        // without an asset.
        return uiController.getCurrentAsset().map(assetEntity -> getAssetAssignments(assetEntity).stream().map(this::getKpiBeanFromAssignment).collect(Collectors.toList())).orElse(Collections.emptyList());
    }

    /**
     * Method which can be overwritten to show additional informations on displayed KPI.
     *
     * @return selection of the available KPIs
     */
    protected ComboBox<KpiBean> getKpiBeansSelection() {
        // Combo box listing the asset's KPI assignments, captioned by
        // kpiBeanSelectCaptionGenerator; an empty selection is not allowed.
        ComboBox<KpiBean> selectKPI = new ComboBox<>();
        selectKPI.setWidth(90, Sizeable.Unit.PERCENTAGE);
        selectKPI.setCaption(null);
        selectKPI.setEmptySelectionAllowed(false);
        selectKPI.setItemCaptionGenerator(kpiBean -> kpiBeanSelectCaptionGenerator(kpiBean));

        List<KpiBean> kpiBeanList = getKpiBeansList();

        selectKPI.setItems(kpiBeanList);

        Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
        // For assets that are not measurement locations, the first bean is marked latest and the
        // box is locked, so no other assignment can be chosen.
        if(currentAsset.isPresent() && !kpiBeanList.isEmpty() && !currentAsset.get().isA(EntityType.FixedEntityType.MeasurementLocation)){
            // select the first entry and lock the selection
            kpiBeanList.get(0).isLatest = true;
            selectKPI.setValue(kpiBeanList.get(0));
            selectKPI.setEnabled(false);
        }

        //select the kpiBean corresponding to the current assignment.
        kpiBeanList.stream().filter(bean -> bean.assignmentEntity.equals(currentKpiAssignment)).findFirst().ifPresent(selectKPI::setValue);

        selectKPI.setPopupWidth(null);
        selectKPI.setHeight("1.8em");
        // Only user changes reinitialise the widget; the programmatic setValue calls above do not.
        selectKPI.addValueChangeListener(event -> {
            if (event.isUserOriginated()) {
                onInitWidget(event.getValue().assignmentEntity);
            }
        });

        return selectKPI;
    }

    protected String kpiBeanSelectCaptionGenerator(KpiBean bean){

        // Caption format is "name: start - end | asset". With no data, the start is the version
        // start date and the end reads inactive; a latest bean shows only its start, since its end
        // is still moving.
        String kpiName = text(String.format("kpi.%s.name", bean.assignmentEntity.getKpi().getMonitoringType().name()));

        if (bean.startDate == null || bean.endDate == null)
            return String.format("%s: %s - %s | %s",
                    kpiName,
                    bean.assignmentEntity.getVersionStartDate().atZoneSameInstant(DateTools.getClientTimeZone()).format(DateTools.getDateFormat()),
                    text("widget.trendchart.panels.info.inactive"),
                    bean.assignmentEntity.getAsset().getDefaultName());


        // Both ends are shown as dates in the client time zone.
        ZonedDateTime startTime = bean.startDate.atZoneSameInstant(DateTools.getClientTimeZone());
        ZonedDateTime endTime = bean.endDate.atZoneSameInstant(DateTools.getClientTimeZone());

        if (!bean.isLatest)
            return String.format("%s: %s - %s | %s",
                    kpiName,
                    startTime.format(DateTools.getDateFormat()),
                    endTime.format(DateTools.getDateFormat()),
                    bean.assignmentEntity.getAsset().getDefaultName());
        else
            return String.format("%s: %s | %s",
                    kpiName,
                    startTime.format(DateTools.getDateFormat()),
                    bean.assignmentEntity.getAsset().getDefaultName());
    }

    protected List<KpiToAssetAssignmentEntity> getAssetAssignments(AssetEntity assetEntity){
        // The DAO is closed when the try block ends, so the returned list must already be fully
        // materialised, which the collect calls ensure. Characteristics yield at most the
        // currently active version; measurement locations yield every version in their subtree,
        // newest first; any other asset type yields none.
        try(ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())){
            KpiToAssetAssignmentService assignmentService = EntityServiceFactory.create(KpiToAssetAssignmentService.class, dao);

            if (assetEntity.isA(EntityType.FixedEntityType.Characteristic))
                return assignmentService.getCurrentlyActiveVersionForAsset(assetEntity, uiController.getCurrentProject().getProjectConfiguration()).stream().collect(Collectors.toList());
            else if (assetEntity.isA(EntityType.FixedEntityType.MeasurementLocation))
                return assignmentService.getAllAvailableVersionsForSubtree(uiController.getCurrentProject(), assetEntity, true, true)
                        .sorted(Comparator.comparing(AbstractVersionableEntity::getVersionStartDate, Comparator.reverseOrder())).collect(Collectors.toList());
            else
                return Collections.emptyList();
        }
    }

    protected KpiBean getKpiBeanFromAssignment(KpiToAssetAssignmentEntity assignment){
        // The bean's start is the end time of the oldest aggregate, and its end is the start time
        // of the newest; both are null when the assignment has no data.
        try(ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())){
            KpiBean kpiBean = new KpiBean(
                    aggregateService.getOldestValue(EntityId.of(assignment), EntityId.of(uiController.getCurrentProject().getProjectConfiguration())).map(AbstractAggregateDTO::getEndDateTime).orElse(null),
                    aggregateService.getNewestValue(EntityId.of(assignment), EntityId.of(uiController.getCurrentProject().getProjectConfiguration())).map(AbstractAggregateDTO::getStartDateTime).orElse(null),
                    assignment);

            CharacteristicsService characteristicsService = EntityServiceFactory.create(CharacteristicsService.class, dao);

            // mark as latest if the asset has a parent measurement location
            if (characteristicsService.getParentMeasurementLocation(uiController.getCurrentProject(), assignment.getAsset()).isPresent())
                kpiBean.setIsLatest(true);

            return kpiBean;
        }
    }

    /**
     * Marks the current selected recording in the trend component.
     */
    private void markCurrentRecording(){
        // Draws a dash-dot vertical line, width 2 and z-index 1, at the selected user recording's
        // time, converted to user-timezone millis like all other x values.
        uiController.getCurrentUserRecording().ifPresent(rec -> {
            // add a mark to the chart if user has selected any
            PlotLine line = new PlotLine(convertToUserTimezoneInstant(rec.getRecordingDateTime().toOffsetDateTime()).toEpochMilli(), 2, SolidColor.AQUA);
            line.setZIndex(1);
            line.setDashStyle(DashStyle.DASHDOT);
            chart.setXAxisPlotLines(line);
        });
    }

    protected List<RangeSeries> extractZoneSeries(List<Series> series) {
        // Returns the four zone series in SERIES_ZONE_COLORS key order. Throws
        // IllegalStateException if one is missing, and the cast requires each of them to be a
        // RangeSeries.
        return SERIES_ZONE_COLORS.keySet().stream().map(key -> (RangeSeries) series.stream().filter(s -> s.getId().equals(key)).findFirst().orElseThrow(IllegalStateException::new)).collect(Collectors.toList());
    }

    private String generateLocalizedAxisDescription(KpiEntity kpiEntity) {
        // Produces "localized name [unit formula]", or just the name without a unit. A missing KPI
        // or monitoring type gives the "not available" text.
        if (kpiEntity == null || kpiEntity.getMonitoringType() == null) {
            return text("notavailable");
        } else {
            if (kpiEntity.getUnit() != null)
                return text(String.format("kpi.%s.name", kpiEntity.getMonitoringType().name())) + " [" + kpiEntity.getUnit().getFormula() + "]";
            else
                return text(String.format("kpi.%s.name", kpiEntity.getMonitoringType().name()));
        }
    }

    /**
     * Collects all data for current KPI and adds the KPI to the chart.
     *
     * @param assignment KPI with unit
     * @param previousResolution previous aggregation resolution to fall back to if too few data points are found
     * @return true if invalid values were found
     */
    protected boolean collectAllDataForKpiAndAddToSeries(KpiToAssetAssignmentEntity assignment, Optional<AggregationResolution> previousResolution) {

        // generate series with graphSeriesOptions. No data points are set.
        List<Series> series = generateChartSeries();

        // Loads the detail window at the panel's resolution. Two or fewer points trigger a
        // fallback: revert to the previous resolution with a warning, or let the panel
        // recalculate. Data is queried again only when the resolution actually changed. Returns
        // true when addDataElement flagged any item as invalid.
        boolean hasInvalidValues = false;
        ConfigurationSet projectConfiguration = uiController.getCurrentProject().getProjectConfiguration();

        // Resolution currently shown in the panel; it decides the first query.
        ChronoUnit resolutionInDetailChart = getAggregationPanel().getAggregationResolutionSelect().getValue().getInterval();

        List<AbstractAggregateDTO> kpiViewResultsTemp = collectDataForKpi(EntityId.of(assignment), Optional.ofNullable(firstDateTimeInDetailChart), Optional.ofNullable(lastDateTimeInDetailChart), resolutionInDetailChart);
        ChronoUnit resolutionInDetailChartTemp;

        // Two or fewer points count as too few. With a previous resolution, the panel is set back
        // to it; otherwise the panel recalculates with the flag set to true.
        if (kpiViewResultsTemp.size() <= 2) {

            if (previousResolution.isPresent()) {
                Notify.warn(text("widget.trendchart.fewdata.cap"), text("widget.trendchart.fewdata.body"));
                resolutionInDetailChartTemp = previousResolution.get().getInterval();
                getAggregationPanel().getAggregationResolutionSelect().setValue(previousResolution.get());
            } else {
                // Both window bounds must be set from here on, because Optional.of throws on null.
                resolutionInDetailChartTemp = getAggregationPanel().calculateAndRefreshResolutions(currentKpiAssignment, uiController.getCurrentProject().getRealm(), projectConfiguration, Optional.of(firstDateTimeInDetailChart), Optional.of(lastDateTimeInDetailChart), true);
            }
        } else {

            resolutionInDetailChartTemp = getAggregationPanel().calculateAndRefreshResolutions(currentKpiAssignment, uiController.getCurrentProject().getRealm(), projectConfiguration, Optional.of(firstDateTimeInDetailChart), Optional.of(lastDateTimeInDetailChart), false);
        }
        List<AbstractAggregateDTO> kpiViewResults;

        // Enum constants compare by identity, so an unchanged resolution reuses the first query's
        // result without a second round trip.
        if (resolutionInDetailChartTemp == resolutionInDetailChart) {
            kpiViewResults = kpiViewResultsTemp;
        } else {
            kpiViewResults = collectDataForKpi(EntityId.of(assignment), Optional.of(firstDateTimeInDetailChart), Optional.of(lastDateTimeInDetailChart), resolutionInDetailChartTemp);
        }
        detailTimeStamps = new TreeSet<>();

        DataSeries primarySeries = getPrimarySeries(series);

        // pad the primary series with empty points at the bounds of the navigator range
        primarySeries.add(new DataSeriesItem(navigatorTimeStamps.first(), null));

        for (AbstractAggregateDTO item : kpiViewResults) {
            Instant itemEndDateTime = convertToUserTimezoneInstant(item.getEndDateTime());

            // True from addDataElement marks the item invalid, and invalid items are kept out of
            // detailTimeStamps, so selections never snap onto them.
            if (addDataElement(series, itemEndDateTime, item))
                hasInvalidValues = true;
            else
                detailTimeStamps.add(itemEndDateTime);
        }

        primarySeries.add(new DataSeriesItem(navigatorTimeStamps.last(), null));

        // The threshold and zone lines read the x range of the average and min series, and the
        // zones also need the y extremes. This order is therefore required: data first,
        // thresholds, then y extremes, then zones.
        addThresholdStepLine(assignment, series);
        recalculateYAxisExtremes(assignment, series);
        addZonesStepLine(assignment, series);

        // After loading, the stored window shrinks to the end times of the first and last
        // aggregate actually returned; with no results it keeps the requested bounds.
        if (!kpiViewResults.isEmpty()) {
            firstDateTimeInDetailChart = kpiViewResults.get(0).getEndDateTime();
            lastDateTimeInDetailChart = kpiViewResults.get(kpiViewResults.size() - 1).getEndDateTime();

            addTopMarkers(kpiViewResults, series);
        }

        // Series, x bounds in user-timezone instants and the y extremes computed above all go to
        // the chart in one call.
        chart.setSeries(series, true, convertToUserTimezoneInstant(firstDateTimeInDetailChart), convertToUserTimezoneInstant(lastDateTimeInDetailChart), yAxisMinValue, yAxisMaxValue);

        return hasInvalidValues;
    }

    /**
     * Abstract method to get the primary series to which the aggregate values will be added.<br>
     * This series should contain max points defined by <code>getMaxPoints</code>.
     *
     * @param series list of collected series
     * @return primary series
     */
    protected abstract DataSeries getPrimarySeries(List<Series> series);

    protected void setInfoPanel() {
        // Without an assignment there is nothing to list, so no info panel is built.
        if (currentKpiAssignment == null)
            return;

        infoPanel = TrendWidgetComponentFactory.createInfoPanel(uiController, getKpiBeansSelection());
    }

    /**
     * The base returns null, but most handlers and the chart build dereference the result, so
     * these paths need an override that returns the panel created in setAggregationPanel.
     */
    protected MonitoringAggregationPanel getAggregationPanel() {
        return null;
    }

    /**
     * Hook called from initGUI, before the first load, to create the aggregation panel.
     */
    protected void setAggregationPanel() {
    }

    /**
     * Adds the step-lines for the coloured zones for the current Kpis' visible data range, if existing.<br>
     * Shall only be called, after the data-points for the Kpi have been set.
     *
     * @param assignment assignment
     * @param kpiSeries series
     */
    protected void addZonesStepLine(KpiToAssetAssignmentEntity assignment, List<Series> kpiSeries) {
        // Zones span the x range of the min series, so they reach only as far as min data does.
        // Nothing is drawn when that series is empty or there are no zone versions.
        DataSeries seriesMin = (DataSeries) kpiSeries.stream().filter(s -> s.getId().equals(MonitoringTrendWidget.SERIES_MIN)).findFirst().orElseThrow(IllegalStateException::new);
        List<DataSeriesItem> seriesMinData = seriesMin.getData();

        if (!seriesMinData.isEmpty()) {
            List<RangeSeries> series = extractZoneSeries(kpiSeries);

            List<KpiZonesEntity> zonesVersions = new ArrayList<>(assignment.getZonesVersions());

            if (zonesVersions.isEmpty())
                return;

            // calculateStartEndIndexOfRangeVersions scans in list order and stops at the first
            // version that starts after the last point, so the reversed list has to run in
            // ascending start order.
            Collections.reverse(zonesVersions);

            long firstPointDateMillis = seriesMinData.get(0).getX().longValue();
            long lastPointDateMillis = seriesMinData.get(seriesMinData.size() - 1).getX().longValue();

            RangeIndices rangeIndices = calculateStartEndIndexOfRangeVersions(zonesVersions, firstPointDateMillis, lastPointDateMillis);

            for (int i = rangeIndices.start; i <= rangeIndices.end; i++) {
                KpiZonesEntity zonesEntity = zonesVersions.get(i);

                // The first applicable version is drawn from the first data point, even if it
                // started earlier; later versions start at their own start date.
                long userVersionDateMillis = i == rangeIndices.start ? firstPointDateMillis : convertToUserTimezoneInstant(zonesEntity.getVersionStartDate()).toEpochMilli();

                List<ZoneRangeEntity> zoneValues = zonesEntity.getZoneValues();

                // Exactly four zones map onto the four bands in order. An open lower bound becomes
                // yAxisMinValue, and an open upper bound, or any upper bound of the fourth zone,
                // becomes yAxisMaxValue. Example with zones (-inf,2), (2,5), (5,8), (8,+inf) on a
                // 0 to 10 axis: bands 0 to 2, 2 to 5, 5 to 8 and 8 to 10.
                if (zoneValues.size() == 4) {
                    for (int j = 0; j < 4; j++) {
                        series.get(j).add(new DataSeriesItem(userVersionDateMillis, zoneValues.get(j).getLowerLimit() == Double.NEGATIVE_INFINITY ? yAxisMinValue : zoneValues.get(j).getLowerLimit(),
                                (zoneValues.get(j).getUpperLimit() != Double.POSITIVE_INFINITY && j <= 2) ? zoneValues.get(j).getUpperLimit() : yAxisMaxValue));
                    }
                } else
                    logger.warn("Zones can't be displayed when there aren't exactly 4 zones!");
            }

            // A closing point at the last x repeats the final version's values, so the LEFT steps
            // extend to the end of the data instead of stopping at the last version start.
            KpiZonesEntity zonesEntityEnd = zonesVersions.get(rangeIndices.end);
            List<ZoneRangeEntity> zoneValuesEnd = zonesEntityEnd.getZoneValues();

            if (zoneValuesEnd.size() == 4) {
                for (int j = 0; j < 4; j++) {
                    series.get(j).add(new DataSeriesItem(lastPointDateMillis, zoneValuesEnd.get(j).getLowerLimit() == Double.NEGATIVE_INFINITY ? yAxisMinValue : zoneValuesEnd.get(j).getLowerLimit(),
                            (zoneValuesEnd.get(j).getUpperLimit() != Double.POSITIVE_INFINITY && j <= 2) ? zoneValuesEnd.get(j).getUpperLimit() : yAxisMaxValue));
                }
            } else
                logger.warn("Zones can't be displayed when there aren't exactly 4 zones!");

        }
    }

    /**
     * <p>This method defines the upper and lower limit of the YAxis dynamically.</p>
     *
     * <p>The process:</p>
     * <ul>
     *     <li>The minimum is the smallest finite lower limit of ranges, zones and min values; the maximum likewise the largest upper limit of ranges, zones and max values</li>
     *     <li>If no values are present -> min = 0 and max = 5</li>
     *     <li>An offset of the configured percentage of the scale is added if configured to always do so, or if the zones define the bound</li>
     * </ul>
     *
     * @param assignment assignment
     * @param seriesList series
     */
    protected void recalculateYAxisExtremes(KpiToAssetAssignmentEntity assignment, List<Series> seriesList) {
        // Example: ranges lower limit 1, smallest min value 3, smallest zone lower limit 2 give
        // min 1; ranges upper limit 9, largest max value 7, largest zone upper limit 8 give max 9.
        // With offsetPercentOfMinMax 0.1, the offset is 0.8. With alwaysAddZoneOffset the axis
        // becomes 0.2 to 9.8; without it, neither bound comes from the zones, so the axis stays 1
        // to 9.
        DataSeries seriesMin = (DataSeries) seriesList.stream().filter(s -> s.getId().equals(MonitoringTrendWidget.SERIES_MIN)).findFirst().orElseThrow(IllegalStateException::new);
        List<DataSeriesItem> seriesMinData = seriesMin.getData();
        DataSeries seriesMax = (DataSeries) seriesList.stream().filter(s -> s.getId().equals(MonitoringTrendWidget.SERIES_MAX)).findFirst().orElseThrow(IllegalStateException::new);
        List<DataSeriesItem> seriesMaxData = seriesMax.getData();

        List<KpiZonesEntity> zonesVersions = new ArrayList<>(assignment.getZonesVersions());
        List<KpiRangesEntity> rangesVersions = new ArrayList<>(assignment.getRangesVersions());

        //first run for min:
        double minValueUpperLimit = rangesVersions.stream().map(KpiRangesEntity::getRanges).flatMap(Collection::stream).mapToDouble(KpiRangeEntity::getLowerLimit).filter(lowerLimit -> lowerLimit != Double.NEGATIVE_INFINITY).min().orElse(Double.POSITIVE_INFINITY);
        // Null y values, the gaps, are skipped, and infinite range and zone limits are filtered
        // out, so only finite bounds feed the extremes.
        double minValueOfValues = seriesMinData.stream().map(AbstractSeriesItem::getY).filter(Objects::nonNull).mapToDouble(Number::doubleValue).min().orElse(Double.POSITIVE_INFINITY);
        double minValueOfZones = zonesVersions.stream().map(KpiZonesEntity::getZoneValues).flatMap(Collection::stream).mapToDouble(ZoneRangeEntity::getLowerLimit).filter(lowerLimit -> lowerLimit != Double.NEGATIVE_INFINITY).min().orElse(Double.POSITIVE_INFINITY);

        double minValue = Double.min(minValueUpperLimit, minValueOfValues);
        minValue = Double.min(minValue, minValueOfZones);

        //first run for max:
        double maxValueUpperLimit = rangesVersions.stream().map(KpiRangesEntity::getRanges).flatMap(Collection::stream).mapToDouble(KpiRangeEntity::getUpperLimit).filter(upperLimit -> upperLimit != Double.POSITIVE_INFINITY).max().orElse(Double.NEGATIVE_INFINITY);
        double maxValueOfValues = seriesMaxData.stream().map(AbstractSeriesItem::getY).filter(Objects::nonNull).mapToDouble(Number::doubleValue).max().orElse(Double.NEGATIVE_INFINITY);
        double maxValueOfZones = zonesVersions.stream().map(KpiZonesEntity::getZoneValues).flatMap(Collection::stream).mapToDouble(ZoneRangeEntity::getUpperLimit).filter(upperLimit -> upperLimit != Double.POSITIVE_INFINITY).max().orElse(Double.NEGATIVE_INFINITY);

        double maxValue = Double.max(maxValueUpperLimit, maxValueOfValues);
        maxValue = Double.max(maxValue, maxValueOfZones);

        // set default values if no kpi data is present!
        if (minValue == Double.POSITIVE_INFINITY)
            minValue = 0;
        if (maxValue == Double.NEGATIVE_INFINITY)
            maxValue = 5;

        double scaleDiff = maxValue - minValue;
        // The offset is a fraction of the computed span, so a flat span of zero adds nothing.
        double zoneDrawingOffset = scaleDiff * configuration.offsetPercentOfMinMax;

        // Without alwaysAddZoneOffset, padding is added only on a side where a zone limit is the
        // outermost value, so that band stays visible beyond the axis edge.
        if (configuration.alwaysAddZoneOffset || ((minValueOfZones != Double.POSITIVE_INFINITY) && minValue >= minValueOfZones))
            minValue -= zoneDrawingOffset;

        if (configuration.alwaysAddZoneOffset || ((maxValueOfZones != Double.NEGATIVE_INFINITY) && maxValue <= maxValueOfZones))
            maxValue += zoneDrawingOffset;

        yAxisMinValue = minValue;
        yAxisMaxValue = maxValue;
    }

    /**
     * Has to be called after {@link #recalculateYAxisExtremes(KpiToAssetAssignmentEntity, List)} was called to set correct values.
     *
     * @return maximum y axis value of last x axis values
     */
    public double getMaximumYAxisValue() {
        // Value from the last recalculateYAxisExtremes run; 0 before the first one.
        return yAxisMaxValue;
    }

    /**
     * Has to be called after {@link #recalculateYAxisExtremes(KpiToAssetAssignmentEntity, List)} was called to set correct values.
     *
     * @return minimum y axis value of last x axis values
     */
    public double getMinimumYAxisValue() {
        return yAxisMinValue;
    }

    /**
     * Computes the y axis bounds from the values of the given series and the limits of the {@link #currentKpiAssignment}.
     * <p>
     * These method  uses Math.max() as there is no check if the metadata is set yet.
     *
     * @param dataSeriesForCurrentKPI the created data series for a specific BridgeKpi
     * @param percentualDrawingBuffer factor applied to the computed bounds
     * @return array of the lower and upper bound
     */
    protected double[] computeGraphBoundsForKpiAndUpdateMapping(DataSeries dataSeriesForCurrentKPI, double percentualDrawingBuffer) {

        //compute graph bounds normally - get min and max values for axis
        double currentMinYValue = 0;
        // The bounds start at 0 and 1, so the result always spans at least 0 to 1, and the lower
        // bound is never positive. Scaling by a buffer above 1 therefore widens both sides.
        // Example: values -2 to 4 with buffer 1.25 give -2.5 to 5.
        double currentMaxYValue = 1.0f;
        for (DataSeriesItem dataSeriesItem : dataSeriesForCurrentKPI.getData()) {
            // Every y must be a non-null Double; the unboxing cast throws otherwise.
            double currentVal = (Double) dataSeriesItem.getY();
            currentMinYValue = Math.min(currentVal, currentMinYValue);
            currentMaxYValue = Math.max(currentVal, currentMaxYValue);
        }

        //get the kpi limit values for the current Kpi
        Optional<SingleValueKPILimitHelper.SingleValueKPILimits> optLimits = Optional.ofNullable(currentKpiAssignment)
                .flatMap(KpiToAssetAssignmentEntity::getLatestRanges)
                .map(SingleValueKPILimitHelper::getSingleValueLimits);

        // The latest ranges version's warning limit can lower the minimum, and its error limit can
        // raise the maximum, so both thresholds remain on screen.
        if (optLimits.isPresent()) {
            SingleValueKPILimitHelper.SingleValueKPILimits limits = optLimits.get();
            double warnForCurrentKpi = limits.getWarn();
            double alarmForCurrentKpi = limits.getError();

            currentMinYValue = Math.min(warnForCurrentKpi, currentMinYValue);
            currentMaxYValue = Math.max(alarmForCurrentKpi, currentMaxYValue);
        }

        // ensure sufficient drawing buffer to avoid rendering problem caused by perfect upper and lower thresholds
        double newMinValue = percentualDrawingBuffer * currentMinYValue;
        double newMaxValue = percentualDrawingBuffer * currentMaxYValue;

        return new double[]{newMinValue, newMaxValue};
    }

    /**
     * Expects versions in ascending start order and returns inclusive indices of the versions that
     * apply between the two points; -2 marks a bound not found yet. Example: starts 100, 500, 900
     * and points 300 to 700: 500 is the first start after 300, so start is 0; 900 is the first
     * start after 700, so end is 1.
     */
    private RangeIndices calculateStartEndIndexOfRangeVersions(List<? extends AbstractVersionableEntity> rangesVersions, long firstPointDateMillis, long lastPointDateMillis) {
        int firstRange = -2;
        int lastRange = -2;
        for (int i = 0; i < rangesVersions.size(); i++) {
            AbstractVersionableEntity rangesEntity = rangesVersions.get(i);

            long currRangeStart = convertToUserTimezoneInstant(rangesEntity.getVersionStartDate()).toEpochMilli();

            // The first version starting after the first point ends the previous version's reign,
            // so the previous index is the start.
            if (firstRange == -2 && currRangeStart > firstPointDateMillis)
                firstRange = i - 1;

            // The first version starting after the last point cannot apply, so the one before it
            // is the last; later versions start even later.
            if (currRangeStart > lastPointDateMillis) {
                lastRange = i - 1;
                break;
            }
        }

        // A first range of -2 means every version started before the first point, so the newest
        // applies. -1 is clamped to 0, the oldest version.
        if (firstRange == -2)
            firstRange = rangesVersions.size() - 1;
        else if (firstRange < 0)
            firstRange = 0;

        // -1 means even the oldest version starts after the last point, so it is used anyway; -2
        // means none starts after it, so the newest applies up to the end.
        if (lastRange == -1)
            lastRange = 0;
        else if (lastRange == -2)
            lastRange = rangesVersions.size() - 1;

        return new RangeIndices(firstRange, lastRange);
    }

    /**
     * Adds a orange line for a warning threshold and a red line for the alarm threshold
     *
     * @param assignment assignment
     * @param series series
     */
    protected void addThresholdStepLine(KpiToAssetAssignmentEntity assignment, List<Series> series) {
        // Thresholds follow the x range of the average series and are cleared first, so they are
        // empty whenever there is no average data or no ranges version.
        DataSeries seriesThresholdWarn = (DataSeries) series.stream().filter(s -> s.getId().equals(MonitoringTrendWidget.SERIES_THRESHOLD_WARN)).findFirst().orElseThrow(IllegalStateException::new);
        DataSeries seriesThresholdError = (DataSeries) series.stream().filter(s -> s.getId().equals(MonitoringTrendWidget.SERIES_THRESHOLD_ERROR)).findFirst().orElseThrow(IllegalStateException::new);

        DataSeries seriesAvg = (DataSeries) series.stream().filter(s -> s.getId().equals(MonitoringTrendWidget.SERIES_AVG)).findFirst().orElseThrow(IllegalStateException::new);
        List<DataSeriesItem> seriesAvgData = seriesAvg.getData();

        seriesThresholdWarn.clear();
        seriesThresholdError.clear();

        if (!seriesAvgData.isEmpty()) {

            List<KpiRangesEntity> rangesVersions = new ArrayList<>(assignment.getRangesVersions());

            if (rangesVersions.isEmpty())
                return;

            // Reversed for the same ascending-order requirement of
            // calculateStartEndIndexOfRangeVersions as in addZonesStepLine.
            Collections.reverse(rangesVersions);

            long firstPointDateMillis = seriesAvgData.get(0).getX().longValue();
            long lastPointDateMillis = seriesAvgData.get(seriesAvgData.size() - 1).getX().longValue();

            RangeIndices rangeIndices = calculateStartEndIndexOfRangeVersions(rangesVersions, firstPointDateMillis, lastPointDateMillis);

            for (int i = rangeIndices.start; i <= rangeIndices.end; i++) {
                KpiRangesEntity rangesEntity = rangesVersions.get(i);

                // Each applicable ranges version adds one warning and one alarm point at its
                // start, or at the first data point for the first version.
                SingleValueKPILimitHelper.SingleValueKPILimits kpiLimits = SingleValueKPILimitHelper.getSingleValueLimits(rangesEntity);

                long userVersionDateMillis = i == rangeIndices.start ? firstPointDateMillis : convertToUserTimezoneInstant(rangesEntity.getVersionStartDate()).toEpochMilli();

                seriesThresholdWarn.add(new DataSeriesItem(userVersionDateMillis, kpiLimits.getWarn()));
                seriesThresholdError.add(new DataSeriesItem(userVersionDateMillis, kpiLimits.getError()));
            }

            // Closing points at the last x carry the final version's limits to the end of the
            // data.
            KpiRangesEntity rangesEntityEnd = rangesVersions.get(rangeIndices.end);
            SingleValueKPILimitHelper.SingleValueKPILimits kpiLimitsEnd = SingleValueKPILimitHelper.getSingleValueLimits(rangesEntityEnd);

            seriesThresholdWarn.add(new DataSeriesItem(lastPointDateMillis, kpiLimitsEnd.getWarn()));
            seriesThresholdError.add(new DataSeriesItem(lastPointDateMillis, kpiLimitsEnd.getError()));

        }
    }

    /**
     * Collects and returns data for one currently selected KPI.
     *
     * @param assignmentId ID of assignment of KPI
     * @param aggregationStart earliest timestamp of selected interval
     * @param aggregationEnd latest timestamp of selected interval
     * @param aggregationResolution resolution with which data should be requested
     * @return list of data for one KPI
     */
    private List<AbstractAggregateDTO> collectDataForKpi(EntityId<KpiToAssetAssignmentEntity> assignmentId,
                                                         Optional<OffsetDateTime> aggregationStart,
                                                         Optional<OffsetDateTime> aggregationEnd,
                                                         ChronoUnit aggregationResolution) {

        // No resolution means no query, and an empty list comes back. Reaching the 800000 row cap
        // shows a 3.5 second warning, since the result is then likely cut off.
        List<AbstractAggregateDTO> values = new ArrayList<>();

        int maxResults = 800_000;

        if (aggregationResolution != null) {
            values = getAggregateValues(assignmentId, aggregationStart, aggregationEnd, aggregationResolution, maxResults);
        }

        if (values.size() >= maxResults)
            uiAccess(() -> Notification.show(text("widget.trendchart.warn.dataThreshold"), Notification.Type.WARNING_MESSAGE).setDelayMsec(3500));

        return values;
    }

    /**
     * @param assignmentId assignment ID
     * @param aggregationStart start date or empty
     * @param aggregationEnd end date or empty
     * @param aggregationInterval granularity
     * @param maxResults max number of data points
     * @return list of aggregated values with choosen granularity
     */
    protected List<AbstractAggregateDTO> getAggregateValues(EntityId<KpiToAssetAssignmentEntity> assignmentId, Optional<OffsetDateTime> aggregationStart, Optional<OffsetDateTime> aggregationEnd, ChronoUnit aggregationInterval, int maxResults) {
        // Streams the aggregates for the assignment and project configuration within the optional
        // bounds and collects them, with at most maxResults entries.
        return aggregateService.streamAggregatedValuesInIntervals(assignmentId, EntityId.of(uiController.getCurrentProject().getProjectConfiguration()), aggregationStart, aggregationEnd, aggregationInterval, maxResults, true).collect(Collectors.toList());
    }

    /**
     * Returns the JavaScript string for the chart tooltip formatter which is used for all sub line tool tips.<br>
     * The string defines the function which the tooltip uses as formatter.
     *
     * @return JavaScript string for tooltip formatter
     */
    protected String getChartTooltipFormatter() {
        // Tooltip script: it takes the hovered point, or the first point of a shared tooltip, and
        // splits its name at semicolons into lines of four colon-separated parts: label, flag,
        // value and unit. Flag 1 with a value other than NaN formats the value with two decimals;
        // any other value is shown verbatim. Malformed lines are logged and skipped, and the x
        // value heads the table in the long date-time pattern.
        return "function () {" +
                "  var point;" +
                "  if (this.points === undefined)" +
                "    point=this.point;" +
                "  else" +
                "    point=this.points[0].point;" +
                "  if (point === undefined) return \"\";" +
                "  var lines = point.name.split(\";\");" +
                "  return lines.reduce(function (s, line) {" +
                "    var lpart = line.split(\":\");" +
                "    if (lpart.length != 4) { console.error(\"The tooltip element lines must consist of exactly 4 ':' separated elements!\"); return s; }" +
                "    return s + '<tr><td>' + lpart[0] + ':&nbsp;&nbsp;</td><td style=\"text-align: right\">' + (lpart[1]==1 && lpart[2]!='NaN' ? Highcharts.numberFormat(lpart[2], 2) : lpart[2].toString()) + ' ' + lpart[3] + '</td></tr>';" +
                "  }, '<b>' + Highcharts.dateFormat('" + DateTools.toHighcharts(DateTools.getLongDateTimePattern()) + "', this.x) + '</b><table>') + '</table>';" +
                "}";
    }

    /**
     * Abstract method which can be used to add additional data to the series.
     *
     * @param series list of all series
     * @param endDateTime current x axis value with user timezone offset
     * @param item current aggregate DTO to process
     * @return true if added element has invalid values
     */
    protected abstract boolean addDataElement(List<Series> series, Instant endDateTime, AbstractAggregateDTO item);

    /**
     * Abstract method which allows the user to add additional elements which appear over all series.
     *
     * @param results all data points which are displayed
     * @param series all series
     */
    protected abstract void addTopMarkers(List<AbstractAggregateDTO> results, List<Series> series);

    protected Instant convertToUserTimezoneInstant(OffsetDateTime time) {
        // Drops the offset and keeps the wall-clock time, treats it as UTC, converts it to client
        // local time, then encodes that local time as a UTC instant. Example: 10:00+02:00 becomes
        // 10:00Z; for a client at UTC+1 that is 11:00 local, returned as 11:00Z. A non-zero input
        // offset is therefore ignored, not converted.
        return DateTools.toClientLocalTime(OffsetDateTime.of(LocalDateTime.from(time), ZoneOffset.UTC)).toInstant(ZoneOffset.ofTotalSeconds(0));
    }

    /**
     * Generates the tooltip of an series item according to the style specified in {@link MonitoringTrendWidget#getChartTooltipFormatter()}.
     *
     * @param item aggregate value item
     * @return tooltip String
     */
    protected abstract String getSeriesItemTooltip(AbstractAggregateDTO item);

    /**
     * Gets the warn or error symbols if a warn/error limit is exceeded.
     *
     * @param entryValue current aggregate to process
     * @return symbol identifier
     */
    protected Optional<String> getThresholdMarkerForValue(AbstractAggregateDTO entryValue) {
        // Default: no marker for any value.
        return Optional.empty();
    }

    /**
     * Returns the class of the config of this widget.
     *
     * @return Class<C>
     */
    public Class<ChartConfiguration> getConfigurationClass() {
        return ChartConfiguration.class;
    }

    /**
     * Applies the given configuration.
     *
     * @param config the configuration previously stored in the view
     */
    @Override
    public void configure(ChartConfiguration config) {
        // Only stores the configuration; the formatter is built from it in initGUI, and the y-axis
        // options are read on every recalculation.
        this.configuration = config;
    }

    /**
     * Configuration of widget.
     */
    public static class ChartConfiguration implements ViewConfiguration {

        /**
         * alwaysAddZoneOffset pads both axis ends regardless of zones, and offsetPercentOfMinMax
         * is the padding as a fraction of the value span, so 0.1 means ten percent.
         */
        public boolean alwaysAddZoneOffset = true;
        public double offsetPercentOfMinMax = 0.1;

        /**
         * Indicates the percentualBufferForYAxis of the available
         * upper/lower space drawn in the chart.
         */
        protected double percentualBufferForYAxis = 1.25;

        /**
         * Fully qualified class name of a KpiDisplayFormatter; createDisplayFormatter falls back
         * to KpiDisplayHelper when it is empty or cannot be instantiated.
         */
        private String displayFormatterClass;

        public double getPercentualBufferForYAxis() {
            return percentualBufferForYAxis;
        }
    }

    /**
     * Inclusive start and end indices into a version list ordered by ascending start.
     */
    private class RangeIndices {
        private final int start;
        private final int end;

        public RangeIndices(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * KpiBean which contains additional information to display a kpi and it's availability.
     * Is mainly used for the selection of a specific kpi.
     */
    public static class KpiBean {
        /**
         * Start is the end time of the oldest aggregate and end the start time of the newest; both
         * are null when there is no data.
         */
        private final OffsetDateTime startDate;
        private final OffsetDateTime endDate;
        private final KpiToAssetAssignmentEntity assignmentEntity;
        /**
         * When true, the caption shows only a start date; getKpiBeansSelection and
         * getKpiBeanFromAssignment set it.
         */
        private boolean isLatest = false;

        public KpiBean(OffsetDateTime startDate, OffsetDateTime endDate, KpiToAssetAssignmentEntity assignmentEntity) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.assignmentEntity = assignmentEntity;
        }

        public KpiToAssetAssignmentEntity getAssignmentEntity() {
            return assignmentEntity;
        }

        public boolean getIsLatest() {
            return isLatest;
        }

        public void setIsLatest(boolean isLatest) {
            this.isLatest = isLatest;
        }

        public OffsetDateTime getStartDate() {
            return startDate;
        }

        public OffsetDateTime getEndDate() {
            return endDate;
        }
    }


    public OffsetDateTime getFirstDateTimeInDetailChart() {
        return firstDateTimeInDetailChart;
    }

    public OffsetDateTime getLastDateTimeInDetailChart() {
        return lastDateTimeInDetailChart;
    }

    public long getMaxPoints() {
        return MAX_POINTS;
    }

    protected Optional<KpiToAssetAssignmentEntity> getKpiToDisplay() {
        return Optional.ofNullable(currentKpiAssignment);
    }

    protected NavigableTrendComponent getChart() {
        return chart;
    }

    protected void setChart(NavigableTrendComponent chart) {
        this.chart = chart;
    }

    protected KpiToAssetAssignmentEntity getCurrentKpiAssignment() {
        return currentKpiAssignment;
    }

    protected void setCurrentKpiAssignment(KpiToAssetAssignmentEntity currentKpiAssignment) {
        this.currentKpiAssignment = currentKpiAssignment;
    }

    protected KpiDisplayFormatter getDisplayFormatter() {
        return displayFormatter;
    }

    protected Double checkNaNandInfinityDoubles(double d) {
        // Maps NaN and infinities to null, so the chart shows a gap instead of a point at a value
        // it cannot plot.
        return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
    }

    /**
     * Extracts the value which is used in the navigator series.<br>
     * It can be chosen which value should be displayed. Still it must be a data type in <code>AbstractAggregateDTO</code>.
     *
     * @param item single aggregated value
     * @return value to be displayed in navigator
     */
    protected abstract Double extractNavigatorValue(AbstractAggregateDTO item);

    /**
     * Returns tooltip for help button.
     *
     * @return tooltip text
     */
    protected String getHelpTooltip() {return Localizer.text("monitoring.monitoringTrend.infoPopup.text", (Object) null);}

    /**
     * Instantiates the configured class by reflection, which needs a public no-argument
     * constructor. Load or construction failures are logged, and KpiDisplayHelper is used instead,
     * so the formatter is never null after this call.
     */
    private void createDisplayFormatter() {
        displayFormatter = null;

        if (configuration != null && configuration.displayFormatterClass != null && !configuration.displayFormatterClass.isEmpty()) {
            try {
                Class<KpiDisplayFormatter> formatterClass = (Class<KpiDisplayFormatter>) Class.forName(configuration.displayFormatterClass);

                displayFormatter = formatterClass.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                logger.error("error creating formatter for {}", configuration.displayFormatterClass);
            }
        }

        if (displayFormatter == null)
            displayFormatter = new KpiDisplayHelper();
    }

    public TreeSet<Instant> getNavigatorTimeStamps() {
        return navigatorTimeStamps;
    }

    protected synchronized void onNewDataFromAcquisitionTool(UserInteractionController.UserInteractionControlMessage<AggregateKpiValueSetMessage> message) {

        // Synchronized with updateChart on the widget. With no chart or an empty chart, a full
        // rebuild is tried, so data that arrives first can establish the chart.
        if (chart == null || chart.isEmpty()) {
            // don't have any data...
            // if the chart is not set up because we have had no data before, try to establish the chart again now.
            rebuildWidget();
            return;
        }

        AggregateKpiValueSetMessage wrappedMessage = message.getPayload();
        // Messages without value sets, or without one for the plotted assignment, leave the chart
        // alone.
        if (wrappedMessage.getPayload().isEmpty() || !kpiValueSetsHaveRelevantAssignment(wrappedMessage.getPayload()))
            return;

        updateChart();
    }

    protected synchronized void updateChart() {
        // Skips the reload when nothing is plotted or there is no newest value. It then reloads
        // the navigator, and for a preset interval slides the detail window to end now; a custom
        // range keeps its detail data. Finally the chart is redrawn, or dropped when the navigator
        // has no points.
        Optional<KpiToAssetAssignmentEntity> optCurrentAssignment = getKpiToDisplay();

        if (optCurrentAssignment.isEmpty())
            return;

        KpiToAssetAssignmentEntity currentAssignment = optCurrentAssignment.get();

        ConfigurationSet projectConfiguration = uiController.getCurrentProject().getProjectConfiguration();

        // Newest value of the plotted assignment, read through the generic aggregate DAO type;
        // with none, there is nothing new to draw.
        Optional<? extends AbstractAggregateKpiValueSet> optNewestValue = DAOs.with(AbstractAggregateKpiDao.class, uiController.getCurrentProject().getRealm(),
                dao -> dao.getNewestValue(currentAssignment, projectConfiguration));

        if (optNewestValue.isEmpty())
            return;

        if (collectAllNavigatorDataForKpi(EntityId.of(currentAssignment))) {
            Notify.info(text("recordingConfiguration.info.caption"), text("widget.trendchart.warn.hasinvalidvalues"));
        }

        if (getAggregationPanel().getAggregationIntervalSelect().getValue() != null) {

            int offset = DateTools.getClientTimeZoneOffset() / 1000;
            long probableLastDateTimeEpochMillis = OffsetDateTime.now().plusSeconds(offset).toInstant().toEpochMilli();
            long probableFirstDateTimeEpochMillis = OffsetDateTime.now().minus(getAggregationPanel().getAggregationIntervalSelect().getValue().getDuration()).plusSeconds(offset).toInstant().toEpochMilli();

            calculateDetailChartExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis, offset);

            setDetailChartAggregation(Optional.empty());
        }

        if (chart.getNavigatorSeries().getData().isEmpty()) {
            chart = null;
            return;
        }

        chart.drawChart();
    }

    private boolean kpiValueSetsHaveRelevantAssignment(Collection<AbstractAggregateKpiValueSet> values) {
        Optional<KpiToAssetAssignmentEntity> optCurrentAssignment = getKpiToDisplay();

        if (optCurrentAssignment.isEmpty())
            return false;

        // Relevant when any value set's assignment equals the plotted one, compared with
        // equalsIgnoreState.
        return values.stream().anyMatch(set -> set.getKpiToAssetAssignment().equalsIgnoreState(optCurrentAssignment.get()));
    }

    private void calculateDetailChartExtremes(long probableFirstDateTimeEpochMillis, long probableLastDateTimeEpochMillis, int offset) {
        // Snaps the raw window to navigator timestamps and stores it as date-times with the end
        // one millisecond past the snapped maximum; currentExtremes is derived from the stored
        // values. With no navigator timestamps, all three fields keep their previous values.
        CurrentXAxisExtremes rawExtremes = new CurrentXAxisExtremes(probableFirstDateTimeEpochMillis, probableLastDateTimeEpochMillis);
        CurrentXAxisExtremes newExtremes = normalizeExtremes(rawExtremes, navigatorTimeStamps);

        if (newExtremes == null)
            return;

        lastDateTimeInDetailChart = newExtremes.xAxisMaxAsODT(offset * 1000).plus(Duration.ofMillis(1));
        firstDateTimeInDetailChart = newExtremes.xAxisMinAsODT(offset * 1000);

        currentExtremes = new CurrentXAxisExtremes(
                convertToUserTimezoneInstant(firstDateTimeInDetailChart).toEpochMilli(),
                convertToUserTimezoneInstant(lastDateTimeInDetailChart).toEpochMilli());
    }

}
