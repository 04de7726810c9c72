/*
 * Displays a line chart of one KPI's stored values for the currently selected asset and keeps it
 * in step with controller messages. initGUI builds the first view and registers listeners: asset,
 * recording and displayed-KPI changes rebuild the chart through generateKpiTrendChart, while
 * threshold changes go through refreshChart, which only rescales the y axis when the same KPI is
 * still shown. Points come from getSeriesForKpi, and the y range from
 * computeGraphBoundsForKpiAndUpdateMapping, which stretches the data range by KPI limits and the
 * configured buffer. trendChart and currentKpiName carry the last built chart and its KPI between
 * calls. Header buttons open a modal organize-records window and a separate chart built from fixed
 * values.
 */
package de.selsavel.server.perspectives.uielements.widgets.legacy;

import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentAssetChanged;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentRecordingChanged;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentlyDisplayedKpiChanged;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.KpiThresholdChanged;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.Crosshair;
import com.vaadin.addon.charts.model.DashStyle;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.FlagItem;
import com.vaadin.addon.charts.model.Label;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.MarkerSymbolEnum;
import com.vaadin.addon.charts.model.MarkerSymbolUrl;
import com.vaadin.addon.charts.model.PlotBand;
import com.vaadin.addon.charts.model.PlotLine;
import com.vaadin.addon.charts.model.PlotOptionsArearange;
import com.vaadin.addon.charts.model.PlotOptionsFlags;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.PlotOptionsSpline;
import com.vaadin.addon.charts.model.RangeSeries;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.data.format.CurrentlyDisplayedKpiHelper;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.types.DateDoubleArrayCollection;
import de.selsavel.server.data.types.GraphContent;
import de.selsavel.server.data.types.XAxisProperties;
import de.selsavel.server.data.types.XAxisProperties.XAxisType;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper.SingleValueKPILimits;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo.Axis;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.logic.kpi.view.BasicAggregateMonitoringKpiView;
import de.selsavel.server.logic.kpi.view.KpiViewResult;
import de.selsavel.server.logic.tablefillers.SelsavelDataChartFiller;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.DynamicMonitoringPerspectives;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.GenericPerspective;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart.MeasurementSelectorStyle;
import de.selsavel.server.perspectives.uielements.interfaces.impl.DefaultSelsavelChartCallback;
import de.selsavel.server.perspectives.uielements.widgets.chart.TrendChart;
import de.selsavel.server.types.DefaultCalculationKey;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.awt.Color;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This widget shows a single KPI line chart for one asset over the history of recordings.
 */
public class LegacyMonitoringTrendWidget extends AbstractView<LegacyMonitoringTrendWidget.ChartConfiguration> {

  private static final long serialVersionUID = 8234577319804368062L;
  private static final Logger logger = LoggerFactory.getLogger(LegacyMonitoringTrendWidget.class);
  /** Newest stored values shown. */
  private static final int MAX_TREND_VALUES = 1000;
  
  /**
   * Chart built by the last rebuild, or null when generateKpiTrendChart found no asset or KPI;
   * refreshChart uses null to force a full rebuild.
   */
  private TrendChart trendChart = null;
  /**
   * KPI of the last successfully built chart; refreshChart compares it with the KPI to display to
   * choose between rescaling and rebuilding, and refreshChartView reloads its series.
   */
  private String currentKpiName = null;
  /**
   * Enabled only while an asset is selected, and also disabled while its organize-records window
   * is open.
   */
  protected Button organizeRecordsButton;

  /**
   * Standard generator constructor
   */
  public LegacyMonitoringTrendWidget(AbstractPerspective parent,
      UserInteractionController diagController) {
    super(parent, diagController, "widget.caption.monitoringtrend",
        AbstractUIElement.MaximizeButton.NOT_SHOWN);
  }

  /**
   * Configuration of the chart view
   */
  public static class ChartConfiguration implements ViewConfiguration {

    
    /**
     * For drawing the current KPI Chart the amount of space used in the y-axis will be multiplied by
     * this factor
     */
    protected double percentualBufferForYAxis = 1.25;
  }

  @Override
  protected void initGUI(MenuBar.MenuItem menuParent) {
    super.initGUI(menuParent);
    setSizeFull();

    // trendChart is still null here, so this always takes the rebuild path and fills the widget
    // with either a chart or the no-data label before any listener fires.
    refreshChart(null);

    organizeRecordsButton = new Button("widget.button.organizerecords");
    organizeRecordsButton.setId("organizerecordsbutton");
    organizeRecordsButton.setDescription("timeline.organizerecords.desc");
    organizeRecordsButton.setStyleName("quiet");
   
    // Click handler opens the organize-records perspective in a modal window for the current
    // asset; it does nothing when no asset is selected.
    organizeRecordsButton.addClickListener(l -> {
      if(!uiController.getCurrentAsset().isPresent()) {
        return;
      }
      
      logger.info("Opening organize records widget");

      // do not allow opening window twice
      organizeRecordsButton.setEnabled(false);

      Optional<GenericPerspective> optPerspective = getOrganizeRecordsPerspectiveOpt();
      if(!optPerspective.isPresent()) {
        // Without a perspective no window opens, so no close listener would ever re-enable the
        // button; it is re-enabled here instead.
        organizeRecordsButton.setEnabled(true);
        return;
      }

      Window recordOrganization = new Window();
      recordOrganization.setId("organizerecordswindow");
      // get() relies on the asset check at the start of the handler.
      recordOrganization.setCaption(parent.title("widget.caption.organizerecords",
          uiController.getCurrentAsset().get().getDefaultName()));
      recordOrganization.setWidth(75, Unit.PERCENTAGE);
      recordOrganization.setHeight(75, Unit.PERCENTAGE);
      recordOrganization.setModal(true);
      // The provider returns a non-active perspective, so it is activated before it is placed into
      // the window.
      optPerspective.get().activate(true);
      GenericPerspective content = optPerspective.get();
      content.setSizeFull();
      recordOrganization.setContent(content);
      parent.getSelsavelUI().addWindow(recordOrganization);
      // The close listener is the only place that re-enables the button after a successful open,
      // pairing with the setEnabled(false) above.
      recordOrganization.addCloseListener((e) -> {
        organizeRecordsButton.setEnabled(true);
      });
    });
    // Initial enabled state; the CurrentAssetChanged listener below keeps it in step with later
    // asset changes.
    organizeRecordsButton.setEnabled(uiController.getCurrentAsset().isPresent());
    addHeaderElement(organizeRecordsButton);
    

   Button mockChartButton = new Button("Mockup");
   // Opens a separate window with the fixed-value chart from getChart; it does not touch
   // trendChart.
   mockChartButton.addClickListener(clickEvent -> buildMockChart());
   addHeaderElement(mockChartButton);


    addControllerListener(CurrentAssetChanged, msg -> {
      rebuildChart(msg);
      organizeRecordsButton.setEnabled(uiController.getCurrentAsset().isPresent());
    });

    // Recording list and current recording changes always rebuild, because the series and the
    // current-recording plot line depend on them.
    addControllerListener(AvailableRecordingsChanged, this::rebuildChart);
    addControllerListener(CurrentRecordingChanged, this::rebuildChart);
    // Threshold changes go through refreshChart, so with an unchanged KPI only the y bounds are
    // recomputed from the new limits.
    addControllerListener(KpiThresholdChanged, this::refreshChart);
    addControllerListener(CurrentlyDisplayedKpiChanged, this::rebuildChart);
  }
  
  private void buildMockChart() {

    // Fixed-size modal window that shows the chart from getChart.
    Window window = new Window("IDS Monitoring Trend Mockup");

    window.setWidth(1900f, Unit.PIXELS);
    window.setHeight(650f, Unit.PIXELS);
    window.setContent(getChart());
    window.setModal(true);
    UI.getCurrent().getUI().addWindow(window);

  }

  protected Component getChart() {

    // Builds a chart from hard-coded values: a KPI spline, average, max and min lines, flag
    // series, a min/max area range, warning and alarm lines and four colored bands on the y axis.
    Chart chart = new Chart(ChartType.AREARANGE);

    chart.setHeight("600px");
    chart.setWidth("100%");

    Configuration configuration = chart.getConfiguration();

    configuration.getChart().setZoomType(ZoomType.XY);

    configuration.getTitle().setText("IDS Monitoring Trend Mockup");

    // Twelve categories t1..t12 give x indices 0..11, which every series, flag and range row below
    // must use.
    configuration
    .getxAxis()
    .setCategories("t1", "t2", "t3", "t4", "t5",
        "t6", "t7", "t8", "t9", "t10",
        "t11", "t12");

    YAxis yAxis = configuration.getyAxis();
    
    yAxis.setTitle(new AxisTitle("Kennwert"));

    Labels labels = new Labels();
    labels.setFormatter("this.value");
    yAxis.setLabels(labels);

    configuration.getTooltip().setShared(true);
    
    configuration.getxAxis().setCrosshair(new Crosshair());
    
    DataSeries ls = new DataSeries();
    PlotOptionsSpline plotOptionsS = new PlotOptionsSpline();
    plotOptionsS.setColor(new SolidColor("#111111"));
    ls.setPlotOptions(plotOptionsS);
    ls.setName("Kennwert");
    ls.setId("kpi");
    // Each series here has twelve values, one per category.
    ls.setData(3.9, 6.9, 5.7, 14.5, 11.9,
        21.5, 17.0, 26.5, 14.2, 18.3,
        6.6, 9.6);
    configuration.addSeries(ls);
   
    ls = new DataSeries();
    PlotOptionsLine plotOptionsL = new PlotOptionsLine();
    plotOptionsL.setDashStyle(DashStyle.SHORTDOT);
    ls.setPlotOptions(plotOptionsL);
    ls.setName("avg");
    ls.setId("avg");
    ls.setData(5.1, 5.4, 6.8, 12.9, 13.9,
        17.7, 22.8, 20.6, 17.4,
        13.8, 9.6, 6.2);
    configuration.addSeries(ls);
 
    
    ls = new DataSeries();
     plotOptionsL = new PlotOptionsLine();
    Marker marker = new Marker();
    marker.setSymbol(MarkerSymbolEnum.SQUARE);
    plotOptionsL.setMarker(marker);
    ls.setPlotOptions(plotOptionsL);
    ls.setName("max");
    // This id is referenced by the flag series through setOnSeries("max"), so renaming it detaches
    // those flags from this line.
    ls.setId("max");
    ls.setData(7.0, 6.9, 9.5, 14.5, 18.2,
        21.5, 25.2, 26.5, 23.3, 18.3, 13.9, 9.6);
    // These look up points in the max series by index, so each index must match the point
    // (25.2 and 26.5) whose marker is changed.
    ls.get(6).getMarker().setSymbol(new MarkerSymbolUrl("https://cdn2.iconfinder.com/data/icons/freecns-cumulus/32/519791-101_Warning-32.png"));
    // Indices 6 and 7 are the seventh and eighth points, the two highest values of the max series.
    ls.get(7).getMarker().setSymbol(new MarkerSymbolUrl("https://cdn2.iconfinder.com/data/icons/freecns-cumulus/32/519791-101_Warning-32.png"));
    configuration.addSeries(ls);
 
    
    ls = new DataSeries();
     plotOptionsL = new PlotOptionsLine();
    marker = new Marker();
    marker.setSymbol(MarkerSymbolEnum.DIAMOND);
    plotOptionsL.setMarker(marker);
    ls.setPlotOptions(plotOptionsL);
    ls.setName("min");
    ls.setData(3.9, 4.2, 5.7, 8.5, 11.9,
        15.2, 17.0, 16.6, 14.2, 10.3,
        6.6, 4.8);
    configuration.addSeries(ls);
    
    
    DataSeries flagsOnSeries = new DataSeries();
    flagsOnSeries.setName("Data Events / Alarms");
    PlotOptionsFlags plotOptionsFlags = new PlotOptionsFlags();
    // Places these flags on the points of the series with id "max" rather than on the x axis.
    plotOptionsFlags.setOnSeries("max");
    flagsOnSeries.setPlotOptions(plotOptionsFlags);
    // Flag x values 6 and 7 match the max points with changed markers, so alarm flags sit on those
    // peaks.
    flagsOnSeries.add(new FlagItem(6, "5 Alarms", "Alarm description"));
    flagsOnSeries.add(new FlagItem(7, "20 Alarms", "Alarm description"));

    configuration.addSeries(flagsOnSeries);

    
    DataSeries flagsOnAxis = new DataSeries();
    flagsOnAxis.setName("Timestamp Events");
    PlotOptionsFlags plotOptionsFlags2 = new PlotOptionsFlags();
    // No onSeries is set, so these flags are placed on the axis at x 3 and 8.
    flagsOnAxis.setPlotOptions(plotOptionsFlags2);
    flagsOnAxis.add(new FlagItem(3, "Timestamp flag", "Some fancy timestamp flag text"));
    flagsOnAxis.add(new FlagItem(8, "Another timestamp flag", "Some fancy timestamp flag text"));

    configuration.addSeries(flagsOnAxis);
    

    
    // Rows are {x, low, high}; low matches the min series and high the max series at each x, so
    // the shaded area spans between those two lines.
    RangeSeries data = new RangeSeries("Min / Max Area", getRawData());
    PlotOptionsArearange poar = new PlotOptionsArearange();
    // Alpha 0.3 keeps the gray area translucent so the lines stay visible over it.
    poar.setColor(new SolidColor(150, 150, 150, .3));
    data.setPlotOptions(poar);
    configuration.addSeries(data);
    
    
    // Fully transparent grid colors hide grid lines so the plot bands show through.
    yAxis.setAlternateGridColor(new SolidColor(0,0,0,0));
    yAxis.setGridLineColor(new SolidColor(0,0,0,0));
    
    chart.drawChart(configuration);

    
    // Plot lines at y 17 (orange) and 24.4 (red) are added to the axis after drawChart, with z
    // index 1.
    PlotLine line = new PlotLine(17, 3, SolidColor.ORANGE);
    line.setZIndex(1);
    line.setLabel(new Label("Warngrenze"));
    yAxis.addPlotLine(line);
    
    line = new PlotLine(24.4, 3, SolidColor.RED);
    line.setZIndex(1);
    line.setLabel(new Label("Alarmgrenze"));
    yAxis.addPlotLine(line);
    
   
    // Adds the colored bands behind the data on the same y axis.
    createPlotBands(yAxis);
    
    return chart;
  }
  


    /**
     * Twelve {x, low, high} rows for the area range in getChart; x runs 0..11 like the categories.
     */
    private Number[][] getRawData() {

        return new Number[][]{
                {0, 3.9, 7.0},
                {1, 4.2, 6.9},
                {2, 5.7, 9.5},
                {3, 8.5, 14.5},
                {4, 11.9, 18.2},
                {5, 15.2, 21.5},
                {6, 17.0, 25.2},
                {7, 16.6, 26.5},
                {8, 14.2, 23.3},
                {9, 10.3, 18.3},
                {10, 6.6, 13.9},
                {11, 4.8, 9.6}
        };
        
    }

    /**
     * Adds four adjoining bands 0-10, 10-20, 20-25 and 25-30 to the given axis, each with a
     * translucent fill and a gray label; values above 30 fall outside every band.
     */
    protected void createPlotBands(YAxis yAxis) {
      
      // TRANSPARENT and LIGHT_BLUE are declared but not passed to any band.
      SolidColor TRANSPARENT = new SolidColor(0,0,0,0);
      SolidColor LIGHT_BLUE = new SolidColor(68, 170, 213, 0.1);
      SolidColor LIGHT_GREEN = new SolidColor(82, 222, 67, 0.2);
      SolidColor LIGHT_YELLOW = new SolidColor(245, 228, 159, 0.2);
      SolidColor LIGHT_RED = new SolidColor(230, 32, 32, 0.2);
      SolidColor LIGHT_GRAY = new SolidColor(150, 150, 150, 0.2);
      SolidColor GRAY = new SolidColor(150, 150, 150, 1);

      
      // One style object is shared by all four band labels.
      Style style = new Style();
      style.setColor(GRAY);
      
      PlotBand isoZoneA = new PlotBand();
        isoZoneA.setFrom(0);
        isoZoneA.setTo(10);
        isoZoneA.setColor(LIGHT_GRAY);
        isoZoneA.setLabel(new Label("ISO 10816 A"));
        isoZoneA.getLabel().setStyle(style);

        PlotBand isoZoneB = new PlotBand();
        isoZoneB.setFrom(10);
        isoZoneB.setTo(20);
        isoZoneB.setColor(LIGHT_GREEN);
        isoZoneB.setLabel(new Label("ISO 10816 B"));
        isoZoneB.getLabel().setStyle(style);
  
        PlotBand isoZoneC = new PlotBand();
        isoZoneC.setFrom(20);
        isoZoneC.setTo(25);
        isoZoneC.setColor(LIGHT_YELLOW);
        isoZoneC.setLabel(new Label("ISO 10816 C"));
        isoZoneC.getLabel().setStyle(style);
 
        PlotBand isoZoneD = new PlotBand();
        isoZoneD.setFrom(25);
        isoZoneD.setTo(30);
        isoZoneD.setColor(LIGHT_RED);
        isoZoneD.setLabel(new Label("ISO 10816 D"));
        isoZoneD.getLabel().setStyle(style);

        // setPlotBands takes all four bands at once for the y axis.
        yAxis.setPlotBands(isoZoneA, isoZoneB, isoZoneC, isoZoneD);
    }


  /**
   * Returns the perspective used for the organize records UI part of this widgets. Needs to be
   * defined sufficiently early
   * 
   * @return a non-active organize records perspective
   */
  protected Optional<GenericPerspective> getOrganizeRecordsPerspectiveOpt() {
    // Looks the perspective up by the enum constant name of OrganizeRecords; an empty Optional
    // makes the click handler re-enable the button and stop.
    return getSelsavelUI().getPerspectiveProvider()
        .getDynamicPerspective(DynamicMonitoringPerspectives.OrganizeRecords.name());
  }


  /**
   * Builds a line chart for the currently displayed KPI of the current asset and sets it as content.
   * 
   * @return the generated trend chart, null if no asset or no KPI is selected
   */
  protected TrendChart generateKpiTrendChart() {
    // Returns null in two cases, no asset and no KPI to display; rebuildChart then shows the
    // no-data label.
    Optional<AssetEntity> optCurrentAsset = uiController.getCurrentAsset();
    if(!optCurrentAsset.isPresent()) {
      logger.debug("Cannot load trendchart without an asset selected");
      return null;
    }
    AssetEntity currentAsset = optCurrentAsset.get();

    Optional<String> optKpiToDisplay = getKpiToDisplay();
    if(!optKpiToDisplay.isPresent()) {
      return null;
    }
    String kpiName = optKpiToDisplay.get();

    // chart named after the asset and the localized KPI name
    String chartName =
        currentAsset.getDefaultName() + "/" + text("kpi." + kpiName + ".name");

    // The chart is created before its data is loaded, then sized and placed as the widget content
    // before graph content is assigned.
    SelsavelDataChart newChart = new SelsavelDataChart(ChartType.LINE, chartName,
        new DefaultSelsavelChartCallback(), null, MeasurementSelectorStyle.NONE, true, false,
        false, false, false, false);
    // The bounds come from the stored values, 0..1 and any KPI limits.
    DataSeries dataSeriesForCurrentKPI = getSeriesForKpi(kpiName);

    // update the contents & chart config

    newChart.setWidth(100, Unit.PERCENTAGE);
    newChart.setHeight(100, Unit.PERCENTAGE);
    newChart.setLegendEnabled(true);
    setContent(newChart);

    // Dates and values are taken point by point from the same series in one order, so index i of
    // both arrays describes the same stored value; x holds epoch milliseconds from
    // getSeriesForKpi.
    Date[] dates = dataSeriesForCurrentKPI.getData().stream()
        .map(dataSeriesItem -> new Date(dataSeriesItem.getX().longValue())).toArray(Date[]::new);
    double[] data = dataSeriesForCurrentKPI.getData().stream()
        .mapToDouble(dataSeriesItem -> dataSeriesItem.getY().doubleValue()).toArray();
    DateDoubleArrayCollection dateCollection =
        new DateDoubleArrayCollection(dates, data);

    // Without a unit for the KPI, the y caption stays empty and the tooltip uses the None
    // dimension and unit.
    Optional<PropertyUnit> optKpiUnit = uiController.getKpiEnvironment().getKpiUnit(kpiName);
    String yAxisUnit = optKpiUnit.map(this::generateLocalizedAxisDescription).orElse("");

    String xAxisDescription = generateLocalizedAxisDescription(PropertyUnit.DateTime);

    // assign range for time axis description
    // we always use nanoseconds as a unit
    newChart.setXDimension(PropertyDimension.Time, PropertyUnit.NanoSecond, PropertyUnit.NanoSecond);

    // and construct a new singular graph for the new timeline
    newChart.setGraphContent(Collections.singletonList(
        new GraphContent(Color.BLACK.getRGB(), false, xAxisDescription, yAxisUnit, kpiName,
            new XAxisProperties(xAxisDescription, XAxisType.DATE, 2), dateCollection)));

    // the y-axis caption is set on the master detail chart directly
    newChart.getMasterDetailChart().getConf().getyAxis().setTitle(yAxisUnit);

    // The detail chart's own tooltip is turned off; the formatter built next is set on the chart
    // instead.
    newChart.getMasterDetailChart().detailChart().getConfiguration().getTooltip().setEnabled(false);
    String formatter = SelsavelDataChartFiller.generateDateTooltipFormat(dateCollection,
        optKpiUnit.map(PropertyUnit::getDimension).orElse(PropertyDimension.None),
        optKpiUnit.orElse(PropertyUnit.None));

    Tooltip tooltip = new Tooltip();
    tooltip.setFormatter(formatter);
    newChart.setTooltipFormat(tooltip);
    // When a recording is current, a blue line of width 2 marks its time; epoch seconds times 1000
    // give milliseconds to match the series x values, e.g. second 1500000000 becomes 1.5e12.
    uiController.getCurrentUserRecording()
    .ifPresent(rec -> newChart.addPlotLineSolid(
        new OneValueInfo(Axis.Abscissa, rec.getRecordingDateTime().toEpochSecond() * 1000.,
            false), "CURRENT_RECORD", "", Color.BLUE, 2d));

    TrendChart newTrendChart = new TrendChart(uiController, newChart, new DefaultCalculationKey(kpiName));
     

    // Rescale the overall graph to be a nicer fit around the data and adapt the bounds here to
    // match the drawing limits
    double[] bounds =
        computeGraphBoundsForKpiAndUpdateMapping(kpiName, dataSeriesForCurrentKPI, configuration.percentualBufferForYAxis);
    // only if landmark values are as expected, i.e. min is less or equal to max
    if(bounds[0] <= bounds[1]) {
      // Applied after the graph content is set, so the computed range replaces the chart's default
      // scaling.
      newChart.scaleAllYaxis(bounds[0], bounds[1]);
    }

    // Stored only after a successful build, so refreshChart can tell whether a later request is
    // for the same KPI.
    currentKpiName = kpiName;
    
    return newTrendChart;
  }

  /**
   * Rescales the y-axis of the current chart
   */
  public void refreshChartView() {
    // Rescale the overall graph to be a nicer fit around the data and adapt the bounds here to
    // match the drawing limits
    double[] bounds = computeGraphBoundsForKpiAndUpdateMapping(currentKpiName,
        getSeriesForKpi(currentKpiName), configuration.percentualBufferForYAxis);
    // only if landmark values are as expected, i.e. min is less or equal to max
    if(bounds[0] <= bounds[1]) {
      // Uses trendChart and currentKpiName from the last rebuild; refreshChart calls this only
      // when both match the KPI to display.
      trendChart.getChart().scaleAllYaxis(bounds[0], bounds[1]);
    }
  }

  /**
   * Rebuild chart with the stored contents. Respecting a changed configuration.
   * 
   * @param interactionControlMessage the message
   */
  protected void rebuildChart(InteractionControlMessage interactionControlMessage) {
    // All content changes run through uiAccess, so listener callbacks can change the UI.
    uiAccess(() -> {
      // Now generate the first chart and store it for future use
      trendChart = generateKpiTrendChart();
      // On success generateKpiTrendChart has already set the chart as content; only the failure
      // case needs content here.
      if(trendChart == null) {
        // no idea what to display
        VerticalLayout vl = new VerticalLayout();
        vl.setSizeFull();
        com.vaadin.ui.Label lblNoData = new com.vaadin.ui.Label(text("monitoringtrend.nodata"));
        lblNoData.setSizeUndefined();
        vl.addComponent(lblNoData);
        vl.setComponentAlignment(lblNoData, Alignment.MIDDLE_CENTER);
        // Replaces any previous chart, so a stale chart is not left visible when the asset or KPI
        // is gone.
        setContent(vl);
      }
    });
  }
  
  /**
   * Rescales the chart if the displayed KPI is unchanged, otherwise rebuilds it
   * 
   * @param interactionControlMessage the message
   */
  protected void refreshChart(InteractionControlMessage interactionControlMessage) {
    // Rescale only when a chart exists and shows the same KPI; a first call, a KPI change or a
    // missing KPI leads to a full rebuild.
    Optional<String> kpiName = getKpiToDisplay();
    if (kpiName.isPresent() && trendChart != null && kpiName.get().equals(currentKpiName)) {
      uiAccess(this::refreshChartView);
    } else {
      rebuildChart(interactionControlMessage);
    }
  }

  /**
   * Formats a caption as localized dimension name followed by the unit formula in brackets, e.g. a
   * time dimension text followed by its formula in square brackets.
   */
  private String generateLocalizedAxisDescription(PropertyUnit propertyUnit) {
    return String.format("%s [%s]", text("PropertyDimension." + propertyUnit.getDimension().name()),
        propertyUnit.getFormula());
  }

  /**
   * 
   * @param kpiName the KPI whose limits are taken into account
   * @param dataSeriesForCurrentKPI series in y
   * @param percentualDrawingBuffer an additional buffer space that is to be used in the final graph
   *        on top of the actual values
   * @return the area of interest the drawing canvas shall be stretched to in y
   */
  protected double[] computeGraphBoundsForKpiAndUpdateMapping(String kpiName,
      DataSeries dataSeriesForCurrentKPI, double percentualDrawingBuffer) {
    // overall data series
    double currentMinYValue = 0;
    // Starting from 0 and 1, every result covers at least 0..1 before the buffer; e.g. values from
    // 3.9 to 26.5 give min 0 and max 26.5.
    double currentMaxYValue = 1;

    // get current data series min / max from each point
    for(DataSeriesItem dataSeriesItem : dataSeriesForCurrentKPI.getData()) {
      // The cast expects Double y values, as the series from getSeriesForKpi stores doubleValue()
      // results.
      double currentVal = (Double) dataSeriesItem.getY();
      currentMinYValue = Math.min(currentVal, currentMinYValue);
      currentMaxYValue = Math.max(currentVal, currentMaxYValue);
    }

    // take into account existing project adjustments
    Optional<AssetKPIRange> optKpiRanges =
        uiController.getKpiEnvironment().getKpiRanges(kpiName,
            Objects.requireNonNull(uiController.getCurrentAsset().orElse(null)),
            uiController.getCurrentProject());
    if(optKpiRanges.isPresent()) {
      SingleValueKPILimits singleValueLimits =
          SingleValueKPILimitHelper.getSingleValueLimits(optKpiRanges.get());
      // Only the warn limit can lower the minimum and only the error limit can raise the maximum.
      double warnForCurrentKpi = singleValueLimits.getWarn();
      double errorForCurrentKpi = singleValueLimits.getError();

      // E.g. min 0 and max 26.5 with warn 17 and error 40 give min 0 and max 40.
      currentMinYValue = Math.min(warnForCurrentKpi, currentMinYValue);
      currentMaxYValue = Math.max(errorForCurrentKpi, currentMaxYValue);
    }

    // now add some additional buffer to the overall image
    double newMinValue = percentualDrawingBuffer * currentMinYValue;
    // Both ends are multiplied by the buffer rather than padded: with buffer 1.25, min 0 and max
    // 40 become 0 and 50, and a negative min such as -2 becomes -2.5.
    double newMaxValue = percentualDrawingBuffer * currentMaxYValue;
    
    return new double[] {newMinValue, newMaxValue};
  }


  /**
   * Creates the series for the given kpi from its stored values for the current asset, oldest
   * first; x is epoch milliseconds.
   * 
   * @param kpiName the KPI name
   * @return the series for the KPI
   */
  protected DataSeries getSeriesForKpi(String kpiName) {
    // The series is named after the KPI and filled with at most MAX_TREND_VALUES points.
    DataSeries result = new DataSeries();
    result.setName(kpiName);
    // Queries values up to now, newest first and limited to the newest MAX_TREND_VALUES, so older
    // values are dropped when more are stored.
    List<KpiViewResult> values = new BasicAggregateMonitoringKpiView(uiController)
        .getKpiValueTrendDescending(kpiName, OffsetDateTime.now(), MAX_TREND_VALUES)
        .collect(Collectors.toList());
    // Reversing the descending result puts points in ascending time order, as a line chart
    // expects.
    Collections.reverse(values);
    // Each value is converted to a scalar double, and its timestamp becomes the x value through an
    // Instant.
    values.forEach(value -> result.add(new DataSeriesItem(Instant.from(value.getTimestamp()),
        BaseKpiView.convertKpiValueToScalar(value.getValue()).doubleValue())));
    return result;
  }

  /**
   * Empty without a current asset; otherwise the helper picks the KPI for the asset and current
   * project, which may also be empty.
   */
  protected Optional<String> getKpiToDisplay() {
    // get current asset
    Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
    if(!optAsset.isPresent()) {
      return Optional.empty();
    }

    return CurrentlyDisplayedKpiHelper.getCurrentlyDisplayedKpi(optAsset.get(),
        uiController.getCurrentProject());
  }

  public Class<ChartConfiguration> getConfigurationClass() {
    return ChartConfiguration.class;
  }

  @Override
  public void configure(ChartConfiguration config) {
    // The stored configuration supplies the y-axis buffer read by generateKpiTrendChart and
    // refreshChartView.
    this.configuration = config;
  }
}
