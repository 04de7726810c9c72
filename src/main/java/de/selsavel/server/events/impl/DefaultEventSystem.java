/*
 * Routes events between callers and a list of distributor adapters. Typed methods turn a kind
 * ("tool", "user", "project") and an id into a topic through generateTopicName, while generic ones
 * use the name as given. A published event is serialized once and handed to each registered
 * adapter. Each subscription wraps the caller's typed consumer in a string consumer that
 * deserializes incoming payloads, and keeps that wrapper under an id so the same instance can
 * later be removed from every adapter. Adapter and subscription changes all lock the adapter list.
 */
package de.selsavel.server.events.impl;

import de.selsavel.server.events.Event;
import de.selsavel.server.events.EventDistributorAdapter;
import de.selsavel.server.events.EventMetaData;
import de.selsavel.server.events.EventSerializer;
import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Pair;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventSystem implements EventSystem {
	/**
	 * Copy-on-write, so iteration never fails on a concurrent change. Every mutating path also
	 * locks this list, so a publish, subscribe or unsubscribe sees a stable set of adapters.
	 */
	private List<EventDistributorAdapter> adapterList = new CopyOnWriteArrayList<>();
	/**
	 * Replaced through setSerializer, which rejects null; the constructor installs the JSON
	 * serializer.
	 */
	private EventSerializer serializer = null;
	private static Logger logger = LoggerFactory.getLogger(DefaultEventSystem.class);
	// maps subscription ids to their payload consumers, needed to unsubscribe by id
	private Map<UUID, Consumer<String>> uuidConsumerMap = new ConcurrentHashMap<>();

	public DefaultEventSystem() {
		serializer = new JSONEventSerializer();
	}

	@Override
	public void publishToolEvent(String toolID, Event event) {
		publishEvent(generateTopicName("tool", toolID), event);
	}

	@Override
	public void publishUserEvent(long userID, Event event) {
		publishEvent(generateTopicName("user", userID), event);
	}

	@Override
	public void publishProjectEvent(long projectID, Event event) {
		publishEvent(generateTopicName("project", projectID), event);
	}

	@Override
	public void publishGenericEvent(String eventName, Event event) {
		publishEvent(eventName, event);
	}

	@Override
	public <T extends Event> UUID subscribeToolEvent(String toolID, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		return subscribeEvent(generateTopicName("tool", toolID), eventClass, consumer);
	}

	@Override
	public <T extends Event> UUID subscribeUserEvent(long userID, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		return subscribeEvent(generateTopicName("user", userID), eventClass, consumer);
	}

	@Override
	public <T extends Event> UUID subscribeProjectEvent(long projectID, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		return subscribeEvent(generateTopicName("project", projectID), eventClass, consumer);
	}

	@Override
	public <T extends Event> UUID subscribeGenericEvent(String eventName, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		return subscribeEvent(eventName, eventClass, consumer);
	}

	@Override
	public <T extends Event> void unsubscribeToolEvent(String toolID, UUID uuid) {
		unsubscribeEvent(generateTopicName("tool", toolID), uuid);
	}

	@Override
	public <T extends Event> void unsubscribeToolEvent(String toolID, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		unsubscribeEvent(generateTopicName("tool", toolID), eventClass, consumer);
	}

	@Override
	public <T extends Event> void unsubscribeUserEvent(long userID, UUID uuid) {
		unsubscribeEvent(generateTopicName("user", userID), uuid);
	}

	@Override
	public <T extends Event> void unsubscribeUserEvent(long userID, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		unsubscribeEvent(generateTopicName("user", userID), eventClass, consumer);
	}

	@Override
	public <T extends Event> void unsubscribeProjectEvent(long projectID, UUID uuid) {
		unsubscribeEvent(generateTopicName("project", projectID), uuid);
	}

	@Override
	public <T extends Event> void unsubscribeProjectEvent(long projectID, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		unsubscribeEvent(generateTopicName("project", projectID), eventClass, consumer);
	}

	@Override
	public <T extends Event> void unsubscribeGenericEvent(String eventNames, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		unsubscribeEvent(eventNames, eventClass, consumer);
	}

	@Override
	public <T extends Event> void unsubscribeGenericEvent(String eventNames, UUID uuid) {
		unsubscribeEvent(eventNames, uuid);
	}

	/**
	 * Throws IllegalStateException when no adapter is registered. Otherwise it sends one
	 * serialized payload string to each adapter in list order. The lock stays held during
	 * delivery, so with the local adapter every subscriber callback runs inside it, on the
	 * publisher's thread.
	 */
	protected void publishEvent(String topicName, Event event) {
		synchronized (adapterList) {
			if (adapterList.isEmpty()) {
				logger.warn("adapter list is empty");
				throw new IllegalStateException(
						"no event distributor adapter was registered before. Call registerDistributorAdapter() first");
			}
			String payload = serializer.serialize(event);
			for (EventDistributorAdapter adapter : adapterList) {
				logger.debug("Publish {} to {}", topicName, adapter.getClass().getSimpleName());
				adapter.publish(topicName, payload);
			}
		}
	}

	protected <T extends Event> void subscribeEvent(UUID uuid, String topicName, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		// This wrapper is what the adapters see. It deserializes the raw payload against
		// eventClass and passes the event and its metadata to the caller's consumer. Any
		// exception, from parsing or from the consumer, is caught and only logged at debug level,
		// so it never reaches the adapter's delivery loop.
		Consumer<String> payloadConsumer = payload -> {
			try {
				logger.debug("Received {}", topicName);
				Pair<T, EventMetaData> pair = serializer.deserialize(payload, eventClass);
				consumer.accept(pair.getFirstValue(), pair.getSecondValue());
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Failed to consume message {} {} {}", topicName, e.getClass().getSimpleName(),
							e.getMessage());
					for (StackTraceElement st : e.getStackTrace()) {
						logger.debug("At {} {} {}", st.getClassName(), st.getMethodName(), st.getLineNumber());
					}
				}
			}
		};
		synchronized (adapterList) {
			// The wrapper is stored because adapters remove consumers by equality and the caller
			// never holds this lambda. Without the entry the subscription could not be removed.
			// Only adapters in the list at this moment get the subscription; later ones receive
			// none of it.
			uuidConsumerMap.put(uuid, payloadConsumer);
			for (EventDistributorAdapter adapter : adapterList) {
				logger.debug("Subscribe {} on {}", topicName, adapter.getClass().getSimpleName());
				adapter.subscribe(topicName, payloadConsumer);
			}
		}
	}

	protected <T extends Event> UUID subscribeEvent(String topicName, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		UUID uuid = UUID.randomUUID();
		subscribeEvent(uuid, topicName, eventClass, consumer);
		return uuid;
	}

	/**
	 * topicName must match the topic used at subscribe time, since adapters look consumers up per
	 * topic. An unknown or already removed id only logs a warning, so a second unsubscribe is
	 * harmless.
	 */
	protected <T extends Event> void unsubscribeEvent(String topicName, UUID uuid) {
		synchronized (adapterList) {
			Consumer<String> consumer = uuidConsumerMap.get(uuid);
			if (consumer == null) {
				logger.warn("No consumer for event {} found", uuid);
				return;
			}
			uuidConsumerMap.remove(uuid);
			for (EventDistributorAdapter adapter : adapterList) {
				adapter.unsubscribe(topicName, consumer);
			}
		}
	}

	protected <T extends Event> void unsubscribeEvent(String topicName, Class<T> eventClass,
			BiConsumer<T, EventMetaData> consumer) {
		// unsubscribing by consumer is not supported, use the subscription id instead
		throw new IllegalAccessError("Function does nothing");
	}

	@Override
	public void registerDistributorAdapter(EventDistributorAdapter adapter) {
		// A duplicate registration is kept, so that adapter would receive every later publish and
		// subscription twice.
		synchronized (adapterList) {
			Objects.requireNonNull(adapter);
			adapterList.add(adapter);
		}
	}

	@Override
	public void removeDistributorAdapter(EventDistributorAdapter adapter) {
		synchronized (adapterList) {
			Objects.requireNonNull(adapter);
			adapterList.remove(adapter);
		}
	}

	@Override
	public void setSerializer(EventSerializer serializer) {
		Objects.requireNonNull(serializer);
		this.serializer = serializer;
	}

	/**
	 * Subscribes a consumer on responseTopic under a fresh id before publishing, because the local
	 * adapter can deliver the reply during publishEvent and it would otherwise be missed. The
	 * first response completes the future with the mapped value, and later ones are ignored.
	 * whenComplete then unsubscribes the id, also on cancellation. Trace with the local adapter:
	 * the reply arrives inside publish, complete runs unsubscribeEvent on the same thread, and it
	 * reenters the held monitors. It removes the consumer while publish iterates its copy.
	 */
	@Override
	public <T, E extends Event> SyncRequest<T> request(String requestTopic, Event requestEvent, String responseTopic,
			Class<E> responseClass, Function<E, T> mapper) {
		UUID uuid = UUID.randomUUID();
		CompletableFuture<T> future = new CompletableFuture<T>();
		future.whenComplete((result, throwable) -> {
			unsubscribeEvent(responseTopic, uuid);
		});
		subscribeEvent(uuid, responseTopic, responseClass, (message, meta) -> {
			future.complete(mapper.apply(message));
		});
		publishEvent(requestTopic, requestEvent);

		return new SyncRequest<T>(future);
	}

	@Override
	public void close() {
		// Closes each adapter in registration order and leaves the list unchanged.
		synchronized (adapterList) {
			for (EventDistributorAdapter adapter : adapterList) {
				adapter.close();
			}
		}
	}
}
