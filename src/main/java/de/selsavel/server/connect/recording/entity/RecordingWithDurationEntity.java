/*
 * Persistent recording configuration that adds a recording length and the asset to record to the
 * base recording configuration entity. The one-time constructor leaves the cycle inactive, the
 * cyclic one validates and activates it, and both stamp the last update with the current UTC time.
 * The duration is held as a long count of nanoseconds and converted to a Duration at each access.
 */
package de.selsavel.server.connect.recording.entity;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingConfigurationEntity;
import de.selsavel.server.types.EventCycleUnit;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import javax.persistence.Entity;

@Entity
public class RecordingWithDurationEntity extends RecordingConfigurationEntity {

	/**
	 * Nanoseconds: for example, Duration.ofMinutes(5) is stored as 300000000000. Duration.toNanos
	 * throws ArithmeticException for lengths beyond the long range, about 292 years.
	 */
	private long recordingDuration = 0;
	private AssetEntity recordingAsset;

	/**
	 * No-argument constructor needed by JPA to instantiate loaded rows.
	 */
	public RecordingWithDurationEntity() {
		super();
	}

	/**
	 * Rejects a cycle value below 1 with IllegalArgumentException before any field is set.
	 */
	public RecordingWithDurationEntity(AssetEntity recordingAsset, Duration recordingDuration, OffsetDateTime startTime,
			EventCycleUnit cycleUnit, int cycleValue) {
		super();
		Objects.requireNonNull(recordingAsset);
		Objects.requireNonNull(recordingDuration);
		Objects.requireNonNull(startTime);
		Objects.requireNonNull(cycleUnit);
		if (cycleValue < 1) {
			throw new IllegalArgumentException("Cycle duration must be greater than 0");
		}
		this.recordingAsset = recordingAsset;
		this.recordingDuration = recordingDuration.toNanos();
		this.setCycle(cycleValue, cycleUnit);
		this.setCycleActive(true);
		this.setStartTime(startTime);
		this.setLastUpdate(OffsetDateTime.now(ZoneOffset.UTC));
	}

	public RecordingWithDurationEntity(AssetEntity recordingAsset, Duration recordingDuration, OffsetDateTime startTime) {
		super();
		Objects.requireNonNull(recordingAsset);
		Objects.requireNonNull(recordingDuration);
		Objects.requireNonNull(startTime);
		this.recordingAsset = recordingAsset;
		this.setRecordingDuration(recordingDuration);
		this.setCycleActive(false);
		this.setStartTime(startTime);
		this.setLastUpdate(OffsetDateTime.now(ZoneOffset.UTC));
	}

	public Duration getRecordingDuration() {
		return Duration.ofNanos(recordingDuration);
	}

	public void setRecordingDuration(Duration recordingDuration) {
		this.recordingDuration = recordingDuration.toNanos();
	}

	public AssetEntity getRecordingAsset() {
		return recordingAsset;
	}

	public void setRecordingAsset(AssetEntity recordingAsset) {
		this.recordingAsset = recordingAsset;
	}
}
