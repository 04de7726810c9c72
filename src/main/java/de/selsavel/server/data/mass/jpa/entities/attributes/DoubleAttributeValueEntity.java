/*
 * Stores a double attribute value in a primitive column, so it can never be null, and getValue
 * returns it boxed as a Double.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import javax.persistence.Entity;

@Entity
public class DoubleAttributeValueEntity extends AbstractAttributeValueEntity {

    private double value;

    public DoubleAttributeValueEntity(AttributeEntity attribute, double value) {
	super(attribute);
	this.value = value;
    }

    @SuppressWarnings("unused")
    public DoubleAttributeValueEntity() {
	super();
    }

    @Override
    public Double getValue() {
	return value;
    }

}
