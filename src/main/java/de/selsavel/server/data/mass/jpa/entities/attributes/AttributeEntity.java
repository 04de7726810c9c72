/*
 * Defines an attribute by a url and the Java type of its values, scoped to a realm; the unique
 * constraint allows each url once per realm. Value entities reference it, and assertions read its
 * data type to pick a storage class. The constructor does not null-check any argument.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractRealmEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "url", "realm_id" }) })
public class AttributeEntity extends AbstractRealmEntity {

    @Override
    public String toString() {
	return "AttributeEntity [url=" + url + "]";
    }

    private String url;
    private Class<?> dataType;

    public AttributeEntity(String url, Class<?> dataType, CustomerManager realm) {
	super(realm);
	this.url = url;
	this.dataType = dataType;
    }

    @SuppressWarnings("unused")
    public AttributeEntity() {
	super();
    }

    public String getUrl() {
	return url;
    }

    public Class<?> getDataType() {
	return dataType;
    }

}
