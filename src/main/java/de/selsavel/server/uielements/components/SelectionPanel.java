/*
 * Builds a Vaadin panel where the user picks a KPI, a time interval and a resolution for a trend
 * chart, and passes user-made changes on to the MonitoringTrendWidget. Choosing CUSTOM opens a
 * DateRangeDialog whose callback, selectCustomDateRange, either restores the previous interval or
 * sends the dates to the widget and relabels the CUSTOM entry. calculateAndRefreshResolutions asks
 * the aggregation service for the finest resolution the data allow, rebuilds the
 * disabledResolutions set and the resolution choices, and returns the unit to aggregate with. The
 * resolution listener reads that shared set to reject disabled choices.
 */
package de.selsavel.server.uielements.components;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.AbstractSingleSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.AbstractAggregateKpiDao;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.ChartAggregationService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringAggregationPanel;
import de.selsavel.server.uielements.dialogs.DateRangeDialog;
import de.selsavel.server.uielements.widgets.attributes.AggregationInterval;
import de.selsavel.server.uielements.widgets.attributes.AggregationResolution;
import de.selsavel.server.uielements.widgets.chart.MonitoringTrendWidget;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.assertj.core.util.Strings;

import tools.DateTools;

@SuppressWarnings("serial")
public class SelectionPanel extends VerticalLayout implements MonitoringAggregationPanel {

  private static final long serialVersionUID = -8635068823927048074L;

  protected final ComboBox<AggregationInterval> aggregationIntervalSelect;
  private static final AggregationInterval INITIAL_AGGREGATION_INTERVAL =
      AggregationInterval.LAST7DAYS;
  protected final ComboBox<AggregationResolution> aggregationResolutionSelect;

  protected final MonitoringTrendWidget monitoringTrendWidget;

  /**
   * Both dates are written together by setCustomDateRange; a non-null start makes the CUSTOM
   * caption show the dates instead of the translated label.
   */
  private LocalDate customStartDate;
  private LocalDate customEndDate;

  /**
   * Interval that was selected before the latest user change; selectCustomDateRange restores it
   * when no range is chosen.
   */
  private AggregationInterval prevInterval;

  /**
   * Resolutions finer than the allowed minimum, filled by calculateAndRefreshResolutions and
   * emptied by reset.
   */
  private final Set<AggregationResolution> disabledResolutions = new HashSet<>();
  private final UiTranslator translator = new UiTranslator();

  /**
   * Create the panel
   */
  public SelectionPanel(ComboBox<MonitoringTrendWidget.KpiBean> kpiBeansSelection, MonitoringTrendWidget mtWidget) {
    super();

    TrendWidgetComponentFactory.getPanelLayout(this, this.translator
        .text("widget.trendchart.panels.selection"), InfoPanel.class);
    final Label kpiSumLabel =
        new Label(this.translator.text("widget.trendchart.panels.selection.kpi"));

    kpiBeansSelection.setTextInputAllowed(false);
    kpiBeansSelection.setItemIconGenerator(
        x -> new ThemeResource("img/iconWave.png"));
    kpiBeansSelection.setWidthFull();

    final VerticalLayout infoLayout =
        new VerticalLayout(kpiSumLabel, kpiBeansSelection);
    infoLayout.setId("infopanellayout");
    infoLayout.setSpacing(false);
    infoLayout.setMargin(false);
    infoLayout.setWidthFull();
    infoLayout.addStyleNames("infoPanel", "leftPadding10");

    this.monitoringTrendWidget = mtWidget;

    final Label intervalLabel =
        new Label(this.translator.text("widget.trendchart.length.select"));
    intervalLabel.addStyleName("interval-label");
    this.aggregationIntervalSelect = new ComboBox<>();
    this.aggregationIntervalSelect.setItems(AggregationInterval.values());
    this.aggregationIntervalSelect
        .setItemCaptionGenerator(item -> {
          // Example: a start and end on the same day give a caption of just that date; otherwise
          // the caption is "start - end", both in the DateTools format.
          if (item.equals(AggregationInterval.CUSTOM) && (getCustomStartDate() != null)) {
            final String start = getCustomStartDate().format(DateTools.getDateFormat());
            final String end = getCustomEndDate().format(DateTools.getDateFormat());
            if (getCustomStartDate().isEqual(getCustomEndDate())) {
              return start;
            }
            return Strings.concat(start, " - ", end);
          }
          return translator.text(item.getI18n());
        });
    this.aggregationIntervalSelect
        .setItemIconGenerator(x -> VaadinIcons.CALENDAR);
    // Set before any value change listener is registered, so this initial value reaches no widget
    // callback.
    this.aggregationIntervalSelect.setValue(INITIAL_AGGREGATION_INTERVAL);
    this.aggregationIntervalSelect.setTextInputAllowed(false);

    final VerticalLayout intervalComponentLayout = new VerticalLayout(intervalLabel,
        this.aggregationIntervalSelect);
    intervalComponentLayout.setId("intervalComponentLayout");
    intervalComponentLayout.setMargin(false);
    intervalComponentLayout.setSpacing(false);

    final Label resolutionLabel =
        new Label(this.translator.text("widget.trendchart.interval.select"));
    resolutionLabel.addStyleName("resolution-label");
    this.aggregationResolutionSelect = new ComboBox<>();
    this.aggregationResolutionSelect.setItems(Arrays.stream(AggregationResolution.values()));
    this.aggregationResolutionSelect
        .setItemCaptionGenerator(item -> this.translator.text(item
            .getI18n()));
    this.aggregationResolutionSelect
        .setItemIconGenerator(
            x -> VaadinIcons.CLOCK);
    // The resolution starts at the default that the initial interval declares, so the two selects
    // begin consistent.
    this.aggregationResolutionSelect.setValue(INITIAL_AGGREGATION_INTERVAL.getDefaultResolution());
    this.aggregationResolutionSelect.setTextInputAllowed(false);

    final VerticalLayout resolutionComponentLayout = new VerticalLayout(resolutionLabel,
        this.aggregationResolutionSelect);
    resolutionComponentLayout.setId("resolutionComponentLayout");
    resolutionComponentLayout.setWidth("80%");
    resolutionComponentLayout.setMargin(false);
    resolutionComponentLayout.setSpacing(false);

    // Neither select can be cleared to an empty value from the UI, so getValue keeps returning an
    // item once one is set.
    Stream.of(aggregationIntervalSelect, aggregationResolutionSelect).forEach(select -> {
      select.setEmptySelectionAllowed(false);
      select.addStyleName("selectOverflowHidden");
    });

    this.aggregationIntervalSelect
        .addValueChangeListener(e -> {
          // Programmatic setValue calls, as in reset or selectCustomDateRange, fail this check and
          // so do not notify the widget again.
          if (e.isUserOriginated()) {

            // Clearing the custom dates on every user change makes the CUSTOM caption fall back to
            // its translated label until a new range is confirmed.
            this.resetCustomDateRange();

            // The old value is kept so a dialog closed without dates can switch back to it.
            setPrevInterval(e.getOldValue());
            AggregationInterval interval = e.getValue();
            switch (interval) {
              case CUSTOM:
                openCustomIntervalWindow();
                break;
              case FULL:
                this.monitoringTrendWidget.onFullIntervalSelected();
                break;
              default:
                this.monitoringTrendWidget
                    .onAggregationIntervalSelectChanged(interval);
                break;
            }
          }
        });
    this.aggregationResolutionSelect
        .addValueChangeListener(e -> {
          if (e.isUserOriginated()) {
            // A disabled resolution is refused: a notification is shown and the old value
            // restored. That programmatic setValue is not user-originated, so the listener does
            // not run again.
            if (disabledResolutions.contains(e.getValue())) {
              UI.getCurrent().access(() -> Notification
                  .show(this.translator.text("widget.trendchart.drill.notification")));
              this.aggregationResolutionSelect.setValue(e.getOldValue());
            } else {
              this.monitoringTrendWidget.onAggregationResolutionSelectChanged(e
                  .getOldValue());
            }
          }
        });

    final HorizontalLayout timeLayout = new HorizontalLayout();
    timeLayout.setId("timeintervalpanellayout");
    timeLayout.setSizeFull();
    timeLayout.setMargin(false);
    timeLayout.setSpacing(false);
    timeLayout.addStyleNames("timeIntervalPanel", "leftPadding10");
    timeLayout.addComponents(intervalComponentLayout, resolutionComponentLayout);
    timeLayout.setComponentAlignment(resolutionComponentLayout, Alignment.MIDDLE_RIGHT);

    this.setId("selectionpanellayout");

    this.addComponents(infoLayout, timeLayout);
    this.addStyleName("selectionPanel");
  }

  /**
   * Pre-fills the dialog with the detail chart's first and last dates when both exist and uses an
   * empty bean otherwise; the dialog reports its result through selectCustomDateRange.
   */
  public void openCustomIntervalWindow() {
    final OffsetDateTime firstDateTimeInDetailChart =
        this.monitoringTrendWidget.getFirstDateTimeInDetailChart();
    final OffsetDateTime lastDateTimeInDetailChart =
        this.monitoringTrendWidget.getLastDateTimeInDetailChart();

    DateRangeDialog.DateRangeBean bean;
    if (firstDateTimeInDetailChart == null || lastDateTimeInDetailChart == null) {
      bean = new DateRangeDialog.DateRangeBean();
    } else {
      bean = new DateRangeDialog.DateRangeBean(firstDateTimeInDetailChart.toLocalDate(),
          lastDateTimeInDetailChart.toLocalDate());
    }

    final DateRangeDialog window = new DateRangeDialog(bean, this::selectCustomDateRange);
    UI.getCurrent().addWindow(window);
  }

  @Override
  public void selectCustomDateRange(LocalDate startDate, LocalDate endDate) {
    // Both dates null leaves the widget untouched and reselects the stored previous interval; any
    // other pair is forwarded to the widget as the new range.
    if (startDate == null && endDate == null) {
      this.aggregationIntervalSelect.setValue(this.prevInterval);
    } else {
      this.monitoringTrendWidget.onAggregationIntervalSelectChanged(startDate, endDate);
    }
    // Dates are stored before the refresh so the caption generator sees them; on the null branch
    // this leaves the custom dates cleared.
    setCustomDateRange(startDate, endDate);
    refreshCurrentIntervalItem();
  }

  private void resetCustomDateRange() {
    setCustomDateRange(null, null);
  }

  private void setCustomDateRange(LocalDate startDate, LocalDate endDate) {
    this.customStartDate = startDate;
    this.customEndDate = endDate;
  }

  /**
   * refreshItem makes the combo box run the caption generator again for the selected item, which
   * updates the CUSTOM label shown.
   */
  private void refreshCurrentIntervalItem() {
    this.aggregationIntervalSelect.getDataProvider()
        .refreshItem(getCurrentAggregationInterval());
  }

  @Override
  public ChronoUnit calculateAndRefreshResolutions(KpiToAssetAssignmentEntity currentKpiAssignment,
      CustomerManager realm, ConfigurationSet config,
      Optional<OffsetDateTime> aggregationStart,
      Optional<OffsetDateTime> aggregationEnd, boolean shouldAutoDrill) {

    // Read before the null check, so the resolution select must already hold a value or this call
    // fails.
    ChronoUnit currentResolution =
        this.aggregationResolutionSelect.getValue().getInterval();

    if (currentKpiAssignment == null) {
      return null;
    }

    // Asks the aggregation service, through a DAO for the given realm, for the finest interval
    // suited to the KPI, configuration and optional time bounds, passing 2000L as its limit.
    ChronoUnit highestResolution = DAOs.with(AbstractAggregateKpiDao.class, realm,
        dao -> EntityServiceFactory.create(ChartAggregationService.class, dao)
            .getAggregationIntervalApproximation(currentKpiAssignment, config,
                aggregationStart, aggregationEnd, 2000L));

    // Caps the minimum at the coarsest available resolution so at least that one stays enabled.
    // Example: a result of weeks against a coarsest resolution of days becomes days.
    if (highestResolution.getDuration().toMillis() > AggregationResolution
        .getLowestAvailableResolution().getInterval().getDuration()
        .toMillis()) {
      highestResolution = AggregationResolution.getLowestAvailableResolution()
          .getInterval();
    }

    // Each resolution at least as coarse as the minimum is enabled. Example: with a minimum of
    // HOURS, a MINUTES resolution is disabled while HOURS and DAYS stay enabled.
    for (final AggregationResolution res : AggregationResolution.values()) {
      final boolean isEnabled =
          res.getInterval().getDuration().toMillis() >= highestResolution
              .getDuration().toMillis();
      setDisabledAggregationResolution(res, isEnabled);
    }

    // A current resolution finer than allowed is raised to the minimum so the chart never asks for
    // a disabled resolution.
    if (currentResolution.getDuration().toMillis() < highestResolution
        .getDuration().toMillis()) {
      currentResolution = highestResolution;
      this.aggregationResolutionSelect.setValue(AggregationResolution
          .getAggregationResolution(currentResolution));
    }

    // With auto-drill on, a coarser current resolution is also lowered to the minimum, so the
    // result always equals the finest allowed unit in that case.
    if (shouldAutoDrill && (currentResolution.getDuration().toMillis() > highestResolution
        .getDuration().toMillis())) {
      currentResolution = highestResolution;
      this.aggregationResolutionSelect.setValue(AggregationResolution
          .getAggregationResolution(currentResolution));
    }

    // Replaces the choices with only the enabled resolutions; it runs after the value changes
    // above, which select the minimum, and that is always enabled.
    this.aggregationResolutionSelect.setItems(Arrays.stream(AggregationResolution.values())
        .filter(res -> !this.disabledResolutions.contains(res)));
    return currentResolution;

  }

  /**
   * Enables or disables the given aggregation resolution
   */
  private void setDisabledAggregationResolution(AggregationResolution resolution, boolean isEnabled) {
    // A true flag removes the resolution from the disabled set; false adds it.
    if (isEnabled) {
      this.disabledResolutions.remove(resolution);
    } else {
      this.disabledResolutions.add(resolution);
    }
  }

  public AggregationInterval getCurrentAggregationInterval() {
    return this.aggregationIntervalSelect.getValue();
  }

  public AggregationResolution getCurrentAggregationResolution() {
    return this.aggregationResolutionSelect.getValue();
  }

  /**
   * Returns the field itself, not a copy, so callers see later updates and their changes affect
   * the listener's checks.
   */
  public Set<AggregationResolution> getDisabledResolutions() {
    return this.disabledResolutions;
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

  @Override
  public VerticalLayout getPanel() {
    return this;
  }

  @Override
  public void reset() {
    // These programmatic setValue calls do not pass the listeners' user-origin checks, so the
    // widget is not notified of the reset.
    this.aggregationIntervalSelect.setValue(INITIAL_AGGREGATION_INTERVAL);
    this.aggregationResolutionSelect
        .setValue(INITIAL_AGGREGATION_INTERVAL.getDefaultResolution());

    // Emptying the set means the resolution listener stops rejecting any value until
    // calculateAndRefreshResolutions runs again.
    this.disabledResolutions.clear();
  }

  public AggregationInterval getPrevInterval() {
    return this.prevInterval;
  }

  public void setPrevInterval(AggregationInterval prevInterval) {
    this.prevInterval = prevInterval;
  }
}
