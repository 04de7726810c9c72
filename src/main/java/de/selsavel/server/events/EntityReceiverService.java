package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Helper service to handle entity events.
 */
@Service
// make sure that this service here is started after the event system.
@DependsOn("eventSystem")
public class EntityReceiverService {
    /**
     * Shared by all instances; only used to report lookup failures while resolving event payloads.
     */
    private static final Logger logger = LoggerFactory.getLogger(EntityReceiverService.class);
    private EventSystem eventSystem;

    /**
     * Takes the global event system, so EventSystemHolder must be set before this constructor runs
     * or it throws IllegalStateException.
     */
    public EntityReceiverService() {
        // use the global event system
        eventSystem = Events.getInstance();
    }

    /**
     * Lets callers inject their own event system; null is rejected at once.
     */
    public EntityReceiverService(EventSystem eventSystem) {
        this.eventSystem = Objects.requireNonNull(eventSystem);
    }

    /**
     * Subscribes to the topic without an entity prefix, so it receives the less precise message
     * that publishEntityEvent sends for every entity.
     */
    public <T extends AbstractEntity> SubscriptionSet.Subscription subscribeEntityEventFirstPayload(Enum<?> subTopic, Consumer<T> consumer) {
        var topicKey = Events.createTopicNameFromEnum(subTopic);
        return new SubscriptionSet.Subscription(topicKey, eventSystem.subscribeGenericEvent(topicKey, EntityUpdateEvent.class,
                (message, meta) -> handleEventFirstPayload(message, consumer)));
    }


    /**
     * With a null aboutEntity the topic equals the one built from the enum alone.
     */
    public <T extends AbstractEntity> SubscriptionSet.Subscription subscribeEntityEventFirstPayload(Enum<?> subTopic, AbstractEntity aboutEntity, Consumer<T> consumer) {
        var topicKey = Events.createTopicNameFromEnum(subTopic, aboutEntity);
        return new SubscriptionSet.Subscription(topicKey, eventSystem.subscribeGenericEvent(topicKey, EntityUpdateEvent.class,
                (message, meta) -> handleEventFirstPayload(message, consumer)));
    }

    /**
     * The consumer gets all entities of the event that still exist, and is not called when none
     * are found.
     */
    public <T extends AbstractEntity> SubscriptionSet.Subscription subscribeEntityEventAllPayloads(Enum<?> subTopic, AbstractEntity aboutEntity, Consumer<Collection<T>> consumer) {
        var topicKey = Events.createTopicNameFromEnum(subTopic, aboutEntity);
        return new SubscriptionSet.Subscription(topicKey, eventSystem.subscribeGenericEvent(topicKey, EntityUpdateEvent.class,
                (message, meta) -> handleEventAllPayloads(message, consumer)));
    }

    /**
     * Process the event and call the consumer with the first payload element (if any given).
     * @param event event which is used to find matching entity
     * @param consumer which gets the result of the event
     * @param <T> class of the consumer
     */
    <T extends AbstractEntity> void handleEventFirstPayload(EntityUpdateEvent event, Consumer<T> consumer) {
        // Only the first id is looked up; the remaining ids of the event are ignored here.
        if (event.getEntityIds() == null || event.getEntityIds().length == 0) {
            // nothing to process since this event does not carry any entity id
            return;
        }
        // A fresh DAO per event, closed again by try-with-resources.
        try (var dao = new CustomerManagerDAO()) {
            // The cast to T is unchecked, so a mismatch surfaces inside the consumer rather than
            // at this cast.
            dao.findAllById(event.getEntityClass(), event.getEntityIds()[0]).findFirst().ifPresent(entity -> consumer.accept((T) entity));
        } catch (ClassNotFoundException e) {
            logger.error("unknown class {}", event.getEntityClassName());
        } catch (ClassCastException e) {
            logger.error("could not cast to expected result {}", event.getEntityClassName());
        }
    }

    /**
     * Process the event and call the consumer with the list of complete entities.
     * Entities that are no longer present will not be in the list.
     * @param event event which is used to find matching entities
     * @param consumer consumer which consumes the list of matching entities
     * @param <T> type of entity
     */
    <T extends AbstractEntity> void handleEventAllPayloads(EntityUpdateEvent event, Consumer<Collection<T>> consumer) {
        try (var dao = new CustomerManagerDAO()) {
            var entityClass = (Class<T>) (Class) event.getEntityClass();
            // Entities that no longer exist are simply missing from the list.
            var payloads = dao.findAllById(entityClass, event.getEntityIds()).collect(Collectors.toList());
            // An empty result is dropped silently, so the consumer never sees an empty collection.
            if (!payloads.isEmpty()) {
                consumer.accept(payloads);
            }
        } catch (ClassNotFoundException e) {
            logger.error("could not cast to required entity class {}", event);
        }
    }


}
