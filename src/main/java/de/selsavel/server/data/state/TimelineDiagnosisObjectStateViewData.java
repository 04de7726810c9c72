/*
 * Basic view data, a color and a reliability flag, extended with a time range for a timeline; the
 * start is required, while the end may be null for a range with no end.
 */
package de.selsavel.server.data.state;

import java.time.OffsetDateTime;
import java.util.Objects;

public class TimelineDiagnosisObjectStateViewData extends BasicDiagnosisObjectStateViewData {

    private final OffsetDateTime startTime;
    private final OffsetDateTime endTime;

    /**
     * Copies color and reliability from existing view data; a null viewData throws
     * NullPointerException at the first getter call.
     */
    public TimelineDiagnosisObjectStateViewData(BasicDiagnosisObjectStateViewData viewData, OffsetDateTime startTime,
                                                OffsetDateTime endTime) {
        this(viewData.getColor(), viewData.isReliable(), startTime, endTime);
    }

    public TimelineDiagnosisObjectStateViewData(String color, boolean isReliable, OffsetDateTime startTime, OffsetDateTime endTime) {
        super(color, isReliable);
        Objects.requireNonNull(startTime);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Same as the four-argument constructor with a null end time.
     */
    public TimelineDiagnosisObjectStateViewData(String color, boolean isReliable, OffsetDateTime startTime) {
        super(color, isReliable);
        Objects.requireNonNull(startTime);
        this.startTime = startTime;
        this.endTime = null;
    }

    public OffsetDateTime getStartTime() {
        return startTime;
    }

    public OffsetDateTime getEndTime() {
        return endTime;
    }
}
