/*
 * Lookup contract for attributes: it lists the registered attributes, streams an entity's stored
 * attribute values, reads one attribute's value for an entity as an Optional of the requested
 * class, and translates an attribute's name. AttributeRegistryBuilder holds the active
 * implementation.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;

import java.util.Optional;
import java.util.stream.Stream;

public interface AttributeRegistry {

  public String getAttributeNameTranslation(AttributeEntity attribute);

  public <I extends AbstractEntity> Stream<AbstractAttributeValueEntity> streamValues(I entity);

  public Stream<RegisteredAttribute> streamAttributes();

  public <V, I extends AbstractEntity> Optional<V> getAttributeValue(RegisteredAttribute key, I entity, Class<V> valueClazz);

}
