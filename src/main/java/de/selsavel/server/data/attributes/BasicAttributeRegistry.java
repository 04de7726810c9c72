/*
 * Minimal AttributeRegistry whose only working method lists the CoreAttribute constants.
 * Translation, value streaming and value lookup all throw UnsupportedOperationException, so
 * callers of this registry may use only streamAttributes.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * 
 * Attribute registry that only exposes the predefined core attributes.
 * 
 *
 */
public class BasicAttributeRegistry implements AttributeRegistry {

  /**
   * Builds a new stream from values() on each call, so every call can be consumed once and yields
   * the constants in declaration order.
   */
  @Override
  public Stream<RegisteredAttribute> streamAttributes() {
    return Stream.of(Attributes.CoreAttribute.values());
  }

  /**
   * Throws for every input, including null.
   */
  @Override
  public String getAttributeNameTranslation(final AttributeEntity attribute) {
    throw new UnsupportedOperationException();

  }

  @Override
  public <I extends AbstractEntity> Stream<AbstractAttributeValueEntity> streamValues(final I entity) {

    throw new UnsupportedOperationException();
  }

  @Override
  public <V, I extends AbstractEntity> Optional<V> getAttributeValue(final RegisteredAttribute key, final I entity,
                                                                     final Class<V> valueClazz) {
    throw new UnsupportedOperationException();
  }



}
