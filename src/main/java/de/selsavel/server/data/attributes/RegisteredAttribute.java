package de.selsavel.server.data.attributes;

import java.io.Serializable;

/**
 * 
 * Preregistered attributes that can be used for visualization in the frontend.
 * 
 *
 */
public interface RegisteredAttribute extends Serializable {

  /**
   * Java type of the attribute's value, used to pick a storage class.
   */
  public Class<?> getValueClass();

  /**
   * Key that identifies the attribute.
   */
  public String getUrl();

}
