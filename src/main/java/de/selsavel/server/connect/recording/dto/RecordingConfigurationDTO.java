/*
 * Carries one recording configuration between the schedule service and its callers: the asset to
 * record, an optional recording duration, a start time and optional repetition settings. A null id
 * marks a configuration not yet stored, and the service fills it in after saving. The constructors
 * enforce required fields, while the setters accept any value.
 */
package de.selsavel.server.connect.recording.dto;

import de.selsavel.server.types.EventCycleUnit;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

public class RecordingConfigurationDTO {

	/**
	 * Stays null until setId is called; the service treats a non-null id as an update of an
	 * existing entity.
	 */
	private Long id;
	private Long recordingAssetId = null;
	/**
	 * May be null and is exposed only as an Optional; the service rejects an empty one when
	 * converting to an entity.
	 */
	private Duration recordingDuration = null;
	private OffsetDateTime startTime;
	private EventCycleUnit cycleDurationUnit;
	private int cycleDuration;
	private boolean cycleActive = false;

	/**
	 * One-time recording: delegates with unit SECOND, cycle value 0 and the cycle inactive.
	 */
	public RecordingConfigurationDTO(Long recordingAssetId, Duration recordingDuration, OffsetDateTime startTime) {
		this(recordingAssetId, recordingDuration, startTime, EventCycleUnit.SECOND, 0, false);
	}

	/**
	 * Start time, cycle unit and asset id must be non-null or a NullPointerException is thrown;
	 * the duration may be null.
	 */
	public RecordingConfigurationDTO(Long recordingAssetId, Duration recordingDuration, OffsetDateTime startTime,
			EventCycleUnit cycleDurationUnit, int cycleDuration, boolean cycleActive) {
		super();
		Objects.requireNonNull(startTime);
		Objects.requireNonNull(cycleDurationUnit);
		Objects.requireNonNull(recordingAssetId);
		this.recordingAssetId = recordingAssetId;
		this.recordingDuration = recordingDuration;
		this.startTime = startTime;
		this.cycleDurationUnit = cycleDurationUnit;
		this.cycleDuration = cycleDuration;
		this.cycleActive = cycleActive;
	}

	public Optional<Duration> getRecordingDuration() {
		return Optional.ofNullable(recordingDuration);
	}

	public void setRecordingDuration(Duration recordingDuration) {
		this.recordingDuration = recordingDuration;
	}

	public OffsetDateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(OffsetDateTime startTime) {
		this.startTime = startTime;
	}

	public EventCycleUnit getCycleDurationUnit() {
		return cycleDurationUnit;
	}

	public void setCycleDurationUnit(EventCycleUnit cycleDurationUnit) {
		this.cycleDurationUnit = cycleDurationUnit;
	}

	public int getCycleDuration() {
		return cycleDuration;
	}

	public void setCycleDuration(int cycleDurationValue) {
		this.cycleDuration = cycleDurationValue;
	}

	public boolean isCycleActive() {
		return cycleActive;
	}

	public void setCycleActive(boolean cycleActive) {
		this.cycleActive = cycleActive;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRecordingAssetId() {
		return recordingAssetId;
	}

	public void setRecordingAssetId(Long assetId) {
		this.recordingAssetId = assetId;
	}

}
