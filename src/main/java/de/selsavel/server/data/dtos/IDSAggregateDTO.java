package de.selsavel.server.data.dtos;

import java.time.OffsetDateTime;

/**
 * Detached copy of an IDS aggregate value set: the shared interval data plus the minimum, maximum
 * and mean value and the warning and error counters.
 */
public class IDSAggregateDTO extends AbstractAggregateDTO {

	/**
	 * Changing this breaks deserializing copies serialized with the current value.
	 */
	private static final long serialVersionUID = 4462313349367016651L;

	private final double minValue;
	private final double maxValue;
	private final double meanValue;
	private final int counterWarn;
	private final int counterError;

	public IDSAggregateDTO(Long assignmentId, Long configSetId, OffsetDateTime startDateTime,
			OffsetDateTime endDateTime, double minValue, double maxValue, double meanValue, int counterWarn,
			int counterError, long durationWarn, long durationError) {
		super(assignmentId, configSetId, startDateTime, endDateTime);
		// Min, max and mean are kept as given; nothing checks that min <= mean <= max.
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.meanValue = meanValue;
		this.counterWarn = counterWarn;
		this.counterError = counterError;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getMeanValue() {
		return meanValue;
	}

	public int getCounterWarn() {
		return counterWarn;
	}

	public int getCounterError() {
		return counterError;
	}
}
