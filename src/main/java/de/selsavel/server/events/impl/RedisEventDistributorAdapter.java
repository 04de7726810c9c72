/*
 * Carries events over Redis pub/sub channels. connect opens one connection for publishing and a
 * second for subscriptions. A single listener on the subscription connection hands each incoming
 * message to the consumers registered for its channel. subscribe and unsubscribe keep the channel
 * subscriptions at Redis in step with the local consumer lists. connect must run before any
 * subscribe.
 */
package de.selsavel.server.events.impl;

import de.selsavel.server.events.EventDistributorAdapter;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;
import io.lettuce.core.pubsub.api.reactive.RedisPubSubReactiveCommands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisEventDistributorAdapter implements EventDistributorAdapter {
	private static final Logger logger = LoggerFactory.getLogger(RedisEventDistributorAdapter.class);
	/**
	 * Upper bound for the blocking channel subscription in createTopicIfAbsent.
	 */
	private static final long TOPIC_SUBSCRIPTION_TIMEOUT_SECONDS = 10;

	// Redis Client
	private RedisClient redisPubClient;
	private RedisClient redisSubClient;
	private StatefulRedisPubSubConnection<String, String> pubConnection;
	private StatefulRedisPubSubConnection<String, String> subConnection;
	RedisPubSubReactiveCommands<String, String> pubReactive;
	RedisPubSubReactiveCommands<String, String> subReactive;
	/**
	 * Maps a channel to its consumers. A key exists only while its channel is subscribed at Redis,
	 * and each list is copy-on-write because the listener thread reads it.
	 */
	private Map<String, List<Consumer<String>>> consumerMap = new ConcurrentHashMap<>();
	private Map<UUID, Consumer<String>> uuidConsumerMap = new HashMap<>();

	@Override
	public void connect(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		String server = json.getString("server");
		int port = json.getInt("port");
		String url = "redis://" + server + "/" + port;
		logger.info("try to connect to redis server: {}", url);
		RedisURI redisURI = RedisURI.Builder.redis(server, port).build();
		// Two clients and connections are used because a Redis connection that has subscribed to
		// channels may only issue subscription commands, so publishing needs its own.
		redisPubClient = RedisClient.create(redisURI);
		pubConnection = redisPubClient.connectPubSub();
		pubReactive = pubConnection.reactive();
		logger.info("Connected to redis server successfully!");
		redisSubClient = RedisClient.create(redisURI);
		subConnection = redisSubClient.connectPubSub();
		subReactive = subConnection.reactive();
		// This callback runs on a Lettuce thread and reads consumerMap, a concurrent map also
		// changed by callers' threads. Consumers run on that thread.
		subReactive.observeChannels().subscribe(msg -> {
			logger.debug("Got {} on channel {}", msg.getMessage(), msg.getChannel());
			String topicName = msg.getChannel();
			List<Consumer<String>> consumers = consumerMap.get(topicName);
			// Messages on a channel without consumers are dropped. That includes "all" unless a
			// consumer subscribed to it.
			if (consumers == null) {
				return;
			}
			// iterate over a copy so consumers may change the subscriptions while being notified
			for (Consumer<String> consumer : new ArrayList<>(consumers)) {
				consumer.accept(msg.getMessage());
			}
		});
		// subscribe to the common channel "all"
		subReactive.subscribe("all").subscribe();
	}

	@Override
	public void publish(String topicName, String payload) {
		if (logger.isDebugEnabled()) {
			logger.debug("send event '{}': {}", topicName, payload);
		}
		// Blocks until Redis answers with the number of receiving clients, which is only logged.
		Long nrOfReceivers = pubConnection.sync().publish(topicName, payload);
		if (logger.isDebugEnabled()) {
			logger.debug("published {} to {} receivers", topicName, nrOfReceivers);
		}
	}

	@Override
	public void subscribe(String topicName, Consumer<String> consumer) {
		logger.debug("subscribe to new channel: {}", topicName);
		// May block up to the timeout when the channel is new.
		createTopicIfAbsent(topicName);
		consumerMap.get(topicName).add(consumer);
	}

	@Override
	public void unsubscribe(String topicName, Consumer<String> consumer) {
		Objects.requireNonNull(topicName);
		Objects.requireNonNull(consumer);
		// An unknown topic is only logged, not an error.
		if (!consumerMap.containsKey(topicName)) {
			logger.debug("topic '{}' to unsubscribe does not exists!", topicName);
		} else {
			logger.debug("- {}", consumerMap.get(topicName));
			logger.debug("- {}", consumer);
			// Removal is by equality, so the consumer instance passed to subscribe is needed.
			boolean removed = consumerMap.get(topicName).remove(consumer);
			logger.debug("Unsubscribe {} {}", topicName, removed);
			// When the last consumer leaves, the key is dropped and the channel is unsubscribed at
			// Redis without waiting. A later subscribe re-subscribes it through
			// createTopicIfAbsent.
			if (consumerMap.get(topicName).isEmpty()) {
				consumerMap.remove(topicName);
				subReactive.unsubscribe(topicName).subscribe();
			}
		}
	}

	@Override
	public void createTopicIfAbsent(String topicName) {
		Objects.requireNonNull(topicName);
		if (pubReactive == null || subReactive == null) {
			throw new IllegalStateException("Redis client was not connected to server, call connect() first");
		}
		if (!consumerMap.containsKey(topicName)) {
			// subscribe the channel at redis before registering consumers, waiting at most the timeout
			subReactive.subscribe(topicName).block(Duration.ofSeconds(TOPIC_SUBSCRIPTION_TIMEOUT_SECONDS));
			// This entry is added only after the blocking subscribe returns. If block times out it
			// throws, and the topic stays absent.
			consumerMap.put(topicName, new CopyOnWriteArrayList<>());
		}
	}

	@Override
	public void close() {
		logger.debug("Closing redis adapter");
		// Each connection is closed before its client is shut down.
		pubConnection.close();
		redisPubClient.shutdown();
		subConnection.close();
		redisSubClient.shutdown();
	}
}
