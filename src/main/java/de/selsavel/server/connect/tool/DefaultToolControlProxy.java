package de.selsavel.server.connect.tool;

import com.google.gson.JsonObject;

import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolConnectedMessage;
import de.selsavel.server.connect.event.ToolDisconnectedMessage;
import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.state.code.ToolConnectorStatusCode;
import de.selsavel.server.events.Event;
import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.messages.TextMessage;
import de.selsavel.server.keyvaluestore.DistributedKeyValueStore;
import de.selsavel.server.keyvaluestore.KeyValueStoreService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ToolControlProxy}.
 * 
 *
 */
public class DefaultToolControlProxy implements ToolControlProxy {

	protected final String toolId;
	
	/**
	 * Maps full topic key to subscription id, so each topic has at most one live subscription per
	 * proxy; guarded by synchronizing on itself.
	 */
	protected final Map<String, UUID> listeners = new HashMap<>();

	private static final Logger logger = LoggerFactory.getLogger(DefaultToolControlProxy.class);

	private final DistributedKeyValueStore keyValueStore = KeyValueStoreService.getInstance().getDefaultStore();
	
	/**
	 * Construct a tool control proxy.
	 * 
	 * @param toolId the id of the external tool
	 */
	public DefaultToolControlProxy(String toolId) {
		this.toolId = Objects.requireNonNull(toolId);
	}

	@Override
	public boolean isToolConnected() {
		// A missing stored flag counts as not connected.
		return getStoredValue(ToolCommunication.StorageKey.TOOL_CONNECTED, Boolean.class).orElse(false).booleanValue();
	}

	/**
	 * Create a nested key for the tool stored inside of the key value store and try to retrieve its value.
	 * @param subkey the key of the attribute that should be retrieved
	 * @param resultClass
	 * @return the value of the key
	 */
	private <T> Optional<T> getStoredValue(ToolCommunication.StorageKey subkey, Class<T> resultClass) {
		String fullKey = ToolCommunication.getToolStoreKey(toolId, subkey);
		return getKeyValueStore().getStoredValue(fullKey, resultClass);
	}

	public DistributedKeyValueStore getKeyValueStore() {
		return keyValueStore;
	}

	/**
	 * @return latest status code from json
	 */
	@Override
	public IToolConnectorStatusCode getStatusCode() {
		Optional<JsonObject> stored = getStoredValue(ToolCommunication.StorageKey.TOOL_STATUS_CODE, JsonObject.class);
		// Returns null when no status is stored or the stored class cannot be mapped.
		return stored.map(this::mapStatusCode).orElse(null);
	}

	/**
	 * Maps the status code class and value from the json object to an instance of the class.
	 * @param jsonStatusCode the status code object with a string representation of the class and value
	 * @return the status code instance
	 */
	private IToolConnectorStatusCode mapStatusCode(JsonObject jsonStatusCode) {
		Objects.requireNonNull(jsonStatusCode);
		try {
			@SuppressWarnings("unchecked")
			Class<IToolConnectorStatusCode> clazz = (Class<IToolConnectorStatusCode>) Class.forName(jsonStatusCode.get("class").getAsString());
			return mapStatusCode(clazz, jsonStatusCode.get("value").getAsString());

		} catch (ClassNotFoundException e) {
			// An unknown class name is logged and yields null instead of an exception.
			logger.error("error getting status code for tool {}: {}", toolId, jsonStatusCode);
			return null;
		}
	}
	
	/**
	 * Subclasses override this to map their own status code types; here only
	 * ToolConnectorStatusCode is known and any other class gives null.
	 */
	protected IToolConnectorStatusCode mapStatusCode(Class<IToolConnectorStatusCode> clazz, String value) {
		if (ToolConnectorStatusCode.class.equals(clazz)) {
			// Enum.valueOf throws IllegalArgumentException if the stored value names no constant.
			return Enum.valueOf(ToolConnectorStatusCode.class, value);
		} else {
			return null;
		}
	}
	
	@Override
	public void updateListener(String listenerId, ToolControlListener listener) {
		Objects.requireNonNull(listenerId);
		Objects.requireNonNull(listener);
		// generic
		updateListener(ToolCommunication.CommunicationTopic.TOOL_CONNECTED, ToolConnectedMessage.class, message -> listener.onToolConnected(message.getToolId()));
		// The tool id passed on comes from the listener, not from the disconnect message.
		updateListener(ToolCommunication.CommunicationTopic.TOOL_DISCONNECTED, ToolDisconnectedMessage.class, message -> listener.onToolDisconnected(listener.getToolId(), message.isClosedAbnormally(), message.getReasonPhrase()));
		updateListener(ToolCommunication.CommunicationTopic.TOOL_STATUS_UPDATE, IToolConnectorStatusCode.class, listener::onStatusChanged);
		updateListener(ToolCommunication.CommunicationTopic.TOOL_ERROR, ToolErrorMessage.class, listener::onToolError);
	}
	
	/**
	 * Subscribing before unsubscribing the old id leaves no gap in which events for the topic are
	 * missed.
	 */
	protected <T extends Event> void updateListener(ToolCommunication.CommunicationTopic topic, Class<T> eventClass, Consumer<T> consumer) {
		EventSystem eventSystem = Events.getInstance();
		String topicFullKey = ToolCommunication.getToolTopic(toolId, topic);
		synchronized (listeners) {
			// put returns the id this proxy held before for the topic, or null on first
			// registration.
			UUID oldUuid = listeners.put(topicFullKey, eventSystem.subscribeGenericEvent(topicFullKey, eventClass, (event, meta) -> consumer.accept(event)));
			if (oldUuid != null) {
				eventSystem.unsubscribeGenericEvent(topicFullKey, oldUuid);
			}
		}
	}
	
	@Override
	public String getToolId() {
		return toolId;
	}

	@Override
	public void cleanup() {
		// Unsubscribes every stored topic, then empties the map so a later updateListener starts
		// fresh.
		synchronized (listeners) {
			for (Map.Entry<String, UUID> entry : listeners.entrySet()) {
				Events.getInstance().unsubscribeGenericEvent(entry.getKey(), entry.getValue());
			}
			listeners.clear();
		}
	}

	@Override
	public void restartTool() {
		// Publishes an empty text message; the topic alone carries the request.
		ToolCommunication.publishEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_RESTART, new TextMessage());
	}
}
