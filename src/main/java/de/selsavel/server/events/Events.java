package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.events.impl.DefaultEventSystem;
import de.selsavel.server.events.impl.LocalEventDistributorAdapter;
import de.selsavel.server.events.impl.RedisEventDistributorAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/**
 * This class holds the eventsystem instance and should be used to use our internal communication.
 */
public final class Events {
    /**
     * Random per JVM by default so each process has its own sender identity.
     */
    private static String senderName = UUID.randomUUID().toString();

    /**
     * Get global instance for the system eventsystem.
     *
     * @return existing system wide eventsystem
     */
    public static EventSystem getInstance() {
        return EventSystemHolder.getInstance();
    }

    public static void cleanUp() {
        EventSystemHolder.cleanUp();
    }

    /**
     * this will create a global DefaultEventSystem whereas all events will only be handled locally inside of this jvm.
     *
     * @return the created and set instance
     */
    public static EventSystem createTestEventSystem() {
        // Closes and drops any existing global system first, so tests start fresh.
        cleanUp();
        EventSystem eventSystem = new DefaultEventSystem();
        eventSystem.registerDistributorAdapter(new LocalEventDistributorAdapter());
        EventSystemHolder.setInstance(eventSystem);
        return eventSystem;
    }

    /**
     * Get the current magic for this jvm.
     *
     * @return magic
     */
    public static String getSenderName() {
        return senderName;
    }

    /**
     * Set a custom magic for this jvm which identify itself when sending messages.
     *
     * @param name identifier to send
     */
    public static void setSenderName(String name) {
        Events.senderName = name;
    }

    /**
     * Initialize the eventsystem by setting the things up and ready.
     * <p>A redis server is used if one was defined, otherwise events will only be used locally.</p>
     */
    public static void init() {
        EventDistributorAdapter adapter = null;

        // The mere presence of the property switches to the Redis adapter; the default value below
        // is then never used.
        if (System.getProperty("redis.server") != null) {
            // redis server is defined so we are forced to use this.
            var server = System.getProperty("redis.server", "redis-server.example");
            JSONObject json = new JSONObject();
            json.put("server", server);
            // A non-numeric redis.port property throws NumberFormatException and no event system
            // is set.
            json.put("port", Integer.parseInt(System.getProperty("redis.port", "6379")));

            adapter = new RedisEventDistributorAdapter();
            // Connect happens before registering, so a failure here leaves the holder unchanged.
            adapter.connect(json.toString());
        } else {
            // fall back to local event distribution
            adapter = new LocalEventDistributorAdapter();
        }

        // Any previously set instance is overwritten without being closed; call cleanUp first if
        // one exists.
        EventSystem eventSystem = new DefaultEventSystem();
        eventSystem.registerDistributorAdapter(adapter);
        EventSystemHolder.setInstance(eventSystem);
    }

    /**
     * A static shorthand method to publish an event for a tool by using certain topic.
     *
     * @param toolID topic to publish for
     * @param event  event which shall be transferred to the subscribers
     */
    public static void publishToolEvent(String toolID, Event event) {
        getInstance().publishToolEvent(toolID, event);
    }

    /**
     * A static shorthand method to publish an event for a user by using certain topic.
     *
     * @param userID topic to publish for
     * @param event  event which shall be transferred to the subscribers
     */
    public static void publishUserEvent(long userID, Event event) {
        getInstance().publishUserEvent(userID, event);
    }

    /**
     * Publish an event to all members of a project.
     *
     * @param projectID topic to publish for
     * @param event     event which shall be transferred to the subscribers
     */
    public void publishProjectEvent(long projectID, Event event) {
        // Unlike the tool and user helpers, this and the following methods are instance methods,
        // although they use only the global instance.
        getInstance().publishProjectEvent(projectID, event);
    }

    /**
     * Publish a generic event.
     *
     * @param eventName name of the event
     * @param event     event which shall be transferred to the subscribers
     */
    public void publishGenericEvent(String eventName, Event event) {
        getInstance().publishGenericEvent(eventName, event);
    }

    /**
     * A shorthand method to subscribe an event for a tool by using certain topic.
     *
     * @param toolID        toolID for which shall be subscribed
     * @param eventClass    class handling the events
     * @param eventListener listener to be invoked in case of an event and error
     * @param <T>           derived event class
     */
    public <T extends Event> void subscribeToolEvent(String toolID, Class<T> eventClass,
                                                     BiConsumer<T, EventMetaData> eventListener) {
        // The returned subscription UUID is discarded, so this subscription can only be removed by
        // listener.
        getInstance().subscribeToolEvent(toolID, eventClass, eventListener);
    }

    /**
     * A shorthand method to subscribe an event for a user by using certain topic.
     *
     * @param userID        userID for which shall be subscribed
     * @param eventClass    class handling the events
     * @param eventListener listener to be invoked in case of an event and error
     * @param <T>           derived event class
     */
    public <T extends Event> void subscribeUserEvent(long userID, Class<T> eventClass,
                                                     BiConsumer<T, EventMetaData> eventListener) {
        getInstance().subscribeUserEvent(userID, eventClass, eventListener);
    }

    /**
     * Subscribe for a project event.
     *
     * @param projectID     project id for which shall be subscribed
     * @param eventClass    class of the event
     * @param eventListener listener to be invoked in case of an event and error
     * @param <T>           derived event class
     */
    public <T extends Event> void subscribeProjectEvent(long projectID, Class<T> eventClass,
                                                        BiConsumer<T, EventMetaData> eventListener) {
        getInstance().subscribeProjectEvent(projectID, eventClass, eventListener);
    }

    /**
     * Subscribe for a generic events.
     *
     * @param eventNames    eventName for which shall be subscribed
     * @param eventClass    class of the event
     * @param eventListener listener to be invoked in case of an event and error
     * @param <T>           derived event class
     */
    public <T extends Event> void subscribeGenericEvent(String eventNames, Class<T> eventClass,
                                                        BiConsumer<T, EventMetaData> eventListener) {
        getInstance().subscribeGenericEvent(eventNames, eventClass, eventListener);
    }

    /**
     * This will take an key and create a topic name in a special way so we can create wildcard filtering.
     *
     * @param value key to create topic name from
     * @return topic name for an event system
     */
    public static String createTopicNameFromEnum(Enum<?> value) {
        Objects.requireNonNull(value);
        // For example enum value FOO of a.b.Kind gives "a.b.Kind.FOO".
        return String.format("%s.%s", value.getClass().getCanonicalName(), value.name());
    }

    /**
     * This will take an key and create a topic name in a special way so we can create wildcard filtering.
     *
     * @param value       key to create topic name from
     * @param aboutEntity entity that will be the carrier of this information
     * @return topic name for an event system
     */
    public static String createTopicNameFromEnum(Enum<?> value, AbstractEntity aboutEntity) {
        Objects.requireNonNull(value);
        String aboutPrefix = "";
        if (aboutEntity != null) {
            // For example an entity x.Project with id 5 gives the prefix "x.Project/5/", making
            // the topic "x.Project/5/a.b.Kind.FOO".
            aboutPrefix = String.format("%s/%d/", aboutEntity.getClass().getCanonicalName(), aboutEntity.getId());
        }
        return String.format("%s%s.%s", aboutPrefix, value.getClass().getCanonicalName(), value.name());
    }

    /**
     * Creates a topic entry for an entity.
     *
     * @param messageType type of message
     * @param aboutEntity entity about this message
     * @param payloadEntity entity to transport
     */
    public static void publishEntityEvent(Enum<?> messageType, AbstractEntity aboutEntity, Collection<? extends AbstractEntity> payloadEntity) {
        // Every entity event is published twice: on the entity-specific topic and on the enum-only
        // topic, so both kinds of subscriber receive it.
        var topicKey = Events.createTopicNameFromEnum(messageType, aboutEntity);
        // create a wide-message
        getInstance().publishGenericEvent(topicKey, new EntityUpdateEvent(payloadEntity));
        // also a small message without entity but in a less precise way
        getInstance().publishGenericEvent(Events.createTopicNameFromEnum(messageType), new EntityUpdateEvent(payloadEntity));
    }

    /**
     * Creates a topic entry for an entity.
     *
     * @param messageType type of message
     * @param aboutEntity entity about this message
     * @param payloadEntity entity to transport
     */
    public static void publishEntityEvent(Enum<?> messageType, AbstractEntity aboutEntity, AbstractEntity payloadEntity) {
        // A null payload cannot be wrapped into a singleton and reach the event constructor
        // unnoticed, because singleton allows null and getId then fails.
        publishEntityEvent(messageType, aboutEntity, Collections.singleton(payloadEntity));
    }

    /**
     * Check whether the event system was ever initialized before.
     * @return true if eventsystem can be used.
     */
    public static boolean isInitialized() {
        return EventSystemHolder.isInitialized();
    }
}
