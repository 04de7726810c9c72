/*
 * Immutable holder for one diagnosis object state at a start time, together with per-asset view
 * items.
 */
package de.selsavel.server.data.state;

import de.selsavel.server.data.dtos.AssetDTO;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class AdvancedDiagnosisObjectStateViewData {

    private final DiagnosisObjectState state;
    private final OffsetDateTime startTime;
    /**
     * Stored as passed and not copied, so later changes to the caller's map show through
     * getStates.
     */
    private final Map<AssetDTO, DiagnosisObjectStateViewItem> states;

    public AdvancedDiagnosisObjectStateViewData(DiagnosisObjectState state, OffsetDateTime startTime,
                                                Map<AssetDTO, DiagnosisObjectStateViewItem> states) {
        // All three arguments are required; a null throws NullPointerException before any field is
        // set.
        Objects.requireNonNull(startTime);
        Objects.requireNonNull(state);
        Objects.requireNonNull(states);
        this.startTime = startTime;
        this.state = state;
        this.states = states;
    }

    public AdvancedDiagnosisObjectStateViewData(DiagnosisObjectState state, OffsetDateTime startTime) {
        // Uses an immutable empty map, so the map from getStates on such an instance cannot be
        // added to.
        this(state, startTime, Collections.emptyMap());
    }

    public OffsetDateTime getStartTime() {
        return startTime;
    }

    public DiagnosisObjectState getDiagnosisObjectState() {
        return state;
    }

    public Map<AssetDTO, DiagnosisObjectStateViewItem> getStates() {
        return states;
    }
}
