package de.selsavel.server.connect.endpoint.adapater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.mqtt.MQTTConnectionFactoryService;
import de.selsavel.mqtt.MqttConnectionException;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.meta.service.ToolMetaDataService;
import de.selsavel.server.connect.tool.ieperator.IEPEratorConnector;
import de.selsavel.server.connect.tool.ieperator.IEPEratorTopicTranslatorService;
import de.selsavel.server.connect.topic.dto.ToolAdvertisementDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The MQTT side of the IEPErator tools. It listens for device advertisements
 * ({@code devices/advertisement/<id>}, a {@link ToolAdvertisementDTO}), creates one
 * {@link IEPEratorConnector} per advertised tool and subscribes to that tool's topics
 * ({@code devices/<id>/#}). A {@link ControlMessage}'s command is the topic and its JSON parameter
 * the payload, both ways. Started after start-up when {@code mqtt.server.url} is set; its connection
 * is the default connection of {@link MQTTConnectionFactoryService}, which publishes the commands.
 */
@Component
@ConditionalOnProperty("mqtt.server.url")
public class MqttEndpointAdapter implements EndpointAdapter {

	private static final Logger logger = LoggerFactory.getLogger(MqttEndpointAdapter.class);

	private final MQTTConnectionFactoryService connectionFactory;
	private final ToolMetaDataService toolMetaDataService;
	private final IEPEratorTopicTranslatorService topicTranslatorService;
	private final Gson gson;

	/**
	 * Keyed by the advertised tool id. Every access holds the lock on this map.
	 */
	private final Map<String, IEPEratorConnector> connectors = new HashMap<>();

	/**
	 * Handles the incoming messages in their order, off Paho's callback thread.
	 */
	private final ExecutorService inboundExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Stays null until start runs, which is why stop checks it.
	 */
	private IMqttClient client;

	public MqttEndpointAdapter(MQTTConnectionFactoryService connectionFactory, ToolMetaDataService toolMetaDataService,
			IEPEratorTopicTranslatorService topicTranslatorService, @Qualifier("controlMessageParser") Gson gson) {
		this.connectionFactory = connectionFactory;
		this.toolMetaDataService = toolMetaDataService;
		this.topicTranslatorService = topicTranslatorService;
		this.gson = gson;
	}

	/**
	 * Connects once the server has started (the tool connector is up) and subscribes to the
	 * advertisements.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void start() throws MqttConnectionException, MqttException {
		client = connectionFactory.createDefaultConnection(this::onMqttMessage);
		client.subscribe(topicTranslatorService.getDeviceAdvertisementWildcardTopic());
		logger.info("listening for IEPErator advertisements on {}",
				topicTranslatorService.getDeviceAdvertisementWildcardTopic());
	}

	@PreDestroy
	public void stop() {
		// Stopped first, so queued messages are dropped and no advertisement can add a connector
		// while the existing ones are torn down.
		inboundExecutor.shutdownNow();
		synchronized (connectors) {
			connectors.values().forEach(connector -> {
				connector.unsubscribeFromEventSystem();
				connector.onDisconnect(false, "server stopped");
			});
			connectors.clear();
		}
		if (client != null && client.isConnected()) {
			try {
				client.disconnect();
				client.close();
			} catch (MqttException e) {
				logger.warn("error closing the MQTT connection", e);
			}
		}
	}

	/**
	 * Publishes the message's JSON parameter to the topic its command names.
	 */
	@Override
	public void sendMessage(ControlMessage message, SendCallback callback) {
		// A message without parameters is still published, with "{}" as its payload.
		final String payload = message.isWithParams() ? gson.toJson(message.getJsonParameter()) : "{}";
		// Success is reported as soon as publish returns true; no reply from the device is
		// awaited.
		if (connectionFactory.publish(message.getCommand(), payload)) {
			callback.writeSuccess();
		} else {
			callback.writeFailed(new IOException("could not publish to " + message.getCommand()));
		}
	}

	/**
	 * Runs on Paho's callback thread, which must not publish (the connectors' listeners may send
	 * commands in reply) and ends the connection on an exception; so the message is handled on the
	 * inbound thread.
	 */
	private void onMqttMessage(String topic, MqttMessage message) {
		try {
			final String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
			// Submitting after stop throws RejectedExecutionException, which the catch below only
			// logs.
			inboundExecutor.submit(() -> onInbound(topic, payload));
		} catch (Exception e) {
			logger.error("could not take MQTT message on {}", topic, e);
		}
	}

	private void onInbound(String topic, String payload) {
		try {
			final String wildcard = topicTranslatorService.getDeviceAdvertisementWildcardTopic();
			// The wildcard's last character is cut off and the rest is matched as a plain topic
			// prefix.
			if (topic.startsWith(wildcard.substring(0, wildcard.length() - 1))) {
				onAdvertisement(payload);
				return;
			}
			final Optional<IEPEratorConnector> optConnector;
			synchronized (connectors) {
				optConnector = connectors.entrySet().stream()
						.filter(entry -> topic.startsWith(topicTranslatorService.getTopicDeviceBase(entry.getKey())))
						.map(Map.Entry::getValue).findFirst();
			}
			// Messages for a tool that has not advertised yet are dropped without a log line.
			if (optConnector.isPresent()) {
				// A blank payload becomes a JSON null parameter. Invalid JSON throws, and the
				// message is dropped and logged below.
				final JsonElement parameter = payload.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(payload);
				optConnector.get().onTextMessageReceived(gson.toJson(new ControlMessage(topic, parameter)));
			}
		} catch (Exception e) {
			logger.error("could not handle MQTT message on {}", topic, e);
		}
	}

	private void onAdvertisement(String payload) throws MqttException {
		final ToolAdvertisementDTO advertisement = gson.fromJson(payload, ToolAdvertisementDTO.class);
		// Gson yields null for an empty payload, so that case is caught here as well.
		if (advertisement == null || advertisement.getToolId() == null || advertisement.getToolId().isEmpty()) {
			logger.warn("advertisement without tool id: {}", payload);
			return;
		}
		final String toolId = advertisement.getToolId();
		synchronized (connectors) {
			// A repeated advertisement for a known tool is ignored, even if it carries another
			// version.
			if (connectors.containsKey(toolId)) {
				return;
			}
			logger.info("IEPErator {} advertised (version {})", toolId, advertisement.getVersion().orElse("-"));
			final IEPEratorConnector connector = new IEPEratorConnector(toolId, toolMetaDataService,
					topicTranslatorService, this, gson);
			connectors.put(toolId, connector);
			// The connector is in the map and connected before its device topics are subscribed.
			// Its first device message always finds it.
			connector.onConnect();
			connector.subscribeToEventSystem();
			client.subscribe(topicTranslatorService.getTopicDeviceBaseWildcard(toolId));
		}
	}
}
