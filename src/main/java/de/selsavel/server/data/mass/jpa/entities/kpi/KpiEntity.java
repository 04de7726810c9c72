/*
 * Describes a KPI within a customer project by a key, a unit, an optional name and description,
 * and a monitoring type that defaults to NONE. Key and project are indexed together. setName,
 * setDescription and setType return this, so they can be chained after construction; setKey
 * returns nothing. Equality covers every field plus the inherited equality.
 */
package de.selsavel.server.data.mass.jpa.entities.kpi;

import de.selsavel.server.data.mass.MonitoringType;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.type.PropertyUnit;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(indexes = @Index(columnList = "key, project_id"))
public class KpiEntity extends AbstractEntity {

    private CustomerProject project;

    private String key;

    private PropertyUnit unit;

    private String name;
    private String description;

    /**
     * Stored by enum name, so renaming a constant breaks existing rows. Instances built through
     * either constructor start as NONE.
     */
    @Enumerated(EnumType.STRING)
    private MonitoringType monitoringType = MonitoringType.NONE;

    @Override
    public String toString() {
	return "KpiEntity [key=" + key + ", dimension=" + unit + "]";
    }

    /**
     * Key and project are required; the unit may be null.
     */
    public KpiEntity(CustomerProject project, String key, PropertyUnit unit) {
	Objects.requireNonNull(key);
	Objects.requireNonNull(project);
	this.project = project;
	this.key = key;
	this.unit = unit;
    }

    @SuppressWarnings("unused")
    public KpiEntity() {
	super();
    }

    public String getKey() {
	return key;
    }

    public PropertyUnit getUnit() {
	return unit;
    }

    public CustomerProject getProject() {
	return project;
    }

    public KpiEntity setName(String name) {
	this.name = name;
	return this;
    }

    public KpiEntity setDescription(String description) {
	this.description = description;
	return this;
    }

    public String getName() {
	return name;
    }

    public String getDescription() {
	return description;
    }

    public MonitoringType getMonitoringType() {
	return monitoringType;
    }

    /**
     * Accepts null, which replaces the NONE default.
     */
    public KpiEntity setType(MonitoringType type) {
	monitoringType = type;
	return this;
    }

    @Override
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
	}
	if (o == null || getClass() != o.getClass()) {
	    return false;
	}
	if (!super.equals(o)) {
	    return false;
	}
	KpiEntity kpiEntity = (KpiEntity) o;
	// The enums unit and monitoringType are compared with ==, and the other fields with
	// Objects.equals, so null names and descriptions compare fine. Every setter changes equals and
	// hashCode, so do not modify a KpiEntity while it is a key in a hash map or an element of a
	// hash set.
	return Objects.equals(project, kpiEntity.project) && Objects.equals(key, kpiEntity.key)
		&& unit == kpiEntity.unit && Objects.equals(name, kpiEntity.name)
		&& Objects.equals(description, kpiEntity.description) && monitoringType == kpiEntity.monitoringType;
    }

    @Override
    public int hashCode() {
	return Objects.hash(super.hashCode(), project, key, unit, name, description, monitoringType);
    }

    public void setKey(String key) {
        this.key = key;
    }
}
