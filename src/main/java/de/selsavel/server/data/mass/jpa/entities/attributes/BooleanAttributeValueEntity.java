/*
 * Stores a boolean attribute value as a short column, 1 for true and 0 for false. getValue treats
 * any nonzero stored value as true, so a row holding 2 reads back as true.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import javax.persistence.Entity;

@Entity
public class BooleanAttributeValueEntity extends AbstractAttributeValueEntity {

    private short value;

    public BooleanAttributeValueEntity(AttributeEntity attribute, boolean value) {
	super(attribute);
	this.value = (short) (value ? 1 : 0);
    }

    @SuppressWarnings("unused")
    public BooleanAttributeValueEntity() {
	super();
    }

    @Override
    public Boolean getValue() {
	return value != 0;
    }
}
