/*
 * Pairs a KPI view result with the KpiEntity it belongs to, using the entity's key as the result's
 * KPI identifier; a null entity fails with NullPointerException when its key is read.
 */
package de.selsavel.server.logic.kpi.view;

import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;

import java.time.temporal.Temporal;

public class BaseAggregateKpiViewResult extends KpiViewResult {

    private KpiEntity kpiEntity;

    public BaseAggregateKpiViewResult(KpiEntity kpi, Object result, Temporal timestamp) {
        super(kpi.getKey(), result, timestamp);
        this.kpiEntity = kpi;
    }

    public BaseAggregateKpiViewResult(KpiEntity kpi, Object result) {
        super(kpi.getKey(), result);
        this.kpiEntity = kpi;
    }

    public KpiEntity getKpiEntity() {
        return kpiEntity;
    }

}
