/*
 * Builds one dated graph per KPI and replaces the chart's content with all of them in a single
 * call. The constructor fixes the chart's x dimension to time. updateKpis then takes the requested
 * KPI keys, or the current asset's assigned keys when none are given. For each key it reads up to
 * MAX_VALUES stored values, newest first, and turns them into matching date and double arrays.
 * Both the KPI view and the asset lookup go through the same UserInteractionController.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.MeasurementLocation2KpiConnector;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.types.DateDoubleArrayCollection;
import de.selsavel.server.data.types.GraphContent;
import de.selsavel.server.data.types.XAxisProperties;
import de.selsavel.server.logic.kpi.view.BaseKpiView;
import de.selsavel.server.logic.kpi.view.BasicAggregateMonitoringKpiView;
import de.selsavel.server.logic.kpi.view.KpiViewResult;
import de.selsavel.server.logic.tablefillers.SelsavelDataChartFiller;
import de.selsavel.server.perspectives.uielements.impl.SelsavelDataChart;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyDimension;
import de.selsavel.type.PropertyUnit;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the chart of a ChartsWidget with the stored KPI values of the current asset, one date
 * graph per KPI.
 */
public class KpiTrendChartsWidgetConnector implements ChartsWidgetConnector {

	private static final Logger logger = LoggerFactory.getLogger(KpiTrendChartsWidgetConnector.class);

	/** Newest values read per KPI. */
	private static final int MAX_VALUES = 1000;

	private final UserInteractionController uiController;
	private final SelsavelDataChart chart;
	private final String chartId;
	private final BasicAggregateMonitoringKpiView kpiView;
	private final UiTranslator translator = new UiTranslator();

	public KpiTrendChartsWidgetConnector(UserInteractionController uiController, SelsavelDataChart chart,
			String chartId) {
		this.uiController = uiController;
		this.chart = chart;
		this.chartId = chartId;
		this.kpiView = new BasicAggregateMonitoringKpiView(uiController);
		// The x values are dates; set before the chart builds its master detail chart.
		chart.setXDimension(PropertyDimension.Time, PropertyUnit.NanoSecond, PropertyUnit.NanoSecond);
	}

	/**
	 * Shows the given KPIs of the current asset, or all KPIs assigned to it when the list is empty.
	 */
	@Override
	public void updateKpis(List<String> kpiIds) {
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		// An empty request means all KPIs of the current asset; without a current asset the list
		// stays empty and the chart is set to no graphs.
		List<String> kpis = kpiIds.isEmpty() ? optAsset.map(this::listAssetKpis).orElse(Collections.emptyList())
				: kpiIds;
		logger.debug("chart {}: kpis {}", chartId, kpis);

		String xAxisTitle = translator.text("PropertyDimension." + PropertyDimension.Date.name());
		List<GraphContent> content = new ArrayList<>();
		// Colours start at index 1 and wrap after the table's end, so with five colours the KPIs
		// get 1, 2, 3, 4, 0, 1 and so on.
		int colorIndex = 1;
		for (String kpi : kpis) {
			List<KpiViewResult> values = kpiView.getKpiValueTrendDescending(kpi, OffsetDateTime.now(), MAX_VALUES)
					.collect(Collectors.toList());
			// The view delivers newest first; reversing puts the oldest value first so both arrays
			// run forward in time.
			Collections.reverse(values);
			// Dates and data are mapped from the same reversed list, so index i of each array
			// belongs to the same stored value.
			Date[] dates = values.stream().map(value -> Date.from(Instant.from(value.getTimestamp())))
					.toArray(Date[]::new);
			double[] data = values.stream()
					.mapToDouble(value -> BaseKpiView.convertKpiValueToScalar(value.getValue()).doubleValue()).toArray();
			content.add(new GraphContent(SelsavelDataChartFiller.COLORS[colorIndex].getRGB(), false, xAxisTitle, kpi, kpi,
					new XAxisProperties(xAxisTitle, XAxisProperties.XAxisType.DATE, 2),
					new DateDoubleArrayCollection(dates, data)));
			// The modulo keeps the index inside the colour table however many KPIs are shown.
			colorIndex = (colorIndex + 1) % SelsavelDataChartFiller.COLORS.length;
		}
		chart.setGraphContent(content);
	}

	private List<String> listAssetKpis(AssetEntity asset) {
		// distinct() drops repeated keys, so each KPI gets one graph even if the stream yields it
		// more than once.
		return new MeasurementLocation2KpiConnector(uiController.getCurrentProject().getProjectConfiguration(), null)
				.streamKpisForMeasurementLocation(asset).map(KpiEntity::getKey).distinct()
				.collect(Collectors.toList());
	}
}
