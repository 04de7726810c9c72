/*
 * Common base of the typed attribute values: each subclass stores one value in its own field and
 * exposes it through getValue, while this class holds the owning attribute. As a mapped
 * superclass, its attribute column goes into each subclass table.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.util.Objects;

import javax.persistence.Index;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;

@MappedSuperclass
@Table(indexes = { @Index(columnList = "attribute_id") })
public abstract class AbstractAttributeValueEntity extends AbstractEntity {

    @Override
    public String toString() {
	// Calls getValue, so for an entity-valued subclass whose value is not loaded this throws.
	return "AbstractAttributeValueEntity [attribute=" + attribute + ", getValue()=" + getValue() + "]";
    }

    private AttributeEntity attribute;

    public abstract <T> T getValue();

    public AbstractAttributeValueEntity() {

    }

    public AbstractAttributeValueEntity(AttributeEntity attribute) {
	Objects.requireNonNull(attribute);
	this.attribute = attribute;
    }

    public AttributeEntity getAttribute() {
	return attribute;
    }

}
