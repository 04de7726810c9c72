/*
 * Wraps a Vaadin line chart with a hidden navigator series, a scrollbar, X zoom and shift-key
 * panning, and keeps per-series visibility across data reloads. setSeries is the main entry point:
 * it stores the series, sets both axis ranges, reapplies or records visibility, puts the navigator
 * series first in front of the others and redraws. Visibility lives in a map keyed by series id
 * that the chart's hide and show listeners update, and that setSeries reads. Range changes made on
 * the client reach a registered consumer only when they differ from the last known range by at
 * least 2 ms on either end. That last known range is shared with setSeries and restoreZoom. Each
 * redraw rebuilds the chart's JSON from the configuration model and adds the scrollbar 'step'
 * value, which the model does not offer.
 */
package de.selsavel.server.uielements.components;

import com.google.gson.Gson;
import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.XAxesExtremesChangeEvent;
import com.vaadin.addon.charts.XAxesExtremesChangeListener;
import com.vaadin.addon.charts.model.AbstractPlotOptions;
import com.vaadin.addon.charts.model.AbstractSeries;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.Crosshair;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.MarkerSymbolEnum;
import com.vaadin.addon.charts.model.Navigator;
import com.vaadin.addon.charts.model.PlotLine;
import com.vaadin.addon.charts.model.PlotOptionsArearange;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.PlotOptionsScatter;
import com.vaadin.addon.charts.model.PlotOptionsSeries;
import com.vaadin.addon.charts.model.Scrollbar;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.addon.charts.model.VerticalAlign;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.util.ChartSerialization;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigableTrendComponent {

    private static final Logger logger = LoggerFactory.getLogger(NavigableTrendComponent.class);

    private static final long serialVersionUID = 4618376873681696151L;

    /**
     * Static, so every instance in the same class loader gives its navigator series this one id.
     */
    private static final String NAVIGATORSERIES_ID = UUID.randomUUID().toString();

    private final Chart chart;

    private final Configuration configuration;

    private final DataSeries navigatorSeries;

    /**
     * Last known visibility per series id; filled by the show and hide listeners and by setSeries,
     * and read by setSeries when retainVisibility is true.
     */
    private final Map<String, Boolean> visibilityState = new HashMap<>();

    private List<Series> series;

    public NavigableTrendComponent(final String yAxisUnit,
            BiConsumer<Series, Boolean> axisVisibilityChangedListener) {

        this.chart = new Chart(ChartType.LINE);

        chart.setId(UUID.randomUUID().toString());
        chart.setSizeFull();

        // Reports the change to the optional callback first, then records the series as hidden so
        // a later setSeries with retainVisibility can reapply it.
        chart.addSeriesHideListener(l -> {
            if (axisVisibilityChangedListener != null) {
                axisVisibilityChangedListener.accept(l.getSeries(), false);
            }
            this.visibilityState.put(l.getSeries().getId(), Boolean.FALSE);
        });

        chart.addSeriesShowListener(l -> {
            if (axisVisibilityChangedListener != null) {
                axisVisibilityChangedListener.accept(l.getSeries(), true);
            }
            this.visibilityState.put(l.getSeries().getId(), Boolean.TRUE);
        });

        this.configuration = chart.getConfiguration();
        configuration.getChart().setAnimation(Boolean.FALSE);

        Navigator nav = configuration.getNavigator();
        nav.setEnabled(true);
        // The navigator keeps its own range when data changes instead of following updated data.
        nav.setAdaptToUpdatedData(false);

        PlotOptionsSeries pos = nav.getSeries();
        pos.getDataGrouping().setEnabled(false);
        pos.setThreshold((Number) 0);

        Scrollbar sb = new Scrollbar(true);
        // Without live redraw the chart is redrawn when scrolling ends rather than while the
        // scrollbar is dragged.
        sb.setLiveRedraw(false);

        configuration.setScrollbar(sb);

        configuration.getChart().setZoomType(ZoomType.X);
        configuration.getChart().setPanning(true);
        // Dragging zooms along X, so panning needs the shift key held down.
        configuration.getChart().setPanKey("shift");

        configuration.getTitle().setText(null);

        configuration.getLegend().setVerticalAlign(VerticalAlign.TOP);

        YAxis yAxis = configuration.getyAxis();
        yAxis.setTitle(new AxisTitle(yAxisUnit));
        Labels labels = new Labels();
        yAxis.setLabels(labels);

        configuration.getTooltip().setShared(true);

        configuration.getxAxis().setCrosshair(new Crosshair());
        configuration.getxAxis().setType(AxisType.DATETIME);
        configuration.getxAxis().setTitle(new AxisTitle());

        // Main-chart copy of the navigator data: hidden in the plot and the legend, with data
        // supplied only through setNavigatorData.
        this.navigatorSeries = new DataSeries();
        this.navigatorSeries.setId(NavigableTrendComponent.NAVIGATORSERIES_ID);
        PlotOptionsLine pol = new PlotOptionsLine();
        pol.setVisible(false);
        pol.setAnimation(Boolean.FALSE);
        pol.setShowInLegend(false);
        navigatorSeries.setPlotOptions(pol);

        Marker marker = new Marker((Boolean) true);
        marker.setRadius(1);
        marker.setSymbol(MarkerSymbolEnum.SQUARE);
        marker.setFillColor(new SolidColor(128, 179, 236));

        // These options style the navigator's own series: one-pixel square markers, no line width
        // and a fully transparent line color.
        pos.setMarker(marker);
        pos.setVisible(false);
        pos.setAnimation(Boolean.FALSE);
        pos.setShowInLegend(false);
        pos.setLineWidth(0);
        pos.setColor(new SolidColor(0, 0, 0, 0));

        configuration.addSeries(navigatorSeries);

    }

    /**
     * Adds the scrollbar item 'step', which the configuration model does not
     * offer, to the JSON configuration of the chart.
     */
    protected void addUnavailableHighchartConfigItemHacks() {

        // Round-trips the whole configuration through JSON on each call. Relies on the scrollbar
        // set in the constructor appearing under "scrollbar" in the serialized map; otherwise
        // scrollbarConf would be null.
        Gson gson = new Gson();

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> jsonConfig = gson.fromJson(ChartSerialization.toJSON(configuration),
                Map.class);
        Map<String, Object> scrollbarConf = jsonConfig.get("scrollbar");
        scrollbarConf.put("step", 0.75);
        this.chart.setJsonConfig(gson.toJson(jsonConfig));
    }

    public void setXAxisExtremesListener(final Consumer<CurrentXAxisExtremes> xAxisChangedListener) {

        // Drops events within jitter of the last known range, e.g. last 1000..5000 and new
        // 1001..5001 differ by 1 on each end and are ignored, while 1000..5002 is passed on. Each
        // accepted range becomes currentExtremes before the consumer runs.
        XAxesExtremesChangeListener xAxisListener = new XAxesExtremesChangeListener() {
            private static final long serialVersionUID = -2895384696372378796L;

            public void onXAxesExtremesChange(XAxesExtremesChangeEvent event) {

                CurrentXAxisExtremes current = new CurrentXAxisExtremes(event.getMinimum().longValue(),
                        event.getMaximum().longValue());
                if (currentExtremes != null && currentExtremes.equalsIgnoreJitter(current)) {
                    return;
                }
                currentExtremes = current;
                currentExtremes.logExtremes();
                xAxisChangedListener.accept(currentExtremes);

            }
        };

        // A null consumer leaves any listener already registered in place.
        if (xAxisChangedListener != null) {

            // Always detach all previously registered listeners
            while (!this.chart.getListeners(XAxesExtremesChangeEvent.class).isEmpty()) {
                this.chart.removeXAxesExtremesChangeListener(
                        (XAxesExtremesChangeListener) this.chart.getListeners(XAxesExtremesChangeEvent.class)
                                .iterator().next());
            }

            this.chart.addXAxesExtremesChangeListener(xAxisListener);
        }
    }

    /**
     * Last known X range in epoch millis; written by the extremes listener and by setSeries, and
     * used by restoreZoom and as the baseline for jitter filtering.
     */
    private CurrentXAxisExtremes currentExtremes = null;

    /**
     * Immutable X range in epoch millis; min may equal max, and null bounds fail when unboxed in
     * the constructor check.
     */
    public static class CurrentXAxisExtremes {

        private final Long xAxisMin;
        private final Long xAxisMax;

        public CurrentXAxisExtremes(final Long xAxisMin, final Long xAxisMax) {

            if (xAxisMin > xAxisMax) {
                throw new IllegalArgumentException("xAxisMin must be smaller than xAxisMax!");
            }

            this.xAxisMin = xAxisMin;
            this.xAxisMax = xAxisMax;
        }

        public Long getxAxisMin() {
            return xAxisMin;
        }

        /**
         * Subtracts offset milliseconds and reads the result at UTC, e.g. xAxisMin 3600000 with
         * offset 3600000 gives 1970-01-01T00:00Z.
         */
        public OffsetDateTime xAxisMinAsODT(final int offset) {
            return Instant.ofEpochMilli(xAxisMin - offset).atOffset(ZoneOffset.UTC);
        }

        public OffsetDateTime xAxisMaxAsODT(final int offset) {
            return Instant.ofEpochMilli(xAxisMax - offset).atOffset(ZoneOffset.UTC);
        }

        public Long getxAxisMax() {
            return xAxisMax;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Objects.hash(xAxisMax, xAxisMin);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CurrentXAxisExtremes)) {
                return false;
            }
            CurrentXAxisExtremes other = (CurrentXAxisExtremes) obj;
            return Objects.equals(xAxisMax, other.xAxisMax) && Objects.equals(xAxisMin, other.xAxisMin);
        }

        /**
         * Looser than equals: both ends must differ by less than 2 ms; used only to filter
         * listener events.
         */
        public boolean equalsIgnoreJitter(final CurrentXAxisExtremes other) {
            return Math.abs(xAxisMax - other.xAxisMax) < 2 && Math.abs(xAxisMin - other.xAxisMin) < 2;
        }

        public void logExtremes() {
            logger.debug("Extremes-Start: {}", xAxisMin);
            logger.debug("Extremes-Ende: {}", xAxisMax);
        }

    }

    /**
     * Precondition: every series is an AbstractSeries, because visibility is read and set through
     * that cast. Setting the X extremes also replaces currentExtremes, so a client event with the
     * same range that follows is filtered as jitter.
     */
    public void setSeries(final List<Series> series, final boolean retainVisibility, final Instant start,
            final Instant end, final double yAxisMin, final double yAxisMax) {

        this.series = series;
        updateAxisExtremes(start, end);
        updateYAxisExtremes(yAxisMin, yAxisMax);

        for (Series serie : series) {

            final AbstractPlotOptions plotOptions = serie.getPlotOptions();

            // Reapplies a stored state only for series ids seen before; new ids keep their own
            // visible flag.
            if (retainVisibility && visibilityState.containsKey(serie.getId())) {
                ((AbstractSeries) serie).setVisible(visibilityState.get(serie.getId()));
            }

            if (plotOptions instanceof PlotOptionsLine) {
                PlotOptionsLine plotOptionsLine = (PlotOptionsLine) plotOptions;
                // A turbo threshold of 0 lifts the point-count limit for these plot option types;
                // other types keep their default.
                plotOptionsLine.setTurboThreshold(0);
            } else if (plotOptions instanceof PlotOptionsArearange) {
                PlotOptionsArearange plotOptionsArea = (PlotOptionsArearange) plotOptions;
                plotOptionsArea.setTurboThreshold(0);
            } else if (plotOptions instanceof PlotOptionsScatter) {
                PlotOptionsScatter plotOptionsArea = (PlotOptionsScatter) plotOptions;
                plotOptionsArea.setTurboThreshold(0);
            }

        }

        // Without retaining, the map is rebuilt from the flags the new series carry; with
        // retaining, entries for ids no longer present are dropped.
        if (!retainVisibility) {
            this.visibilityState.clear();

            series.forEach(s -> this.visibilityState.put(s.getId(), ((AbstractSeries) s).isVisible()));

        } else {
            this.visibilityState.keySet().retainAll(series.stream().map(s -> s.getId())
                    .collect(Collectors.toSet()));
        }

        List<Series> seriesToSet = new ArrayList<>();
        // The navigator series always goes first, ahead of the caller's series.
        seriesToSet.add(navigatorSeries);

        seriesToSet.addAll(series);

        configuration.setSeries(seriesToSet);
        drawChart();

    }

    public void clearSeries() {

        if (this.series != null) {
            // Precondition: stored series are DataSeries. Only the data is cleared; the navigator
            // series is left alone and no redraw happens.
            this.series.forEach(serie -> ((DataSeries) serie).clear());
        }
    }

    public List<Series> getSeries() {
        return series;

    }

    public DataSeries getNavigatorSeries() {
        return navigatorSeries;

    }

    /**
     * Re-Zoom the chart to the last known positon or a reset zoom if nothing is
     * known
     */
    public void restoreZoom() {

        if (currentExtremes != null) {
            configuration.getxAxis().setExtremes(currentExtremes.getxAxisMin(), currentExtremes.getxAxisMax());
        } else {
            resetZoom();
        }
    }

    /**
     * Clears both X bounds before the reset so no fixed min or max survives it.
     */
    public void resetZoom() {
        configuration.getxAxis().setMin((Number) null);
        configuration.getxAxis().setMax((Number) null);

        configuration.resetZoom(true, false);
    }

    /**
     * Clears before setting so old navigator points are not kept.
     */
    public void setNavigatorData(final List<DataSeriesItem> navigatorData) {
        this.navigatorSeries.clear();
        this.navigatorSeries.setData(navigatorData);
    }

    public void clearNavigatorData() {
        this.navigatorSeries.clear();
    }

    /**
     * Replaces the whole tooltip, including the shared tooltip set in the constructor; the string
     * is passed unchanged as the formatter.
     */
    public void setTooltipFormatter(final String toolTipFormatter) {
        Tooltip tooltip = new Tooltip();
        tooltip.setShared(true);
        tooltip.setUseHTML(true);
        tooltip.setFormatter(toolTipFormatter);

        configuration.setTooltip(tooltip);
    }

    private void updateAxisExtremes(final Instant start, final Instant end) {
        final long min = start.toEpochMilli();
        final long max = end.toEpochMilli();

        this.currentExtremes = new CurrentXAxisExtremes(min, max);
        configuration.getxAxis().setExtremes(min, max);
    }

    /**
     * Turning off start and end on tick keeps the axis at exactly the given bounds instead of
     * widening to the nearest tick.
     */
    private void updateYAxisExtremes(final double yAxisMin, final double yAxisMax) {
        this.configuration.getyAxis().setStartOnTick(false);
        this.configuration.getyAxis().setEndOnTick(false);
        configuration.getyAxis().setExtremes(yAxisMin, yAxisMax);
    }

    /**
     * Push the (new) configuration to the front end
     */
    public void drawChart() {
        addUnavailableHighchartConfigItemHacks();
        this.chart.drawChart();
    }

    public Chart getChart() {
        return chart;
    }

    public Legend getLegend() {
        return this.chart.getConfiguration().getLegend();
    }

    public boolean isEmpty() {
        return this.chart.getConfiguration() == null
                || this.chart.getConfiguration().getSeries().isEmpty();
    }

    public void setId(String id) {
        chart.setId(id);
    }

    public void setXAxisPlotLines(final PlotLine... lines) {
        this.chart.getConfiguration().getxAxis().setPlotLines(lines);

    }

    /**
     * Replaces the Y axis title set in the constructor.
     */
    public void setYaxisTitle(String yAxisUnit) {

        YAxis yAxis = configuration.getyAxis();
        yAxis.setTitle(new AxisTitle(yAxisUnit));
    }

}
