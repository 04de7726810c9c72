/*
 * Lets an attribute value point to another entity. Only the target's id and class are stored;
 * prePersist fills them from the transient value field, so the target must be persistent first. On
 * a loaded instance, value is null until a caller resolves valueId and valueClass and calls
 * setValue. Until then, getValue logs an error and throws.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import javax.persistence.Entity;
import javax.persistence.PrePersist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
public class EntityAttributeValueEntity<T extends AbstractEntity> extends AbstractAttributeValueEntity {
    private static final Logger logger = LoggerFactory.getLogger(EntityAttributeValueEntity.class);

    /**
     * this value must be set, when this class is <b>not</b> retrieved from the EntityManager!
     */
    private transient T value;

    /**
     * Zero until prePersist has run; afterwards, it identifies the target together with
     * valueClass.
     */
    private long valueId;
    private Class<? extends AbstractEntity> valueClass;

    public EntityAttributeValueEntity(AttributeEntity attribute, T value) {
	super(attribute);
	this.value = value;
    }

    @SuppressWarnings("unused")
    public EntityAttributeValueEntity() {
	super();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getValue() {
	if (value == null) {
	    logger.error(
		    "no value present for id {}, valueId={}, valueClass={}\n\tmost likely the object was not properly loaded from the backend!",
		    id, valueId, valueClass);
	    throw new IllegalStateException(
		    "no value present for - most likely the object was not properly loaded from the backend!");
	}
	return value;
    }

    @PrePersist
    void prePersist() {
	// append entity informations
	if (value != null && value.isPersistent()) {
	    // The runtime class of the target is stored so that it can be found again from valueClass
	    // and valueId.
	    this.valueClass = (Class<? extends AbstractEntity>) value.getClass();
	    this.valueId = value.getId();
	} else {
	    // Also thrown when value is null, not only when the target is unsaved.
	    throw new IllegalStateException("the value entity must be persisted before!");
	}
    }

    public Class<? extends AbstractEntity> getValueClass() {
	return valueClass;
    }

    public long getValueId() {
	return valueId;
    }

    /**
     * Must be called on instances loaded from the database before getValue is used.
     */
    public void setValue(T value) {
	this.value = value;
    }
}
