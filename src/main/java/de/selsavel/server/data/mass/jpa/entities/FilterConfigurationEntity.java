package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.data.filter.FilterCriteria;

import java.util.Collections;
import java.util.Set;

import javax.persistence.Entity;

/**
 * {@link FilterConfigurationEntity} class that holds a set of filter criteria for a (dash)board.
 */
@Entity
public class FilterConfigurationEntity extends AbstractEntity {

  private Set<FilterCriteria> criteriaSet;

  public FilterConfigurationEntity() {}

  /**
   * The set is stored by reference, so later changes by the caller show through.
   */
  public FilterConfigurationEntity(final Set<FilterCriteria> criteriaSet) {
    this.criteriaSet = criteriaSet;
  }

  public void setCriteriaSet(final Set<FilterCriteria> criteriaSet) {
    this.criteriaSet = criteriaSet;
  }

  /**
   * Returns the criteriaSet of the {@link de.selsavel.server.data.filter.FilterCriteria} for the
   * filter configuration entity.
   *
   * @return an unmodifiable Set that contains the criteria of the filter configuration
   */
  public Set<FilterCriteria> getCriteriaSet() {
    // Throws NullPointerException when no set has been assigned, as after the no-argument
    // constructor.
    return Collections.unmodifiableSet(criteriaSet);
  }

  @Override
  public String toString() {
    return "FilterConfigurationEntity [criteriaSet=" + criteriaSet + "]";
  }
}
