package de.selsavel.server.connect.event;

import com.google.gson.JsonObject;

import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.state.dto.ToolStatusDTO;
import de.selsavel.server.events.Event;
import de.selsavel.server.events.EventMetaData;
import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.messages.TextMessage;
import de.selsavel.server.keyvaluestore.DistributedKeyValueStore;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build per-tool topic and store keys as "<toolId>/<sub>", so publishers,
 * subscribers and store users agree on names.
 */
public class ToolCommunication {
	private static Logger logger = LoggerFactory.getLogger(ToolCommunication.class);
	
	/**
	 * Subkeys for per-tool values in the distributed key-value store; valueClass records the type
	 * expected under each key.
	 */
	public enum StorageKey {
		
		/**
		 * Shares the "status/connected" string with CommunicationTopic.TOOL_CONNECTED, but store
		 * keys and event topics are used in separate places.
		 */
		TOOL_CONNECTED("status/connected", Boolean.class),
		TOOL_STATUS_CODE("status/code", JsonObject.class);
		
		private final String subkey;
		
		private final Class<?> valueClass;
		
		private StorageKey(String subkey, Class<?> valueClass) {
			this.subkey = Objects.requireNonNull(subkey);
			this.valueClass = Objects.requireNonNull(valueClass);
		}

		public String getSubkey() {
			return subkey;
		}

		public Class<?> getValueClass() {
			return valueClass;
		}
		
	}
	
	/** Common topics for communicating between tool and server */
	public enum CommunicationTopic {
		
		 /** Tool disconnected */
		TOOL_DISCONNECTED("status/disconnected", ToolDisconnectedMessage.class),
		
		/** Tool connected */
		TOOL_CONNECTED("status/connected", ToolConnectedMessage.class),
		
		/** Tool config version response */
		CONFIG_VERSION("config/version", TextMessage.class),
		/** Json based tool config info */
		CONFIG_DATA("config/data", TextMessage.class), 
		/** Tool config loading errors */
		CONFIG_ERROR("config/error", TextMessage.class),
		
		/**
		 * Tool error; carries the Throwable in a ToolErrorMessage.
		 */
		TOOL_ERROR("status/error", ToolErrorMessage.class),
		
		/** Tool status update - {@link IToolConnectorStatusCode} */
		TOOL_STATUS_UPDATE("status/update", IToolConnectorStatusCode.class),
		/** Published after a status has been saved */
		TOOL_STATUS_SAVED("status/saved", ToolStatusDTO.class),
		
		
		/** Tool characteristics response (configuration, information etc.) */
		CHARACTERISTIC_VALUES("characteristics", CharacteristicsMessage.class), 
		
		/** Tool asks server for route go/end points */
		REQUEST_ROUTE_LIST("routes/request", TextMessage.class), 
		/** Server transfers route go/end points */
		ROUTE_LIST("routes", JsonMessage.class),
		
		/** Tool asks for route */
		REQUEST_ROUTE("route/request", TextMessage.class),
		/** Server acknowledge of receiving a route, and sends it to tool */
		ROUTE_RECEIVED("route/received", RouteMessage.class),
		/** Server forwards a user made route to the tool */
		SEND_ROUTE("route/send", RouteMessage.class),
		/** Tool transferred route */
		ROUTE_TRANSFERRED("route/transferred", TextMessage.class),
		
		/** Tool "directs" to Server that recordings are available */
		RECORDINGS_LIST("recordings", RecordingsAvailableMessage.class),
		
		/** Tool server control topics */
		/** Request config version from tool */
		REQUEST_CONFIG_VERSION("config/version/request", TextMessage.class),
		/** Request config infos from tool */
		REQUEST_CONFIG("config/request", TextMessage.class), 
		
		/** Request config update of tool */
		REQUESTS_CONFIG_UPDATE("config/update", TextMessage.class),
		
		/** Request to restart tool */
		REQUEST_RESTART("restart", TextMessage.class),
		
		/** Request start of recording */
		REQUEST_RECORDING_START("recording/start", RecordingToggleMessage.class), 
		/** Request stop of recording */
		REQUEST_RECORDING_STOP("recording/stop", RecordingToggleMessage.class);
		
		private final String subtopic;
		private final Class<? extends Event> eventClass;
		
		/**
		 * Both arguments are required, so every topic has a subtopic and an event class for typed
		 * subscriptions.
		 */
		private CommunicationTopic(String subtopic, Class<? extends Event> eventClass) {
			this.subtopic = Objects.requireNonNull(subtopic);
			this.eventClass = Objects.requireNonNull(eventClass);
		}

		public Class<? extends Event> getEventClass() {
			return eventClass;
		}
		
		public String getSubtopic() {
			return subtopic;
		}
	}
	
	/**
	 * Joins the tool id and subtopic with a slash, e.g. "t1" and CONFIG_DATA give
	 * "t1/config/data". A null toolId becomes the text "null".
	 */
	public static String getToolTopic(String toolId,
			CommunicationTopic topic) {
		return String.format("%s/%s", toolId, topic.getSubtopic());
	}
	
	/**
	 * Fails fast on a null connector, then publishes under the connector's tool id.
	 */
	public static void publishEvent(ToolConnector connector,
			CommunicationTopic topic,
			Event event) {
		Objects.requireNonNull(connector);
		publishEvent(connector.getToolId(), topic, event);
	}
	
	/**
	 * The event goes to the global event system under the full per-tool topic; its class is not
	 * checked against topic.getEventClass().
	 */
	public static void publishEvent(String toolId,
			CommunicationTopic topic,
			Event event) {
		String fullTopic = getToolTopic(toolId, topic);
		EventSystem eventSystem = Events.getInstance();
		logger.info("{} published {} to {}",toolId, fullTopic, eventSystem.getClass().getSimpleName());
		Events.getInstance().publishGenericEvent(fullTopic, event);
	}
	
	
	/**
	 * Stores without expiry; a timeout of 0 skips renewal.
	 */
	public static void storeValue(DistributedKeyValueStore keyValueStore,
			ToolConnector connector,
			StorageKey subkey,
			Object value) {
		storeValue(keyValueStore, connector, subkey, value, 0);
	}
	
	/**
	 * The value is written first and the expiration is renewed afterwards, only when
	 * keyValueStoreTimeout is positive; zero or negative leaves expiry untouched.
	 */
	public static void storeValue(DistributedKeyValueStore keyValueStore,
			ToolConnector connector,
			StorageKey subkey,
			Object value, long keyValueStoreTimeout) {
		String key = getConnectorStoreKey(connector, subkey);
		keyValueStore.storeValue(key, value);
		if(keyValueStoreTimeout > 0) {
			keyValueStore.renewExpiration(key, keyValueStoreTimeout);
		}
	}
	
	/**
	 * Fails fast on a null connector before building the key.
	 */
	public static String getConnectorStoreKey(ToolConnector connector,
			StorageKey subkey) {
		Objects.requireNonNull(connector);
		return getToolStoreKey(connector.getToolId(), subkey);
	}
	
	/**
	 * Same "<toolId>/<subkey>" scheme as topics, e.g. "t1" and TOOL_STATUS_CODE give
	 * "t1/status/code".
	 */
	public static String getToolStoreKey(String toolId,
			StorageKey subkey) {
		return String.format("%s/%s", toolId, subkey.getSubkey());
	}
	
	/**
	 * Returns the store's result for removing this tool's key.
	 */
	public static boolean removeValue(DistributedKeyValueStore keyValueStore,
			ToolConnector connector,
			StorageKey subkey) {
		return keyValueStore.removeValue(getConnectorStoreKey(connector, subkey));
	}
	
	/**
	 * Subscribes using the topic's declared event class, so T must match topic.getEventClass() or
	 * the consumer receives a type it does not expect.
	 */
	public static <T extends Event> SubscriptionSet.Subscription subscribeEvent(String toolId,
			CommunicationTopic topic,
			BiConsumer<T, EventMetaData> consumer) {
		String fullTopic = getToolTopic(toolId, topic);
		
		UUID subscriptionUuid = Events.getInstance().subscribeGenericEvent(fullTopic, (Class<T>) topic.getEventClass(), consumer);
		EventSystem eventSystem = Events.getInstance();
		logger.debug("{} subscribed {} on {}",toolId, fullTopic, eventSystem.getClass().getSimpleName());
		// The returned topic and UUID pair identifies this subscription for later removal.
		return new SubscriptionSet.Subscription(fullTopic, subscriptionUuid);
	}
	
	
}
