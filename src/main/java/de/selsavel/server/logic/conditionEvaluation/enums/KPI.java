/*
 * Names the two key figures PEAK and RMS, whose IDs look like "KPI.RMS"; fromID inverts getID and
 * returns null for unmatched input.
 */
package de.selsavel.server.logic.conditionEvaluation.enums;

import de.selsavel.type.Localizable;

public enum KPI implements Localizable {
    PEAK,
    RMS;

    public String getID() {
        return this.getClass().getSimpleName() + "." + toString();
    }

    public static KPI fromID(String id) {
        for (KPI kpi : KPI.values()) {
            if (kpi.getID().equals(id)) {
                return kpi;
            }
        }
        return null;
    }
}
