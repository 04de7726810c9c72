/*
 * Stores a long attribute value in a primitive column, so it can never be null, and getValue
 * returns it boxed as a Long.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import javax.persistence.Entity;

@Entity
public class LongAttributeValueEntity extends AbstractAttributeValueEntity {

    private long value;

    public LongAttributeValueEntity(AttributeEntity attribute, long value) {
	super(attribute);
	this.value = value;
    }

    @SuppressWarnings("unused")
    public LongAttributeValueEntity() {
	super();
    }

    @Override
    public Long getValue() {
	return value;
    }

}
