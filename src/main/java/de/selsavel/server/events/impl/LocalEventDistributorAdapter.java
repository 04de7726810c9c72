/*
 * Delivers events in-process: each topic name maps to a list of string consumers, and publish
 * calls them synchronously on the publisher's thread.
 */
package de.selsavel.server.events.impl;

import de.selsavel.server.events.EventDistributorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class LocalEventDistributorAdapter implements EventDistributorAdapter {
	/**
	 * A plain HashMap guarded by the synchronized methods. Topic lists are kept even when emptied.
	 */
	private Map<String, List<Consumer<String>>> consumerMap = new HashMap<>();

	/**
	 * Needs no configuration; the argument is ignored.
	 */
	@Override
	public void connect(String jsonString) {
	}

	@Override
	public synchronized void publish(String topicName, String payload) {
		// A payload for a topic nobody created is dropped silently.
		if (!consumerMap.containsKey(topicName)) {
			return;
		}
		// iterate over a copy so consumers may change the subscriptions while being notified
		for (Consumer<String> consumer : new ArrayList<>(consumerMap.get(topicName))) {
			consumer.accept(payload);
		}
	}

	@Override
	public synchronized void subscribe(String topicName, Consumer<String> consumer) {
		createTopicIfAbsent(topicName);
		consumerMap.get(topicName).add(consumer);
	}

	@Override
	public synchronized void unsubscribe(String topicName, Consumer<String> consumer) {
		Objects.requireNonNull(topicName);
		Objects.requireNonNull(consumer);
		// Unlike publish, an unknown topic is an error here. Removing a consumer that is not in
		// the list does nothing.
		if (!consumerMap.containsKey(topicName)) {
			throw new IllegalStateException("topic '" + topicName + "' does not exists");
		}
		consumerMap.get(topicName).remove(consumer);
	}

	@Override
	public synchronized void createTopicIfAbsent(String topicName) {
		if (!consumerMap.containsKey(topicName)) {
			consumerMap.put(topicName, new ArrayList<>());
		}
	}

	@Override
	public void close() {
		// do nothing here
	}
}
