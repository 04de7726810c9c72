package de.selsavel.server.events;

import java.util.function.Consumer;

/**
 * Bridges the event system to a transport, with messages passed as strings on named topics.
 */
public interface EventDistributorAdapter {


    /**
     * Connect to the event distributing system.
     * @param config configuration (e.g. a json string containing server, port, ...)
     */
    void connect(String config);

    /**
     * publish an event.
     * @param consumerTopic topic we want to publish to
     * @param value publish this serialized value
     */
    void publish(String consumerTopic, String value);

    /**
     * subscribe a consumer to a topic.
     * Publishing a topic later on will call this consumer.
     * @param consumerTopic topic to subscribe to
     * @param consumer to call when an event is published.
     */
    void subscribe(String consumerTopic, Consumer<String> consumer);

    /**
     * unsubscribe from a topic.
     * Future messages against this topic will no longer be transferred to that specific consumer.
     * @param consumerTopic topic to unsubscribe from
     * @param consumer consumer to remove.
     */
    void unsubscribe(String consumerTopic, Consumer<String> consumer);

    /**
     * Try to create a topic. If it already exists, ignore this call.
     * @param topicName name of the topic to create
     */
    void createTopicIfAbsent(String topicName);


    /**
     * Disconnect from the event distributing system.
     */
    void close();
}
