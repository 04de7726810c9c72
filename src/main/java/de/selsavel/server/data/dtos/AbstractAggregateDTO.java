package de.selsavel.server.data.dtos;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * Detached copy of the part every aggregated KPI value set shares: the KPI assignment and the
 * aggregated interval. Fillers for gaps between stored sets use it
 * without values.
 */
public class AbstractAggregateDTO implements Serializable {

	/**
	 * Changing this makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = -1817373409442232436L;

	private final Long assignmentId;

	private final OffsetDateTime startDateTime;

	private final OffsetDateTime endDateTime;

	public AbstractAggregateDTO(Long assignmentId, Long configSetId, OffsetDateTime startDateTime,
			OffsetDateTime endDateTime) {
		// Values are stored as given; nulls are allowed and start is not checked against end.
		this.assignmentId = assignmentId;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
	}

	public Long getAssignmentId() {
		return assignmentId;
	}

	public OffsetDateTime getStartDateTime() {
		return startDateTime;
	}

	public OffsetDateTime getEndDateTime() {
		return endDateTime;
	}
}
