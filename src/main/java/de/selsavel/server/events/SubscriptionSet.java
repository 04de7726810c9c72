/*
 * Collects subscriptions to generic events, keyed by UUID, so they can all be cancelled together
 * through the held event system. Each Subscription pairs a topic with the UUID returned when
 * subscribing, and unsubscribeAll passes both back to unsubscribeGenericEvent.
 */
package de.selsavel.server.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SubscriptionSet {
    public static class Subscription {
        private final UUID uuid;
        private final String topic;

        public Subscription(String topic, UUID subscriptionUuid) {
            this.topic = topic;
            this.uuid = subscriptionUuid;
        }

        public String getTopic() {
            return topic;
        }

        public UUID getUuid() {
            return uuid;
        }
    }
    /**
     * Insertion order is kept, so unsubscribeAll cancels subscriptions in the order they were
     * added.
     */
    protected Map<UUID, Subscription> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());

    protected final EventSystem eventSystem;

    public SubscriptionSet() {
        this(Events.getInstance());
    }

    public SubscriptionSet(EventSystem eventSystem) {
        this.eventSystem = eventSystem;
    }

    public SubscriptionSet add(Subscription subscription) {
        Objects.requireNonNull(subscription);
        // Adding a UUID that is already present throws instead of replacing the entry.
        if (subscriptions.containsKey(subscription.getUuid())) {
            throw new IllegalArgumentException(String.format("already subscribed %s", subscription.getUuid()));
        }
        subscriptions.put(subscription.getUuid(), subscription);
        return this;
    }

    public int unsubscribeAll() {
        var result = 0;
        // Locking the map itself blocks its other synchronized calls while its values view is
        // iterated.
        synchronized (subscriptions) {
            // The count is taken before clearing and returned to the caller.
            result = subscriptions.size();
            subscriptions.values()
                    .forEach(sub -> eventSystem.unsubscribeGenericEvent(sub.getTopic(), sub.getUuid()));
            subscriptions.clear();
        }
        return result;
    }

    /**
     * Get the current synchronized map of subscriptions.
     * @return map of UUID and subscriptions.
     */
    public Map<UUID, Subscription> getSubscriptions() {
        return subscriptions;
    }

}
