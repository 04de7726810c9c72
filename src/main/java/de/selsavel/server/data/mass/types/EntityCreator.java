package de.selsavel.server.data.mass.types;

/**
 * Interface to specify methods to transform DTO/SharedData objects to the corresponding entity class.
 *
 * @param <E> type of the entity object
 */
public interface EntityCreator<E>{

    /**
     * Transform the object into a corresponding entity.
     *
     * @return the entity object
     */
    E createEntity();

}
