/*
 * Shows warning and alarm counts and durations for one KPI assignment over a time interval, using
 * eight labels. The labels come from the constructor; the title-only constructor leaves them null,
 * and updatePanel then does nothing. updatePanel opens a project DAO and asks it for the
 * aggregated value set for the interval. It casts the result to the IDS aggregate type and writes
 * both counters, plus each duration split into hours, minutes and seconds.
 */
package de.selsavel.server.uielements.components;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.data.mass.jpa.dao.kpi.IDSAggregateKpiDAO;
import de.selsavel.server.data.mass.jpa.entities.kpi.IDSAggregateKpiValueSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.perspectives.uielements.interfaces.MonitoringTrendPanel;
import de.selsavel.server.uielements.widgets.factory.TrendWidgetComponentFactory;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.text.DecimalFormat;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel containing the widgets for showing counters and durations of warnings
 * and alarms
 */
public class AlarmsPanel extends VerticalLayout implements MonitoringTrendPanel {
    private static final long serialVersionUID = -5261872881393439067L;
    private static final Logger logger = LoggerFactory.getLogger(AlarmsPanel.class);

    /**
     * Marks whether labels were supplied: updatePanel checks only this field, so the other seven
     * are taken as non-null whenever this one is set.
     */
    private Label lCounterW = null;
    private Label lCounterA;
    private Label lLengthWH;
    private Label lLengthAH;
    private Label lLengthWM;
    private Label lLengthAM;
    private Label lLengthWS;
    private Label lLengthAS;

    /**
     * Create panel with pure layout but without labels for time and value
     * correlate
     *
     * @param title
     */
    public AlarmsPanel(String title) {
        // Only lays out the panel; every label field stays null.
        TrendWidgetComponentFactory.getPanelLayout(this, title, AlarmsPanel.class);
    }

    public AlarmsPanel(String title, Label lCounterW, Label lCounterA,
                       Label lLengthWH, Label lLengthAH, Label lLengthWM, Label lLengthAM,
                       Label lLengthWS, Label lLengthAS) {
        TrendWidgetComponentFactory.getPanelLayout(this, title, AlarmsPanel.class);
        this.lCounterW = lCounterW;
        this.lCounterA = lCounterA;
        this.lLengthWH = lLengthWH;
        this.lLengthAH = lLengthAH;
        this.lLengthWM = lLengthWM;
        this.lLengthAM = lLengthAM;
        this.lLengthWS = lLengthWS;
        this.lLengthAS = lLengthAS;
    }

    /**
     * updates all widgets with content of given assignment and time
     * interval
     *
     * @param uiController
     * @param assignmentEntity
     * @param aggregationStart
     * @param aggregationEnd
     */
    @SuppressWarnings({"unchecked", "try", "rawtypes"})
    public void updatePanel(UserInteractionController uiController, Optional<KpiToAssetAssignmentEntity> assignmentEntity,
                            Optional<OffsetDateTime> aggregationStart, Optional<OffsetDateTime> aggregationEnd) {

        // Null means the title-only constructor was used, so there are no labels to fill.
        if (lCounterW == null) {
            return;
        }
        assignmentEntity.ifPresent(kpi -> {
            // The DAO is opened on each call and closed by try-with-resources when the update
            // ends, including when it throws.
            try (IDSAggregateKpiDAO aggregateKpiDao = uiController
                    .getProjectDao(IDSAggregateKpiDAO.class);) {

                // Empty start or end Optionals go to the DAO unchanged. An empty result leaves
                // every label as it was.
                assignmentEntity
                        .flatMap(entity ->
                                aggregateKpiDao.getAggregatedValueForInterval(entity, uiController.getCurrentProject().getProjectConfiguration(),
                                aggregationStart, aggregationEnd))
                        .ifPresent(basicAggregateKpiValueSet -> {
                            // The cast requires the DAO to return an IDSAggregateKpiValueSet for
                            // this kind of assignment.
                            IDSAggregateKpiValueSet idsAggregate = (IDSAggregateKpiValueSet) basicAggregateKpiValueSet;
                            // The pattern "0" prints counts as whole numbers with no grouping
                            // separator.
                            DecimalFormat counterFormat = new DecimalFormat("0");
                            long warningLengthMilliseconds = idsAggregate.getDurationWarn();
                            long alarmLengthMilliseconds = idsAggregate.getDurationError();

                            lCounterW.setValue(counterFormat.format(idsAggregate.getCounterWarn()));
                            lCounterA.setValue(counterFormat.format(idsAggregate.getCounterError()));
                            // Whole hours, with no split into days, so 30 hours shows as 30.
                            lLengthWH.setValue(String.valueOf(TimeUnit.MILLISECONDS.toHours(warningLengthMilliseconds)));
                            lLengthAH.setValue(String.valueOf(TimeUnit.MILLISECONDS.toHours(alarmLengthMilliseconds)));
                            // Minutes left after removing whole hours: for 5,025,000 ms, toMinutes
                            // gives 83 and one hour is 60 minutes, so the label shows 23.
                            lLengthWM.setValue(String.valueOf(
                                    TimeUnit.MILLISECONDS.toMinutes(warningLengthMilliseconds) - TimeUnit.HOURS
                                            .toMinutes(TimeUnit.MILLISECONDS.toHours(warningLengthMilliseconds))));
                            lLengthAM.setValue(String.valueOf(
                                    TimeUnit.MILLISECONDS.toMinutes(alarmLengthMilliseconds) - TimeUnit.HOURS
                                            .toMinutes(TimeUnit.MILLISECONDS.toHours(alarmLengthMilliseconds))));
                            // Seconds left after removing whole minutes: for 5,025,000 ms, 5025
                            // seconds minus the 4980 seconds in 83 minutes gives 45, so the three
                            // labels read 1, 23 and 45.
                            lLengthWS.setValue(String.valueOf(
                                    TimeUnit.MILLISECONDS.toSeconds(warningLengthMilliseconds) - TimeUnit.MINUTES
                                            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(warningLengthMilliseconds))));
                            lLengthAS.setValue(String.valueOf(
                                    TimeUnit.MILLISECONDS.toSeconds(alarmLengthMilliseconds) - TimeUnit.MINUTES
                                            .toSeconds(TimeUnit.MILLISECONDS.toMinutes(alarmLengthMilliseconds))));

                        });

            }
        });
    }
}
