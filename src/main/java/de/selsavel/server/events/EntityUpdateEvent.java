/*
 * Carries only the ids and the canonical class name of a non-empty batch of entities, so receivers
 * must load the entities themselves. getEntityClass turns the stored name back into a class with
 * Class.forName on each call.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * Event for entity updates. This event only informs about updates.
 * The event only contains the ids and the class name of the updated entities.
 */
public class EntityUpdateEvent implements Event {
    private static final long serialVersionUID = -7468251199977882209L;
    private final long[] entityIds;
    private final String entityClass;

    @Override
    public String toString() {
        return "EntityUpdateEvent [entityClass=" + entityClass + ", entityIds=" + Arrays.toString(entityIds) + "]";
    }

    public EntityUpdateEvent(Collection<? extends AbstractEntity> payloadEntity) {
        Objects.requireNonNull(payloadEntity);
        // One arbitrary element supplies the class name, while ids are taken from every element.
        Optional<? extends AbstractEntity> optAny = payloadEntity.stream().findAny();
        if (!optAny.isPresent()) throw new IllegalArgumentException("Empty payload!");
        // Ids keep the collection's iteration order, so a payload with ids 5 and 9 gives [5, 9].
        entityIds = payloadEntity.stream().mapToLong(AbstractEntity::getId).toArray();
        entityClass = optAny.get().getClass().getCanonicalName();
    }

    /**
     * Throws ClassNotFoundException when the stored name cannot be loaded in the receiving JVM.
     */
    public Class<? extends AbstractEntity> getEntityClass() throws ClassNotFoundException {
        return (Class<? extends AbstractEntity>) Class.forName(entityClass);
    }

    public String getEntityClassName() {
        return entityClass;
    }

    public long[] getEntityIds() {
        return entityIds;
    }
}
