/*
 * Keeps one process-wide AttributeRegistry in a static field, which get returns and which is null
 * until one of the init methods sets it.
 */
package de.selsavel.server.data.attributes;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Used to load attributes from an application into application context. This is done by using an attribute registry.
 * 
 *
 */
public class AttributeRegistryBuilder {

  private static AttributeRegistry instance;

  private static final Logger logger = LoggerFactory.getLogger(AttributeRegistryBuilder.class);

  public static AttributeRegistry get() {
    return instance;
  }

  /**
   * First one wins: once a registry is set this returns unchanged; the class needs an accessible
   * no-arg constructor, and a reflective failure is only logged, leaving the registry null.
   */
  public static void init(final Class<? extends AttributeRegistry> regClass) {
    Objects.requireNonNull(regClass);
    if (instance != null) {
      return;
    }

    try {
      instance = regClass.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      logger.error("could not init Attribute registry {}", regClass);
    }

  }

  /**
   * Unlike the class-based variant, this overwrites any registry already set.
   */
  public static void init(final AttributeRegistry registry) {
    Objects.requireNonNull(registry);

    instance = registry;
  }


}
