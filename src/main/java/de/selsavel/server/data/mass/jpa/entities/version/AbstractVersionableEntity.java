/*
 * Base for persisted entities that carry a version start timestamp on top of the fields inherited
 * from AbstractEntity; equality and hashing extend the parent's with that timestamp.
 */
package de.selsavel.server.data.mass.jpa.entities.version;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@MappedSuperclass
@Table(uniqueConstraints=@UniqueConstraint(columnNames={"version", "versionStartDate"}))
public abstract class AbstractVersionableEntity<T extends AbstractVersionableEntity<T>> extends AbstractEntity {

    // Moment from which this version applies; set by the second constructor or the setter, and
    // left null by the no-argument constructor.
    private OffsetDateTime versionStartDate;

    public AbstractVersionableEntity() {
        super();
    }

    public AbstractVersionableEntity(final OffsetDateTime versionStartDate) {
        super();
        // Rejects a null start with a NullPointerException before the field is assigned.
        Objects.requireNonNull(versionStartDate);
        this.versionStartDate = versionStartDate;
    }

    /**
     * @return the versionStartDate
     */
    public OffsetDateTime getVersionStartDate() {
        return versionStartDate;
    }

    /**
     * @param versionStartDate the versionStartDate to set
     */
    public void setVersionStartDate(OffsetDateTime versionStartDate) {
        this.versionStartDate = versionStartDate;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Exact class comparison, so two different subclasses are never equal even with identical
        // fields.
        if (o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;
        AbstractVersionableEntity<?> that = (AbstractVersionableEntity<?>) o;
        return versionStartDate.equals(that.versionStartDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), versionStartDate);
    }

}
