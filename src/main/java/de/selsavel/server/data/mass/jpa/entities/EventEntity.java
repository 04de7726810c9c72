package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.tools.Common;
import de.selsavel.server.types.EventCycleUnit;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EventEntities are used to store time-related events that stand with a specific context, e.g. an
 * asset, a (meta)tag,... There are two modes:
 *
 * <ol>
 * <li>Non-recurring events: these events include a starttime and the date/time stamp of the event
 * </li>
 * <li>Recurring events: these events include a cycle information (i.e. every week) and an cycle
 * active field (i.e. the event will occur or not). A recurring event may also retrieve the next
 * cycle date (date/time stamp of the next occurance)
 * </ol>
 *
 */
@Entity
public class EventEntity extends AbstractEntity {

  private static final Logger logger = LoggerFactory.getLogger(EventEntity.class);

  /**
   * Timestamp (UTC)
   */
  private OffsetDateTime startTime;

  /**
   * Defines which cycle time the object has
   */
  private int cycleValue;

  /**
   * defines, whether the cycle will be active
   */
  private boolean cycleActive = false;

  /**
   * unit, which time span will be used to define the recurrence of the action.
   */
  @Enumerated(EnumType.STRING)
  private EventCycleUnit cycleUnit;

  public EventEntity(OffsetDateTime startTime) {
    this.startTime = startTime;
  }

  public EventEntity() {}

  /**
   * Defines if the cycle will be active. If the cycle is active, an available cycle unit will be
   * used to calculate the next point in time
   */
  public boolean isCycleActive() {
    return cycleActive;
  }

  public EventEntity setCycleActive(boolean cycleActive) {
    this.cycleActive = cycleActive;
    return this;
  }

  /**
   * Returns the timestamp as {@link OffsetDateTime} object
   */
  public OffsetDateTime getStartTime() {
    return startTime;
  }

  public int getCycleValue() {
    return cycleValue;
  }

  public EventEntity setStartTime(OffsetDateTime startTime) {
    Objects.requireNonNull(startTime);
    // Only a UTC offset is accepted. The same instant given with another offset is rejected, not
    // converted.
    if (!startTime.getOffset().equals(ZoneOffset.UTC)) {
      throw new IllegalArgumentException(
          String.format("Always pass in dates as UTC! %s has zoneOffset %s", startTime,
              startTime.getOffset()));
    }
    this.startTime = startTime;
    logger.info("Timestamp: {}", startTime);
    return this;
  }

  public EventEntity setCycle(int cycleValue, EventCycleUnit cycleUnit) {
    this.cycleValue = cycleValue;
    this.cycleUnit = cycleUnit;
    return this;
  }

  public EventCycleUnit getCycleUnit() {
    return cycleUnit;
  }

  /**
   * Calculates the next cycle date, which is the next occurance of the specific event
   *
   * @return the date/time stamp of the next occurance
   */
  public Optional<OffsetDateTime> getNextCycleDate() {
    // All three conditions are needed: no unit, a value below 1, or an inactive cycle yields
    // empty. A value of 0 would never advance the loop.
    if (cycleUnit != null && cycleValue >= 1 && this.isCycleActive()) {
      // A null start time with an active cycle fails on isBefore below.
      OffsetDateTime cycleDate = this.getStartTime();
      OffsetDateTime currentDate = Common.utcNow();
      // A start time still in the future is itself the next occurrence.
      if (currentDate.isBefore(cycleDate)) {
        return Optional.ofNullable(cycleDate);
      }

      // Steps forward from the start time by whole cycles until the result lies after now.
      // Example: a start at 10:00, 3-hour cycles and now at 15:30 gives 13:00, then 16:00.
      boolean calcCycleDate = true;

      while (calcCycleDate) {

        switch (cycleUnit) {
          case HOUR:
            cycleDate = cycleDate.plusHours(cycleValue);
            break;
          case DAY:
            cycleDate = cycleDate.plusDays(cycleValue);
            break;
          case WEEK:
            cycleDate = cycleDate.plusWeeks(cycleValue);
            break;
          case MONTH:
            cycleDate = cycleDate.plusMonths(cycleValue);
            break;
          case YEAR:
            cycleDate = cycleDate.plusYears(cycleValue);
            break;
          // An unit not listed here leaves the date unchanged, so the loop would never end.
          default:
            break;
        }

        if (currentDate.isBefore(cycleDate)) {
          calcCycleDate = false;
        }
      }
      logger.info("Next Cycle Date: {}", cycleDate);
      return Optional.ofNullable(cycleDate);
    }
    return Optional.empty();
  }
}
