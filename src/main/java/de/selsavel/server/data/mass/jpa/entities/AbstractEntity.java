/*
 * Common JPA base for entities: a Long id drawn from one table-backed counter shared by every
 * subclass, and a creation timestamp set just before the first insert. equals and hashCode compare
 * both id and timestamp, so two unsaved entities of the same class with null id and null timestamp
 * are equal. equalsIgnoreState compares only the ids of persisted entities of the same class.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.tools.Common;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.TableGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ids come from the ENTITY_SEQ row of table SEQUENCE_ENTITY. Because every subclass uses this one
 * counter, ids are unique across entity classes. With allocationSize 500 the provider reserves 500
 * ids per table access, so the ids it hands out can have gaps.
 */
@MappedSuperclass
@TableGenerator(name = "entityseq", table = "SEQUENCE_ENTITY", pkColumnName = "SEQ_NAME", valueColumnName = "SEQ_COUNT", pkColumnValue = "ENTITY_SEQ", initialValue = 1, allocationSize = 500)
public abstract class AbstractEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "entityseq")
	protected Long id;

	@Column(length = 6)
	private OffsetDateTime creationDateTime;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((creationDateTime == null) ? 0 : creationDateTime.hashCode());
		// Folds the 64-bit id into an int by XOR of its high and low halves, the same way
		// Long.hashCode does.
		result = prime * result + ((id == null) ? 0 : (int) (id ^ (id >>> 32)));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractEntity other = (AbstractEntity) obj;
		if (creationDateTime == null) {
			if (other.creationDateTime != null) {
				return false;
			}
		} else if (!creationDateTime.equals(other.creationDateTime)) {
			return false;
		}
		// Objects.equals treats two null ids as equal and a null id and a set id as different.
		if (!Objects.equals(id, other.id))
			return false;
		return true;
	}

	private static final Logger logger = LoggerFactory.getLogger(AbstractEntity.class);

	public AbstractEntity() {
		super();
	}

	public OffsetDateTime getCreationDateTime() {
		return creationDateTime;
	}

	/**
	 * JPA calls this once before the entity is inserted, stamping the UTC time returned by
	 * Common.utcNow.
	 */
	@PrePersist
	void createdAt() {
		this.creationDateTime = Common.utcNow();
	}

	/**
	 * Returns 0 for an unsaved entity, so 0 can't be told apart from a missing id; isPersistent is
	 * the check for that.
	 */
	public long getId() {
		return id != null ? id : 0l;
	}

	/**
	 * Writes the id directly and logs a warning on every call.
	 */
	public void forceId(long id) {
		logger.warn("forceing an id is usually discouraged!");
		this.id = id;
	}

	/**
	 * Needs a strictly positive id, so a forced id of 0 or below counts as not persistent.
	 */
	public boolean isPersistent() {
		return id != null && id > 0;
	}

	/**
	 * compared to the default {@link #equals(Object)} method, this
	 * implementation compares two objects of the same class based on their ids
	 * (according to {@link #getId()}). If either object is not
	 * {@link #isPersistent} (=no id has been set yet) this implementation
	 * returns false.
	 */

	public boolean equalsIgnoreState(AbstractEntity other) {
		if (other == null) {
			return false;
		}
		if (!getClass().equals(other.getClass())) {
			return false;
		}

		// Two unsaved entities are never equal here, even when other is this same instance,
		// because both must have positive ids.
		if (this.isPersistent() && other.isPersistent()) {
			return getId() == other.getId();
		} else {
			return false;
		}
	}

}
