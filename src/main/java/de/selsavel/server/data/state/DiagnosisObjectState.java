/*
 * Holds a diagnostic state with a reliability in [0, 1] and orders such values so that compress
 * keeps the more pressing of two. The constructors validate the range. Any state found in
 * DEFAULT_MAPPING gets the reliability of its shared constant, which is 1 for all three, whatever
 * was passed. compareTo ranks first by the state's urgency and then by reliability, and compress
 * returns whichever side compares lower.
 */
package de.selsavel.server.data.state;

import de.selsavel.type.Compressible;
import de.selsavel.type.DiagnosticState;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class DiagnosisObjectState implements Compressible<DiagnosisObjectState>, Comparable<DiagnosisObjectState> {

    public static final DiagnosisObjectState OPTIMAL_STATE = new DiagnosisObjectState(DiagnosticState.OPTIMAL);
    public static final DiagnosisObjectState UNKNOWN_STATE = new DiagnosisObjectState(DiagnosticState.UNKNOWN);
    public static final DiagnosisObjectState CONFIGURATION_NEEDED_STATE = new DiagnosisObjectState(DiagnosticState.CONFIGURATION_NEEDED);

    /**
     * Filled in the static block below, after the three constants exist. The two-argument
     * constructor consults it, but the constants use the one-argument constructor, so building
     * them does not depend on it.
     */
    private static final Map<DiagnosticState, DiagnosisObjectState> DEFAULT_MAPPING = new EnumMap<>(DiagnosticState.class);
    static {
        DEFAULT_MAPPING.put(DiagnosticState.OPTIMAL, OPTIMAL_STATE);
        DEFAULT_MAPPING.put(DiagnosticState.UNKNOWN, UNKNOWN_STATE);
        DEFAULT_MAPPING.put(DiagnosticState.CONFIGURATION_NEEDED, CONFIGURATION_NEEDED_STATE);
    }

    private final DiagnosticState state;

    /**
     * Probability between 0 and 1.
     */
    private final double reliability;

    public DiagnosisObjectState(DiagnosticState state, double reliability) {
        Objects.requireNonNull(state);
        if (reliability < 0 || reliability > 1) {
            String errorMessage = String.format("Reliability must be a probability between 0 and 1 but was %f", reliability);
            throw new IllegalArgumentException(errorMessage);
        }
        this.state = state;
        // For OPTIMAL, UNKNOWN or CONFIGURATION_NEEDED the argument is discarded after validation:
        // new DiagnosisObjectState(UNKNOWN, 0.3) ends up with reliability 1 and equals
        // UNKNOWN_STATE. Other states keep the argument.
        this.reliability = Optional.ofNullable(DEFAULT_MAPPING.get(state)).map(DiagnosisObjectState::getReliability).orElse(reliability);
    }

    public DiagnosisObjectState(DiagnosticState state) {
        this.state = Objects.requireNonNull(state);
        this.reliability = 1;
    }

    public DiagnosticState getState() {
        return state;
    }

    public double getReliability() {
        return reliability;
    }

    @Override
    public String toString() {
        return "DiagnosisObjectState{" +
                "state=" + state +
                ", reliability=" + reliability +
                '}';
    }

    @Override
    public DiagnosisObjectState compress(DiagnosisObjectState compressibleValue) {
        if (compressibleValue == null) {
            return this;
        }
        // Ties go to the argument. Example, if the urgencies compare equal: UNKNOWN 0.9 against
        // UNKNOWN 0.5 compares below zero, so the 0.9 instance is kept.
        return this.compareTo(compressibleValue) < 0 ? this : compressibleValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DiagnosisObjectState that = (DiagnosisObjectState) o;
        return Double.compare(that.reliability, reliability) == 0 &&
                state == that.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, reliability);
    }

    /**
     * Compares diagnosis states by the urgency of their {@link #state}.
     * For states of equal urgency the reliability decides; the reliability order is reversed for OPTIMAL states.
     */
    @Override
    public int compareTo(DiagnosisObjectState o) {
        final int compare = state.compareUrgencyTo(o.state);
        if (compare == 0) {
            final int factor = state == DiagnosticState.OPTIMAL ? -1 : 1;
            // With equal urgency, the higher reliability compares lower for non-OPTIMAL states
            // (0.9 before 0.5) and higher for OPTIMAL ones.
            return factor * Double.compare(o.reliability, this.reliability);
        }
        return compare;
    }
}
