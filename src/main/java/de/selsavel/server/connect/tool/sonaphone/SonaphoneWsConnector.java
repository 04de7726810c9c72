/*
 * Bridges one tool WebSocket session to the connector framework. Outgoing control messages go as
 * JSON text stamped with a running counter, outgoing binary data goes as raw buffers, and incoming
 * frames are parsed and passed to consumers registered by command name. The constructor binds
 * route-list, route and transfer-finished consumers that republish what arrives as
 * ToolCommunication events. onConnect subscribes to request events so other components can ask for
 * a route list or a route, or push a route, and each request is queued through the server's
 * MessageTransferManager with its callback stored under the message id. disconnect drops those
 * subscriptions and closes the session.
 */
package de.selsavel.server.connect.tool.sonaphone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.PublishedSendCallback;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.api.ConnectApiConnector;
import de.selsavel.server.connect.event.JsonMessage;
import de.selsavel.server.connect.event.RouteMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolCommunication.CommunicationTopic;
import de.selsavel.server.connect.transfer.BinaryTransfer;
import de.selsavel.server.connect.transfer.MessageTransferManager;
import de.selsavel.server.connect.ws.jsr356.Jsr356WebSocketConnector;
import de.selsavel.server.connect.ws.jsr356.Jsr356WebSocketToolServer;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.messages.TextMessage;
import de.selsavel.tools.FileTools;
import de.selsavel.tools.SerializationTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Objects;
import java.util.Random;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.Session;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocketclient.ConimonBinaryObject;

public class SonaphoneWsConnector extends ConnectApiConnector implements Jsr356WebSocketConnector {
    private static final Logger logger = LoggerFactory.getLogger(SonaphoneWsConnector.class);
    /**
     * Passed as the pool argument on every submit this class makes.
     */
    private static final int SPH_TASK_POOL = 1;

    public static final String COMMAND_ROUTE_TRANSFER_FINISHED = "route_transfer_finished";
    public static final String COMMAND_ROUTE_LIST = "route_list";
    public static final String COMMAND_ROUTE = "route";

    /**
     * Bytes of route data per binary chunk in sendRoute.
     */
    public static final int CHUNK_SIZE = 100_000;

    private final Session toolSession;
    /**
     * Stamped into each outgoing control JSON and incremented per send that gets past the
     * open-session check, starting at 0.
     */
    private int messageCounter = 0;
    /**
     * One shared generator supplies a fresh message id for each route chunk.
     */
    private static final Random rand = new Random(System.nanoTime());
    /**
     * Filled by subscribeToolControl in onConnect and emptied by disconnect.
     */
    private final SubscriptionSet subscriptions = new SubscriptionSet();

    /**
     * The route consumer is registered for binary messages, and the other two commands for control
     * messages.
     */
    public SonaphoneWsConnector(String toolId, Jsr356WebSocketToolServer server, javax.websocket.Session session) {
        super(toolId, SerializationTools.getMessageGson());
        this.toolSession = session;

        registerControlMessageConsumer(COMMAND_ROUTE_TRANSFER_FINISHED, this::onRouteTransferFinished);
        registerControlMessageConsumer(COMMAND_ROUTE_LIST, this::onRouteList);

        registerBinaryMessageConsumer(COMMAND_ROUTE, this::onRoute);
    }

    //========================================================================//
    //
    // Web Socket Session Support
    //
    //========================================================================//
    @Override
    public synchronized void onClose(Session session, CloseReason closeReason) {
        // Compared by identity; a close notice from any session other than the one this connector
        // holds is ignored.
        if (session != toolSession) {
            logger.warn("closing note of old session.");
            // old session close msg => ignore!
            return;
        }

        logger.info("Session closed: {}\n\t{}\n\t{}", session, toolId, closeReason);

        // The disconnect is reported only when a server connector exists; the abnormal flag is
        // true for any close code other than NORMAL_CLOSURE.
        if (SelsavelServerConnector.exists()) {
            // trigger disconnect to server connector
            SelsavelServerConnector.get()
                .onToolDisconnect(this, CloseCodes.NORMAL_CLOSURE != closeReason.getCloseCode(),
                    closeReason.getReasonPhrase());
        }
    }

    @Override
    public synchronized void onConnect() {
        logger.debug("Got connect: {}", toolId);
        // Subscriptions are in place before the server connector is told about the tool and before
        // the hello goes out.
        subscribeToolControl();

        logger.debug("   notify tool server...");
        SelsavelServerConnector.get().onToolConnect(this);
        logger.info("tool connect done!");

        sendHello();
    }

    private void subscribeToolControl() {
        // Each subscription is scoped to this toolId; the handlers cast the incoming message to
        // TextMessage or RouteMessage according to the topic.
        subscriptions.add(ToolCommunication.subscribeEvent(toolId, CommunicationTopic.REQUEST_ROUTE_LIST,
            ((message, meta) -> this.requestRouteList())));
        subscriptions.add(ToolCommunication.subscribeEvent(toolId, CommunicationTopic.REQUEST_ROUTE,
            ((message, meta) -> this.requestRoute(((TextMessage) message).getMessage()))));
        subscriptions.add(ToolCommunication.subscribeEvent(toolId, CommunicationTopic.SEND_ROUTE,
            ((message, meta) -> this.sendRoute(((RouteMessage) message).getRouteName(),
                ((RouteMessage) message).getRouteData()))));
    }

    private void unsubscribeToolControl() {
        subscriptions.unsubscribeAll();
    }

    @Override
    public void close() {
        disconnect();
    }

    //========================================================================//
    //
    // Control Support
    // => ControlMessage Json String as Text
    //
    //========================================================================//
    @Override
    public void sendAsText(ControlMessage m, SendCallback callback) {
        // A missing or closed session is reported through the callback instead of being thrown.
        if (toolSession == null || !toolSession.isOpen()) {
            callback.writeFailed(new IOException("sendAsText Error - session not open!"));
            return;
        }

        JsonObject jsonObject = gson.toJsonTree(m).getAsJsonObject();
        // Post-increment, so the first message carries 0 and the next carries 1.
        jsonObject.addProperty("messageCounter", (Number) messageCounter++);
        String json = gson.toJson(jsonObject);

        logger.trace("sendAsText {}", json);

        // Non-blocking send; the callback runs from the send result handler with success or with
        // the send's exception.
        toolSession.getAsyncRemote().sendText(json, r -> {
            if (r.isOK()) {
                callback.writeSuccess();
            } else {
                callback.writeFailed(r.getException());
            }
        });
    }

    @Override
    public void onTextMessageReceived(String message) {
        ControlMessage ctrl = null;
        try {
            // Malformed JSON is logged at debug level and dropped, so no listener sees it.
            ctrl = gson.fromJson(message, ControlMessage.class);
        } catch (JsonSyntaxException ex) {
            logger.debug("onTextMessage exception", ex);
            return;
        }

        notifyControlMessageListener(ctrl);
    }

    //========================================================================//
    //
    // Binary Support
    // => ConimonBinaryObject as Bytes
    //
    //========================================================================//
    @Override
    public void sendAsBinary(ByteBuffer data, SendCallback callback) {
        // The same open-session guard as sendAsText, reported through the callback.
        if (toolSession == null || !toolSession.isOpen()) {
            callback.writeFailed(new IOException("sendAsBinary Error - session not open!"));
            return;
        }

        toolSession.getAsyncRemote().sendBinary(data, r -> {
            if (r.isOK()) {
                callback.writeSuccess();
            } else {
                callback.writeFailed(r.getException());
            }
        });
    }

    @Override
    public void onBinaryMessageReceived(ConimonBinaryObject message) {
        notifyBinaryMessageListener(message);
    }



    //========================================================================//
    //
    // Common
    //
    //========================================================================//

    @Override
    public void disconnect() {
        // Subscriptions are dropped first, so they are released even when the session is already
        // closed.
        unsubscribeToolControl();

        if (toolSession == null || !toolSession.isOpen()) {
            return;
        }

        try {
            // A failure while closing is only logged.
            toolSession.close();
        } catch (IOException e) {
            logger.error("error closing seesion.", e);
        }
    }

    //========================================================================//
    //
    // Sonaphone Commands / Functions
    //
    //========================================================================//

    public void sendRoute(String routeName, byte[] route) {
        // Uses a PublishedSendCallback bound to this connector when the caller supplies none.
        this.sendRoute(routeName, route, new PublishedSendCallback(this));
    }

    public void sendRoute(String routeName, byte[] route, SendCallback callback) {
        SelsavelServerConnector selsavelServerConnector = SelsavelServerConnector.get();
        MessageTransferManager mtm = selsavelServerConnector.getMessageTransferManager();

        // One more chunk than the number of full chunks. For example, 250,000 bytes gives 3 chunks
        // covering 0–100,000, 100,000–200,000 and 200,000–250,000. Exactly 200,000 bytes also
        // gives 3 chunks, the last one empty, and an empty route gives one empty chunk.
        int chunkCount = (route.length / CHUNK_SIZE) + 1;
        // endSlice passes route.length only on the final iteration, so only the last chunk is
        // submitted with this flag set.
        boolean lastChunk = false;

        for (int i = 0; i < chunkCount; i++) {
            JsonObject header = new JsonObject();
            header.addProperty("routeName", routeName);
            header.addProperty("chunkIndex", i);
            header.addProperty("chunkCount", chunkCount);
            // Each chunk gets its own random id, and the callback is stored under every chunk's
            // id.
            long msgId = rand.nextLong();
            header.addProperty("msgId", msgId);

            int beginSlice = i * CHUNK_SIZE;
            int endSlice = (i + 1) * CHUNK_SIZE;
            if (endSlice > route.length) {
                endSlice = route.length;
                lastChunk = true;
            }

            // Frame layout is a 4-byte big-endian header length, then the header JSON bytes in the
            // platform default charset, then the data slice.
            byte[] headerBytes = header.toString().getBytes();
            // length prefix counts the encoded header bytes
            byte[] headerLengthBytes = ByteBuffer.allocate(4).putInt(headerBytes.length).array();
            // Copies just this chunk's slice of the route.
            byte[] dataBytes = Arrays.copyOfRange(route, beginSlice, endSlice);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                outputStream.write(headerLengthBytes);
                outputStream.write(headerBytes);
                outputStream.write(dataBytes);
            } catch (IOException e) {
                logger.error("exception while creating binary payload: ", e);
            }

            requestCallbacks.put(msgId, callback);
            // Every chunk except the last is submitted with this flag true, each with a 5-second
            // duration, and progress is routed to onProcessUpdate.
            mtm.submitBinaryMessage(this, ByteBuffer.wrap(outputStream.toByteArray()), msgId, !lastChunk,
                SPH_TASK_POOL, Duration.ofMillis(5_000), 1).addUpdateListener(this::onProcessUpdate);
        }
    }

    public long requestRouteList() {
        return requestRouteList(new PublishedSendCallback(this));
    }

    /**
     * The callback is stored under the message id before submission, so it is in place when
     * updates arrive; the returned id lets the caller match them.
     */
    public long requestRouteList(SendCallback callback) {
        ControlMessage message = new ControlMessage(COMMAND_ROUTE_LIST);
        MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();

        requestCallbacks.put(message.getMsgId(), callback);

        mtm.submitMessage(this, message, false, SPH_TASK_POOL, Duration.ofMillis(10_000), 1)
            .addUpdateListener(this::onProcessUpdate);

        return message.getMsgId();
    }

    public long requestRoute(String routeName) {
        return requestRoute(routeName, new PublishedSendCallback(this));
    }

    public long requestRoute(String routeName, SendCallback callback) {
        // A null name throws a NullPointerException before anything is queued.
        Objects.requireNonNull(routeName, "Cannot send null");
        // The route name is sent as a JSON string parameter.
        ControlMessage message = new ControlMessage(COMMAND_ROUTE, gson.toJsonTree(routeName));
        MessageTransferManager mtm = SelsavelServerConnector.get().getMessageTransferManager();

        requestCallbacks.put(message.getMsgId(), callback);

        mtm.submitMessage(this, message, false, SPH_TASK_POOL, Duration.ofMillis(10_000), 1)
            .addUpdateListener(this::onProcessUpdate);

        return message.getMsgId();
    }


    //========================================================================//
    //
    // Sph message consumer
    //
    //========================================================================//
    private void onRouteList(ControlMessage message) {
        // A missing or non-array parameter is dropped silently; an array is republished as a
        // ROUTE_LIST event.
        JsonElement parameter = message.getJsonParameter();
        if (parameter == null || !parameter.isJsonArray()) {
            // invalid parameter
            return;
        }

        ToolCommunication.publishEvent(this, CommunicationTopic.ROUTE_LIST, new JsonMessage(parameter));
    }

    private void onRoute(ConimonBinaryObject route) {
        // Only BinaryTransfer objects are handled; any other binary object is ignored.
        if (route instanceof BinaryTransfer) {
            BinaryTransfer transfer = (BinaryTransfer) route;
            // Missing chunks are only logged, and the route is still published.
            logger.info("SPH Route Missing chunks: {}", transfer.getMissingChunks().size());
            logger.info("SPH Route received");
            // The route name is read from jsonParameter.routeName in the raw header JSON; if
            // either is absent, nothing is published. The payload published is the buffer's
            // backing array.
            JsonObject header = FileTools.gson().fromJson((String) transfer.getHeaders().get("raw"), JsonObject.class);
            if (header.has("jsonParameter")) {
                JsonObject parameter = header.get("jsonParameter").getAsJsonObject();
                if (parameter.has("routeName")) {
                    String routeName = parameter.get("routeName").getAsString();
                    ToolCommunication.publishEvent(this, CommunicationTopic.ROUTE_RECEIVED,
                        new RouteMessage(routeName, transfer.getPayload().array()));
                }
            }
        }
    }

    private void onRouteTransferFinished(ControlMessage message) {
        JsonElement parameter = message.getJsonParameter();
        // Only an object parameter that carries routeName produces a ROUTE_TRANSFERRED event.
        if (parameter == null || !parameter.isJsonObject()) {
            // invalid parameter
            return;
        }

        JsonObject parameterObj = parameter.getAsJsonObject();
        if (parameterObj.has("routeName")) {
            String routeName = parameterObj.get("routeName").getAsString();
            ToolCommunication.publishEvent(this, CommunicationTopic.ROUTE_TRANSFERRED, new TextMessage(routeName));
        }
    }

    @Override
    public void disconnect(CloseReason closeReason) {
        // The close reason is not used; this behaves the same as disconnect().
        disconnect();
    }

    @Override
    public String getSessionId() {
        return toolSession.getId();
    }
}
