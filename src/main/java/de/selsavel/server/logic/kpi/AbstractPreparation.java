/*
 * Base for run preparations that each target one reflective field of a config object. getValue
 * reads that field, and every preparation counts as a key part unless setKeyPart(false) is called.
 */
package de.selsavel.server.logic.kpi;

import java.lang.reflect.Field;
import java.util.Objects;

public abstract class AbstractPreparation implements KpiRunPreparation {

  protected final Field field;
  protected final Object config;
  protected String originalName;
  private boolean keyPart = true;

  public AbstractPreparation(Object config, Field field) {
    this.config = config;
    this.field = field;
  }

  public AbstractPreparation setOriginalName(String name) {
    // A null name is rejected with a NullPointerException; the method returns this so calls can be
    // chained.
    Objects.requireNonNull(name);
    originalName = name;
    return this;
  }

  public String getOriginalName() {
    return originalName;
  }
  @SuppressWarnings("unchecked")
  public <T> T getValue(){
    try {
      return  (T) field.get(config);
    } catch (IllegalArgumentException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isKeyPart() {
    return keyPart;
  }

  @Override
  public void setKeyPart(boolean keyPart) {
    this.keyPart = keyPart;
  }

}
