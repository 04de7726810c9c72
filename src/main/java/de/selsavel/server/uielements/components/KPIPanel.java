/*
 * Fills a KPI panel with the min, max and mean of one KPI over an optional time interval, and
 * drives a gauge from the max value. The KPI values come from an aggregate DAO that is opened and
 * closed on each update. The gauge shows where the max falls inside the display range derived from
 * the assignment's latest ranges. Panels built with the title-only constructor keep gridLayout
 * null, so updatePanel returns at once for them; only the full constructor wires the labels and
 * gauge that updatePanel writes to.
 */
package de.selsavel.server.uielements.components;

import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.format.KpiDisplayFormatter;
import de.selsavel.server.data.format.KpiDisplayRange;
import de.selsavel.server.data.mass.jpa.dao.kpi.IDSAggregateKpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.AbstractAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringTrendPanel;
import de.selsavel.server.uielements.widgets.GaugeComponent;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KPI panel showing min, max and mean values and a gauge.
 */
public class KPIPanel extends VerticalLayout implements MonitoringTrendPanel {

    private static final long serialVersionUID = 1014422760285323219L;

    private static final Logger logger = LoggerFactory.getLogger(KPIPanel.class);

    private GridLayout gridLayout = null;
    private GaugeComponent gaugeComponent;
    private HorizontalLayout mainHorizontalLayout = null;
    private Label minValueLabel;
    private Label maxValueLabel;
    private Label meanValueLabel;
    private Label unitLabel;

    public KPIPanel(String title) {

        TrendWidgetComponentFactory.getPanelLayout(this, title, KPIPanel.class);

    }

    /**
     * Takes over child components built elsewhere; updatePanel writes to all of them and uses
     * gridLayout to show or hide the values.
     */
    public KPIPanel(String title, HorizontalLayout mainHorizontalLayout, GaugeComponent gaugeComponent,
            GridLayout gridLayout, Label minValueLabel, Label maxValueLabel, Label meanValueLabel, Label unitLabel) {

        TrendWidgetComponentFactory.getPanelLayout(this, title, KPIPanel.class);
        this.gridLayout = gridLayout;
        this.minValueLabel = minValueLabel;
        this.maxValueLabel = maxValueLabel;
        this.meanValueLabel = meanValueLabel;
        this.unitLabel = unitLabel;
        this.gaugeComponent = gaugeComponent;
        this.mainHorizontalLayout = mainHorizontalLayout;
    }

    public void updatePanel(final UserInteractionController uiController,
            final Optional<KpiToAssetAssignmentEntity> assignmentEntity, final KpiDisplayFormatter displayFormatter,
            final Optional<OffsetDateTime> aggregationStart, final Optional<OffsetDateTime> aggregationEnd) {

        // Nothing is touched when there is no grid or no assignment, so the labels keep whatever
        // they showed before.
        if (this.gridLayout == null || assignmentEntity.isEmpty()) {
            return;
        }

        if (uiController.getCurrentProject() == null || uiController.getCurrentAsset().isEmpty()) {
            return;
        }

        // Try-with-resources closes the DAO after the query and after any exception thrown inside
        // the lambda below.
        try (final IDSAggregateKpiDAO aggregateDao = uiController.getProjectDao(IDSAggregateKpiDAO.class);) {

            Optional<? extends AbstractAggregateKpiValueSet> aggValueSet = aggregateDao.getAggregatedValueForInterval(
                    assignmentEntity.get(), uiController.getCurrentProject().getProjectConfiguration(),
                    aggregationStart, aggregationEnd);

            aggValueSet.ifPresent(basicAggregateKpiValueSet -> {
                // Precondition: the DAO returns the IDS subtype here; any other value set makes
                // this cast throw ClassCastException.
                IDSAggregateKpiValueSet idsAggregate = (IDSAggregateKpiValueSet) basicAggregateKpiValueSet;
                Double minValue = TrendWidgetComponentFactory.checkNaNandInfinityDoubles(idsAggregate.getMinValue());
                Double maxValue = TrendWidgetComponentFactory.checkNaNandInfinityDoubles(idsAggregate.getMaxValue());
                Double meanValue = TrendWidgetComponentFactory.checkNaNandInfinityDoubles(idsAggregate.getMeanValue());
                this.minValueLabel.setValue(TrendWidgetComponentFactory.calcTextForDoubles(minValue));
                this.maxValueLabel.setValue(TrendWidgetComponentFactory.calcTextForDoubles(maxValue));
                this.meanValueLabel.setValue(TrendWidgetComponentFactory.calcTextForDoubles(meanValue));

                // A null max skips the unit and gauge update, but the grid is still made visible
                // at the end of the lambda.
                if (maxValue != null) {
                    KpiEntity kpi = basicAggregateKpiValueSet.getKpiToAssetAssignment().getKpi();
                    this.unitLabel.setValue(kpi.getUnit().getFormula());

                    AssetEntity assetEntity = uiController.getCurrentAsset().get();

                    final Optional<KpiRangesEntity> optRanges = assignmentEntity.get().getLatestRanges();

                    if (optRanges.isEmpty()) {
                        logger.warn("no asset kpi range found for kpi {} and asset entity url {}", kpi.getKey(),
                                assetEntity.getUrl());
                        this.gridLayout.setVisible(false);
                        // This return leaves only the lambda, so the final setVisible(true) is not
                        // reached and the grid stays hidden.
                        return;
                    }

                    final KpiDisplayRange displayRange = displayFormatter.getDisplayRange(kpi.getName(),
                            new AssetKPIRange(optRanges.get().getRanges()), uiController);

                    // The max is scaled to a 0..1 fraction of the display range, e.g. range 0..200
                    // with max 150 gives (150-0)/(200-0) = 0.75, shown as 75 on the gauge; values
                    // outside the range give fractions below 0 or above 1.
                    float gaugeValue = (float) ((maxValue - displayRange.getMinimumRange())
                            / (displayRange.getMaximumRange() - displayRange.getMinimumRange()));

                    this.gaugeComponent.setValue(gaugeValue * 100);
                    this.gaugeComponent.setValueDescription("Max/Alarm [%]");

                    // The gradient pairs each split with one of the three colors by index, so any
                    // other split count hides the grid and aborts the update with an exception.
                    if (displayRange.getNormalizedRangeSplits().length != 3) {
                        this.gridLayout.setVisible(false);
                        throw new IllegalArgumentException("Range split count must be exactly 3");
                    }
                    String[] gaugeColors = new String[]{"#009036", "#FFD320", "#E32423"};

                    this.gaugeComponent.setColorGradient(displayRange.getNormalizedRangeSplits(), gaugeColors,
                            displayRange.getNormalizedRangeSplits().length);

                    this.gridLayout.setVisible(true);
                }

                this.gridLayout.setVisible(true);
            });
        }

    }

}
