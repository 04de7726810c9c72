package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.types.EventCycleUnit;

import java.time.OffsetDateTime;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * When measurements are taken: a start time and, for recurring measurements, a cycle (e.g. every
 * 15 minutes) that is active or not, plus the time of the last change. Stored as the value of the
 * measurement event attribute of a characteristic; subclasses (such as recordings with a duration)
 * share its table.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class RecordingConfigurationEntity extends AbstractEntity {

	/**
	 * Start of the first measurement, normally in UTC.
	 */
	private OffsetDateTime startTime;

	/**
	 * The setters do not touch this field; callers set it themselves.
	 */
	private OffsetDateTime lastUpdate;

	/**
	 * With SINGLE_TABLE inheritance, the columns of subclasses are in this table and stay empty
	 * for rows of other types.
	 */
	private int cycleValue;

	@Enumerated(EnumType.STRING)
	private EventCycleUnit cycleUnit;

	/**
	 * By default cycleValue is 0, cycleUnit null and the cycle inactive until
	 * setCycleActive(true).
	 */
	private boolean cycleActive = false;

	public RecordingConfigurationEntity() {
		super();
	}

	public OffsetDateTime getStartTime() {
		return startTime;
	}

	/**
	 * The setters return this, e.g. new
	 * RecordingConfigurationEntity().setStartTime(t).setCycle(15,
	 * EventCycleUnit.MINUTE).setCycleActive(true).
	 */
	public RecordingConfigurationEntity setStartTime(OffsetDateTime startTime) {
		this.startTime = startTime;
		return this;
	}

	/**
	 * @return the time of the last change, or null if never set
	 */
	public OffsetDateTime getLastUpdate() {
		return lastUpdate;
	}

	public RecordingConfigurationEntity setLastUpdate(OffsetDateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
		return this;
	}

	public int getCycleValue() {
		return cycleValue;
	}

	public EventCycleUnit getCycleUnit() {
		return cycleUnit;
	}

	/**
	 * E.g. {@code setCycle(15, EventCycleUnit.MINUTE)} for every 15 minutes.
	 */
	public RecordingConfigurationEntity setCycle(int cycleValue, EventCycleUnit cycleUnit) {
		// Value and unit are set together so they always describe one cycle; nothing checks for a
		// positive value or a null unit.
		this.cycleValue = cycleValue;
		this.cycleUnit = cycleUnit;
		return this;
	}

	public boolean isCycleActive() {
		return cycleActive;
	}

	public RecordingConfigurationEntity setCycleActive(boolean cycleActive) {
		this.cycleActive = cycleActive;
		return this;
	}

}
