/*
 * Shows one Vaadin chart that turns a list of GraphContent into data series, giving each distinct
 * value range its own y-axis, and lets callers lay highlights, plot lines, masks and point
 * selections on top. initGUI must run first, since it creates detailChart and conf;
 * setCurrentContent then rebuilds every series through processNewContent, which also records
 * originData, originTrendData and the series-to-content map that the lookup, selection and zoom
 * methods read. When the user zooms on the x-axis, the extremes listener wraps the range in the x
 * data unit and calls zoomTrendData or zoom. Those methods replace the series list with full or
 * reduced data and append the highlight and mask series again. Many mutating methods end with
 * drawChart so that the changed configuration is redrawn.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.google.gson.Gson;
import com.jain.addon.resource.I18NProvider;
import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.ChartOptions;
import com.vaadin.addon.charts.PointClickListener;
import com.vaadin.addon.charts.XAxesExtremesChangeEvent;
import com.vaadin.addon.charts.XAxesExtremesChangeListener;
import com.vaadin.addon.charts.model.AbstractPlotOptions;
import com.vaadin.addon.charts.model.Axis;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DashStyle;
import com.vaadin.addon.charts.model.DataLabels;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.Label;
import com.vaadin.addon.charts.model.Lang;
import com.vaadin.addon.charts.model.LayoutDirection;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.MarkerSymbolEnum;
import com.vaadin.addon.charts.model.Navigator;
import com.vaadin.addon.charts.model.PlotLine;
import com.vaadin.addon.charts.model.PlotOptionsColumn;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.PlotOptionsScatter;
import com.vaadin.addon.charts.model.PlotOptionsSeries;
import com.vaadin.addon.charts.model.PlotOptionsSolidgauge;
import com.vaadin.addon.charts.model.PlotOptionsSpline;
import com.vaadin.addon.charts.model.PointOptions;
import com.vaadin.addon.charts.model.Scrollbar;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.Shape;
import com.vaadin.addon.charts.model.States;
import com.vaadin.addon.charts.model.StepType;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.addon.charts.model.VerticalAlign;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.addon.charts.util.ChartSerialization;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;

import de.selsavel.server.ResFolderI18NResourceProvider;
import de.selsavel.server.User;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.GraphContent;
import de.selsavel.server.data.types.XAxisProperties;
import de.selsavel.server.logic.DataReducer;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo;
import de.selsavel.server.logic.masksandmarkers.ChartsMarker;
import de.selsavel.server.logic.masksandmarkers.Mask;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelChartSelectionListener;
import de.selsavel.server.perspectives.uielements.types.HighlightedValue;
import de.selsavel.server.perspectives.uielements.widgets.chart.ExtensibleChart;
import de.selsavel.server.perspectives.uielements.widgets.chart.plugins.moveablePlotline.PlotlineMovedListener;
import de.selsavel.tools.DebugTools;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.Scalars;

import java.awt.Color;
import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master -> GraphicalList-Klasse Detail -> CustomChart-Klasse
 *
 */
public class CustomChartMasterDetail extends AbstractUIElement {
    private static final long serialVersionUID = 181_624_711_860_515_823L;
    /**
     * Target point budget: the reducers split a series into ceil(size / 2500) sized groups, and
     * zoomTrendData uses twice this value (5000 points) as its threshold for showing unreduced
     * trend data.
     */
    private static final int LIMIT = 2500;
    /**
     * Font size in pixels, shared by the axis labels and the x and y axis titles.
     */
    private static final int LABEL_FONT_SIZE = 12;
    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * The one chart this component shows; it stays null until initGUI runs, so the methods that
     * delegate to it need initGUI first.
     */
    private ExtensibleChart detailChart;
    /**
     * Holds the list last passed to setCurrentContent by reference; a later
     * setCurrentContent(null) clears whichever list is stored, even if a caller still holds it.
     */
    private List<GraphContent> currentContent = new ArrayList<>();
    /**
     * Maps each data series built by processNewContent to its source content, and is cleared on
     * every rebuild; iterator().next() on this HashMap returns any entry, not necessarily the
     * first content added.
     */
    private Map<DataSeries, GraphContent> seriesIDMapping = new HashMap<>();
    private SelsavelChartSelectionListener selectionListener;
    /**
     * Highlight point sets keyed by the caller's series ID; setXAxisHighlightedValues toggles
     * entries and updateHighlights merges all of them into the single highlighted series.
     */
    private HashMap<String, DataSeries> highlightedValuesMap;
    /**
     * One scatter series that carries every highlight point; processNewContent adds it after all
     * data series, and the zoom methods append it again after they replace the series list.
     */
    private DataSeries highlighted;
    /**
     * Chooses the plot options class in fillDetailPlotOptions and, in getDetailChart, the type the
     * chart is created with.
     */
    private ChartType detailChartType;
    // TODO make this user controlled
    private boolean displayLegend = false;
    /**
     * When set, processNewContent configures the x-axis from the first content before looping over
     * all of them.
     */
    private boolean singleXAxis;
    /**
     * Enables the navigator and scrollbar that initGUI sets up through a JSON edit.
     */
    private boolean useNavigator;
    /**
     * Trend mode: processNewContent collects every series into originTrendData, and zooming goes
     * through zoomTrendData instead of zoom.
     */
    private boolean isTrend;
    /**
     * When set, the navigator's y-axis is given a minimum of 0.
     */
    private boolean isRotFreq;
    /**
     * When set, initGUI turns off x zooming and registers no extremes listener, so no zoom method
     * runs from user interaction.
     */
    private boolean isOrbit;
    private boolean isDynTrend;
    /**
     * Configuration of detailChart, captured in initGUI and assigned again in processNewContent;
     * the mask, y-axis and zoom methods read it, so it is null before initGUI.
     */
    private Configuration conf;
    /**
     * Last data series added by processNewContent; with several contents only the last one with
     * data ends up here, and zoom, calcReduction and calcLiveDataReduction all work from it.
     */
    private DataSeries originData;
    /**
     * Trend series in content order; zoomTrendData reads element 0 as the mean series and element
     * 1 as the max series.
     */
    private List<Series> originTrendData = new ArrayList<>();
    /**
     * Full-resolution data set from outside; zoom reduces it again on every zoom only when it is
     * non-null.
     */
    private DataCollection2D<? extends Number, ? extends Number> fullData;
    /**
     * Passed together with fullData to DataReducer on each reduction.
     */
    private DataCollection2D<? extends Number, ? extends Number> overviewData;
    /**
     * Created in initGUI and registered only when isOrbit is false.
     */
    private XAxesExtremesChangeListener xAxisListener;
    /**
     * Series added by plotMask; tracked by identity so that removeActiveMask and the zoom methods
     * can find it.
     */
    private DataSeries activeMask;
    /**
     * Series added by plotMasks, removed together by removeActiveMaskList and appended again by
     * the zoom methods.
     */
    private List<DataSeries> activeMaskList = new ArrayList<>();
    private PropertyUnit xAxisDisplayUnit;
    /**
     * The unit the x values are stored in; convertToDataUnit translates every quantity into it,
     * and the zoom listener tags raw axis extremes with it.
     */
    private PropertyUnit xAxisDataUnit;

    /**
     * detailChartType is assigned before setXDataUnit so that the warning that method may log can
     * name the type; xAxisDataUnit must be non-null because setXDataUnit calls getDimension on it.
     */
    public CustomChartMasterDetail(ChartType detailChartType, SelsavelChartSelectionListener selectionListener,
                    boolean singleAxis, boolean useNavigator, boolean isTrend, boolean isRotFreq, boolean isOrbit,
                    boolean isDynTrend, PropertyUnit xAxisDisplayUnit, PropertyUnit xAxisDataUnit) {
        this.selectionListener = selectionListener;
        this.detailChartType = detailChartType;
        this.singleXAxis = singleAxis;
        this.xAxisDisplayUnit = xAxisDisplayUnit;
        this.setXDataUnit(xAxisDataUnit);
        highlighted = new DataSeries();
        highlightedValuesMap = new HashMap<>();
        // Scatter options for the highlight series: the tooltip shows the point's name through the
        // formatter, markers are large red down-triangles, and the series stays out of the legend;
        // updateHighlights later replaces the marker with a diamond.
        PlotOptionsScatter pos = new PlotOptionsScatter();
        pos.getTooltip().setValueDecimals(2);
        pos.getTooltip().setXDateFormat("%d.%m.%Y %H:%M:%S");
        pos.getTooltip().setPointFormatter("this.point.name");
        Marker marker = new Marker(true);
        marker.setRadius(10);
        marker.setSymbol(MarkerSymbolEnum.TRIANGLE_DOWN);
        marker.setFillColor(SolidColor.RED);
        pos.setMarker(marker);
        pos.setShowInLegend(false);
        highlighted.setPlotOptions(pos);
        this.useNavigator = useNavigator;
        this.isTrend = isTrend;
        this.isRotFreq = isRotFreq;
        this.isOrbit = isOrbit;
        this.isDynTrend = isDynTrend;

    }

    /**
     * Rebuilds this layout around a new chart; everything that touches detailChart or conf depends
     * on this having run.
     */
    @Override
    public void initGUI(MenuBar.MenuItem parent) {
        this.setSizeFull();
        // Removes an earlier chart so that a second call does not stack two charts in the layout.
        this.removeAllComponents();
        setMargin(false);
        I18NProvider i18n = ResFolderI18NResourceProvider.instance();

        // The highlight series gets a localized caption looked up from the resource provider with
        // this component's locale.
        highlighted.setName(i18n.getMessage(this.getLocale(), "selsavelDataChart.indicatorSeries.caption"));

        // detailChart and conf end up referring to the same Configuration object, so later edits
        // through either field reach the chart.
        detailChart = getDetailChart();
        conf = detailChart.getConfiguration();

        // The event gives the extremes in axis coordinates; they are wrapped as quantities in the
        // data unit, so the conversion inside zoom and zoomTrendData targets the unit they already
        // carry.
        xAxisListener = new XAxesExtremesChangeListener() {
            private static final long serialVersionUID = -2895384696372378796L;

            @Override
            public void onXAxesExtremesChange(XAxesExtremesChangeEvent event) {
                double min = (double) event.getMinimum();
                double max = (double) event.getMaximum();
                logger.debug("Extremes-Start: " + min);
                logger.debug("Extremes-Ende: " + max);
                if (isTrend) {
                    zoomTrendData(Scalars.numeric(min, xAxisDataUnit), Scalars.numeric(max, xAxisDataUnit), conf);
                } else {
                    zoom(Scalars.numeric(min, xAxisDataUnit), Scalars.numeric(max, xAxisDataUnit), conf);
                }
            }
        };

        // Orbit charts drop the zoom type and skip the listener, so user zooming never reaches the
        // data reduction.
        if(isOrbit){
            conf.getChart().setZoomType(null);
        } else {
            detailChart.addXAxesExtremesChangeListener(xAxisListener);
        }

        // The navigator keeps its own range when series are replaced (adaptToUpdatedData false),
        // does not group data, and its scrollbar redraws only after a drag ends rather than live.
        if (useNavigator)

        {
            Configuration detailCon = detailChart.getConfiguration();
            Navigator nav = detailCon.getNavigator();
            nav.setEnabled(true);
            nav.setAdaptToUpdatedData(false);
            PlotOptionsSeries pos = nav.getSeries();
            pos.getDataGrouping().setEnabled(false);
            pos.setThreshold(0);
            Scrollbar sb = new Scrollbar(true);
            sb.setLiveRedraw(false);
            detailCon.setScrollbar(sb);

            // The configuration is serialized to JSON, parsed into nested maps, edited as raw
            // keys, and then handed back to the chart as a JSON config.
            @SuppressWarnings("unchecked")
            Gson gson = new Gson();
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> fromJson = gson.fromJson(ChartSerialization.toJSON(detailCon), Map.class);
            // This relies on the serialized configuration containing a navigator object, which the
            // navigator settings made above supply.
            Map<String, Object> mapNav = fromJson.get("navigator");
            // series
            @SuppressWarnings("unchecked")
            Map<String, Object> navSeries = (Map<String, Object>) mapNav.get("series");
            // Forces the navigator preview to draw as a line, whatever the main series type is.
            navSeries.put("type",
                            "line");

                // axis
                Map<String, Object> xAxis=(Map<String, Object>)mapNav.getOrDefault( "xAxis", new HashMap<>());
                // getOrDefault creates empty axis maps when the serialization has none; both
                // navigator axes are then hidden.
                Map<String, Object> yAxis=(Map<String, Object>)mapNav.getOrDefault( "yAxis", new HashMap<>());
                xAxis.put("visible", false);
                yAxis.put("visible", false);

                // For rotational frequency data the navigator's y-axis is fixed to start at 0.
                if(isRotFreq){
                    yAxis.put("min", 0);
                }

                // The maps are put back because a map created by getOrDefault is not yet part of
                // mapNav.
                mapNav.put("xAxis", xAxis);
                mapNav.put("yAxis", yAxis);


            //JSON generieren
            @SuppressWarnings("unchecked")
            String json = gson.toJson(fromJson);

            // From here on the chart also carries this edited JSON config alongside its Java
            // configuration.
            detailChart.setJsonConfig(json);
        }

        this.addComponent(detailChart);
        // Expand ratio 1 lets the chart take all the space the layout has.
        this.setExpandRatio(detailChart, 1);

        // Month and weekday names and the thousands separator come from the current UI's locale,
        // for example '.' as grouping separator for a German locale, and they are set on the
        // UI-wide chart options rather than on this chart's configuration.
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(UI.getCurrent().getLocale());
        DecimalFormatSymbols dfSymbols = DecimalFormatSymbols.getInstance(UI.getCurrent().getLocale());
        Lang lang = new Lang();
        lang.setMonths(symbols.getMonths());
        lang.setShortMonths(symbols.getShortMonths());
        lang.setWeekdays(symbols.getWeekdays());
        lang.setThousandsSep(Character.toString((dfSymbols.getGroupingSeparator())));
        lang.setMonths(symbols.getMonths());
        ChartOptions.get().setLang(lang);
    }

    /**
     * A null argument clears the stored list and leaves the chart empty; otherwise the list is
     * adopted as it is, and the chart is rebuilt straight away, so initGUI must have run.
     */
    public void setCurrentContent(List<GraphContent> currentContent) {
        if (currentContent == null) {
            this.currentContent.clear();
        } else {
            this.currentContent = currentContent;
        }
        processNewContent();
    }

    /**
     * Delegates to the chart, so it needs initGUI to have run first.
     */
    public void addPointClickListener(PointClickListener listener) {
        detailChart.addPointClickListener(listener);
    }

    /**
     * Creates the chart with x-only zooming, no credits or title, a linear x-axis and a floating
     * top legend, then draws it once so that it shows before any content arrives.
     */
    private ExtensibleChart getDetailChart() {
        ExtensibleChart detailChart = new ExtensibleChart(detailChartType);
        detailChart.setSizeFull();
        Configuration configuration = detailChart.getConfiguration();
        configuration.getChart().setZoomType(ZoomType.X);

        configuration.getCredits().setEnabled(false);
        configuration.setTitle((String) null);
        configuration.getxAxis().setType(AxisType.LINEAR);
        configuration.getTooltip()
                        .setHeaderFormat("");
        configuration.getTooltip()
                        .setPointFormat("{point.name}<br>t: {point.x:.2f}<br/>A: {point.y:.2f}");

        Style xLabel = new Style();
        xLabel.setColor(SolidColor.BLACK);
        xLabel.setFontSize(LABEL_FONT_SIZE + "px");
        configuration.getxAxis()
                        .getLabels()
                        .setStyle(xLabel);

        Legend legend = configuration.getLegend();
        legend.setLayout(LayoutDirection.HORIZONTAL);
        legend.setAlign(HorizontalAlign.CENTER);
        legend.setVerticalAlign(VerticalAlign.TOP);
        legend.setFloating(true);
        legend.setBorderWidth(1);
        Style legendStyle = new Style();
        legendStyle.setColor(SolidColor.BLACK);
        legend.setItemStyle(legendStyle);

        // Chart-wide defaults: not stepped, no item count (so column options get no border and no
        // fixed point width) and black.
        configuration.setPlotOptions(new AbstractPlotOptions[] {fillDetailPlotOptions(false, null, SolidColor.BLACK) });
        detailChart.drawChart(configuration);

        return detailChart;
    }

    /**
     * Clears the chart and builds one series per content that has data, then puts the highlight
     * series last and redraws.
     */
    private void processNewContent() {

        Configuration detailConf = detailChart.getConfiguration();
        // Animation is off so that a rebuild shows at once.
        detailConf.getChart()
                        .setAnimation(false);
        /*
         * REMOVE CHARTS
         */
        highlighted.clear();
        // Highlight points are cleared but highlightedValuesMap is kept, so the merged highlights
        // come back only on the next updateHighlights.
        originTrendData.clear();
        detailConf.setSeries(new ArrayList<>());
        detailConf.removeyAxes();
        // usedAxis pairs a content with the y-axis index it got; axisNumberIndex counts created
        // axes, and opposite alternates new axes between the left and right side.
        List<AxisNum> usedAxis = new ArrayList<>();
        int axisNumberIndex = 0;
        boolean opposite = false;
        /*
         * CREATE DETAIL CHART
         */
        seriesIDMapping.clear();

        // The chart counts as empty when the list is empty or when no content has non-null,
        // non-empty data; then no axes or series are added and a blank chart is drawn.
        boolean empty = currentContent.isEmpty();
        if (!empty)
        {
            // any series with any data?
            empty = true;
            for (GraphContent gc : currentContent)
            {
                if (gc.getData() != null && !gc.getData()
                                .isEmpty())
                {
                    empty = false;
                }
            }
        }
        // check data
        if (!empty) {
            // The legend setting is applied only here, so setDisplayLegend takes effect on the
            // next rebuild that has data.
            detailConf.getLegend().setEnabled(displayLegend);
            if (singleXAxis) {
                // Takes the first content's x settings even if that content has no data.
                XAxisProperties xAxis = currentContent.get(0)
                    .getxAxixsProp();
                configureXAxis(xAxis, detailConf, null);
            }
            for (GraphContent gc : currentContent) {
                if (gc.getData() != null && !gc.getData()
                                .isEmpty()) {
                    // Runs once per content with data, so the last such content decides the final
                    // x-axis type, formatter and title.
                    configureXAxis(gc.getxAxixsProp(), detailConf, gc.getxAxisTitle());
                    DataCollection2D<? extends Serializable, ? extends Number> data = gc.getData();
                    logger.debug("Graph Content " + gc.getChartName() + " length: " + data.size());

                    // find axis with same range
                    int axisNumber = -1;
                    // Later matches overwrite earlier ones: if contents A and C share a range and
                    // B differs, C reuses A's axis 0, while B got axis 1.
                    for (AxisNum an : usedAxis) {
                        if (an.gc.isSameRange(gc))
                            axisNumber = an.axisNumber;
                    }

                    // java.awt.Color(int) reads the value as 0xRRGGBB and ignores any alpha bits.
                    Color lineColor = new Color(gc.getColor());

                    YAxis axisDetail;

                    // A new axis takes the content's unit as its title and the series color as its
                    // line color; the first axis goes on the left, the second on the right, the
                    // third on the left again.
                    if (axisNumber < 0) {
                        axisDetail = new YAxis();
                        axisDetail.setTitle(gc.getUnit());
                        Style yTitle = new Style();
                        yTitle.setColor(SolidColor.BLACK);
                        yTitle.setFontSize(LABEL_FONT_SIZE + "px");
                        axisDetail.getTitle()
                                        .setStyle(yTitle);
                        axisDetail.setOpposite(opposite);
                        axisDetail.setLineColor(new SolidColor(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 1.0));
                        axisDetail.setGridLineWidth(1);
                        axisDetail.setLineWidth(1);
                        detailConf.addyAxis(axisDetail);
                        opposite = !opposite;
                            // The new axis gets the current count as its index; because all y-axes
                            // were removed above, this index matches its position in the
                            // configuration.
                            axisNumber = axisNumberIndex;
                            usedAxis.add(new AxisNum(gc, axisNumberIndex++));
                    } else {
                        // Reuses the existing axis of matching range by its index.
                        axisDetail = detailConf.getyAxis(axisNumber);
                    }

                    // Label style is applied on every pass, to new and to reused axes alike.
                    Style yLabel = new Style();
                    yLabel.setColor(SolidColor.BLACK);
                    yLabel.setFontSize(LABEL_FONT_SIZE + "px");
                    axisDetail.getLabels()
                                    .setStyle(yLabel);

                    // The mapping lets getSeriesID, the selection methods and highlight lookups go
                    // from a series back to its content.
                    DataSeries seriesDetail = new DataSeries();
                    seriesIDMapping.put(seriesDetail, gc);
                    // Boolean contents become stepped lines, and the item count sets the column
                    // width and border in column mode.
                    AbstractPlotOptions detailPlotOptions = fillDetailPlotOptions(gc.isBool(), gc.getData()
                                    .size(), new SolidColor(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue()));
                    // The tooltip is set on whichever plot options class fillDetailPlotOptions
                    // returned for the chart type.
                    if (gc.getTooltip() != null) {
                        // Only these four options classes receive the content's tooltip; solid
                        // gauge options are left without one.
                        if (detailPlotOptions instanceof PlotOptionsLine) {
                            ((PlotOptionsLine) detailPlotOptions).setTooltip(gc.getTooltip());
                        } else if (detailPlotOptions instanceof PlotOptionsSpline) {
                            ((PlotOptionsSpline) detailPlotOptions).setTooltip(gc.getTooltip());
                        } else if (detailPlotOptions instanceof PlotOptionsScatter) {
                            ((PlotOptionsScatter) detailPlotOptions).setTooltip(gc.getTooltip());
                        } else if (detailPlotOptions instanceof PlotOptionsColumn) {
                            ((PlotOptionsColumn) detailPlotOptions).setTooltip(gc.getTooltip());
                        }
                    }
                    seriesDetail.setPlotOptions(detailPlotOptions);
                    seriesDetail.setName(gc.getChartName());
                    // Binds the series to the axis chosen above by its index.
                    seriesDetail.setyAxis(axisNumber);

                    // Converts every data point, with the x value mapped through getXVal.
                    seriesDetail.setData(getPartialList(gc));

                    // Stores the axis index back on the content, where code outside this method
                    // can read it.
                    gc.setAxisNum(axisNumber);

                    detailConf.addSeries(seriesDetail);
                    // Trend mode keeps the series in content order, so the first content must be
                    // the mean and the second the max for zoomTrendData.
                    if(isTrend){
                        originTrendData.add(seriesDetail);
                    }
                    // Overwritten on each pass, so after the loop it holds the last data series.
                    originData = seriesDetail;
                    conf = detailConf;
                }
            }
            // Added after the data series, so its index in the series list equals the number of
            // data series.
            detailConf.addSeries(highlighted);
        }
        detailChart.drawChart();
        logger.debug("done update chart!");
    }

    /**
     * Builds chart items from a content: the x value is converted by the axis type and precision,
     * and the y value is cast to Number.
     */
    private List<DataSeriesItem> getPartialList(GraphContent gc) {
        List<DataSeriesItem> list = new ArrayList<>();
        XAxisProperties xProp = gc.getxAxixsProp();
        for (GenericDataPoint<?, ? extends Number> dp : gc.getData()) {
            list.add(new DataSeriesItem(getXVal(xProp, dp), (Number) dp.getValue()));
        }

        return list;
    }

    /**
     * Replaces all plot lines on the first y-axis with one line per value, placed at the value's
     * getXValue quantity, with z-index 1000 so they sit above the lower layers; nothing is redrawn
     * here.
     */
    public void setYAxisHighlightedValues(List<HighlightedValue> values) {
        Configuration detailConf = detailChart.getConfiguration();
        YAxis axis = detailConf.getyAxis();
        List<PlotLine> plList = new ArrayList<>();
        for (HighlightedValue hv : values) {
            PlotLine pl = new PlotLine(hv.getXValue()
                            .get(),
                            hv.getWidth(), hv.getColor());
            pl.setDashStyle(hv.getStyle());
            pl.setLabel(new Label(hv.getLabel()));
            pl.setZIndex(1000);
            plList.add(pl);

        }
        axis.setPlotLines(plList.toArray(new PlotLine[] {}));
    }

    /**
     * Marks the items at the given list indexes as selected in the series whose content has this
     * chart name; a null name picks any mapped series. No match throws IllegalArgumentException,
     * and a null name with no series throws from iterator().next().
     */
    public void selectSeriesItems(String seriesID, Collection<Integer> set) {
        DataSeries dataSeries = null;
        // default if serie == null
        if(seriesID != null){
            for (Map.Entry<DataSeries, GraphContent> entry : seriesIDMapping.entrySet()) {
                if (entry.getValue()
                                .getChartName()
                                .equals(seriesID)) {
                    dataSeries = entry.getKey();
                    break;
                }
            }
        } else {
            dataSeries = seriesIDMapping.keySet().iterator().next();
        }
        if (dataSeries == null) {
            throw new IllegalArgumentException("Series does not exist!");
        }
        
        // Each id is an index into the series data; an index outside it fails in get. Duplicate
        // ids just select the item again.
        for (Integer id : set) {
            DataSeriesItem seriesItem = dataSeries.get((int) id);
            seriesItem.setSelected(true);
        }
        detailChart.drawChart();
    }
    
    /**
     * Clears the selection on every item of the named series, finding it the same way as
     * selectSeriesItems and failing in the same cases.
     */
    public void unselectAllItems(String seriesID) {
        DataSeries dataSeries = null;
        // default if serie == null
        if(seriesID != null){
            for (Map.Entry<DataSeries, GraphContent> entry : seriesIDMapping.entrySet()) {
                if (entry.getValue()
                                .getChartName()
                                .equals(seriesID)) {
                    dataSeries = entry.getKey();
                    break;
                }
            }
        } else {
            dataSeries = seriesIDMapping.keySet().iterator().next();
        }
        if (dataSeries == null) {
            throw new IllegalArgumentException("Series does not exist!");
        }
        for (DataSeriesItem dataSeriesItem : dataSeries.getData()) {
            dataSeriesItem.setSelected(false);
        }
        detailChart.drawChart();
    }

    /**
     * Acts as a toggle: a seriesID that is not yet in the map builds and stores a highlight point
     * set, and a known seriesID removes its set and ignores values. The first content's x settings
     * are used, so currentContent must not be empty.
     */
    public void setXAxisHighlightedValues(String seriesID, List<HighlightedValue> values, String format) {
        XAxisProperties xAxixsProp = currentContent.get(0)
                        .getxAxixsProp();

        if (!highlightedValuesMap.containsKey(seriesID)) {
            // Every point shares these labels: a white callout with a gray border, drawn 30 px
            // above the point, with overlap allowed.
            DataLabels labels = new DataLabels(true);
            labels.setVerticalAlign(VerticalAlign.MIDDLE);
            labels.setAllowOverlap(true);
            labels.setY(-30);
            labels.setShape(Shape.CALLOUT);
            labels.setBackgroundColor(SolidColor.WHITE);
            labels.setColor(SolidColor.BLACK);
            labels.setBorderWidth(1);
            labels.setBorderRadius(4);
            labels.setBorderColor(SolidColor.GRAY);
            labels.setPadding(3);

            if (format != null) {
                // The format string is passed to the labels as a formatter.
                labels.setFormatter(format);
            }

            // Serves only as a container for the points; updateHighlights copies them into the
            // highlighted series.
            DataSeries hypothesis = new DataSeries();
            for (HighlightedValue hn : values) {
                // Uses the numeric overload, so the x value is only scaled by the precision, with
                // no date conversion.
                double xVal = getXVal(xAxixsProp, hn.getXValue()
                                .get());

                DataSeries dataSeries = null;
                // default if serie == null
                if (!hn.getSeries()
                                .isEmpty()) {
                    // Finds the data series by chart name; an empty name falls back to any mapped
                    // series, and a name with no match leaves dataSeries null.
                    for (Map.Entry<DataSeries, GraphContent> entry : seriesIDMapping.entrySet()) {
                        if (entry.getValue()
                                        .getChartName()
                                        .equals(hn.getSeries())) {
                            dataSeries = entry.getKey();
                            break;
                        }
                    }
                } else {
                    dataSeries = seriesIDMapping.keySet()
                                    .iterator()
                                    .next();
                }

                Number yPos = null;

                // An explicit y value is used as it is; otherwise the y value of the nearest
                // plotted point is taken.
                if (hn.getYValue() != null) {
                    yPos = hn.getYValue();
                } else {
                    // find nearest point data for y-position
                    double minDelta = Double.MAX_VALUE;
                    DataSeriesItem ds = null;
                    if (dataSeries != null) {
                        for (DataSeriesItem item : dataSeries.getData()) {
                            // Chart x is divided back by the precision before it is compared: with
                            // precision 0.5, a stored item x of 100 becomes 200, and a highlight
                            // at 198 gives a delta of 2.
                            double delta = Math.abs(
                                            getXValRev(xAxixsProp, item.getX()
                                                            .doubleValue()) -
                                                            hn.getXValue()
                                                                            .get().doubleValue());

                            // The strict comparison keeps the first of several equally near
                            // points.
                            if (delta < minDelta) {
                                minDelta = delta;
                                ds = item;
                            }
                        }
                    }
                    if (ds != null) {
                        yPos = ds.getY();
                    }
                }

                // A highlight with no y value, because no series was found or the series was
                // empty, is left out.
                if (yPos != null) {
                    DataSeriesItem dsi = new DataSeriesItem(xVal, yPos);
                    dsi.setName(hn.getLabel());
                    dsi.setDataLabels(labels);
                    hypothesis.add(dsi);
                }
            }
            highlightedValuesMap.put(seriesID, hypothesis);
        } else {
            highlightedValuesMap.remove(seriesID);
        }

        // Merges and redraws even when this call only removed a set.
        updateHighlights();
    }

    /**
     * Flattens every stored highlight set into the one highlighted series in map iteration order,
     * hides the series when it has no points, and switches its marker to a red diamond each time
     * before redrawing.
     */
    private void updateHighlights() {
        List<DataSeriesItem> data = new ArrayList<>();
        for (DataSeries series : highlightedValuesMap.values()) {
            data.addAll(series.getData());
        }
        highlighted.clear();
        highlighted.setData(data);
        highlighted.setVisible(highlighted.size() > 0);
        // The cast relies on the scatter options set in the constructor.
        PlotOptionsScatter plotOps = (PlotOptionsScatter) highlighted.getPlotOptions();
        Marker marker = new Marker(true);
        marker.setSymbol(MarkerSymbolEnum.DIAMOND);
        marker.setFillColor(new SolidColor("red"));
        plotOps.setMarker(marker);
        highlighted.setPlotOptions(plotOps);
        detailChart.drawChart();
    }

    /**
     * For DATE axes the index must be a java.util.Date or a Joda DateTime, converted from UTC to
     * the user's time zone and returned as epoch milliseconds; any other index type throws
     * IllegalStateException. Other axes return index times precision, for example 200 × 0.5 = 100.
     */
    private double getXVal(XAxisProperties xProp, GenericDataPoint<?, ? extends Number> dp) {
        if (xProp.getType() == XAxisProperties.XAxisType.DATE) {
            if (dp.getIndex() instanceof Date) {
                Date utcTime = (Date) dp.getIndex();
                return User.get()
                            .utcToUserTime(utcTime)
                            .getTime();
            } else if (dp.getIndex() instanceof DateTime) {
                DateTime utcTime = (DateTime) dp.getIndex();
                return User.get()
                                .utcToUserTime(utcTime)
                                .getTime();
            } else {
                throw new IllegalStateException("illegal time type: " + dp.getIndex()
                                .getClass());
            }
        } else {
            return ((Number) dp.getIndex()).doubleValue() * xProp.getPrecision();
        }
    }

    /**
     * Scales a bare number by the precision, as for non-date points.
     */
    private double getXVal(XAxisProperties xProp, Number xVal) {
        return xVal.doubleValue() * xProp.getPrecision();
    }

    /**
     * Undoes getXVal for a non-zero precision: getXValRev(getXVal(v)) gives v again.
     */
    private double getXValRev(XAxisProperties xProp, Number xVal) {
        return xVal.doubleValue() / xProp.getPrecision();
    }

    /**
     * Resets the tooltip decimals and date format, clears the label formatter and sets the title,
     * then applies settings by axis type. A tooltip formatter set in the LINEAR branch is not
     * reset here and stays in place on later calls.
     */
    private void configureXAxis(XAxisProperties xProp, Configuration conf, String title) {
        XAxis xAxis = conf.getxAxis();

        conf.getTooltip()
                        .setValueDecimals(2);
        conf.getTooltip()
                        .setXDateFormat("%d.%m.%Y %H:%M:%S");

        xAxis.getLabels()
                        .setFormatter(null);
        xAxis.setGridLineWidth(1);
        xAxis.setTitle(title);
        Style xTitle = new Style();
        xTitle.setColor(SolidColor.BLACK);
        xTitle.setFontSize(LABEL_FONT_SIZE + "px");
        xAxis.getTitle()
                        .setStyle(xTitle);
        switch (xProp.getType()) {
            case LINEAR:
                xAxis.setType(AxisType.LINEAR);
                // With a positive divisor, labels show value / divisor rounded to an integer (a
                // value of 2400 with divisor 1000 shows 2), and the tooltip shows x / divisor to
                // two decimals and y to three.
                if (xProp.getScaleDivisor() > 0)
                {
                    xAxis.getLabels()
                    .setFormatter("(this.value / " + xProp.getScaleDivisor() + ").toFixed()");
                    // This formatter replaces the point format based tooltip and builds the text
                    // from the series color, series name and y value.
                    Tooltip tt = conf.getTooltip();
                    tt.setFormatter("function() { var s = '<span style=\"font-size: 12px\">' + (this.x / "
                                + xProp.getScaleDivisor() + ").toFixed(2) + '</span><br/>';var myPoint=this.point;"
                                + "s += '<br/><span style=\"color:'+ myPoint.series.color + '\"> \u25CF </span>' + myPoint.series.name + ': ';"
                                + "s += (myPoint.y).toFixed(3); " + "return s;}");
                }
                break;
            // The appended ".0" makes the label text read as a decimal division; the number of
            // decimals is the raw precision, so value 15 with divisor 10 and raw precision 2 shows
            // 1.50.
            case FLOAT:
                xAxis.setType(AxisType.LINEAR);
                xAxis.getLabels()
                                .setFormatter("(this.value / " + xProp.getScaleDivisor() + ".0).toFixed(" + xProp.getPrecisionRaw() + ")");
                break;
            // Date axes label ticks as day.month.year, and the point format set in getDetailChart
            // is cleared.
            case DATE:
                xAxis.setType(AxisType.DATETIME);
                xAxis.getLabels()
                                .setFormat("{value:%d.%m.%Y}");
                Tooltip tt = conf.getTooltip();
                tt.setPointFormat(null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for any series that was not built by the last processNewContent, including
     * reduced series made by the zoom methods.
     */
    public GraphContent getSeriesID(Series series) {
        return seriesIDMapping.get(series);
    }

    /**
     * Picks the options class from detailChartType. Stepped lines use left steps. Columns with at
     * most 10 items get a border and a 50 px point width; with more items they get no border and
     * the library's point width; with no count they get no border and the width is left as it is.
     */
    private AbstractPlotOptions fillDetailPlotOptions(boolean stepped, Integer itemCount, SolidColor color) {
        AbstractPlotOptions options;
        if (detailChartType == ChartType.LINE) {
            options = new PlotOptionsLine();
            if (stepped) {
                ((PlotOptionsLine) options).setStep(StepType.LEFT);
            }

        } else if (detailChartType == ChartType.SPLINE) {
            options = new PlotOptionsSpline();
        } else if (detailChartType == ChartType.SCATTER) {
            options = new PlotOptionsScatter();
        } else if (detailChartType == ChartType.SOLIDGAUGE) {
            options = new PlotOptionsSolidgauge();
        } else {
            PlotOptionsColumn poc = new PlotOptionsColumn();
            // A null count gives border 0, since the condition needs a non-null count of at most
            // 10.
            poc.setBorderWidth(itemCount != null && itemCount <= 10 ? 1 : 0);
            poc.setColor(color);
            poc.setShadow(false);
            poc.setAnimation(false);
            if (itemCount != null) {
                if (itemCount <= 10) {
                    poc.setPointWidth(50);
                } else {
                    poc.setPointWidth(null);
                }
            }
            options = poc;
        }
        // Options that are PointOptions get markers turned off, no shadow or animation, a 1 px
        // line and the given color.
        if (options instanceof PointOptions) {
            States states = new States();
            states.getHover().setRadius(6); 
            Marker mark = new Marker();
            mark.setEnabled(true);
            mark.setRadius(2);
            mark.setSymbol(MarkerSymbolEnum.DIAMOND);
            mark.setStates(states);
            PointOptions po = (PointOptions) options;
            po.setMarker(new Marker(false));
            po.setShadow(false);
            po.setAnimation(false);
            po.setLineWidth(1);
            po.setColor(color);
        }

        return options;
    }

    /**
     * Checks only whether the list is empty, not whether any content has data as processNewContent
     * does.
     */
    public boolean isEmpty() {
        return currentContent.isEmpty();
    }

    /**
     * Takes effect on the next rebuild through fillDetailPlotOptions; the type the chart was
     * created with in initGUI stays as it was.
     */
    public void setDetailChartType(ChartType detailChartType) {
        this.detailChartType = detailChartType;
    }

    /**
     * Read only by processNewContent when there is data.
     */
    public void setDisplayLegend(boolean display) {
        this.displayLegend = display;
    }

    /**
     * For DATE contents the chart x is treated as user-time milliseconds and returned as a UTC
     * Date; otherwise it returns x times the precision as a Double, for example x 3 with precision
     * 2 gives 6.0.
     */
    public Serializable getXValue(GraphContent series, double x) {
        Date dt = new Date((long) x);
        Date utcTime = User.get()
                        .userTimeToUTC(dt);
        Serializable xVal = series.getxAxixsProp()
                        .getType() == XAxisProperties.XAxisType.DATE ? utcTime
                                        : new Double(x * series.getxAxixsProp()
                                                        .getPrecision());
        return xVal;
    }

    /**
     * Treats x as user-time epoch milliseconds and returns the matching UTC instant.
     */
    public Date getXValueAsDate(double x) {
        return User.get()
                        .userTimeToUTC(new Date((long) x));
    }

    /**
     * Passes axis index 0 on to the chart along with the axis flag.
     */
    public void enableMoveable(boolean xAxis, boolean updateLabel, String... plotLines) {
        detailChart.enableMoveable(xAxis, 0, updateLabel, plotLines);
    }
    
    public void disableMoveable(String... plotLines) {
        detailChart.disableMoveable(plotLines);
    }

    public void addPlotlineMovedListener(PlotlineMovedListener listener) {
        detailChart.addPlotlineMovedListener(listener);
    }
    
    public void removePlotlineMovedListener(PlotlineMovedListener listener) {
        detailChart.removePlotlineMovedListener(listener);
    }

    /**
     * Uses the default z-index of 10.
     */
    public void addPlotLineSolid(OneValueInfo ovi, String id, String label, Color color, double width) {
        plotLine(ovi, id, label, sc(color), DashStyle.SOLID, width);

    }

    public void addPlotLineSolid(OneValueInfo ovi, String id, String label, Color color, double width, Number zIndex) {
        plotLine(ovi, id, label, sc(color), DashStyle.SOLID, width, zIndex);

    }
    
    public void addPlotLineDashed(OneValueInfo ovi, String id, String label, Color color, double width) {
        plotLine(ovi, id, label, sc(color), DashStyle.DASH, width);
    }

    /**
     * Uses the x-axis or the first y-axis; removing an id that is not present changes nothing and
     * does not redraw.
     */
    public void removeExistingPlotline(boolean xAxis, String id) {
        Configuration conf = detailChart.getConfiguration();
        Axis axis;
        if (xAxis) {
            axis = conf.getxAxis();
        } else {
            axis = conf.getyAxis();
        }
        removeExistingPlotLine(axis, id);
    }

    /**
     * Keeps red, green and blue and drops any alpha.
     */
    private SolidColor sc(Color c) {
        return new SolidColor(c.getRed(), c.getGreen(), c.getBlue());
    }

    private void plotLine(OneValueInfo ovi, String id, String label, SolidColor color, DashStyle dStyle, Number width) {
        plotLine(ovi, id, label, color, dStyle, width, 10);
    }

    /**
     * Acts as a toggle: when the axis already has a line with this id, that line is removed and no
     * new one is added, so two calls with the same id add and then remove it. Abscissa values go
     * to the x-axis and all others to the first y-axis.
     */
    private void plotLine(OneValueInfo ovi, String id, String label, SolidColor color, DashStyle dStyle, Number width, Number zIndex) {
        Configuration conf = detailChart.getConfiguration();
        Axis axis;
        if (ovi.getAxis() == OneValueInfo.Axis.Abscissa) {
            axis = conf.getxAxis();
        }
        else {
            axis = conf.getyAxis();
        }
        PlotLine line = new PlotLine(ovi.getValue(), width, color);
         line.setZIndex(zIndex);
        line.setDashStyle(dStyle);
        line.setId(id);
        line.setLabel(new Label(label));
        PlotLine[] plotLines = axis.getPlotLines();
        // The removal helper redraws itself when it finds the line, and this branch then redraws
        // again.
        if (plotLines.length > 0) {
            if (removeExistingPlotLine(axis, id)) {
                detailChart.drawChart();
                return;
            }
        }
        axis.addPlotLine(line);
        logger.debug("PlotLine added.");
        detailChart.drawChart();
    }

    /**
     * Removes only the first line whose id equals the given id (two null ids count as equal),
     * redraws and returns true; it returns false without redrawing when none matches.
     */
    private boolean removeExistingPlotLine(Axis axis, String id) {
        PlotLine[] plotLines = axis.getPlotLines();
        for (PlotLine pl : plotLines) {
            if (Objects.equals(pl.getId(), id)) {
                axis.removePlotLine(pl);
                logger.debug("PlotLine removed.");
                detailChart.drawChart();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every x-axis plot line, including id-based lines from plotLine, and then adds one
     * dashed 0.5 px line per marker at z-index 1, placed at its value converted into the data
     * unit.
     */
    public void setPlotLines(List<ChartsMarker> markers) {
        Configuration conf = detailChart.getConfiguration();
        XAxis axis = conf.getxAxis();
        for (PlotLine pl : axis.getPlotLines()) {
            axis.removePlotLine(pl);
        }
        if (markers.isEmpty()) {
            detailChart.drawChart();
            return;
        }
        markers.forEach(cm -> {
            Color c = cm.getMarkerType()
                            .getColor();

            // should already be user time because it's obtained from the browser
            double timeOrFrequency = convertToDataUnit(cm.getTimeOrFrequency());

            PlotLine line = new PlotLine(timeOrFrequency, 0.5, new SolidColor(c.getRed(), c.getGreen(), c.getBlue()));
            line.setLabel(new Label(cm.getMarkerName()));
            line.setZIndex(1);
            line.setDashStyle(DashStyle.DASH);
            axis.addPlotLine(line);
        });
        detailChart.drawChart();
    }

    /**
     * A null mask removes the active mask and sets the first y-axis maximum to 1.0. Any other mask
     * replaces the previous one with a thin red line series. It uses conf, so initGUI must have
     * run.
     */
    public void plotMask(Mask mask) {
        // Detete existing mask if there is one
        if (mask == null) {
            removeActiveMask();
            conf.getyAxis()
           .setMax(1.0);
            detailChart.drawChart(conf);
            return;
        } 

        // Detete existing mask if there is one
        if (activeMask != null) {
            removeActiveMask();
        }

        logger.debug("Maske gewählt: "  + mask.getLabel());
        DataSeries data = new DataSeries();
        PlotOptionsLine pol = new PlotOptionsLine();
        pol.setColor(SolidColor.RED);
        pol.setMarker(new Marker(false));
        pol.setAllowPointSelect(false);
        pol.setLineWidth(0.5);
        data.setPlotOptions(pol);

        // Starting at 0 means a mask with only negative values reports a peak of 0.
        Number maskMax = 0.0;

        for (GenericDataPoint<?, ?> gdp : mask.getData()) {
            Number x = (Number) gdp.getIndex();
            Number y = (Number) gdp.getValue();

            data.add(new DataSeriesItem(x, y));
            // Casting a Number to double compiles as a cast to Double, so mask values must be
            // Double instances.
            if ((double) y > (double) maskMax) {
                maskMax = y;
            }
        }

        // The axis maximum is raised only when one is set explicitly and is below the mask peak: a
        // max of 1.0 with a peak of 1.4 becomes 1.4; with no explicit maximum nothing changes.
        double yMax = Double.MAX_VALUE;
        if (conf.getyAxis()
                        .getMax() != null) {
            yMax = conf.getyAxis()
                            .getMax()
                            .doubleValue();
        }

        if (maskMax.doubleValue() > yMax) {
            conf.getyAxis()
                            .setMax(maskMax);
        }

        activeMask = data;
        conf.addSeries(data);
        detailChart.drawChart(conf);
    }

    /**
     * A null or empty list removes every mask series from the last call and sets the first y-axis
     * maximum to 1.0; otherwise it replaces them with one thin line series per mask, in that
     * mask's color.
     */
    public void plotMasks(List<Mask> masks) {
        // Detete existing mask if there is one
        if (masks == null || masks.size() == 0) {
            removeActiveMaskList();
            conf.getyAxis()
                            .setMax(1.0);
            detailChart.drawChart(conf);
            return;
        } 

        // Detete existing mask if there is one
        if (activeMaskList.size()>0) {
            removeActiveMaskList();
        }

        // Mask indexes are used as chart x values as they are, with no precision or unit
        // conversion.
        masks.forEach(m -> {
            logger.debug("Add Mask: "  + m.getLabel());
            DataSeries data = new DataSeries();
            PlotOptionsLine pol = new PlotOptionsLine();
            pol.setColor(new SolidColor(m.getColor().getRed(),
                                        m.getColor().getGreen(),
                                        m.getColor().getBlue()));
            pol.setMarker(new Marker(false));
            pol.setAllowPointSelect(false);
            pol.setLineWidth(0.5);
            data.setPlotOptions(pol);
    
            Number maskMax = 0.0;
    
            for (GenericDataPoint<?, ?> gdp : m.getData()) {
                Number x = (Number) gdp.getIndex();
                Number y = (Number) gdp.getValue();
    
                data.add(new DataSeriesItem(x, y));
                if ((double) y > (double) maskMax) {
                    maskMax = y;
                }
            }
                activeMaskList.add(data);
                conf.addSeries(data);
        } );
        detailChart.drawChart(conf);
    }

    /**
     * Keeps every series except this exact instance and does not redraw; the caller has to draw.
     */
    public void removeActiveMask() {
        List <Series> current = conf.getSeries();
        List <Series> removed = new ArrayList<>();
        for (Series s : current) {
            if (s != activeMask) {
                removed.add(s);
            }
        }
        activeMask = null;
        conf.setSeries(removed);
    }

    /**
     * Unlike removeActiveMask, membership is tested with contains, which uses equals.
     */
    public void removeActiveMaskList() {
        List <Series> current = conf.getSeries();
        List <Series> removed = new ArrayList<>();
        for (Series s : current) {
            if (!activeMaskList.contains(s)) {
                removed.add(s);
            }
        }
        activeMaskList.clear();
        conf.setSeries(removed);
    }

    /**
     * Needs at least two trend series, mean first and max second. The estimated rate assumes x is
     * in milliseconds: two series of 3600 points give size 7200; with a last x of 3,600,000 (3600
     * s) the rate is 2 points per second.
     */
    public void zoomTrendData(Scalars.NumericQuantity min, Scalars.NumericQuantity max, Configuration conf) {

        DataSeries meanData = (DataSeries) originTrendData.get(0);
        DataSeries maxData = (DataSeries) originTrendData.get(1);
        // rate is points per second
        if (maxData == null || meanData == null || maxData.size() < 1 || meanData.size() < 1) {
            logger.error("invalid chart data; maxData: " + (maxData != null) + "; meanData: " + (meanData != null) +
                            "; size: " + (maxData != null ? maxData.size() : "-") + " / "  + (meanData != null ? meanData.size() : "-"));
            return;
            
        }

        int size = maxData.size() + meanData.size();
        double maxVal = (double) maxData.get(maxData.size() - 1)
                        .getX();
        // The division is done in floating point because maxVal is a double; the floor then
        // truncates the result to whole points per second.
        int rate = (int) Math.floor(size / (maxVal / 1000));

        // check if zoomed values (* number of values in time range) is smaller or equal to  LIMIT
        List<Series> data = new ArrayList<>();
        // With rate 2, a 1000 s window gives 2000 ≤ 5000 and shows the original series, while a
        // 3000 s window gives 6000 and shows reduced series.
        if ((convertToDataUnit(max) - convertToDataUnit(min)) * rate <=  LIMIT * 2) {
            data.addAll(originTrendData);
            logger.debug("Trend: " + size + " points < Limit: " + LIMIT + " points");
        } else {
            // TODO: Er speichert setSeries in series und reduziert diese dann dort drin

            data.add(calcTrendDataReduction(meanData));
            data.add(calcTrendDataReduction(maxData));
            logger.debug("Trend Data reduced");

        }
        // The highlight and mask series are appended again because setSeries below replaces the
        // whole list.
        if (highlighted != null) {
            data.add(highlighted);
        }
        if (activeMask != null) {
            data.add(activeMask);
        }
        if (activeMaskList.size()>0) {
            data.addAll(activeMaskList);
        }
        conf.setSeries(data);

        // A negative start is clamped to 0; the test looks at the raw value in min's own unit
        // before any conversion.
        if(min.get().doubleValue() < 0) {
            conf.getxAxis().setExtremes(0, convertToDataUnit(max));
        } else {
            conf.getxAxis().setExtremes(convertToDataUnit(min), convertToDataUnit(max));
        }
        
        detailChart.drawChart(conf);

    }

    /**
     * A dimension mismatch between min and max is only logged. With no originData it returns
     * before setting the extremes. With fullData set, every series is replaced by a single reduced
     * series plus the highlight and mask series.
     */
    public void zoom(Scalars.NumericQuantity min, Scalars.NumericQuantity max, Configuration conf) {
        logger.debug(DebugTools.entry());
        if (min.getDimension() != max.getDimension()) {
            logger.error("min/max dimensions should match! (was {}/{})", min, max);
        }
        if (originData == null || originData.size() < 1) {
            logger.warn("zoom empty data!");
            return;
        } 
        double dMax = convertToDataUnit(max);
        double dMin = convertToDataUnit(min);
        logger.debug("zoom " + getCaption() + " from " + dMin + " to " + dMax + " min: " + min + ", max: " + max);
        conf.getxAxis().setExtremes( dMin, dMax );
        if (fullData != null ) {
            
            List<Series> data = new ArrayList<>();
            // TODO: Er speichert setSeries in series und reduziert diese dann dort drin

            data.add(calcReduction());
            if (highlighted != null) {
                data.add(highlighted);
            }
            if (activeMask != null) {
                data.add(activeMask);
            }
            if (activeMaskList.size()>0) {
               data.addAll(activeMaskList);
            }
            conf.setSeries(data);
            
        }
        detailChart.drawChart(conf);
        logger.debug(DebugTools.exit());
    }

    /**
     * A quantity without a dimension keeps its raw value and logs an error; otherwise it is
     * translated into xAxisDataUnit, so a value of 2 in a unit 1000 times the data unit comes out
     * as 2000.
     */
    private double convertToDataUnit(Scalars.NumericQuantity val) {
        if (val.getDimension() == PropertyDimension.None) {
            logger.error("PropertyDimension of NumericQuantity is None");
            return val.get().doubleValue();
        }
        return val.translateUnit(xAxisDataUnit).get().doubleValue();
    }

    /**
     * Reduces fullData to the current x-axis min and max when both are set in conf, or otherwise
     * from 0 to the index of fullData's last point; the result takes originData's options and
     * name.
     */
    private DataSeries calcReduction() {
        DataSeries reduced = new DataSeries();
        reduced.setPlotOptions(originData.getPlotOptions());
        reduced.setName(originData.getName());

        DataCollection2D<? extends Number, ? extends Number> data;
        if (conf != null && conf.getxAxis() != null && conf.getxAxis().getMin() != null && conf.getxAxis().getMax()!=null) {
            // zoomed mode
            data = DataReducer
                .calcReductionWithOverview(fullData, conf.getxAxis().getMin().doubleValue(), conf.getxAxis().getMax().doubleValue(), overviewData);

        } else {
            // full range mode
            data = DataReducer
                .calcReductionWithOverview(fullData, 0, fullData.get(fullData.size()-1).getIndex().doubleValue(), overviewData);
        }

        for (GenericDataPoint<? extends Number, ? extends Number> gdp : data) {
            reduced.add(new DataSeriesItem((Number) gdp.getIndex(), (Number) gdp.getValue()));
            
        }

        return reduced;
    }

    /**
     * Series of at most 5000 points are returned as the same originData object. Larger ones keep
     * each group's first minimum and first maximum, so the result has at most two points per
     * group.
     */
    public DataSeries calcLiveDataReduction() {
        DataSeries reduced = new DataSeries();
        reduced.setPlotOptions(originData.getPlotOptions());
        int size = originData.size();

        if (size <= 5000) {
            return originData;
        }
        
        // round up, for example 2.5 becomes 3
        int groupSize = (int) Math.ceil(size / (LIMIT + 0.0));
        int groups = size / groupSize;

        Map<Integer, Double> values = new TreeMap<>();
        int idx = 0;
        for (int i = 0; i < groups; i++) {

            values.clear();
            for (int j = 0; j < groupSize; j++) {
                DataSeriesItem item = originData.get(idx);
                values.put(idx, item.getY()
                                .doubleValue());
                idx++;
            }

            double min = Collections.min(values.values());
            double max = Collections.max(values.values());
            boolean foundMIN = false;
            boolean foundMAX = false;
            // min and max come from this same group, so a single pass finds both; in a flat group
            // both match the same entry, which is then added twice.
            while (!foundMIN || !foundMAX) {
                // TreeMap iterates in index order, so within a group the min and max are added in
                // the order they occur in the data.
                for (Map.Entry<Integer, Double> e : values.entrySet()) {
                    if (!foundMIN && Double.compare(e.getValue(), min) == 0) {
                        reduced.add(originData.get(e.getKey()));
                        foundMIN = true;
                    }
                    if (!foundMAX && Double.compare(e.getValue(), max) == 0) {
                        reduced.add(originData.get(e.getKey()));
                        foundMAX = true;
                    }

                }
            }
        }
        logger.debug("-----Chart Calculations-----");
        logger.debug("GroupSize: {}", groupSize);
        logger.debug("Groups: {}", groups);
        logger.debug("DataPoints: {}", reduced.size());
        logger.debug("----------------------------");
        return reduced;
    }

    /**
     * Same grouping as calcLiveDataReduction, applied to the given series; series of at most 5000
     * points come back as the same object.
     */
    public DataSeries calcTrendDataReduction(DataSeries data) {
        DataSeries reduced = new DataSeries();
        reduced.setPlotOptions(data.getPlotOptions());
        int size = data.size();

        if (size <= 5000) {
            return data;
        }
        
        // round up, for example 2.5 becomes 3
        int groupSize = (int) Math.ceil(size / (LIMIT + 0.0));
        int groups = size / groupSize;

        Map<Integer, Double> values = new TreeMap<>();
        int idx = 0;
        for (int i = 0; i < groups; i++) {

            values.clear();
            for (int j = 0; j < groupSize; j++) {
                DataSeriesItem item = data.get(idx);
                values.put(idx, item.getY()
                                .doubleValue());
                idx++;
            }

            double min = Collections.min(values.values());
            double max = Collections.max(values.values());
            boolean foundMIN = false;
            boolean foundMAX = false;
            while (!foundMIN || !foundMAX) {
                for (Map.Entry<Integer, Double> e : values.entrySet()) {
                    if (!foundMIN && Double.compare(e.getValue(), min) == 0) {
                        reduced.add(data.get(e.getKey()));
                        foundMIN = true;
                    }
                    if (!foundMAX && Double.compare(e.getValue(), max) == 0) {
                        reduced.add(data.get(e.getKey()));
                        foundMAX = true;
                    }

                }
            }
        }
        logger.debug("-----Chart Calculations-----");
        logger.debug("GroupSize: {}", groupSize);
        logger.debug("Groups: {}", groups);
        logger.debug("DataPoints: {}", reduced.size());
        logger.debug("----------------------------");
        return reduced;
    }


    public DataSeries getOriginData() {
        return originData;
    }

    /**
     * Null until initGUI has run.
     */
    public Configuration getConf() {
        return conf;
    }

    /**
     * In trend mode the range is used as it is. Otherwise the end is capped at the largest x in
     * originData when there is exactly one content: a data maximum of 100 with a requested 150
     * zooms to 100, and a requested 80 stays 80.
     */
    public void initZoom(Scalars.NumericQuantity min, Scalars.NumericQuantity max) {
        if(isTrend) {
            zoomTrendData(min, max, conf);
        } else {
            Scalars.NumericQuantity max2 = findMaximumIndexOfOriginData();
            if (max2 == null || convertToDataUnit(max) < max2.get().doubleValue()) {
                max2 = max;
            }
            zoom(min, max2, conf);
        }
    }

    /**
     * A non-null value makes zoom replace the series with reduced data.
     */
    public void setFullData(DataCollection2D<? extends Number, ? extends Number> data) {
        this.fullData = data;
    }

    public void setOverviewData(DataCollection2D<? extends Number, ? extends Number> data) {
        this.overviewData = data;
    }

    /**
     * Only stores the reference; no series is added. The zoom methods append it, and
     * removeActiveMask removes that instance from conf.
     */
    public void setActiveMask(DataSeries activeMask) {
        this.activeMask = activeMask;
    }

    /**
     * Replaces the whole tooltip on conf; configureXAxis edits whatever tooltip conf holds on the
     * next rebuild.
     */
    public void formatTooltip(Tooltip tooltip) {
        conf.setTooltip(tooltip);
    }

    public Chart detailChart() {
        return detailChart;
    }

    /**
     * Drops every highlight set whose key is not in keep, redraws, and returns the map's live key
     * set, which changes along with later highlight calls.
     */
    public Set<String> retainHighlights(Set<String> keep) {
        highlightedValuesMap.entrySet().removeIf(entry -> !keep.contains(entry.getKey()));
        updateHighlights();
        return highlightedValuesMap.keySet();
    }

    /**
     * Applies to every y-axis present, including those created by processNewContent; nothing is
     * redrawn here.
     */
    public void setYaxisMin(Number min) {
        if (conf != null) {
            for (YAxis yAxis : conf.getyAxes().getAxes()) {
                yAxis.setMin(min);
            }
            logger.debug("All Y-Axis scaled: Minimum set to " + min);
        } else {
            logger.error("Can not manipulate Y-Axes unless data is displayed and conf != null!");
        }
    }

    /**
     * Applies to every y-axis present and, like setYaxisMin, does not redraw.
     */
    public void setYaxisMax(Number max) {
        if (conf != null) {
            for (YAxis yAxis : conf.getyAxes().getAxes()) {
                yAxis.setMax(max);
            }
            logger.debug("All Y-Axis scaled: Maximum set to " + max);
        } else {
            logger.error("Can not manipulate Y-Axes unless data is displayed and conf != null!");
        }
    }

    public void setAllYAxisVisible(boolean visible) {
        if (conf != null) {
            for (YAxis yAxis : conf.getyAxes().getAxes()) {
                yAxis.setVisible(visible);
            }
        } else {
            logger.error("Can not manipulate Y-Axes unless data is displayed and conf != null!");
        }
    }

    /**
     * Returns null when originData is null or when there is not exactly one content; otherwise
     * scans every item for the largest x. An empty series returns -1e99. The chart x values are
     * tagged with the data unit.
     */
    private  Scalars.NumericQuantity findMaximumIndexOfOriginData() {
        double max = -1e99;
        if (originData == null) {
            logger.error("Origin data is null");
            return null;
        }
        // TODO: This operation is really expensive for larger chart series!
        if (currentContent.size() != 1) {
            logger.warn("Not exatly one graph content!");
            return null;
        }
        for (int i = 0; i < originData.size(); ++i) {
            double dv = originData.get(i).getX().doubleValue();
            if (dv > max) {
                max = dv;
            }
        }
        return Scalars.numeric(max, xAxisDataUnit);
    }

    /**
     * Puts "Kanal <channel> - " in front of the current titles of the x-axis and the first y-axis,
     * so each call adds another prefix; a missing channel shows as "null". Nothing is redrawn.
     */
    public void updateAxisTitles(Map<OneValueInfo.Axis, String> titles) {
        XAxis xAxis = conf.getxAxis();
        YAxis yAxis = conf.getyAxis();
        String xChannel = titles.get(OneValueInfo.Axis.Abscissa);
        String yChannel = titles.get(OneValueInfo.Axis.Ordinate);
        String xTitle = "Kanal " + xChannel + " - " + xAxis.getTitle().getText();
        String yTitle = "Kanal " + yChannel + " - " + yAxis.getTitle().getText();
        xAxis.setTitle(xTitle);
        yAxis.setTitle(yTitle);
    }

    /**
     * Set the units which where used to store the x axis data.
     * The UI shows later the data using the display unit.
     * So it is neccesary to convert the data.
     *
     * @param unit the unit of the stored x axis data
     **/
    public void setXDataUnit(PropertyUnit unit) {
        // The unit must be non-null; a missing or None dimension is only logged, and
        // convertToDataUnit then returns raw values for quantities without a dimension.
        xAxisDataUnit = unit;
        if (unit.getDimension() == null || unit.getDimension() == PropertyDimension.None) {
            logger.warn("chart without explicit dimension!!! <{}>", detailChartType);
        }
    }

    /**
     * Pairs a content with the index of the y-axis it created; processNewContent compares later
     * contents against it with isSameRange to reuse that axis.
     */
    private class AxisNum {
        GraphContent gc;
        int axisNumber;

        private AxisNum(GraphContent gc, int axisNumber) {
            this.gc = gc;
            this.axisNumber = axisNumber;
        }
    }
}
