/*
 * Base for KPI aggregate value sets over a time window, stored in a single table where the
 * set_type column tells subclasses apart. Each row ties a KPI-to-asset assignment and a
 * configuration set to a start and an end time. The unique constraint allows only one set per
 * configuration set, window and assignment. toDTO carries only these shared fields, passing the
 * assignment and configuration set by id.
 */
package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.dtos.AbstractAggregateDTO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Inheritance
@DiscriminatorColumn(name = "set_type")
@Table(uniqueConstraints = {
    @UniqueConstraint(columnNames = { "configSet_id", "startDateTime", "endDateTime", "assignment_id" })
}, indexes = { @Index(name = "idx_configSetId_assignmentId", columnList = "configSet_id, assignment_id") })
public class AbstractAggregateKpiValueSet extends AbstractEntity {

  // Mandatory on both the JPA and the column level, so a set cannot be saved without an
  // assignment.
  @ManyToOne(optional = false)
  @JoinColumn(nullable = false)
  protected KpiToAssetAssignmentEntity assignment;

  protected OffsetDateTime startDateTime;

  protected OffsetDateTime endDateTime;

  // Not updatable, so changing configSet after the insert has no effect on the stored row.
  @ManyToOne(optional = false)
  @JoinColumn(nullable = false, updatable = false)
  protected ConfigurationSet configSet;


  @SuppressWarnings("unused") // hibernate
  public AbstractAggregateKpiValueSet() {
  }

  // All four arguments must be non-null. The constructor does not check whether the start lies
  // before the end.
  public AbstractAggregateKpiValueSet(KpiToAssetAssignmentEntity assignment, ConfigurationSet configSet,
                              OffsetDateTime startDateTime, OffsetDateTime endDateTime) {
    Objects.requireNonNull(assignment);
    Objects.requireNonNull(startDateTime);
    Objects.requireNonNull(endDateTime);
    Objects.requireNonNull(configSet);

    this.assignment = assignment;
    this.startDateTime = startDateTime;
    this.endDateTime = endDateTime;
    this.configSet = configSet;
  }

  public KpiToAssetAssignmentEntity getKpiToAssetAssignment() {
    return assignment;
  }

  public OffsetDateTime getStartDateTime() {
    return startDateTime;
  }

  public OffsetDateTime getEndDateTime() {
    return endDateTime;
  }

  public ConfigurationSet getConfigSet() {
    return configSet;
  }

  @Override
  public String toString() {
    return "AbstractAggregateKpiValueSet{" +
      "assignment=" + assignment +
      ", startDateTime=" + startDateTime +
      ", endDateTime=" + endDateTime +
      ", configSet=" + configSet +
      '}';
  }

    @Override
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
	}
	if (o == null || getClass() != o.getClass()) {
	    return false;
	}
	// Both the inherited equality and all four fields must match. Because subclass instances
	// differ by getClass, they never equal a base instance.
	if (!super.equals(o)) {
	    return false;
	}
	AbstractAggregateKpiValueSet that = (AbstractAggregateKpiValueSet) o;
	return assignment.equals(that.assignment) && startDateTime.equals(that.startDateTime)
		&& endDateTime.equals(that.endDateTime) && configSet.equals(that.configSet);
    }

    @Override
    public int hashCode() {
	// Combines the inherited hash with the same four fields that equals compares, which keeps the
	// two consistent.
	return Objects.hash(super.hashCode(), assignment, startDateTime, endDateTime, configSet);
    }

    /**
     * Only handle properties which are part of all sub classes
     */
    public AbstractAggregateDTO toDTO() {
        // The assignment and the configuration set are passed by id, so the DTO holds no entity
        // references.
        return new AbstractAggregateDTO(
            assignment.getId(),
            configSet.getId(),
            startDateTime,
            endDateTime
        );
    }
}
