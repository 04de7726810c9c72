/*
 * Mutable holder tying a diagnosis object asset and a zoned time window to the states of its
 * primary assets and to one aggregated state. Nothing is validated, so any field may be null, and
 * each setter replaces its field as given.
 */
package de.selsavel.server.data.state;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.time.ZonedDateTime;
import java.util.Map;

public class SecondaryDiagnosisObjectState {

    private AssetEntity diagnosisObject;
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    /**
     * Keyed by asset; the map is stored and returned by reference, so changes made through
     * getPrimaryStates alter this object.
     */
    private Map<AssetEntity, DiagnosisObjectState> primaryStates;
    /**
     * Not derived from primaryStates here; the two are set independently through the constructor
     * and setters.
     */
    private DiagnosisObjectState aggregatedState;

    public SecondaryDiagnosisObjectState(AssetEntity diagnosisObject, ZonedDateTime startTime, ZonedDateTime endTime,
                                         Map<AssetEntity, DiagnosisObjectState> primaryStates, DiagnosisObjectState aggregatedState) {
        this.diagnosisObject = diagnosisObject;
        this.startTime = startTime;
        this.endTime = endTime;
        this.primaryStates = primaryStates;
        this.aggregatedState = aggregatedState;
    }

    public AssetEntity getDiagnosisObject() {
        return diagnosisObject;
    }

    public void setDiagnosisObject(AssetEntity diagnosisObject) {
        this.diagnosisObject = diagnosisObject;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(ZonedDateTime endTime) {
        this.endTime = endTime;
    }

    public Map<AssetEntity, DiagnosisObjectState> getPrimaryStates() {
        return primaryStates;
    }

    public void setPrimaryStates(Map<AssetEntity, DiagnosisObjectState> primaryStates) {
        this.primaryStates = primaryStates;
    }

    public DiagnosisObjectState getAggregatedState() {
        return aggregatedState;
    }

    public void setAggregatedState(DiagnosisObjectState aggregatedState) {
        this.aggregatedState = aggregatedState;
    }
}
