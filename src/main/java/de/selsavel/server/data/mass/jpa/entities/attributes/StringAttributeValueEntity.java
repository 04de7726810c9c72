/*
 * Stores a string attribute value as a large object column, so long texts are not bound by a
 * normal string column length. getValue returns the stored text, which may be null.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class StringAttributeValueEntity extends AbstractAttributeValueEntity {

    @Lob
    private String value;

    public StringAttributeValueEntity(AttributeEntity attribute, String value) {
	super(attribute);
	this.value = value;
    }

    @SuppressWarnings("unused")
    public StringAttributeValueEntity() {
	super();
    }

    @Override
    public String getValue() {
	return value;
    }

}
