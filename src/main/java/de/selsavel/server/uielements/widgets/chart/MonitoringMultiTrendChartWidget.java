/*
 * Shows every KPI of the selected asset as a time trend, with one right-hand y axis per
 * measurement unit. On an asset change, onUpdateAsset clears the per-unit limits and creates
 * styled empty series with initKpiSeriesMap. loadKpiSeries then fills kpiSeries with stored values
 * and widens mapUnitLimits to each unit's min and max. refreshGraph rebuilds the chart
 * configuration through buildPlot and redraws it on the UI thread. The first y axis that buildPlot
 * creates becomes refAxis, the only axis plotLine draws reference lines on.
 */
package de.selsavel.server.uielements.widgets.chart;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.Axis;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.DashStyle;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Label;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.PlotLine;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.style.SolidColor;
import com.vaadin.addon.charts.model.style.Style;

import de.selsavel.server.assetmanagement.MeasurementLocation2KpiConnector;
import de.selsavel.server.data.format.KpiDisplayHelper;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.logic.featureEvaluation.OneValueInfo;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.logic.kpi.view.BasicAggregateMonitoringKpiView;
import de.selsavel.server.logic.kpi.view.KpiViewResult;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.widgets.TrendChartWidget;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyUnit;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class MonitoringMultiTrendChartWidget extends TrendChartWidget {

	private static final long serialVersionUID = -1620836352298817844L;

	/**
	 * Colour for y axis labels, y axis titles and the x axis title.
	 */
	protected SolidColor axisColor = new SolidColor("#343434");

	/**
	 * Records which y axis index a unit was given and the text for that axis's title; once a
	 * second KPI shares the unit, buildPlot sets the name to the unit formula.
	 */
	public class CompositeAxis {
		private int index;
		private String name;

		public CompositeAxis(int index, String name) {
			super();
			this.index = index;
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * First y axis created by the latest buildPlot; it is null before any build and when there are
	 * no series, and plotLine does nothing while it is null.
	 */
	private Axis refAxis = null;

	/**
	 * Returned by getKpiUnit when no KPI matches, so every unmatched KPI ends up on the same
	 * shared axis.
	 */
	private static final String NA_UNIT = "n/a";

	public MonitoringMultiTrendChartWidget(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController, "widget.caption.multitrendchart");
		// The trends are the stored aggregates of the asset.
		kpiView = new BasicAggregateMonitoringKpiView(diagController);
		this.plotBackgroundColor = new SolidColor("#fff");
	}

	@Override
	protected final synchronized void refreshGraph() {
		if (this.trendChart != null) {
			buildPlot(this.kpiSeries);
			uiAccess(() -> {
				this.trendChart.drawChart();
			});
		}
	}

	@Override
	protected void onUpdateAsset(UserInteractionController.InteractionControlMessage msg) {
		// Both are reset before reloading, so values from the previous asset cannot widen the new
		// asset's axes or keep the chart visible.
		this.hasData = false;
		this.mapUnitLimits = new HashMap<>();
		if (uiController.getCurrentAsset().isPresent()) {
			// refresh
			kpiSeries = initKpiSeriesMap();
			loadKpiSeries();
			refreshGraph();
		} else {
			// reset
			kpiSeries = initKpiSeriesMap();
			refreshGraph();
		}

		// Visible only if loadKpiSeries added at least one non-NaN point; with no asset selected
		// the chart stays hidden.
		trendChart.setVisible(hasData);
	}

	/**
	 * Series sharing a unit share an axis. Example: KPIs A and C in "mm/s" and B in another unit,
	 * visited A, B, C, give A axis 0 titled "A" and B axis 1. C then reuses axis 0, whose title
	 * becomes "mm/s". The visit order follows HashMap iteration, so axis indices are not tied to
	 * KPI order.
	 */
	private void buildPlot(Map<String, DataSeries> dataSeries) {
		// Cleared on every rebuild; the first y axis built below becomes the reference axis of
		// plotLine, the axis the base class draws its plot lines on.
		this.refAxis = null;
		Map<String, CompositeAxis> axisMap = new HashMap<>();
		// All axes and series are removed first so that new y axes are numbered from 0, matching
		// the counter i used as the series' axis index.
		this.trendChart.getConfiguration().removeyAxes();
		this.trendChart.getConfiguration().setSeries(new ArrayList<>());
        trendChart.getConfiguration().getChart().setPlotBackgroundColor(this.plotBackgroundColor);
        Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
        
        // With no asset this returns after the clearing, leaving the chart with no y axes and no
        // series.
        if (!currentAsset.isPresent()) {
			logger.error("No asset selected");
			return;
		}
        
		int i = 0;
		for (Map.Entry<String, DataSeries> kpi : dataSeries.entrySet()) {
			Labels labels = new Labels();
			labels.getStyle().setFontSize("12px");
			Style style = new Style();
			style.setColor(this.axisColor);
			style.setFontSize("12px");

			labels.setStyle(style);
			labels.setFormat("{value:%.1f}");

			AxisTitle title = new AxisTitle(kpi.getKey());
			title.getStyle().setFontSize("12px");
			title.getStyle().setColor(this.axisColor);
			title.setRotation(270);
			title.setMargin(-10);

			String unitString = getKpiUnit(currentAsset.get(), kpi.getKey());
			final int indexToAdd;
			if (axisMap.containsKey(unitString)) {
				CompositeAxis ca = axisMap.get(unitString);
				ca.setName(unitString);
				indexToAdd = ca.getIndex();
				trendChart.getConfiguration().getyAxis(indexToAdd).getTitle().setText(ca.name);
				trendChart.getConfiguration().getyAxis(indexToAdd).setShowEmpty(false);
			} else {
				String name = kpi.getKey();
				axisMap.put(unitString , new CompositeAxis(i, name));
				YAxis yAxisR = new YAxis();
				yAxisR.setOpposite(true);
				yAxisR.setLabels(labels);
				title.setText(name);
				yAxisR.setTitle(title);
				yAxisR.setShowFirstLabel(true);
				yAxisR.setShowLastLabel(true);
				yAxisR.setTickAmount(2);
				yAxisR.setShowEmpty(false);
				this.trendChart.getConfiguration().addyAxis(yAxisR);
				if (this.refAxis == null) {
					this.refAxis = yAxisR;
				}
				// i counts axes created, not KPIs visited, so after the increment indexToAdd is
				// the index of the axis just added.
				indexToAdd = i++;
			}
			
			final DataSeries ds = kpi.getValue();
			ds.setyAxis(indexToAdd);
			this.trendChart.getConfiguration().addSeries(ds);
			
			// The limits are keyed by unit like axisMap, so each axis gets extremes covering all
			// KPIs it carries; values 2.5 and 7.0 across two such KPIs give 2.5 to 7.0.
			if (mapUnitLimits.containsKey(unitString)) {
				trendChart.getConfiguration().getyAxis(indexToAdd).setExtremes(mapUnitLimits.get(unitString).min,
						mapUnitLimits.get(unitString).max);
			}
		}
		this.trendChart.getConfiguration().getxAxis(0).setTitle(text("widget.multitrendchart.xtitle"));
		trendChart.getConfiguration().getxAxis(0).getTitle().getStyle().setFontSize("12px");
		trendChart.getConfiguration().getxAxis(0).getTitle().getStyle().setColor(this.axisColor);
		trendChart.getConfiguration().getxAxis(0).getTitle().setY(-20);
	}

	/**
	 * Fetches up to 1000 stored values per KPI, newest first and up to now, then reverses them so
	 * points are added oldest first.
	 */
	protected void loadKpiSeries() {
		Optional<AssetEntity> currentAsset = uiController.getCurrentAsset();
		

		currentAsset.ifPresent((asset)->{
			for (String kpi : getActiveKpis()) {
				DataSeries kpiDataSeries = new DataSeries();
				kpiDataSeries.setName(kpi);
				List<KpiViewResult> kpiTimeValueMapping = kpiView.getKpiValueTrendDescending(kpi, OffsetDateTime.now(), 1000)
						.collect(Collectors.toList());
				Collections.reverse(kpiTimeValueMapping);
				for (KpiViewResult kpiTrendItem : kpiTimeValueMapping) {
					Number kpiTrendValue = BaseKpiView.convertKpiValueToScalar(kpiTrendItem.getValueAs(Number.class));
					// NaN values are dropped: they are not plotted, do not touch the unit limits
					// and do not set hasData.
					if (!Double.isNaN(kpiTrendValue.doubleValue())) {
						kpiDataSeries.add(new DataSeriesItem(Instant.from(kpiTrendItem.getTimestamp()), kpiTrendValue));
						// The unit is looked up again for every point, which streams the
						// location's KPIs each time.
						String unit =  getKpiUnit(asset, kpi);
						if (mapUnitLimits.containsKey(unit)) {
							UnitLimits limits = mapUnitLimits.get(unit);
							limits.min = Math.min(limits.min, kpiTrendValue.doubleValue());
							limits.max = Math.max(limits.max, kpiTrendValue.doubleValue());
						} else {
							// Math.min with positive infinity returns the value itself, so a
							// unit's first value v starts the limits at v to v; a first value of
							// 3.2 gives min 3.2 and max 3.2.
							mapUnitLimits.put(unit, new UnitLimits(
										Math.min(Double.POSITIVE_INFINITY, kpiTrendValue.doubleValue()),
										Math.max(Double.NEGATIVE_INFINITY, kpiTrendValue.doubleValue())));
						}
						this.hasData = true;
					}
				}

				this.kpiSeries.put(kpi, kpiDataSeries);
			}
		});
	}

	@Override
	protected List<String> getActiveKpis() {
		Optional<AssetEntity> assetEntity = uiController.getCurrentAsset();
		return assetEntity.map(
				asset ->
					// include all KPIs for the location
					new MeasurementLocation2KpiConnector(uiController.getCurrentProject().getProjectConfiguration(), null)
					.streamKpisForMeasurementLocation(asset)
					.map(KpiEntity::getKey)
					.collect(Collectors.toList()))
				.orElse(Collections.emptyList());
	}

	@Override
	protected void plotLine(Chart chart, OneValueInfo ovi, String id, String label, SolidColor color, DashStyle dStyle,Number width) {
		if (this.refAxis != null) {
			Axis axis = this.refAxis;
			PlotLine line = new PlotLine(ovi.getValue(), width, color);
			line.setZIndex(1);
			line.setDashStyle(dStyle);
			line.setId(id);
			Label l = new Label(label);
			com.vaadin.addon.charts.model.style.Style s = new com.vaadin.addon.charts.model.style.Style();
			s.setColor(SolidColor.GRAY);
			s.setFontSize("12px");
			l.setStyle(s);
			line.setLabel(l);
			axis.addPlotLine(line);
		}
	}

	/**
	 * Returns the unit formula of the KPI whose key matches; if several match, the last one
	 * streamed wins. Throws NullPointerException if the key, asset, controller or current project
	 * is null.
	 */
	private String getKpiUnit(AssetEntity asset, String kpiId) {
		Objects.requireNonNull(kpiId);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(uiController);
		Objects.requireNonNull(uiController.getCurrentProject());

		List<String> list = new MeasurementLocation2KpiConnector(uiController.getCurrentProject().getProjectConfiguration(), null)
				.streamKpisForMeasurementLocation(asset)
				.filter(kpiEntity -> kpiId.equals(kpiEntity.getKey()))
				.map(KpiEntity::getUnit).map(PropertyUnit::getFormula)
				.collect(Collectors.toList());
		if (list.isEmpty()) {
			return NA_UNIT;
		} else {
			return list.get(list.size()-1);
		}
	}
	
	@Override
	protected Map<String, DataSeries> initKpiSeriesMap() {
		// sanity check for config data
		Objects.requireNonNull(this.configuration.graphColors,
				"graphColors have to be defined in uiconfig!");
		if (this.configuration.graphColors.isEmpty()) {
			throw new IllegalArgumentException("graphColors cant be empty!");
		}

		Map<String, DataSeries> kpiMap = new HashMap<>();
		// generate DataSeries objects
		List<String> activeKpis = getActiveKpis();
		for (int i = 0; i < activeKpis.size(); i++) {
			String kpi = activeKpis.get(i);
			DataSeries d = new DataSeries();
			d.setName(getSeriesName(kpi));

			PlotOptionsLine trendSeriesOptions = new PlotOptionsLine();
			trendSeriesOptions.getDataLabels().setColor(new SolidColor("#cacaca")); // color for data labels
			trendSeriesOptions.setColor(new SolidColor(
					KpiDisplayHelper.getKpiGraphColorHexRGB(this.configuration.graphColors, i))); // color for plot line
			trendSeriesOptions.getDashStyle();
			trendSeriesOptions.setLineWidth(1);
			d.setPlotOptions(trendSeriesOptions);

			kpiMap.put(kpi, d);
		}

		return kpiMap;
	}

	protected Chart getChart() {
		return this.trendChart;
	}

}
