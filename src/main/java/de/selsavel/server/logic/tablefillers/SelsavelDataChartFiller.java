/*
 * Fills chart components with series data, axis titles, series colors, zoom ranges, Highcharts
 * tooltip formatters and ordered info tables. Each public fill method follows the same path. It
 * checks its input and verifies the data domain against the chart's x dimension. It then builds
 * one GraphContent per series with translated titles and hands the list to the chart. The
 * spectrum, time-signal and general fills also store the full collection on the master-detail
 * chart and then replace their local reference with a reduced copy for the overview. The only
 * instance state is the translator used for all localized text.
 */
package de.selsavel.server.logic.tablefillers;

import com.vaadin.addon.charts.model.SeriesTooltip;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.shared.ui.colorpicker.Color;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.types.DataCollection2D;
import de.selsavel.server.data.types.DoubleDoubleArrayCollection;
import de.selsavel.server.data.types.GenericDataPoint;
import de.selsavel.server.data.types.GraphContent;
import de.selsavel.server.data.types.NanotimeDoubleArrayCollection;
import de.selsavel.server.data.types.Spectrum;
import de.selsavel.server.data.types.XAxisProperties;
import de.selsavel.server.logic.DataReducer;
import de.selsavel.server.logic.PropertyUtil;
import de.selsavel.server.logic.conditionEvaluation.ConditionEvaluationSettings;
import de.selsavel.server.logic.diagrams.DiagramConfig;
import de.selsavel.server.logic.diagrams.DiagramDataCalculatorSettings;
import de.selsavel.server.logic.diagrams.FilterType;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;
import de.selsavel.type.DiagramType;
import de.selsavel.type.Property;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.Scalars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills SelsavelDataChart instances with data, axis titles, colors, zoom ranges, tooltips and info
 * tables. Each fill method stores the full data on the master-detail chart before any reduction,
 * so the detail view keeps every point while the overview gets the reduced series.
 */
public class SelsavelDataChartFiller {

    /**
     * Display units are what axis titles and time-series tooltips show. getFactor turns a data
     * unit and a display unit into the divisor applied to x values.
     */
    public static final PropertyUnit timeSignalXAxisDisplayUnit = PropertyUnit.MilliSecond;
    public static final PropertyUnit spectrumXAxisDisplayUnit = PropertyUnit.Hertz;
    public static final PropertyUnit trendXAxisDisplayUnit = PropertyUnit.MilliSecond;

    /**
     * Units in which the x values arrive. The time-signal pair differs from its display unit, so
     * its factor is not 1. The spectrum pair is identical, so its factor is 1.
     */
    public static final PropertyUnit timeSignalXAxisDataUnit = PropertyUnit.NanoSecond;
    public static final PropertyUnit spectrumXAxisDataUnit = PropertyUnit.Hertz;

    /**
     * Data and display unit are the same here, so getFactor yields 1 and orbit x values are shown
     * unscaled.
     */
    public static final PropertyUnit orbitXAxisDisplayUnit = PropertyUnit.MilliMeterPerSecond;
    public static final PropertyUnit orbitXAxisDataUnit = PropertyUnit.MilliMeterPerSecond;

    /**
     * Date-time pair for dynamic trends. Neither has a numeric scale role in the methods of this
     * class.
     */
    public static final PropertyUnit dynTrendXAxisDataUnit = PropertyUnit.DateTime;
    public static final PropertyUnit dynTrendXAxisDisplayUnit = PropertyUnit.DateTime;

    /**
     * The Constant COLORS.
     */
    public static final Color[] COLORS = new Color[] { Color.BLACK, Color.BLUE, Color.RED, Color.MAGENTA, Color.GREEN, Color.YELLOW };

    /**
     * The logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(SelsavelDataChartFiller.class);

    /**
     * One translator per filler instance. Every text(...) and axis-title call goes through it.
     */
    private final UiTranslator translator = new UiTranslator();

    /**
     * Fills a spectrum chart. With orderspec the x title is only the translated domain dimension,
     * without a unit, and zoom starts at a unitless 0. Otherwise the title carries the Hz display
     * unit and zoom starts at 0 Hz. initZoom is skipped entirely when initZoom is false, but the
     * tooltip is always set.
     */
    public final void addDBChartDataSpec(final SelsavelDataChart chart, DataCollection2D<? extends Number, ? extends Number> data, boolean orderspec, boolean initZoom) {

        // log
        SelsavelDataChartFiller.logger.debug("add chart data: " + chart.getChartId());

        // fail when data is missing
        if (data == null || chart.getMasterDetailChart() == null)
            throw new IllegalArgumentException("chart data must not be null!");

        // verify x dimension
        try {
            // The domain check runs before anything is written to the chart, so a mismatch is
            // logged and the method returns with the chart left unchanged.
            PropertyUtil.verifyDomainWithoutUnit(data, chart.getxDim());
        } catch (final Exception ex) {
            SelsavelDataChartFiller.logger.error("wrong domain!", ex);
            return;
        }

        // create axis titles
        String xAxisTitle;
        if (orderspec) {
            xAxisTitle = this.getTranslator().text(data.getMetaData().getSensorProperty().getDomainDimension());
        } else {
            xAxisTitle = this.getXAxisTitle(data.getMetaData().getSensorProperty(), SelsavelDataChartFiller.spectrumXAxisDisplayUnit);
        }
        final String yAxisTitle = this.getYAxisTitle(data.getMetaData().getSensorProperty());
        // create graph content
        final List<GraphContent> graphContentForEvent = new ArrayList<>();

        // The full, unreduced collection must be stored before the reduction below, because the
        // reduction reassigns data. Storing it afterwards would give the detail view only the
        // reduced points.
        chart.getMasterDetailChart().setFullData(data);

        // TODO: reduce data to fit overview diagram
        if (data.size() > 0)
            data = DataReducer.calcReductionWithoutOverview(data, 0, ((Number)data.get(data.size() - 1).getIndex()).doubleValue());
        
        // From here on, data is the reduced copy whenever the input was non-empty; the reduction
        // range is 0 to the index of the last point. An empty collection is passed through as is.
        // The point count logged and the zoom maximum below are taken from this reduced data.
        chart.getMasterDetailChart().setOverviewData(data);

        //TODO: mal überlegen, wie es dann hier aussehen soll...
        graphContentForEvent.add(new GraphContent(0, false, yAxisTitle, xAxisTitle, this.text(chart.getChartId()), new XAxisProperties("test", XAxisProperties.XAxisType.LINEAR, 2), data));

        // The color index starts at 1, not 0, so the single series built above is drawn in
        // COLORS[1], BLUE. The index wraps modulo the six entries, so a seventh series would get
        // COLORS[1] again.
        int i = 1;
        for (final GraphContent gc : graphContentForEvent) {
            gc.setColor(SelsavelDataChartFiller.COLORS[i].getRGB());
            i = (i + 1) % SelsavelDataChartFiller.COLORS.length;
        }

        if (graphContentForEvent != null)
            chart.setGraphContent(graphContentForEvent);

        SelsavelDataChartFiller.logger.debug("Chart - " + chart.getChartId() + " | Data Points - " + data.size());

        if (initZoom) {
            // calculate max values
            Scalars.NumericQuantity max;
            // A Spectrum is taken to be ordered by index, so its last point gives the maximum
            // directly without a scan. Any other collection type, or an empty one, falls through
            // to the linear scan.
            if (data instanceof Spectrum && data.size() > 0) {
                // für spektren: letzter wert = maxwert
                max = Scalars.getIndex(data, data.size()-1);
            } else {
                // The scan starts at 0, so an empty collection or one with only negative indices
                // gives a zoom maximum of 0 in the domain unit.
                double maxD = 0;
                for (final GenericDataPoint<? extends Number, ?> gdp : data) {
                    final double value = gdp.getIndex().doubleValue();
                    if (value > maxD)
                        maxD = value;
                }
                // The maximum keeps the data's own domain unit. initZoom receives the lower and
                // upper bounds possibly in different units and has to reconcile them.
                max = Scalars.numeric(maxD, data.getMetaData().getSensorProperty().getDomainUnit());
            }

            // init Zoom
            if (orderspec)
                chart.initZoom(Scalars.numeric(0.0, PropertyUnit.None), max);
            else
                chart.initZoom(Scalars.numeric(0.0, Scalars.DimensionInfo.FrequencyInHz), max);
        }
        // create tooltip
        final String format = this.generateTooltipFormat(data.getMetaData().getSensorProperty(), false, SelsavelDataChartFiller.spectrumXAxisDisplayUnit);
        // The tooltip uses the non-time-series format, so x is printed unscaled with the data's
        // domain unit, not the Hz display unit used in the title.
        final Tooltip tooltip = new Tooltip();
        tooltip.setFormatter(format);
        chart.setTooltipFormat(tooltip);
    }

    /**
     * Fills a time-signal chart. It differs from the spectrum fill in four ways: the x title uses
     * milliseconds, the x axis gets a scale factor, zoom is always initialized and starts at 0 ns,
     * and the tooltip divides x by the factor.
     */
    public final void addDBChartDataTS(final SelsavelDataChart chart, DataCollection2D<? extends Number, ? extends Number> data) {

        // log
        SelsavelDataChartFiller.logger.debug("add chart data: " + chart.getChartId());

        // fail when data is missing
        if (data == null || chart.getMasterDetailChart() == null)
            throw new IllegalArgumentException("chart data must not be null!");

        // verify x dimension
        try {
            // A failed domain check returns before any chart state is touched.
            PropertyUtil.verifyDomainWithoutUnit(data, chart.getxDim());
        } catch (final Exception ex) {
            SelsavelDataChartFiller.logger.error("wrong domain!", ex);
            return;
        }

        final String xAxisTitle = this.getXAxisTitle(data.getMetaData().getSensorProperty(), SelsavelDataChartFiller.timeSignalXAxisDisplayUnit);
        final String yAxisTitle = this.getYAxisTitle(data.getMetaData().getSensorProperty());
        // create graph content
        final List<GraphContent> graphContentForEvent = new ArrayList<>();

        // The full data is stored before the reduction reassigns data, so the detail view keeps
        // every sample.
        chart.getMasterDetailChart().setFullData(data);
        
        // TODO: reduce data to fit overview diagram
        if (data.size() > 0)
            data = DataReducer.calcReductionWithoutOverview(data, 0, ((Number)data.get(data.size() - 1).getIndex()).doubleValue());
        
        // Everything below, including the factor, the max calculation and the logged count, uses
        // the reduced collection.
        chart.getMasterDetailChart().setOverviewData(data);
        
        // The factor converts the data's domain unit to milliseconds. XAxisProperties receives it
        // so the axis can show x divided by it, matching the millisecond title.
        double factor = this.getFactor(data.getMetaData().getSensorProperty().getDomainUnit(), SelsavelDataChartFiller.timeSignalXAxisDisplayUnit);

        //TODO: mal überlegen, wie es dann hier aussehen soll...
        graphContentForEvent.add(new GraphContent(0, false, yAxisTitle, xAxisTitle, this.text(chart.getChartId()), new XAxisProperties("test", XAxisProperties.XAxisType.LINEAR, 2, factor), data));

        // Same color scheme as the spectrum fill: the single series gets COLORS[1].
        int i = 1;
        for (final GraphContent gc : graphContentForEvent) {
            gc.setColor(SelsavelDataChartFiller.COLORS[i].getRGB());
            i = (i + 1) % SelsavelDataChartFiller.COLORS.length;
        }

        if (graphContentForEvent != null)
            chart.setGraphContent(graphContentForEvent);

        SelsavelDataChartFiller.logger.debug("Chart - " + chart.getChartId() + " | Data Points - " + data.size());

        // calculate max values
        Scalars.NumericQuantity max;
        // NanotimeDoubleArrayCollection is treated as time-ordered, so the last index is the
        // maximum. Other types are scanned, starting from 0.
        if (data instanceof NanotimeDoubleArrayCollection && data.size() > 0) {
            // für zeitsignale: letzter wert = maxwert
            max = Scalars.getIndex(data, data.size()-1);
        } else {
            double maxD = 0;
            for (final GenericDataPoint<? extends Number, ?> gdp : data) {
                final double value = gdp.getIndex().doubleValue();
                if (value > maxD)
                    maxD = value;
            }
            // The fallback maximum carries the domain unit, while the zoom start below is fixed to
            // nanoseconds.
            max = Scalars.numeric(maxD, data.getMetaData().getSensorProperty().getDomainUnit());
        }

        // init Zoom
        chart.initZoom(Scalars.numeric(0.0, Scalars.DimensionInfo.TimeInNanos), max);

        // create tooltip
        final String format = this.generateTooltipFormat(data.getMetaData().getSensorProperty(), true, SelsavelDataChartFiller.timeSignalXAxisDisplayUnit);
        // isTimeSeries is true, so the formatter divides this.x by the millisecond factor and
        // labels it with the millisecond formula.
        final Tooltip tooltip = new Tooltip();
        tooltip.setFormatter(format);
        chart.setTooltipFormat(tooltip);
    }

    /**
     * Adds the chart data.
     * 
     * @param chart
     *            the chart
     * @param data
     *            the data
     * @param xAxisDisplayUnit
     *            the unit in which the x-axis is displayed
     * @param config
     *            the diagram configuration
     * @param type
     *            represents the type of calculated diagram ( Time, Frequency
     *            etc...)
     * @param ddcSettings
     *            the diagram data calculator settings
     * @param ceSettings
     *            the condition evaluation settings
     */
    protected final void addChartData(final SelsavelDataChart chart, DataCollection2D<? extends Number, ? extends Number> data, final PropertyUnit xAxisDisplayUnit, final DiagramConfig config, DiagramType type, DiagramDataCalculatorSettings ddcSettings,
            ConditionEvaluationSettings ceSettings) {

        // log
        SelsavelDataChartFiller.logger.debug("add chart data: " + chart.getChartId());

        // fail when data is missing
        if (data == null || chart.getMasterDetailChart() == null)
            throw new IllegalArgumentException("chart data must not be null!");

        // verify x dimension
        try {
            // A domain mismatch logs and returns before the full data, diagram infos or graph
            // content are set.
            PropertyUtil.verifyDomainWithoutUnit(data, chart.getxDim());
        } catch (final Exception ex) {
            SelsavelDataChartFiller.logger.error("wrong domain!", ex);
            return;
        }

        // create axis titles
        final String xAxisTitle = this.getXAxisTitle(data.getMetaData().getSensorProperty(), xAxisDisplayUnit);

        final String yAxisTitle = this.getYAxisTitle(data.getMetaData().getSensorProperty());
        // create graph content
        final List<GraphContent> graphContentForEvent = new ArrayList<>();

        // Full data is kept for the detail view before the reduction reassigns data.
        chart.getMasterDetailChart().setFullData(data);
        
        // TODO: reduce data to fit overview diagram
        if (data.size() > 0)
            data = DataReducer.calcReductionWithoutOverview(data, 0, ((Number)data.get(data.size() - 1).getIndex()).doubleValue());
        
        // The overview gets the reduced collection, or the original one if it was empty.
        chart.getMasterDetailChart().setOverviewData(data);

        // The info table is set before the x-dimension switch below. A chart with an unsupported
        // dimension therefore already has its full data, overview data and infos set when the
        // exception is thrown.
        final LinkedHashMap<String, String> diagramInfos = this.makeDiagramInfos(config, type, ddcSettings, ceSettings);
        chart.setDiagramInfos(diagramInfos);

        // The factor is only passed on for Time charts. RotFreq and Frequency charts get
        // XAxisProperties without a factor, so their x values are shown as stored.
        double factor = this.getFactor(data.getMetaData().getSensorProperty().getDomainUnit(), xAxisDisplayUnit);
        switch (chart.getxDim()) {
            case Time:
                graphContentForEvent.add(new GraphContent(0, false, yAxisTitle, xAxisTitle, this.text(chart.getChartId()), new XAxisProperties("test", XAxisProperties.XAxisType.LINEAR, 2, factor), data));
                break;
            case RotFreq:
            case Frequency:
                graphContentForEvent.add(new GraphContent(0, false, yAxisTitle, xAxisTitle, this.text(chart.getChartId()), new XAxisProperties("test", XAxisProperties.XAxisType.LINEAR, 2), data));
                break;
            // Any x dimension other than Time, RotFreq or Frequency ends here with an exception;
            // no graph content is set and no colors are assigned.
            default:
                throw new UnsupportedOperationException("invalid x-dimension for chart " + chart.getChartId());
        }

        // The single series gets COLORS[1], as in the other single-series fills.
        int i = 1;
        for (final GraphContent gc : graphContentForEvent) {
            gc.setColor(SelsavelDataChartFiller.COLORS[i].getRGB());
            i = (i + 1) % SelsavelDataChartFiller.COLORS.length;
        }

        if (graphContentForEvent != null)
            chart.setGraphContent(graphContentForEvent);

        SelsavelDataChartFiller.logger.debug("Chart - " + chart.getChartId() + " | Data Points - " + data.size());
    }

    /**
     * Translates an enum key, used for chart ids and property dimensions as series names.
     */
    protected final String text(final Enum<?> chartId) {
        return this.getTranslator().text(chartId);
    }

    /**
     * Translates a plain text key, such as the diagramInfos.* labels.
     */
    protected final String text(final String chartId) {
        return this.getTranslator().text(chartId);
    }

    /**
     * Accessor used by every translation call, so the whole class shares the one translator field.
     */
    protected final UiTranslator getTranslator() {
        return this.translator;
    }


    /**
     * Sets the amplitude chart data.
     * 
     * @param rucChart
     *            the new selsavel chart
     */
    public final void addChartDataVector(final SelsavelDataChart rucChart, final List<DoubleDoubleArrayCollection> vectorData, final ConditionEvaluationSettings conditionEvaluationSettings, final DiagramType[] types) {

        vectorData.forEach(data -> {
            // check if vectorData exists
            if (data != null && !data.isEmpty() && data.size() >= 1) {
                return;
            }
        });

        // add chart data
        this.addChartDataV(rucChart, vectorData, SelsavelDataChartFiller.spectrumXAxisDisplayUnit, conditionEvaluationSettings);

        // set run up curve infos
        final LinkedHashMap<String, String> diagramInfos = this.makeRunUpCurveDiagramInfos(types);
        // The run-up infos replace whatever info map the chart had. addChartDataV returns silently
        // on a domain mismatch, so these infos and the zoom below are still applied in that case.
        rucChart.setDiagramInfos(diagramInfos);

        // calculate max values
        double maxD = 0;
        // The maximum runs over every collection in the list. Each index is divided by the scale
        // of its own domain unit before comparison, e.g. index 100 with scale 2 counts as 50. The
        // result is then labeled Hz.
        for (final DoubleDoubleArrayCollection data : vectorData) {
            final double factor = data.getMetaData().getSensorProperty().getDomainUnit().getScale();
            for (final GenericDataPoint<? extends Number, ?> gdp : data) {
                final double value = gdp.getIndex().doubleValue() / factor;
                if (value > maxD)
                    maxD = value;
            }
        }
        // maxD starts at 0, so empty collections or only non-positive values give a zoom range of
        // 0 to 0 Hz.
        final Scalars.NumericQuantity max = Scalars.numeric(maxD, PropertyUnit.Hertz);

        // init Zoom
        rucChart.initZoom(Scalars.numeric(0.0, Scalars.DimensionInfo.FrequencyInHz), max);

    }
    
    /**
     * Builds one series per collection for a run-up chart. Unlike the other fills it never sets
     * full or overview data on the master-detail chart. Each series carries its own SeriesTooltip
     * instead of a chart-wide Tooltip.
     */
    protected final void addChartDataV(final SelsavelDataChart rucChart, final List<DoubleDoubleArrayCollection> vectorData, final PropertyUnit xAxisDisplayUnit, final ConditionEvaluationSettings settings) {
        
        // log
        SelsavelDataChartFiller.logger.debug("add chart data: " + rucChart.getChartId());

        // fail when data is missing
        if (vectorData == null || rucChart.getMasterDetailChart() == null)
            throw new IllegalArgumentException("chart data must not be null!");

        // create empty list for graphs
        final List<GraphContent> graphContentForEvent = new ArrayList<>();

        for (final DoubleDoubleArrayCollection data : vectorData) {

            // verify x dimension
            try {
                // The first collection that fails the domain check ends the whole method before
                // setGraphContent. The chart then keeps its previous series and none of the new
                // ones.
                PropertyUtil.verifyDomainWithoutUnit(data, rucChart.getxDim());
            } catch (final Exception ex) {
                SelsavelDataChartFiller.logger.error("wrong domain!", ex);
                return;
            }

            // Titles, tooltip and series name are all derived from this collection's own sensor
            // property, so the series in one chart may differ in range dimension and unit.
            final Property p = data.getMetaData().getSensorProperty();

            // create axis titles
            final String xAxisTitle = this.getXAxisTitle(p, xAxisDisplayUnit);
            // TODO: x Achse Einheit höhere Ordnung bei jeder Kurve mit angeben same color
            final String yAxisTitle = this.getYAxisTitle(p);

            // create tooltip
            final String format = this.generateTooltipFormat(p, false, SelsavelDataChartFiller.spectrumXAxisDisplayUnit);
            // The header format is emptied so that only the point formatter's lines appear. The
            // formatter prints x unscaled in the domain unit.
            final SeriesTooltip tooltip = new SeriesTooltip();
            tooltip.setHeaderFormat("");
            tooltip.setPointFormatter(format);

            // Only rotational-frequency charts are accepted. Any other dimension throws on the
            // first collection, again before any series reach the chart.
            if (rucChart.getxDim() == PropertyDimension.RotFreq) {

                // The series name is the translated range dimension, not the chart id as in the
                // single-series fills.
                final GraphContent gc = new GraphContent(0, false, yAxisTitle, xAxisTitle, this.text(p.getRangeDimension()), new XAxisProperties("test", XAxisProperties.XAxisType.LINEAR, 2), data);
                gc.setTooltip(tooltip);
                graphContentForEvent.add(gc);
            } else {
                throw new UnsupportedOperationException("invalid x-dimension for chart: " + rucChart.getChartId());
            }
        }

        // Only two colors are defined and the index is wrapped, so a third collection reuses the
        // first color.
        final Color[] colors = { Color.BLUE, new Color(30, 144, 255) };
        int i = 0;
        for (final GraphContent gc : graphContentForEvent) {
            gc.setColor(colors[i % colors.length].getRGB());
            i++;
        }

        if (graphContentForEvent != null)
            rucChart.setGraphContent(graphContentForEvent);

        // The logged count is the sum of the sizes of all collections in the list.
        SelsavelDataChartFiller.logger.debug("Chart - " + rucChart.getChartId() + " | Data Points - " + vectorData.stream().map(c -> c.size()).collect(Collectors.summingInt(c -> c)));
    }

    /**
     * Fills an orbit chart. Null or empty data returns without touching the chart, so the
     * IllegalArgumentException in addChartDataO is only reached through a missing master-detail
     * chart.
     */
    public final void addChartDataOrbit(final SelsavelDataChart orbitChart, final DoubleDoubleArrayCollection orbitData, final DiagramConfig config, final DiagramType type, final ConditionEvaluationSettings conditionEvaluationSettings) {
        // check if orbitData exists
        if (orbitData == null || orbitData.isEmpty() || orbitData.size() < 1) {
            return;
        }

        // add chart data
        this.addChartDataO(orbitChart, orbitData, SelsavelDataChartFiller.orbitXAxisDisplayUnit, conditionEvaluationSettings);

        // set orbit infos
        final LinkedHashMap<String, String> diagramInfos = this.makeOrbitDiagramInfos(type);
        // The info table depends only on the orbit type, not on the data or the settings.
        orbitChart.setDiagramInfos(diagramInfos);

        // create tooltip
        final String format = this.generateTooltipFormat(orbitData.getMetaData().getSensorProperty(), false, SelsavelDataChartFiller.orbitXAxisDisplayUnit);

        // calculate max values
        double maxD = 0;
        // Both bounds start at 0, so the zoom range always contains 0. Indices -3 to 5 give -3..5,
        // but indices 2 to 5 give 0..5.
        double minD = 0;
        for (final GenericDataPoint<? extends Number, ?> gdp : orbitData) {
            final double value = gdp.getIndex().doubleValue();
            if (value > maxD)
                maxD = value;
            if (value < minD)
                minD = value;

        }
        // Both bounds are labeled mm/s, the orbit data unit, without any scale conversion.
        final Scalars.NumericQuantity max = Scalars.numeric(maxD, PropertyUnit.MilliMeterPerSecond);
        final Scalars.NumericQuantity min = Scalars.numeric(minD, PropertyUnit.MilliMeterPerSecond);

        // init Zoom
        orbitChart.initZoom(min, max);

        // create tooltip
        final Tooltip tooltip = new Tooltip();
        // The non-time-series formatter shows x unscaled in the domain unit of the orbit data.
        tooltip.setFormatter(format);
        orbitChart.setTooltipFormat(tooltip);
    }

    /**
     * Builds the single orbit series. Like addChartDataV, it sets no full or overview data on the
     * master-detail chart.
     */
    protected final void addChartDataO(final SelsavelDataChart orbitChart, final DoubleDoubleArrayCollection orbitData, final PropertyUnit xAxisDisplayUnit, final ConditionEvaluationSettings settings) {
        
        // log
        SelsavelDataChartFiller.logger.debug("add chart data: " + orbitChart.getChartId());

        // fail when data is missing
        if (orbitData == null || orbitChart.getMasterDetailChart() == null)
            throw new IllegalArgumentException("chart data must not be null!");

        // create empty list for graphs
        final List<GraphContent> graphContentForEvent = new ArrayList<>();

        // verify x dimension
        try {
            // A domain mismatch returns after the early null check but before any chart state is
            // written.
            PropertyUtil.verifyDomainWithoutUnit(orbitData, orbitChart.getxDim());
        } catch (final Exception ex) {
            SelsavelDataChartFiller.logger.error("wrong domain!", ex);
            return;
        }

        final Property p = orbitData.getMetaData().getSensorProperty();

        // create axis titles
        final String xAxisTitle = this.getXAxisTitle(p, xAxisDisplayUnit);
        // TODO: x Achse Einheit höhere Ordnung bei jeder Kurve mit angeben same color
        final String yAxisTitle = this.getYAxisTitle(p);

        //TODO: bis jetzt immer speed
        if (orbitChart.getxDim() == PropertyDimension.Speed) {

            // Only Speed charts produce a series. It is named after the translated range
            // dimension.
            final GraphContent gc = new GraphContent(0, false, yAxisTitle, xAxisTitle, this.text(p.getRangeDimension()), new XAxisProperties("test", XAxisProperties.XAxisType.LINEAR, 2), orbitData);
            graphContentForEvent.add(gc);
        } else {
                // Any other x dimension throws before setGraphContent, leaving the chart's
                // previous series in place.
                throw new UnsupportedOperationException("invalid x-dimension for chart: " + orbitChart.getChartId());
            }

        // Exactly one series is built above, so i is always 0 when read and the orbit is drawn in
        // BLUE.
        final Color[] colors = { Color.BLUE, new Color(30, 144, 255) };
        int i = 0;
        for (final GraphContent gc : graphContentForEvent) {
            gc.setColor(colors[i].getRGB());
            i++;
        }

        if (graphContentForEvent != null)
            orbitChart.setGraphContent(graphContentForEvent);

        SelsavelDataChartFiller.logger.debug("Chart - " + orbitChart.getChartId() + " | Data Points - " + orbitData.size());
    }

    // TODO: include name of domain and range dimension! (f.e. RPM)
    protected final String getYAxisTitle(final Property sensorProperty) {
        // Title text comes from the translation key with two arguments: the range dimension and
        // the formula of the data's own range unit.
        return this.getTranslator().text("chart.axis.title", sensorProperty.getRangeDimension(), sensorProperty.getRangeUnit().getFormula());
    }

    protected final String getXAxisTitle(final Property sensorProperty, PropertyUnit displayUnit) {
        // Uses the caller's display unit formula, not the data's domain unit. The title therefore
        // matches scaled axes, such as milliseconds for nanosecond data.
        return this.getTranslator().text("chart.axis.title", sensorProperty.getDomainDimension(), displayUnit.getFormula());
    }

    /**
     * Returns JavaScript source for a Highcharts formatter function that the chart evaluates
     * client-side. In the time-series branch this.x is divided by the factor and labeled with the
     * display unit. For example, factor 1000 and x 2500 give "2.50" followed by the display
     * formula. Otherwise x is shown unscaled with the domain unit, and y is always shown with two
     * decimals and the range unit.
     */
    protected final String generateTooltipFormat(final Property smd, final boolean isTimeSeries, PropertyUnit xAxisDisplayUnit) {
        final double factor = this.getFactor(smd.getDomainUnit(), xAxisDisplayUnit);

        if (isTimeSeries)
            return "function() {return '<br>" + smd.getDomainSymbol() + ": ' + " + "Highcharts.numberFormat(this.x / " + factor + ", 2) + ' " + xAxisDisplayUnit.getFormula() + "<br/>" + smd.getRangeSymbol() + ": ' + " + "Highcharts.numberFormat(this.y, 2) + ' "
                    + smd.getRangeUnit().getFormula() + "';}";
        
        return "function() {return '<br>" + smd.getDomainSymbol() + ": ' + " + "Highcharts.numberFormat(this.x, 2) + ' " + smd.getDomainUnit().getFormula() + "<br/>" + smd.getRangeSymbol() + ": ' + " + "Highcharts.numberFormat(this.y, 2) + ' "
                + smd.getRangeUnit().getFormula() + "';}";
    }
    
    /**
     * Variant that takes the property from a collection, uses the dimensions' default symbols
     * instead of the property's symbols, and always divides x by the factor. x is concatenated as
     * the raw quotient, without numberFormat, so it is not limited to two decimals.
     */
    protected final String generateTooltipFormat(final DataCollection2D<?, ?> dc, PropertyUnit xAxisDisplayUnit) {
        final Property p = dc.getMetaData().getSensorProperty();
        final double factor = this.getFactor(p.getDomainUnit(), xAxisDisplayUnit);

            return "function() {return '<br>" + p.getDomainDimension().getDefaultSymbol() + ": ' + " + "this.x / " + factor + " + ' " + xAxisDisplayUnit.getFormula() + "<br/>" + p.getRangeDimension().getDefaultSymbol() + ": ' + " + "Highcharts.numberFormat(this.y, 2) + ' "
                    + p.getRangeUnit().getFormula() + "';}";
    }
    
    //TODO: make it an type.DateType...
    public final static String generateDateTooltipFormat(DataCollection2D<?, ?> dc, final PropertyDimension yDim, final PropertyUnit yAxisDisplayUnit) {
        
        // date and time of the point are both taken from the x value
        return "function() {return '<br>" + PropertyDimension.Date.getDefaultSymbol() + ": ' + " + "Highcharts.dateFormat('%d.%m.%Y'" + ", this.x) + ' " + "<br/>" + PropertyDimension.Time.getDefaultSymbol() + ": ' + " + "Highcharts.dateFormat('%H:%M:%S'" + ", this.x) + '  Uhr<br/>"
                + yDim.getDefaultSymbol() + ": ' + " + "Highcharts.numberFormat(this.y, 2) + ' " + yAxisDisplayUnit.getFormula() + "';}";
    }

    /**
     * The factor is the data unit's scale divided by the display unit's scale, and display value =
     * data value / factor. A data scale of 4 and a display scale of 2 give factor 2, so a stored x
     * of 10 shows as 5.
     */
    protected final double getFactor(final PropertyUnit dataUnit, PropertyUnit displayUnit) {
        return dataUnit.getScale() / displayUnit.getScale();
    }

    /**
     * Builds the label-to-value table shown next to a diagram. LinkedHashMap keeps insertion
     * order, so rows appear in the order put below. A repeated key replaces its value but keeps
     * its first position. A null config gives an empty table. Beyond that check, ddcSettings, type
     * and ceSettings are dereferenced directly.
     */
    protected final LinkedHashMap<String, String> makeDiagramInfos(final DiagramConfig config, final DiagramType type, final DiagramDataCalculatorSettings ddcSettings, final ConditionEvaluationSettings ceSettings) {
        // create map
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();

        // stop if config is null
        if (config == null)
            return map;

        // averaging
        if (config.getAveragingType() == null) {
            // Without an averaging type only the "none" row is written. The window and overlap
            // rows appear only when averaging is set.
            map.put(this.text("diagramInfos.averaging"), this.text("diagramInfos.averaging.none"));
        } else {
            map.put(this.text("diagramInfos.averaging"), config.getAveragingType().getLocalizedMessage());
            map.put(this.text("diagramInfos.window"), String.valueOf(config.getAveragingWindows()));
            // Overlap is stored as a fraction and shown as a percentage, e.g. 0.5 becomes "50.0%".
            map.put(this.text("diagramInfos.window.overlap"), String.valueOf(ddcSettings.getOverlap() * 100.0) + "%");
        }

        // order analysis
        map.put(this.text("diagramInfos.order_analysis.used"), ddcSettings.isOrderAnalysisUsed() ? this.text("yes") : this.text("no"));
        // The order-analysis preference row is written even when order analysis is not used.
        map.put(this.text("diagramInfos.order_analysis.settings"), String.valueOf(ddcSettings.getOrderAnalysisPreference().getLocalizedMessage()));

        //fft infos
        if(type.getDimension() == PropertyDimension.Frequency){
            // The FFT rows are added for every diagram type whose dimension is Frequency,
            // including the envelope spectrum handled next.
            map.put(this.text("diagramInfos.fft.window"), ddcSettings.getFFTParams().getWindowFunction().name());
            map.put(this.text("diagramInfos.fft.effective"), ddcSettings.getFFTParams().isUseRMS() ? this.text("yes") : this.text("no"));
            map.put(this.text("diagramInfos.fft.reduced"), ddcSettings.getFFTParams().isTruncateTo2powN() ? this.text("yes") : this.text("no"));
        }

        //Envelope spectrum infos
        if(type == DiagramType.EnvelopeSpectrum){
            // For envelope spectra the pre-bandpass limits come from the bandpass setting only
            // when one exists and overwrites the default. Otherwise they come from the config's
            // cut frequencies.
            map.put(this.text("diagramInfos.filter.order.bandpass"), String.valueOf(ddcSettings.getEnvspecFilterOrder()));
            if(ddcSettings.getBandPassSetting() != null && ddcSettings.getBandPassSetting().overwritesDefault()){
                map.put(this.text("diagramInfos.frequencylimit.lower.prebandpass"), ddcSettings.getBandPassSetting().getMinFreq() + " Hz");
                map.put(this.text("diagramInfos.frequencylimit.upper.prebandpass"), ddcSettings.getBandPassSetting().getMaxFreq() + " Hz");
            }
            else{
                map.put(this.text("diagramInfos.frequencylimit.lower.prebandpass"), config.getLowCutFrequency() + " Hz");
                map.put(this.text("diagramInfos.frequencylimit.upper.prebandpass"), config.getHighCutFrequency() + " Hz");
            }

            // The post-bandpass limits are the configured x-axis bounds, each printed with its own
            // unit formula.
            map.put(this.text("diagramInfos.frequencylimit.lower.postbandpass"), config.getxAxisMin().get() + " " + config.getxAxisMin().getUnit().getFormula());
            map.put(this.text("diagramInfos.frequencylimit.upper.postbandpass"), config.getxAxisMax().get() + " " + config.getxAxisMax().getUnit().getFormula());

        } else {
            // filter & order
            if (config.getFilterType() == null) {
                // Non-envelope diagrams report the configured filter. Without a filter type only
                // the "none" row is written, with no order or limit rows.
                map.put(this.text("diagramInfos.filter.type"), this.text("diagramInfos.filter.type.none"));
            } else {
                map.put(this.text("diagramInfos.filter.type"), config.getFilterType().name());
                map.put(this.text("diagramInfos.filter.order"), String.valueOf(config.getFilterOrder()));
    
                // For HighPass both branches take the lower limit from the config's low cut
                // frequency, so the bandpass override has no effect on the value.
                if (config.getFilterType() == FilterType.HighPass) {
                    if (ddcSettings.getBandPassSetting() != null && ddcSettings.getBandPassSetting().overwritesDefault() && type == DiagramType.ImpactSoundSignal)
                        map.put(this.text("diagramInfos.frequencylimit.lower"), config.getLowCutFrequency() + " Hz");
                    else
                        map.put(this.text("diagramInfos.frequencylimit.lower"), config.getLowCutFrequency() + "Hz");
    
                } else if (config.getFilterType() == FilterType.LowPass) {
                    // For LowPass the upper limit is taken from the bandpass setting only for
                    // ImpactSoundSignal diagrams whose setting overwrites the default. All other
                    // cases use the config's high cut.
                    if (ddcSettings.getBandPassSetting() != null && ddcSettings.getBandPassSetting().overwritesDefault() && type == DiagramType.ImpactSoundSignal)
                        map.put(this.text("diagramInfos.frequencylimit.upper"), ddcSettings.getBandPassSetting().getMaxFreq() + " Hz");
                    else
                        map.put(this.text("diagramInfos.frequencylimit.upper"), config.getHighCutFrequency() + " Hz");
    
                } else if (config.getFilterType() == FilterType.BandPass) {
                    // BandPass applies the same override rule to both limits independently:
                    // minimum for the lower row, maximum for the upper row.
                    if (ddcSettings.getBandPassSetting() != null && ddcSettings.getBandPassSetting().overwritesDefault() && type == DiagramType.ImpactSoundSignal)
                        map.put(this.text("diagramInfos.frequencylimit.lower"), ddcSettings.getBandPassSetting().getMinFreq() + " Hz");
                    else
                        map.put(this.text("diagramInfos.frequencylimit.lower"), config.getLowCutFrequency() + " Hz");
    
                    if (ddcSettings.getBandPassSetting() != null && ddcSettings.getBandPassSetting().overwritesDefault() && type == DiagramType.ImpactSoundSignal)
                        map.put(this.text("diagramInfos.frequencylimit.upper"), ddcSettings.getBandPassSetting().getMaxFreq() + " Hz");
                    else
                        map.put(this.text("diagramInfos.frequencylimit.upper"), config.getHighCutFrequency() + " Hz");
                }
            }
        }

        //histogram infos
        if(type == DiagramType.Histogram){
            // Histogram rows read the two distribution fields of the condition evaluation settings
            // directly.
            map.put(this.text("diagramInfos.histogram.bincount"), String.valueOf(ceSettings.KIN_SIG_DISTRIBUTION_GRANULARITY));
            map.put(this.text("diagramInfos.histogram.symmetric"), ceSettings.KIN_SIG_DISTRIBUTION_SYMMETRIC ? this.text("yes") : this.text("no"));
        }

        //emd infos
        if(type == DiagramType.EmpiricalModeDecomposition){
            // EMD rows show the IMF limit and epsilon from the calculator settings. The stoppage
            // criterion row is a fixed translated text.
            map.put(this.text("diagramInfos.emd.maximumIMFs"), String.valueOf(ddcSettings.getMaximumNumberOfIntrinsicModeFunctions()));
            map.put(this.text("diagramInfos.emd.stoppageCriteria"), this.text("diagramInfos.emd.stoppageCriteria.standardDerivation"));
            map.put(this.text("diagramInfos.emd.epsilon"), String.valueOf(ddcSettings.getEpsilonOfEmpiricalModeDecomposition()));

        }
        return map;
    }

    /**
     * Maps each orbit type to a filter order, with 0 meaning unfiltered; any other type throws.
     * The rows use fixed literal labels and values that do not go through the translator.
     */
    protected final LinkedHashMap<String, String> makeOrbitDiagramInfos(final DiagramType type) {
        // create map
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();

        int order;
        switch (type) {
            case OrbitOrder1:
                order = 1;
                break;
            case OrbitOrder2:
                order = 2;
                break;
            case OrbitOrder3:
                order = 3;
                break;
            case OrbitOrder4:
                order = 4;
                break;
            case OrbitUnfiltered:
                order = 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown diagram type for orbit: " + type);
        }
        if (order == 0) {
            map.put("Bandpassfilter", "kein");
        } else {
            // The band is order ± 0.2 times the rotation frequency, e.g. order 2 gives "1.8 -
            // 2.2". A filter-order row is added only for filtered orbits.
            map.put("Bandpassfilter", ((order - 0.2) + " - " + (order + 0.2) + " mal Drehfrequenz"));
            map.put("Filterordnung", "2");
        }
        // These rows are appended for every orbit type, after the filter rows.
        map.put("verwendetes Signal", "Geschwindigkeitssignal");
        map.put("verwendete Kanäle", "größter RMS");
        map.put("Ausschnitt", "abgeschnitten auf 5000 erste Samples");
        map.put("Glättung", "nein");

        return map;
    }
    
    /**
     * Maps each amplitude or phase type to an order; amplitude and phase of the same order produce
     * the same text, and any other type throws. All types write the same key, so only the last
     * type's value remains. For example, [Order1, Order2] shows only the order-2 text.
     */
    protected final LinkedHashMap<String, String> makeRunUpCurveDiagramInfos(final DiagramType[] types) {
        // create map
        final LinkedHashMap<String, String> map = new LinkedHashMap<>();

        for (DiagramType type : types) {
            int order;
            switch (type) {
                case RunUpCurveAmplitudeOrder1:
                    order = 1;
                    break;
                case RunUpCurveAmplitudeOrder2:
                    order = 2;
                    break;
                case RunUpCurveAmplitudeOrder3:
                    order = 3;
                    break;
                case RunUpCurveAmplitudeOrder4:
                    order = 4;
                    break;
                case RunUpCurveAmplitudeUnfiltered:
                    order = 0;
                    break;
                case RunUpCurvePhaseOrder1:
                    order = 1;
                    break;
                case RunUpCurvePhaseOrder2:
                    order = 2;
                    break;
                case RunUpCurvePhaseOrder3:
                    order = 3;
                    break;
                case RunUpCurvePhaseOrder4:
                    order = 4;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown diagram type for orbit: " + type);
            }
            if (order == 0)
                map.put("Signal multipliziert mit", "1");
            else
                map.put("Signal multipliziert mit", "(Co-)Sinus mit " + order + " mal Drehfrequenz");
        }
            
        // Fixed rows appended once after the loop, so they always follow the per-type row.
        map.put("verwendetes Signal", "Geschwindigkeitssignal");
        map.put("Glättung", "nein");
        map.put("Amplitude", "RMS des multiplizierten Signals");
        map.put("Phase", "0° ist Cosinus beginnend bei (erster) Impulsflanke; 90° Sinus beginnend bei (erster) Impulsflanke");
        return map;
    }
}
