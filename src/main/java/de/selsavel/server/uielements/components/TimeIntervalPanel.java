/*
 * Builds the trend chart's time controls: a select of preset intervals, a select of aggregation
 * resolutions and a button that opens a date-range dialog. Only user-made changes are forwarded to
 * the owning MonitoringTrendWidget, so the panel can set values itself without calling back into
 * the widget. calculateAndRefreshResolutions asks ChartAggregationService for the finest usable
 * time unit, marks finer resolutions as disabled both in a set and as CSS classes on the select,
 * and returns the resolution the chart should use. Dates picked in the dialog are kept and exposed
 * through getters.
 */
package de.selsavel.server.uielements.components;

import com.vaadin.ui.AbstractSingleSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.AbstractAggregateKpiDao;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.ChartAggregationService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringAggregationPanel;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.uielements.dialogs.DateRangeDialog;
import de.selsavel.server.uielements.widgets.attributes.AggregationInterval;
import de.selsavel.server.uielements.widgets.attributes.AggregationResolution;
import de.selsavel.server.uielements.widgets.chart.MonitoringTrendWidget;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class TimeIntervalPanel extends VerticalLayout implements MonitoringAggregationPanel {

	private static final long serialVersionUID = 7509588440784207309L;

	protected final VerticalLayout panel;
	protected final NativeSelect<AggregationInterval> aggregationIntervalSelect;
	protected final NativeSelect<AggregationResolution> aggregationResolutionSelect;

	protected final MonitoringTrendWidget monitoringTrendWidget;

	/**
	 * Used both at construction and by reset; its default resolution seeds the resolution select.
	 */
	private static final AggregationInterval INITIAL_AGGREGATION_INTERVAL = AggregationInterval.LAST7DAYS;

	private LocalDate customStartDate;
	private LocalDate customEndDate;

	/**
	 * Serialized with the panel, so the disabled state matches the option styles after deserialization.
	 */
	private final Set<AggregationResolution> disabledResolutions = new HashSet<>();

	/**
	 * Only three presets are offered as intervals, while the resolution select lists every
	 * AggregationResolution value.
	 */
	public TimeIntervalPanel(MonitoringTrendWidget parent) {
		this.monitoringTrendWidget = parent;
		this.panel = TrendWidgetComponentFactory.getPanelLayout(Localizer.text("widget.trendchart.panels.time"),
				TimeIntervalPanel.class);

		List<AggregationInterval> intervals = new ArrayList<>();
		intervals.add(AggregationInterval.LAST24HOURS);
		intervals.add(AggregationInterval.LAST7DAYS);
		intervals.add(AggregationInterval.LAST30DAYS);

		this.aggregationIntervalSelect = new NativeSelect<>();
		this.aggregationIntervalSelect.setItems(intervals);
		this.aggregationIntervalSelect.setItemCaptionGenerator(
				i -> Localizer.text((i).getI18n()));
		this.aggregationIntervalSelect.setValue(INITIAL_AGGREGATION_INTERVAL);
		this.aggregationIntervalSelect.setVisibleItemCount(intervals.size());

		this.aggregationResolutionSelect = new NativeSelect<>();
		this.aggregationResolutionSelect.setItems(AggregationResolution.values());
		this.aggregationResolutionSelect.setItemCaptionGenerator(
				i -> Localizer.text((i).getI18n()));
		this.aggregationResolutionSelect.setValue(INITIAL_AGGREGATION_INTERVAL.getDefaultResolution());
		this.aggregationResolutionSelect.setVisibleItemCount(AggregationResolution.values().length);
		this.aggregationResolutionSelect.addStyleName("aggregation-resolution-select");

		// The isUserOriginated check keeps programmatic setValue calls, such as the ones in reset,
		// from reaching the widget.
		this.aggregationIntervalSelect.addValueChangeListener(
				e -> {
					if (e.isUserOriginated()) {
						this.monitoringTrendWidget.onAggregationIntervalSelectChanged(this.aggregationIntervalSelect.getValue());
					}
				});

		// Neither select can be cleared by the user; selectCustomDateRange clears the interval
		// select from code instead.
		Stream.of(this.aggregationIntervalSelect, this.aggregationResolutionSelect).forEach(s -> {
			s.setEmptySelectionAllowed(false);
			s.addStyleName("selectOverflowHidden");
		});

		// A disabled resolution chosen by the user is rejected: a notification is shown and the
		// old value is put back. That reset is not user-originated, so it does not run this branch
		// again.
		this.aggregationResolutionSelect.addValueChangeListener(e -> {
			if (e.isUserOriginated()) {
				if (this.disabledResolutions.contains(e.getValue())) {
					// The notification is shown through UI.access so it runs under the session
					// lock.
					UI.getCurrent().access(() -> Notification.show(Localizer.text("widget.trendchart.drill.notification")));
					this.aggregationResolutionSelect.setValue(e.getOldValue());
				} else {
					this.monitoringTrendWidget.onAggregationResolutionSelectChanged(e.getOldValue());
				}
			}
		});

		HorizontalLayout horizontalLayout = new HorizontalLayout();
		horizontalLayout.setSizeFull();
		horizontalLayout.addComponents(new HorizontalLayout(this.aggregationIntervalSelect, this.aggregationResolutionSelect));
		horizontalLayout.setMargin(false);
		horizontalLayout.addStyleName("leftPadding10");

		this.panel.addComponent(horizontalLayout);
		this.panel.setExpandRatio(horizontalLayout, 1);

		final Button customIntervalButton = new Button(Localizer.text("widget.trendchart.length.custom"));
		customIntervalButton.addStyleNames("borderless", "custominterval-button");
		customIntervalButton
				.addClickListener(event -> openCustomIntervalWindow());
		this.panel.addComponent(customIntervalButton);
		this.panel.setSpacing(false);
	}

	/**
	 * Prefills the dialog with the dates currently shown in the detail chart when both ends are
	 * known, and otherwise with the bean's own defaults; the chosen range comes back through
	 * selectCustomDateRange.
	 */
	public void openCustomIntervalWindow() {
		final OffsetDateTime firstDateTimeInDetailChart = this.monitoringTrendWidget.getFirstDateTimeInDetailChart();
		final OffsetDateTime lastDateTimeInDetailChart = this.monitoringTrendWidget.getLastDateTimeInDetailChart();
		final DateRangeDialog.DateRangeBean bean;

		if (firstDateTimeInDetailChart != null && lastDateTimeInDetailChart != null) {
			bean = new DateRangeDialog.DateRangeBean(firstDateTimeInDetailChart.toLocalDate(), lastDateTimeInDetailChart.toLocalDate());
		} else {
			bean = new DateRangeDialog.DateRangeBean();
		}

		final DateRangeDialog window = new DateRangeDialog(bean, this::selectCustomDateRange);
		UI.getCurrent().addWindow(window);
	}

	@Override
	public void selectCustomDateRange(LocalDate startDate, LocalDate endDate) {
		// The interval select is cleared first because a custom range matches none of the presets.
		// The custom dates are stored only after the widget has been notified, so during that call
		// the getters still return the previous range.
		this.aggregationIntervalSelect.setSelectedItem(null);
		this.monitoringTrendWidget.onAggregationIntervalSelectChanged(startDate, endDate);

		this.customStartDate = startDate;
		this.customEndDate = endDate;
	}

	@Override
	public ChronoUnit calculateAndRefreshResolutions(final KpiToAssetAssignmentEntity currentKpiAssignment,
			final CustomerManager realm, final ConfigurationSet config, final Optional<OffsetDateTime> aggregationStart,
			final Optional<OffsetDateTime> aggregationEnd, final boolean shouldAutoDrill) {
		// The current resolution is read before the null check, so the resolution select must
		// always hold a value.
		ChronoUnit currentResolution = this.aggregationResolutionSelect.getValue().getInterval();
		if (currentKpiAssignment == null) {
			return null;
		}

		// The finest unit comes from the aggregation service for the given range, with a fixed
		// limit of 2000 passed along.
		ChronoUnit highestResolution = DAOs.with(AbstractAggregateKpiDao.class, realm,
				dao -> EntityServiceFactory.create(ChartAggregationService.class, dao)
						.getAggregationIntervalApproximation(currentKpiAssignment, config, aggregationStart,
								aggregationEnd, 2000L));

		// If that unit is coarser than the lowest available resolution, it is capped to that
		// resolution, so at least that option stays enabled.
		if (highestResolution.getDuration().toMillis() > AggregationResolution.getLowestAvailableResolution()
				.getInterval().getDuration().toMillis()) {
			highestResolution = AggregationResolution.getLowestAvailableResolution().getInterval();
		}

		// A resolution is enabled when its interval is at least as long as the finest unit. For
		// example, with a finest unit of HOURS (3,600,000 ms), a MINUTES interval (60,000 ms) is
		// disabled and a DAYS interval stays enabled.
		for (AggregationResolution res : AggregationResolution.values()) {
			final boolean isEnabled = res.getInterval().getDuration()
					.toMillis() >= highestResolution.getDuration().toMillis();
			this.setDisabledAggregationResolution(res, isEnabled);
		}

		// A selection that is now too fine is moved up to the finest allowed unit.
		if (currentResolution.getDuration().toMillis() < highestResolution.getDuration().toMillis()) {
			currentResolution = highestResolution;
			this.aggregationResolutionSelect
					.setValue(AggregationResolution.getAggregationResolution(currentResolution));
		}

		// Auto-drill goes the other way and moves a coarser selection down to the finest allowed
		// unit. After both checks the result is exactly that unit.
		if (shouldAutoDrill) {
			if (currentResolution.getDuration().toMillis() > highestResolution.getDuration().toMillis()) {
				currentResolution = highestResolution;
				this.aggregationResolutionSelect
						.setValue(AggregationResolution.getAggregationResolution(currentResolution));
			}
		}

		return currentResolution;
	}

	/**
	 * Despite the name, a true isEnabled enables the option. The option's position in
	 * AggregationResolution.values() gives the CSS class name, so the styles depend on the enum
	 * order. A resolution not found in that array, such as null, throws IllegalStateException.
	 */
	private void setDisabledAggregationResolution(final AggregationResolution resolution, final boolean isEnabled) {
		final AggregationResolution[] aggregationResolutions = AggregationResolution.values();
		final int aggregationIndex = IntStream.range(0, aggregationResolutions.length)
				.filter(i -> aggregationResolutions[i] == resolution).findFirst()
				.orElseThrow(IllegalStateException::new);

		if (isEnabled) {
			this.disabledResolutions.remove(resolution);
			this.aggregationResolutionSelect.removeStyleName(String.format("option-%d-disabled", aggregationIndex));
		} else {
			this.disabledResolutions.add(resolution);
			this.aggregationResolutionSelect.addStyleName(String.format("option-%d-disabled", aggregationIndex));
		}
	}

	public AggregationInterval getCurrentAggregationInterval() {
		return this.aggregationIntervalSelect.getValue();
	}

	public AggregationResolution getCurrentAggregationResolution() {
		return this.aggregationResolutionSelect.getValue();
	}

	public Set<AggregationResolution> getDisabledResolutions() {
		return this.disabledResolutions;
	}

	@Override
	public VerticalLayout getPanel() {
		return this.panel;
	}

	@Override
	public MonitoringAggregationPanel getAggregationPanel() {
		return this;
	}

	@Override
	public AbstractSingleSelect<AggregationInterval> getAggregationIntervalSelect() {
		return this.aggregationIntervalSelect;
	}

	@Override
	public AbstractSingleSelect<AggregationResolution> getAggregationResolutionSelect() {
		return this.aggregationResolutionSelect;
	}

	@Override
	public LocalDate getCustomStartDate() {
		return this.customStartDate;
	}

	@Override
	public LocalDate getCustomEndDate() {
		return this.customEndDate;
	}

	/**
	 * Restores the initial interval and its default resolution and empties the disabled set.
	 */
	@Override
	public void reset() {
		this.aggregationIntervalSelect.setValue(INITIAL_AGGREGATION_INTERVAL);
		this.aggregationResolutionSelect.setValue(INITIAL_AGGREGATION_INTERVAL.getDefaultResolution());
		this.disabledResolutions.clear();
	}
}
