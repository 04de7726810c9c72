package de.selsavel.server.data.dtos;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Detached copy of the part every aggregated KPI value set shares: the KPI assignment, the
 * configuration set and the aggregated interval. Fillers for gaps between stored sets use it
 * without values.
 */
public class AbstractAggregateDTO implements Serializable {

	private static final long serialVersionUID = -1817373409442232436L;

	private final Long assignmentId;

	private final Long configSetId;

	private final OffsetDateTime startDateTime;

	private final OffsetDateTime endDateTime;

	public AbstractAggregateDTO(Long assignmentId, Long configSetId, OffsetDateTime startDateTime,
			OffsetDateTime endDateTime) {
		this.assignmentId = assignmentId;
		this.configSetId = configSetId;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
	}

	public Long getAssignmentId() {
		return assignmentId;
	}

	public Long getConfigSetId() {
		return configSetId;
	}

	public OffsetDateTime getStartDateTime() {
		return startDateTime;
	}

	public OffsetDateTime getEndDateTime() {
		return endDateTime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final AbstractAggregateDTO other = (AbstractAggregateDTO) obj;
		return Objects.equals(assignmentId, other.assignmentId) && Objects.equals(configSetId, other.configSetId)
				&& Objects.equals(startDateTime, other.startDateTime) && Objects.equals(endDateTime, other.endDateTime);
	}

	@Override
	public int hashCode() {
		return Objects.hash(assignmentId, configSetId, startDateTime, endDateTime);
	}

	@Override
	public String toString() {
		return "AbstractAggregateDTO [assignmentId=" + assignmentId + ", configSetId=" + configSetId
				+ ", startDateTime=" + startDateTime + ", endDateTime=" + endDateTime + "]";
	}
}
