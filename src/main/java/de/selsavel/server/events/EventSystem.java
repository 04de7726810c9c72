package de.selsavel.server.events;

import de.selsavel.server.events.impl.SyncRequest;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Central publish/subscribe API; topics are built by type plus id or passed as generic names.
 */
public interface EventSystem {


    /**
     * Get the global instance of the {@link EventSystem}.
     * @return the global EventSystem
     */
    default EventSystem getInstance() {
        // Delegates to the holder, so this throws IllegalStateException until an instance has been
        // set.
        return EventSystemHolder.getInstance();
    }

    /**
     * Generate a topic name which is used to publish/subscription.
     *
     * @param type type to publish for
     * @param id   id to create the topic for.
     * @return Topic which is used to publish/subscribe
     */
    default String generateTopicName(String type, long id) {
        // For example type "user" and id 42 give "user-42".
        return type + "-" + id;
    }

    /**
     * Generate a topic name which is used to publish/subscription.
     *
     * @param type type to publish for
     * @param id   id to create the topic for.
     * @return Topic which is used to publish/subscribe
     */
    default String generateTopicName(String type, String id) {
        // Same format as the long variant, so string id "42" yields the same topic as numeric 42.
        return type + "-" + id;
    }

    /**
     * publish method for tools.
     *
     * @param toolID Name of the tool. This name is used to determine the topic name
     * @param event  event which shall be transferred to the subscribers
     */
    void publishToolEvent(String toolID, Event event);

    /**
     * Call this if you want to notify a user now about an event.
     *
     * @param userID userid which shall receive this event
     * @param event  event which shall be transferred to the subscribers
     */
    void publishUserEvent(long userID, Event event);

    /**
     * Call this if you want to notify all participants regarding a project event.
     *
     * @param projectID projectID which shall receive the event
     * @param event     event which shall be transferred to the subscribers
     */
    void publishProjectEvent(long projectID, Event event);

    /**
     * Publish an event for a generic event name.
     *
     * @param eventName name of the event
     * @param event     event which shall be transferred to the subscribers
     */
    void publishGenericEvent(String eventName, Event event);

    /**
     * Subscribe for a tool.
     *
     * @param toolID         toolID for which shall be subscribed
     * @param eventClass     class handling the events
     * @param eventListener  listener to be invoked in case of an event and error
     * @param <T>            derived event class
     * @return UUID to identify a certain subcription
     */
    <T extends Event> UUID subscribeToolEvent(
            String toolID, Class<T> eventClass, BiConsumer<T, EventMetaData> eventListener);

    /**
     * Subscribe for user messages.
     *
     * @param userID         userID for which shall be subscribed
     * @param eventClass     class handling the events
     * @param eventListener  listener to be invoked in case of an event and error
     * @param <T>            derived event class
     * @return UUID to identify a certain subcription
     */
    <T extends Event> UUID subscribeUserEvent(
            long userID, Class<T> eventClass, BiConsumer<T, EventMetaData> eventListener);
    /**
     * Subscribe for a certain projectID.
     *
     * @param projectId      projectID for which shall be subscribed
     * @param eventClass     class handling the events
     * @param eventListener  listener to be invoked in case of an event and error
     * @param <T>            derived event class
     * @return UUID to identify a certain subcription
     */
    <T extends Event> UUID subscribeProjectEvent(
            long projectId, Class<T> eventClass, BiConsumer<T, EventMetaData> eventListener);

    /**
     * Subscribe for a certain generic event name.
     *
     * @param eventName  eventName for which shall be subscribed to
     * @param eventClass class handling the events
     * @param eventListener  listener to be invoked in case of an event and error
     * @param <T>        derived event class
     * @return UUID to identify a certain subcription
     */
    <T extends Event> UUID subscribeGenericEvent(
            String eventName, Class<T> eventClass, BiConsumer<T, EventMetaData> eventListener);


    /**
     * Unsubscribe UUID from a tool.
     *
     * @param toolID           toolID for which should be unsubscribed
     * @param subscriptionUUId subscription ID of certain subscription which shall be terminated
     * @param <T>              derived event class
     */
    <T extends Event> void unsubscribeToolEvent(String toolID, UUID subscriptionUUId);

    /**
     * Unsubscribe for a tool.
     *
     * @param toolID toolID for which should be unsubscribed
     * @param eventListener  listener to remove
     * @param eventClazz    class of the event
     * @param <T>    derived event class
     */
    <T extends Event> void unsubscribeToolEvent(String toolID, Class<T> eventClazz, BiConsumer<T, EventMetaData> eventListener);

    /**
     * Unsubscribe UUID from a user.
     *
     * @param userId           userID for which should be unsubscribed
     * @param subscriptionUUId subscription ID of certain subscription which shall be terminated
     * @param <T>              derived event class
     */
    <T extends Event> void unsubscribeUserEvent(long userId, UUID subscriptionUUId);

    /**
     * Unsubscribe for a user.
     *
     * @param userId userID for which should be unsubscribed
     * @param eventListener  listener to remove
     * @param eventClazz    class of the event
     * @param <T>    derived event class
     */
    <T extends Event> void unsubscribeUserEvent(long userId, Class<T> eventClazz, BiConsumer<T, EventMetaData> eventListener);

    /**
     * Unsubscribe UUID from a project.
     *
     * @param projectID        projectID for which should be unsubscribed
     * @param subscriptionUUId subscription ID of certain subscription which shall be terminated
     * @param <T>              derived event class
     */
    <T extends Event> void unsubscribeProjectEvent(long projectID, UUID subscriptionUUId);

    /**
     * Unsubscribe a consumer from a project.
     *
     * @param projectID        projectID for which should be unsubscribed
     * @param consumer consumer to dispose
     * @param clazz event class
     * @param <T>              derived event class
     */
    <T extends Event> void unsubscribeProjectEvent(long projectID, Class<T> clazz, BiConsumer<T, EventMetaData> consumer);

    /**
     * Unsubscribe for a certain generic event name.
     *
     * @param eventName        eventName for which should be unsubscribed
     * @param subscriptionUUId subscription ID of certain subscription which shall be terminated
     * @param <T>              derived event class
     */
    <T extends Event> void unsubscribeGenericEvent(String eventName, UUID subscriptionUUId);

    /**
     * Unsubscribe for a certain generic event name.
     *
     * @param eventName        eventName for which should be unsubscribed
     * @param consumer consumer to dispose
     * @param clazz event class
     * @param <T>              derived event class
     */
    <T extends Event> void unsubscribeGenericEvent(String eventName, Class<T> clazz, BiConsumer<T, EventMetaData> consumer);

    /**
     * Register an adapter for the event system.
     * @param adapter event distributor adapter to use when publishing/receiving events.
     */
    void registerDistributorAdapter(EventDistributorAdapter adapter);

    /**
     * This method should be called to remove the adapter again.
     * @param adapter adapter to remove from distribution list of this event system.
     */
    void removeDistributorAdapter(EventDistributorAdapter adapter);

    /**
     * this serializer will be used by the system to serialize and deserialize.
     * @param serializer serializer for the events
     */
    void setSerializer(EventSerializer serializer);

    /**
     * Sends a sync message to a consumer and waits for a result.
     * @param topic Topic to publish to.
     * @param event Consumable event
     * @param responseTopic Topic to get a response from
     * @param consumerEventClass class of the expected response class
     * @param converter converter which converts the consumerEventClass to the class to return to the caller on success.
     * @param <T> return type
     * @return a request with the result or the error
     */
    <T, E extends Event> SyncRequest<T> request(String topic, Event event, String responseTopic, Class<E> consumerEventClass, Function<E, T> converter);

    /**
     * Closes the EventSystem.
     */
    void close();
}
