/*
 * Builds Paho MQTT clients and publishes retained messages over a default one. A client targets
 * either the default broker set by properties or a customer's broker stored in the repository.
 * Every connect path ends in createConnection. It creates a client with a unique id and in-memory
 * persistence, and attaches a callback that forwards incoming messages to the given consumer and
 * reconnects when the link drops. It then connects, or closes the client and throws
 * MqttConnectionException. createDefaultConnection stores its client in the shared connection
 * field, and publish returns false until that has been called or while the skip flag is set.
 */
package de.selsavel.mqtt;

import de.selsavel.server.data.mass.jpa.dao.mqtt.CustomerMQTTServerRepository;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.mqtt.CustomerMQTTServerEntity;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MQTTConnectionFactoryService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MQTTConnectionFactoryService.class);

	/**
	 * One client id prefix per JVM; every client this service creates appends its own random suffix,
	 * so two live connections to the same broker never share an id.
	 */
	private static final String PUBLISHER_ID = "selsavel-connect-rest-mqtt-" + UUID.randomUUID().toString();

	/**
	 * Each property defaults to an empty value, so a missing URL or credential does not stop
	 * startup; the problem only shows when a default connection is made.
	 */
	@Value("${mqtt.server.url:}")
	private String defaultMqttUrl;

	@Value("${mqtt.username:}")
	private String defaultUsername;

	@Value("${mqtt.password:}")
	private String defaultPassword;

	/**
	 * QoS applied by publish(String, String); 0 unless configured.
	 */
	@Value("${mqtt.default.qos:0}")
	private int defaultQOS;

	/**
	 * Not used for connecting; each createConnection call builds its own options, which the
	 * reconnect tasks of that client read.
	 */
	private MqttConnectOptions options;

	/**
	 * The default connection, set by createDefaultConnection; publish returns false until it is made.
	 */
	private IMqttClient connection;

	/**
	 * When true, publish refuses to send even if a default connection exists.
	 */
	@Value("${mqtt.skip.initial.connection:false}")
	private boolean skipMQTTInitialConnection;

	private CustomerMQTTServerRepository repository;

	public MQTTConnectionFactoryService(@Autowired CustomerMQTTServerRepository repository) {
		this.repository = repository;
	}

	/**
	 * Replaces the connection that publish uses; messages arriving on it are dropped by the empty
	 * consumer.
	 */
	public IMqttClient createDefaultConnection() throws MqttConnectionException {
		// register for MQTT connection (for publishing)
		connection = createConnection((s, mqttMessage) -> {
		} // no action
				, defaultMqttUrl, defaultUsername, defaultPassword);
		return connection;
	}

	public IMqttClient createDefaultConnection(BiConsumer<String, MqttMessage> consumer)
			throws MqttConnectionException {
		// register for MQTT connection (for publishing)
		connection = createConnection(consumer, defaultMqttUrl, defaultUsername, defaultPassword);
		return connection;
	}

	public IMqttClient createConnection(BiConsumer<String, MqttMessage> consumer, CustomerManager customer)
			throws MqttConnectionException {
		// A customer with no stored broker settings gets a new client for the default broker, not
		// the shared default connection.
		Optional<CustomerMQTTServerEntity> entityOptional = repository.findById(customer.getId());
		if (entityOptional.isEmpty()) {
			return createConnection(consumer, defaultMqttUrl, defaultUsername, defaultPassword);
		}
		// use customer specific settings if set
		CustomerMQTTServerEntity entity = entityOptional.get();
		return createConnection(consumer, entity.getMqttUrl(), entity.getUsername(), entity.getPassword());
	}

	public IMqttClient createConnection(BiConsumer<String, MqttMessage> consumer, String mqttUrl, String username,
			String password) throws MqttConnectionException {
		MqttClient publisher;
			try {
				// Any exception while building the client, such as an unparsable URL, is wrapped
				// in MqttConnectionException.
				publisher = new MqttClient(mqttUrl, PUBLISHER_ID + "-" + UUID.randomUUID().toString(),
						new MemoryPersistence());
			} catch (Exception ex) {
				throw new MqttConnectionException(
						"Could not create mqtt client: " + mqttUrl + " for user " + username, ex);
			}

			// The callback below captures these options, so reconnect attempts reuse the same
			// credentials and settings; a clean session means the broker keeps no subscriptions
			// for this client across reconnects.
			final MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			options.setCleanSession(true);
			// The timeout is in seconds.
			options.setConnectionTimeout(10);
			options.setAutomaticReconnect(true);
			options.setUserName(username);
			// A null password leaves the password unset; an unset property yields an empty
			// string, which gives an empty char array.
			if (password != null) {
				options.setPassword(password.toCharArray());
			}

			MqttCallback callback = new MqttCallback() {
				// Tries to reconnect at once on the callback thread and again three seconds later
				// from a new Timer; each failure is only logged, so the client stays disconnected
				// if both attempts fail.
				public void connectionLost(Throwable t) {
					try {
						LOGGER.warn("MQTT connection lost, try to reconnect in 3 seconds");
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								try {
									publisher.connect(options);
								} catch (MqttException e) {
									LOGGER.warn("Cannot reconnect to MQTT server {}: {}", mqttUrl, username, e);
								}
							}
						}, 3000);
						publisher.connect(options);
					} catch (MqttException e) {
						LOGGER.error("Connection lost exception {}: {}", mqttUrl, username, e);
					}
				}

				public void messageArrived(String topic, MqttMessage message) throws Exception {
					// Incoming messages go to the caller's consumer; an exception it throws
					// propagates back to the Paho callback.
					consumer.accept(topic, message);
				}

				public void deliveryComplete(IMqttDeliveryToken token) {
					return;
				}
			};

			publisher.setCallback(callback);

			// If connect throws, the client is closed before the wrapped exception is raised, so
			// the caller never receives an unconnected client; the isConnected check below does
			// the same when connect returns without a link.
			try {
				publisher.connect(options);
			} catch (Exception ex) {
				try {
					publisher.close();
				} catch (MqttException e) {
					LOGGER.warn("MqttException while closing MqttClient: ", e);
				}
				throw new MqttConnectionException(
						"Could not connect to mqtt client: " + mqttUrl + " for user " + username, ex);
			}
			if (publisher.isConnected()) {
				LOGGER.info("Connection to MQTT server '{}' established", mqttUrl);
				return publisher;
			} else {
				try {
					publisher.close();
				} catch (MqttException e) {
					LOGGER.warn("MqttException while closing MqttClient: ", e);
				}
				LOGGER.error("Cannot create connection to MQTT server: {}", mqttUrl);
				throw new MqttConnectionException("Cannot create connection to MQTT server: " + mqttUrl);
			}

	}

	public boolean publish(String topicName, String message) {
		// The text is sent as UTF-8, e.g. "ä" becomes two bytes; a null message throws
		// NullPointerException here.
		byte[] payload = message.getBytes(StandardCharsets.UTF_8);
		MqttMessage msg = new MqttMessage(payload);
		msg.setQos(defaultQOS);
		msg.setRetained(true);
		return publish(topicName, msg);
	}

	/**
	 * Sends over the default connection only; clients returned by createConnection are not used
	 * here.
	 */
	public boolean publish(String topicName, MqttMessage msg) {
		if (skipMQTTInitialConnection) {
			LOGGER.warn(
					"Initial MQTT connection is disabled, so the app cannot publish to MQTT topic '{}', see application.properties option 'mqtt.skip.initial.connection' to fix this",
					topicName);
			return false;
		}
		if (connection == null) {
			LOGGER.info("MQTT Factory connection disabled");
			return false;
		}
		// Every message is marked retained, whatever the caller set, so the broker keeps the last
		// one per topic for new subscribers.
		msg.setRetained(true);
		try {
			connection.publish(topicName, msg);
			return true;
		} catch (MqttException e) {
			LOGGER.warn("MqttException while sending MQTT message to topic '{}': {}", topicName, e);
			return false;
		}
	}
}
