/*
 * Declares a monitoring panel that exposes an aggregation interval select, a resolution select and
 * a custom date range, on top of the empty trend panel type.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

import com.vaadin.ui.AbstractSingleSelect;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.uielements.widgets.attributes.AggregationInterval;
import de.selsavel.server.uielements.widgets.attributes.AggregationResolution;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public interface MonitoringAggregationPanel extends MonitoringTrendPanel {

/**
 * Returns the same type.
 */
public MonitoringAggregationPanel getAggregationPanel();
	
	public VerticalLayout getPanel();

	public void reset();

	public AbstractSingleSelect<AggregationInterval> getAggregationIntervalSelect();

	public AbstractSingleSelect<AggregationResolution> getAggregationResolutionSelect();

	/**
	 * The custom start and end dates are plain LocalDate values; selectCustomDateRange takes both
	 * bounds together.
	 */
	public LocalDate getCustomStartDate();

	public LocalDate getCustomEndDate();

	public void selectCustomDateRange(LocalDate start, LocalDate end);

	/**
	 * Takes the first and last timestamps as Optionals, which may be empty, plus a flag marking
	 * UI-triggered calls, and returns a ChronoUnit.
	 */
	public ChronoUnit calculateAndRefreshResolutions(KpiToAssetAssignmentEntity dataRecTagEntity, CustomerManager customerManager, ConfigurationSet configSet, Optional<OffsetDateTime> first, Optional<OffsetDateTime> last, boolean calledByUi);
	
}
