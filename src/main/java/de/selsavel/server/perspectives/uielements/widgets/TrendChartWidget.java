/*
 * Draws a line chart of KPI values across the current asset's recordings: one series per active
 * KPI and one point per recording that has a numeric value for it. configure must run before
 * initGUI, which reads the configuration, builds the chart and subscribes to asset, recording and
 * KPI-selection changes. Each of those changes calls onUpdateAsset, which rebuilds the series map,
 * fills it from the recording stream, pushes it into the chart and hides the chart when no point
 * was added. The threshold methods look up a KPI range for the current asset and project via
 * kpiRangeService and draw warn and error lines on the y axis.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.Axis;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DashStyle;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.Label;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.LayoutDirection;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.PlotLine;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.VerticalAlign;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.ui.MenuBar;

import de.selsavel.server.data.format.KpiDisplayHelper;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.services.KpiRangeService;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.awt.Color;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import tools.DateTools;

@Component
@Scope("prototype")
public class TrendChartWidget extends AbstractView<TrendChartWidget.WidgetConfiguration> {

	private static final long serialVersionUID = -2728988459635802656L;
	
	protected static final Logger logger = LoggerFactory.getLogger(TrendChartWidget.class);	
	
	private static final String ERROR_LIMIT_ID = "widget.trendchart.error";
	private static final String WARN_LIMIT_ID = "widget.trendchart.warn";
	
	private static final Color ERROR_LIMIT_COLOR = Color.RED;
	private static final Color WARN_LIMIT_COLOR = Color.ORANGE;
	
	/**
	 * Built from configuration.backgroundColor in initGUI, so it is null until then.
	 */
	protected SolidColor plotBackgroundColor; 
	
	/**
	 * Keyed by KPI name in active-KPI order; the whole map is replaced on each update.
	 */
	protected Map<String, DataSeries> kpiSeries;
	protected Chart trendChart;

	/**
	 * Result of the last reCalcLimits call; null when there is no asset or no range.
	 */
	protected AssetKPIRange range;
	/**
	 * Set by calculateLimits only from finite limits and reset to 0 on each asset update.
	 */
	protected double refWarnLimit = 0;
	protected double refErrorLimit = 0;
	protected ZoneId clientTimeZone = ZoneId.systemDefault();
	/**
	 * Turned true by toKpiSeriesMap once any point is added, and decides chart visibility.
	 */
	protected boolean hasData = false;
	
	@Autowired
	protected KpiRangeService kpiRangeService;
	
	protected Map<String, UnitLimits> mapUnitLimits;
	
	/**
	 * graphColors must be non-null and non-empty, or initKpiSeriesMap throws.
	 */
	public static class WidgetConfiguration implements ViewConfiguration {
		public List<String> defaultSelectedKpis = new ArrayList<>();
		public List<KpiDisplayHelper.GraphColor> graphColors;
		public boolean enableScreenshot;
		public String backgroundColor;
		public int maxSelectableKpis;
		public boolean useDarkThemeColors = true;
	}
	
	/**
	 * Field initializers run before the constructor body, so the infinite defaults are always
	 * overwritten by the arguments.
	 */
	protected class UnitLimits {

		public UnitLimits(double min, double max) {
			this.min = min;
			this.max = max;
		}
		public double min = Double.POSITIVE_INFINITY;
		public double max = Double.NEGATIVE_INFINITY;
		
	}
	
	public TrendChartWidget(AbstractPerspective parent, UserInteractionController diagController, String title) {
		super(parent, diagController, title, AbstractUIElement.MaximizeButton.BORDERLESS);
	}
	
	public TrendChartWidget(AbstractPerspective parent, UserInteractionController diagController) {
		this(parent, diagController, "widget.caption.trendchart");
	}

	@Override
	public void configure(WidgetConfiguration config) {
		// Only stores the config; initGUI reads it, so this must be called first.
		this.configuration = config;
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		setSizeFull();
		try {
			clientTimeZone = DateTools.getClientTimeZone();
		} catch (Exception e) {
			// On failure the system default zone set in the field declaration is kept.
			logger.error("Could not fetch client time zone!", e);
		}
		
		this.plotBackgroundColor = new SolidColor(configuration.backgroundColor);
		setScreenshotVisible(configuration.enableScreenshot);
		// Also checks graphColors, so a bad config fails here before the chart is built.
		kpiSeries = initKpiSeriesMap();
		// All three messages lead to the same full rebuild.
		addControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::onUpdateAsset);
		addControllerListener(UserInteractionController.InteractionControlMessage.AvailableRecordingsChanged, this::onUpdateAsset);
		addControllerListener(UserInteractionController.InteractionControlMessage.KpiSelectionChanged, this::onUpdateAsset);
		trendChart = buildChart();
		setContent(trendChart);
		// Initial fill; the message argument is not read, so null is fine.
		onUpdateAsset(null);
	}
    
    private Chart buildChart() {
		Chart chart = new Chart();
		chart.setSizeFull();
		Configuration chartConfiguration = chart.getConfiguration();
		chartConfiguration.getChart().setType(ChartType.LINE);
		chartConfiguration.getChart().setZoomType(ZoomType.XY);
		chartConfiguration.getChart().setMarginBottom(30);
		chartConfiguration.getChart().setSpacingLeft(5);
		
		chartConfiguration.getTitle().setText("");
		chartConfiguration.getSubTitle().setText("");
		chartConfiguration.getxAxis().setType(AxisType.LINEAR);
		chartConfiguration.getxAxis().setEndOnTick(true);
		chartConfiguration.getxAxis().setStartOnTick(true);
		chartConfiguration.getxAxis().setShowFirstLabel(true);
		chartConfiguration.getxAxis().setShowLastLabel(true);
		// Only two ticks on the x axis, with start and end snapped to ticks.
		chartConfiguration.getxAxis().setTickAmount(2);
		final String dfDateTimePattern = DateTools.toHighcharts(DateTools.getShortDateTimePattern());
		chartConfiguration.getxAxis().getLabels().setFormat("{value: " + dfDateTimePattern + " }");
		// The formatter is client-side JavaScript; the date pattern is placed inside single quotes
		// in that script.
		chartConfiguration.getTooltip().setFormatter("'<b>'+ this.series.name +'</b><br/>'+ Highcharts.dateFormat('" + dfDateTimePattern + "', this.x) +' <br/> '+ Highcharts.numberFormat(this.y, 1)");

		Labels xLabels = chartConfiguration.getxAxis().getLabels();
		xLabels.getStyle().setFontSize("12px");
		xLabels.getStyle().setColor(plotBackgroundColor);
		
		Labels yLabels = chartConfiguration.getyAxis().getLabels();
        yLabels.setFormat("{value:%.1f}");
        yLabels.getStyle().setFontSize("12px");
		
		PlotOptionsLine plotOptions = new PlotOptionsLine();
		plotOptions.getDataLabels().setEnabled(true);
		plotOptions.getDataLabels().setFormat("{point.y:%.1f}");
		plotOptions.getMarker().setEnabled(true);
		chartConfiguration.setPlotOptions(plotOptions);
				
		Legend legend = chartConfiguration.getLegend();
		legend.setUseHTML(true);
		legend.setLayout(LayoutDirection.HORIZONTAL);
		legend.setAlign(HorizontalAlign.LEFT);
		legend.setVerticalAlign(VerticalAlign.TOP);
		legend.setX(50);
		legend.setBorderWidth(0);
		// Legend symbols are sized to zero, so the series color is carried by the colored name
		// text, and hidden series turn light grey.
		legend.setLabelFormatter(" '<span style=\"color:'+this.color+'\">'+this.name+'</span>'");
		Style hidden = new Style();
		hidden.setColor(SolidColor.LIGHTGRAY);
		legend.setItemHiddenStyle(hidden);		
		legend.setSymbolWidth(0);
		legend.setSymbolHeight(0);
		legend.setSymbolRadius(0);
		legend.setSymbolPadding(8);	
		legend.getItemStyle().setFontSize("12px");
				
		chartConfiguration.getChart().setPlotBackgroundColor(plotBackgroundColor);

		chart.drawChart(chartConfiguration);
	
		return chart;
	}
	
	protected void onUpdateAsset(UserInteractionController.InteractionControlMessage msg)
	{
		hasData=false;
		mapUnitLimits = new HashMap<>();
		// Both branches start from fresh, empty series; without an asset nothing is added, so
		// hasData stays false and the chart is hidden.
		if(uiController.getCurrentAsset().isPresent()) {
			refWarnLimit = 0;
			refErrorLimit = 0;
			kpiSeries = initKpiSeriesMap();
			final Stream<RecordingMetaDataEntity> streamRecs = uiController.streamAssetRecordings();
			streamRecs.forEach(this::toKpiSeriesMap);
			refreshGraph();
		}
		else {
			kpiSeries = initKpiSeriesMap();
			refreshGraph();
		}
		// Example: three recordings with no active KPI values leave hasData false and hide the
		// chart.
		trendChart.setVisible(hasData);
	}

	protected synchronized void refreshGraph() {
		// Returns early if called before buildChart has run.
		if(trendChart == null) return;
		// Series are copied into a new list in the map's insertion order, which is the active-KPI
		// order.
		trendChart.getConfiguration().setSeries(new ArrayList<>(kpiSeries.values()));
		uiAccess(() -> trendChart.drawChart());
	}
	
	protected void toKpiSeriesMap( RecordingMetaDataEntity rmd) {
		((BaseKpiView) kpiView).setRecording(rmd);

		for (String kpi : getActiveKpis()) {
			Number kpiVal = ((BaseKpiView) kpiView).getKpiValue(rmd, kpi, Number.class).orElse(null);

			if(kpiVal != null) {
				// Example: a recording at time t with value 2.5 for KPI "a" adds the point (t,
				// 2.5) to series "a". kpiSeries must have an entry for every active KPI, which
				// holds when it was built from the same getActiveKpis list.
				final DataSeriesItem dsi = new DataSeriesItem(rmd.getRecordingDateTime().toInstant(), kpiVal.doubleValue());
				kpiSeries.get(kpi).add(dsi);
				hasData = true;
			}
		}
		
	}
	
	protected Map<String, DataSeries> initKpiSeriesMap() {
		Objects.requireNonNull(configuration.graphColors, "graphColors have to be defined in uiconfig!");
		if(configuration.graphColors.isEmpty()) throw new IllegalArgumentException("graphColors cant be empty!");
		
		// LinkedHashMap keeps series in active-KPI order; a duplicate KPI name replaces the
		// earlier entry, leaving one series.
		final Map<String, DataSeries> kpiMap = new LinkedHashMap<>();

		final List<String> activeKpis = getActiveKpis();
		for (int i = 0; i < activeKpis.size(); i++) {
			final String kpi = activeKpis.get(i);
			final DataSeries d = new DataSeries();
			d.setName(getSeriesName(kpi));

			PlotOptionsLine trendSeriesOptions = new PlotOptionsLine();
			trendSeriesOptions.getDataLabels().setColor(new SolidColor("#cacaca"));
			// Each line color is looked up per KPI from graphColors, and data labels are a fixed
			// light grey.
			trendSeriesOptions.setColor(new SolidColor(KpiDisplayHelper.getKpiGraphColorHexRGB(configuration.graphColors, kpi)));
			trendSeriesOptions.getDashStyle();
			trendSeriesOptions.setLineWidth(1);
			d.setPlotOptions(trendSeriesOptions);
			kpiMap.put(kpi, d);
		}
		return kpiMap;
	}

	/**
	 * Returns whether a range was found. An infinite or NaN limit leaves the previous reference
	 * value unchanged instead of overwriting it.
	 */
	protected boolean calculateLimits(String trendId) {
		reCalcLimits(trendId);
		if (range != null) {
			final SingleValueKPILimitHelper.SingleValueKPILimits singleValueLimits = SingleValueKPILimitHelper.getSingleValueLimits(range);
			if (Double.isFinite(singleValueLimits.getError()))
				refErrorLimit = singleValueLimits.getError();
			if (Double.isFinite(singleValueLimits.getWarn()))
				refWarnLimit = singleValueLimits.getWarn();
			return true;
		} else
			return false;
	}

	/**
	 * Always returns true; without a range, drawPlotlines only clears the existing lines.
	 */
	protected boolean drawThresholds(String trendId) {
		reCalcLimits(trendId);
		if (range != null) {
			range.setEnabled(true);
		}
		drawPlotlines(true);
		return true;

	}

	protected void reCalcLimits(String trendId) {
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		if (optAsset.isEmpty()) {
			range = null;
			return;
		}
		// The range depends on trend id, asset and current project; an empty result sets range to
		// null.
		final Optional<AssetKPIRange> kpiRanges = kpiRangeService.getKpiRanges(trendId, optAsset.get(), uiController.getCurrentProject());
		range = kpiRanges.orElse(null);
	}

	protected void drawPlotlines(boolean enablePlotlines) {
		// always remove all plotlines first
		removeAllPlotlines(false);

		if (enablePlotlines && (range != null)) {
			SingleValueKPILimitHelper.SingleValueKPILimits singleValueLimits = SingleValueKPILimitHelper.getSingleValueLimits(range);
			
			// Despite the names, the first line sits at the warn limit and the second at the error
			// limit.
			final OneValueInfo minThreshold = new OneValueInfo(OneValueInfo.Axis.Ordinate, singleValueLimits.getWarn(), false);
			final OneValueInfo maxThreshold = new OneValueInfo(OneValueInfo.Axis.Ordinate, singleValueLimits.getError(), false);
			
			plotLine(trendChart, minThreshold, WARN_LIMIT_ID, text(WARN_LIMIT_ID), sc(WARN_LIMIT_COLOR), DashStyle.SOLID, 1);
			plotLine(trendChart, maxThreshold, ERROR_LIMIT_ID, text(ERROR_LIMIT_ID), sc(ERROR_LIMIT_COLOR), DashStyle.SOLID, 1);
			// Redraw happens only when lines were added; clearing alone does not call drawChart
			// here.
			uiAccess(trendChart::drawChart);
		}
	}

	private void removeAllPlotlines(boolean xAxis) {
		final Configuration conf = trendChart.getConfiguration();
		final Axis axis;
		if (xAxis)
			axis = conf.getxAxis();
		else
			axis = conf.getyAxis();
		for (final PlotLine pl : axis.getPlotLines()) {
			axis.removePlotLine(pl);
		}
	}
	 /**
	  * Converts an AWT color to a chart color by its RGB parts only; alpha is not carried over.
	  */
	 private SolidColor sc(Color c) {
		 return new SolidColor(c.getRed(), c.getGreen(), c.getBlue());
	 }
	
	protected void plotLine(Chart chart, OneValueInfo ovi, String id, String label, SolidColor color, DashStyle dStyle, Number width) {
		final Configuration conf = chart.getConfiguration();
		final Axis axis;
		// Abscissa values go to the x axis; any other axis value goes to the y axis.
		if (ovi.getAxis() == OneValueInfo.Axis.Abscissa)
			axis = conf.getxAxis();
		else
			axis = conf.getyAxis();

		final PlotLine line = new PlotLine(ovi.getValue(), width, color);
		// zIndex 1 places the line above the plot background, and the id names the line on its
		// axis.
		line.setZIndex(1);

		line.setDashStyle(dStyle);
		line.setId(id);

		final Label l = new Label(label);
		final Style style = new Style();
		style.setColor(SolidColor.GRAY);
		l.setStyle(style);
		line.setLabel(l);
		axis.addPlotLine(line);
	}
	
	/**
	 * Series name defaults to the KPI key; subclasses can override it to show another name.
	 */
	protected String getSeriesName(String kpi) {
		return kpi;
	}
	
	/**
	 * Returns the configured list itself, so series building and point collection see the same
	 * KPIs.
	 */
	protected List<String> getActiveKpis() {
		return configuration.defaultSelectedKpis;
	}
	
	public Class<WidgetConfiguration> getConfigurationClass() {
		return WidgetConfiguration.class;
	}


}
