/*
 * Draws the trend of the IDS aggregates of the current KPI assignment and shows the chart beside
 * the KPI selection, KPI and alarms panels. Aggregates are read through IDSAggregateKpiDAO. Each
 * aggregate becomes points on the average, maximum, minimum and range series, plus a marker when
 * it has warnings or errors. rebuildWidget refills the KPI choice, builds the chart and then the
 * side panels. setDetailChartAggregation refreshes those panels for the interval that
 * firstDateTimeInDetailChart and lastDateTimeInDetailChart hold, which detailStart and detailEnd
 * read.
 */
package de.selsavel.server.uielements.widgets.chart;

import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.MarkerSymbolUrl;
import com.vaadin.addon.charts.model.RangeSeries;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.data.provider.Query;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.dtos.IDSAggregateDTO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.IDSAggregateKpiDAO;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringAggregationPanel;
import de.selsavel.server.uielements.components.AlarmsPanel;
import de.selsavel.server.uielements.components.KPIPanel;
import de.selsavel.server.uielements.widgets.attributes.AggregationResolution;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.PropertyUnit;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Trend of the IDS aggregates (minimum, mean, maximum, warning and error counts) of the current
 * asset's KPI, with the selection, KPI and alarms panels beside the chart.
 */
@Component("monitoringTrendWidget")
@Scope("prototype")
public class IDSMonitoringTrendWidget extends MonitoringTrendWidget {

	private static final long serialVersionUID = -4978218890265131582L;

	private static final String SIDE_PANEL_WIDTH = "300px";

	private ComboBox<KpiBean> kpiBeansSelection;
	private KPIPanel kpiPanel;
	private AlarmsPanel alarmsPanel;

	public IDSMonitoringTrendWidget(AbstractPerspective parent, UserInteractionController diagController) {
		super(parent, diagController);
		// The same DAO type that getAggregateValues opens for reading.
		daoClass = IDSAggregateKpiDAO.class;
	}

	@Override
	protected void setAggregationPanel() {
		// The combo box is kept in a field because rebuildWidget refills it and locks it; the
		// selection panel is built around this instance.
		kpiBeansSelection = getKpiBeansSelection();
		aggregationPanel = TrendWidgetComponentFactory.createSelectionPanel(kpiBeansSelection, this);
	}

	@Override
	protected MonitoringAggregationPanel getAggregationPanel() {
		return aggregationPanel;
	}

	/**
	 * Reloads the KPI choice and the chart and shows them with the side panels, or the no-data
	 * notice when the asset has no KPI values.
	 */
	@Override
	public void rebuildWidget() {
		uiAccess(() -> {
			// Locked only when there is at least one KPI and a current asset that is not a
			// measurement location; with no current asset the choice stays enabled.
			List<KpiBean> kpiBeans = getKpiBeansList();
			// as getKpiBeansSelection: outside a measurement location the first KPI is fixed and locked
			boolean locked = !kpiBeans.isEmpty() && uiController.getCurrentAsset()
					.filter(asset -> !asset.isA(EntityType.FixedEntityType.MeasurementLocation)).isPresent();
			if (locked) {
				kpiBeans.get(0).setIsLatest(true);
			}
			kpiBeansSelection.setItems(kpiBeans);
			kpiBeansSelection.setEnabled(!locked);
			// Selects the bean whose assignment equals currentKpiAssignment; if none matches, no
			// setValue call is made.
			kpiBeansSelection.getDataProvider().fetch(new Query<>())
					.filter(bean -> bean.getAssignmentEntity().equals(currentKpiAssignment)).findFirst()
					.ifPresent(kpiBeansSelection::setValue);

			generateKpiTrendChart();
			// Without a chart the no-trend notice is shown and the side panels are not rebuilt, so
			// kpiPanel and alarmsPanel keep their earlier instances, or stay null before the first
			// chart.
			if (chart == null) {
				showNoTrend();
				return;
			}
			// Registered before the panels are built, so a range chosen in the navigator reaches
			// navigatorIntervalSelected.
			chart.setXAxisExtremesListener(this::navigatorIntervalSelected);

			// Both panels get the detail interval; a null start or end field becomes an empty
			// Optional.
			kpiPanel = TrendWidgetComponentFactory.createKPIPanel(getKpiToDisplay(), uiController,
					getDisplayFormatter(), detailStart(), detailEnd());
			alarmsPanel = TrendWidgetComponentFactory.createAlarmsPanel(getKpiToDisplay(), uiController, detailStart(),
					detailEnd());

			// The side column is a fixed 300px wide and full height; the expand ratio of 1 below
			// gives the chart all remaining width.
			VerticalLayout sidePanels = new VerticalLayout(aggregationPanel.getPanel(), kpiPanel, alarmsPanel);
			sidePanels.setMargin(false);
			sidePanels.setWidth(SIDE_PANEL_WIDTH);
			sidePanels.setHeight(100, Sizeable.Unit.PERCENTAGE);

			HorizontalLayout layout = new HorizontalLayout(sidePanels, chart.getChart());
			layout.setSizeFull();
			layout.setMargin(false);
			chart.getChart().setSizeFull();
			layout.setExpandRatio(chart.getChart(), 1f);
			setContent(layout);
		});
	}

	/**
	 * The KPI and alarms panels follow the interval shown in the detail chart.
	 */
	@Override
	public void setDetailChartAggregation(Optional<AggregationResolution> previousResolution) {
		// super runs first; the panels then read the detail start and end fields. Both panels are
		// null until rebuildWidget has built a chart, hence the checks.
		super.setDetailChartAggregation(previousResolution);
		if (kpiPanel != null) {
			kpiPanel.updatePanel(uiController, getKpiToDisplay(), getDisplayFormatter(), detailStart(), detailEnd());
		}
		if (alarmsPanel != null) {
			alarmsPanel.updatePanel(uiController, getKpiToDisplay(), detailStart(), detailEnd());
		}
	}

	private Optional<OffsetDateTime> detailStart() {
		return Optional.ofNullable(firstDateTimeInDetailChart);
	}

	private Optional<OffsetDateTime> detailEnd() {
		return Optional.ofNullable(lastDateTimeInDetailChart);
	}

	/**
	 * Reads the IDS aggregates, with their values, through the widget's DAO.
	 */
	@Override
	protected List<AbstractAggregateDTO> getAggregateValues(EntityId<KpiToAssetAssignmentEntity> assignmentId,
			Optional<OffsetDateTime> aggregationStart, Optional<OffsetDateTime> aggregationEnd,
			ChronoUnit aggregationInterval, int maxResults) {
		// Opens the DAO in the current project's realm and loads the assignment entity by its id.
		// It streams the aggregated value sets for the interval and maximum count, then maps each
		// set to its DTO.
		return DAOs.with(IDSAggregateKpiDAO.class, uiController.getCurrentProject().getRealm(),
				dao -> dao.streamAggregatedValuesInIntervals(
						dao.getById(KpiToAssetAssignmentEntity.class, assignmentId.getId()),
						uiController.getCurrentProject().getProjectConfiguration(), aggregationStart, aggregationEnd,
						aggregationInterval, maxResults, true)
						.map(AbstractAggregateKpiValueSet::toDTO)
						.collect(Collectors.toList()));
	}

	@Override
	protected DataSeries getPrimarySeries(List<Series> series) {
		return findSeries(series, SERIES_AVG);
	}

	/**
	 * Adds mean, maximum, minimum and the minimum-maximum range; an aggregate without a finite mean
	 * counts as invalid.
	 */
	@Override
	protected boolean addDataElement(List<Series> series, Instant endDateTime, AbstractAggregateDTO item) {
		// A DTO of another type adds no points and is reported as invalid by returning true.
		if (!(item instanceof IDSAggregateDTO)) {
			return true;
		}
		IDSAggregateDTO ids = (IDSAggregateDTO) item;
		Double min = checkNaNandInfinityDoubles(ids.getMinValue());
		Double max = checkNaNandInfinityDoubles(ids.getMaxValue());
		Double mean = checkNaNandInfinityDoubles(ids.getMeanValue());
		String tooltip = getSeriesItemTooltip(item);

		// All four points carry the same tooltip. The range point takes epoch milliseconds with
		// min as low and max as high; the other series take the Instant.
		addPoint(findSeries(series, SERIES_AVG), new DataSeriesItem(endDateTime, mean), tooltip);
		addPoint(findSeries(series, SERIES_MAX), new DataSeriesItem(endDateTime, max), tooltip);
		addPoint(findSeries(series, SERIES_MIN), new DataSeriesItem(endDateTime, min), tooltip);
		addPoint(findSeries(series, SERIES_RANGE), new DataSeriesItem(endDateTime.toEpochMilli(), min, max), tooltip);
		// True exactly when checkNaNandInfinityDoubles returned null for the mean; the maximum and
		// minimum do not affect the result.
		return mean == null;
	}

	/**
	 * Marks each aggregate with warnings or errors at its maximum.
	 */
	@Override
	protected void addTopMarkers(List<AbstractAggregateDTO> results, List<Series> series) {
		DataSeries markers = findSeries(series, SERIES_MARKERS);
		for (AbstractAggregateDTO item : results) {
			Optional<String> symbol = getThresholdMarkerForValue(item);
			// The cast runs before any type check, so every item in results must be an
			// IDSAggregateDTO.
			Double max = checkNaNandInfinityDoubles(((IDSAggregateDTO) item).getMaxValue());
			// A marker needs both a symbol and a usable maximum. It sits at the maximum, at the
			// aggregate's end time in the user's time zone.
			if (symbol.isPresent() && max != null) {
				DataSeriesItem marker = new DataSeriesItem(convertToUserTimezoneInstant(item.getEndDateTime()), max);
				marker.getMarker().setSymbol(new MarkerSymbolUrl(symbol.get()));
				addPoint(markers, marker, getSeriesItemTooltip(item));
			}
		}
	}

	@Override
	protected Optional<String> getThresholdMarkerForValue(AbstractAggregateDTO entryValue) {
		if (!(entryValue instanceof IDSAggregateDTO)) {
			return Optional.empty();
		}
		IDSAggregateDTO ids = (IDSAggregateDTO) entryValue;
		// Errors take precedence: 2 errors and 5 warnings give ERROR_SYMBOL; 0 errors and 1
		// warning give WARNING_SYMBOL.
		if (ids.getCounterError() > 0) {
			return Optional.of(ERROR_SYMBOL);
		}
		if (ids.getCounterWarn() > 0) {
			return Optional.of(WARNING_SYMBOL);
		}
		return Optional.empty();
	}

	/**
	 * Lines of label, number flag, value and unit, as getChartTooltipFormatter reads them.
	 */
	@Override
	protected String getSeriesItemTooltip(AbstractAggregateDTO item) {
		if (!(item instanceof IDSAggregateDTO)) {
			return "";
		}
		IDSAggregateDTO ids = (IDSAggregateDTO) item;
		// An empty unit when no assignment is selected or the KPI unit is null.
		String unit = Optional.ofNullable(currentKpiAssignment).map(a -> a.getKpi().getUnit())
				.map(PropertyUnit::getFormula).orElse("");
		// Five lines joined by ';'. The maximum, mean and minimum use number flag 1 and the KPI
		// unit, for example "Max:1:3.5:mm/s". The warning and error counts use flag 0 and no unit.
		return String.join(";",
				tooltipLine(text("widget.trendchart.max"), 1, ids.getMaxValue(), unit),
				tooltipLine(text("widget.trendchart.avg"), 1, ids.getMeanValue(), unit),
				tooltipLine(text("widget.trendchart.min"), 1, ids.getMinValue(), unit),
				tooltipLine(text("widget.trendchart.warn"), 0, ids.getCounterWarn(), ""),
				tooltipLine(text("widget.trendchart.alarm"), 0, ids.getCounterError(), ""));
	}

	private static String tooltipLine(String label, int numberFlag, Number value, String unit) {
		// Colons and semicolons in the label become spaces so they cannot split a field or a line.
		// A null value is written as "null".
		return String.format("%s:%d:%s:%s", label.replaceAll("[:;]", " "), numberFlag, value, unit);
	}

	@Override
	protected Double extractNavigatorValue(AbstractAggregateDTO item) {
		if (!(item instanceof IDSAggregateDTO)) {
			return null;
		}
		// The navigator plots the mean, or no value when it is not finite.
		return checkNaNandInfinityDoubles(((IDSAggregateDTO) item).getMeanValue());
	}

	private static DataSeries findSeries(List<Series> series, String id) {
		// Throws IllegalStateException when no series has the id; the series found must be a
		// DataSeries or the cast fails.
		return (DataSeries) series.stream().filter(s -> id.equals(s.getId())).findFirst()
				.orElseThrow(IllegalStateException::new);
	}

	private static void addPoint(DataSeries series, DataSeriesItem item, String tooltip) {
		// The point's name carries the tooltip text.
		item.setName(tooltip);
		series.add(item);
	}
}
