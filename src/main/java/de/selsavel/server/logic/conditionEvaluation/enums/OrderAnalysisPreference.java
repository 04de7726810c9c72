package de.selsavel.server.logic.conditionEvaluation.enums;

import de.selsavel.server.logic.conditionEvaluation.bearingSpecifications.EnumUtil;

/**
 * When order analysis is to be performed.
 */
public enum OrderAnalysisPreference {
    /**
     * Without order analysis.
     */
    Never,
    /**
     * Order analysis if rotation frequency data exists.
     */
    OrderAnalysisIfRotationFrequencyDataExists,
    /**
     * Order analysis if recommended by the algorithm.
     */
    OrderAnalysisIfRecommendedByAlgorithm;

    /**
     * Text is looked up under the same ID that getID builds, so renaming a constant changes its
     * message key.
     */
    public String getLocalizedMessage() {
        return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
    }

    public String getID() {
        return this.getClass().getSimpleName() + "." + toString();
    }

    /**
     * Returns null when no constant matches the id.
     */
    public static OrderAnalysisPreference fromID(String id) {
        for (OrderAnalysisPreference at : OrderAnalysisPreference.values()) {
            if (at.getID().equals(id)) {
                return at;
            }
        }
        return null;
    }
}
