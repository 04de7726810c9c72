/*
 * Base for tool connections: it holds a status code and hands incoming control and binary messages
 * to consumers registered per command name. Subclasses implement sending, closing and receiving,
 * and call the notify methods to dispatch what they receive. A status change is stored as JSON
 * through SelsavelServerConnector and published as a TOOL_STATUS_UPDATE event; setting the same
 * status again only logs.
 */
package de.selsavel.server.connect;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.state.code.ToolConnectorStatusCode;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocketclient.ConimonBinaryObject;

public abstract class ToolConnector {
    private static final Logger logger = LoggerFactory.getLogger(ToolConnector.class);

    protected Map<String, Consumer<ControlMessage>> controlMessageListenerMapping = new HashMap<>();
    protected Map<String, Consumer<ConimonBinaryObject>> binaryMessageListenerMapping = new HashMap<>();
    protected Map<Long, SendCallback> requestCallbacks = new HashMap<>();
    protected String toolId = null;
    protected IToolConnectorStatusCode statusCode = ToolConnectorStatusCode.UNKNOWN;

    public ToolConnector() {
    }

    public ToolConnector(String toolId) {
        this.toolId = toolId;
    }

    public String getToolId() {
        return this.toolId;
    }

    public IToolConnectorStatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * Compares by reference, so only a different instance is stored and published. The JSON holds
     * the status class's canonical name and its id; the log line is written on every call.
     */
    protected void setStatusCode(IToolConnectorStatusCode statusCode) {
        if(statusCode != this.statusCode) {
            this.statusCode = statusCode;
            JsonObject toStore = new JsonObject();
            toStore.addProperty("class", statusCode.getClass().getCanonicalName());
            toStore.addProperty("value", statusCode.getId());
            SelsavelServerConnector.get().storeValue(this, ToolCommunication.StorageKey.TOOL_STATUS_CODE, toStore);
            ToolCommunication.publishEvent(this, ToolCommunication.CommunicationTopic.TOOL_STATUS_UPDATE, statusCode);
        } else {
            this.statusCode = statusCode;
        }
        logger.debug("{} set status to {}", getToolId(), statusCode.toMessage());
    }

    public abstract void sendAsText(ControlMessage controlMessage, SendCallback cb);

    public abstract void sendAsBinary(ByteBuffer payload, SendCallback cb);

    public abstract void close();

    public abstract void onTextMessageReceived(String message);

    public abstract void onBinaryMessageReceived(ConimonBinaryObject msgObject);

    /**
     * put replaces any consumer already registered for the same command.
     */
    protected void registerControlMessageConsumer(String command, Consumer<ControlMessage> consumer) {
        controlMessageListenerMapping.put(command, consumer);
    }

    /**
     * Returns false when no consumer is registered for the command, leaving the caller to handle
     * it.
     */
    protected boolean notifyControlMessageListener(ControlMessage controlMessage) {
        if (controlMessageListenerMapping.containsKey(controlMessage.getCommand())) {
            controlMessageListenerMapping.get(controlMessage.getCommand()).accept(controlMessage);
            return true;
        }
        return false;
    }

    protected void registerBinaryMessageConsumer(String command, Consumer<ConimonBinaryObject> consumer) {
        binaryMessageListenerMapping.put(command, consumer);
    }

    /**
     * The command comes from the JSON text in the binary message's "raw" header. Malformed JSON is
     * logged and returns false, as do a missing "command" field and an unregistered command.
     */
    protected boolean notifyBinaryMessageListener(ConimonBinaryObject msgObject) {
        try {
            String jsonString = (String) msgObject.getHeaders().getOrDefault("raw", null);
            JsonObject jsonObject = new GsonBuilder().create().fromJson(jsonString, JsonObject.class);
            if (!jsonObject.has("command")) return false;
            String command = jsonObject.get("command").getAsString();
            if (command != null && binaryMessageListenerMapping.containsKey(command)) {
                binaryMessageListenerMapping.get(command).accept(msgObject);
                return true;
            }
        } catch (JsonSyntaxException e) {
            logger.warn("Unable to parse {}", msgObject.getHeaders().getOrDefault("raw", null));
            return false;
        }
        return false;
    }
}
