package de.selsavel.server.logic.conditionEvaluation.enums;

/**
 * Ways of finding the mean rotation frequency that is stored with an evaluation.
 */
public enum MeanRotationFrequencyCalculationMethod {
    /**
     * The mean rotation frequency is obtained from the given {@link Settings} instance. No change
     * is made.
     */
    GIVEN,
    /**
     * The mean rotation frequency is averaged by simple arithmetic average from the measured data
     * and set into the resulting {@link ConditionEvaluationGroup}.
     */
    AVERAGED_FROM_MEASURED_DATA,
    /**
     * The mean rotation frequency is averaged by simple arithmetic average from the measured data and
     * a more exact value is obtained by correcting the frequency (i.e. subtracting the distance of
     * the peak to the actual frequency value) found in the given velocity spectrum. The more exact
     * value of the rotation frequency is then set into the resulting {@link ConditionEvaluationGroup}.
     */
    AVERAGED_FROM_MEASURED_DATA_AND_CORRECTED_BY_VELOCITY_SPECTRUM,
    /**
     * The mean rotation frequency is estimated from the given velocity spectrum as being located at the
     * dominant peak. Note that this requires the peak closest to the real frequency to be the dominant
     * one. This requirement is fulfilled in many cases, however for example not when the measurement
     * contains significant driving frequency or oscillating resonance peaks.
     */
    ESTIMATED_FROM_VELOCITY_SPECTRUM,
    /**
     * The mean rotation frequency is corrected by the user.
     */
    CORRECTED_BY_USER;
}
