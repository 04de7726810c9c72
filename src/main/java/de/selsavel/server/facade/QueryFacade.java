/*
 * Declares a facade bound to an entity through its id, with isInitialized reporting that binding
 * and update.
 */
package de.selsavel.server.facade;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;

public interface QueryFacade<T extends AbstractEntity> {

  void initialize(EntityId<T> id);
  boolean isInitialized();
  void update();
}
