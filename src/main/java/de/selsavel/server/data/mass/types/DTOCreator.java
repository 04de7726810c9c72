package de.selsavel.server.data.mass.types;

/**
 * Interface to specify methods to transform entity classes into DTO representations.
 *
 * @param <D> type of the DTO object
 */
public interface DTOCreator<D>{

    /**
     * Transform the entity into a DTO object.
     *
     * @return the dto object
     */
    D toDTO();

}
