/*
 * Binds the InnoBeamer connector to a single javax.websocket session. Outgoing control messages
 * are turned into JSON with an added messageCounter and sent asynchronously, and the send result
 * goes to the caller's callback. Incoming text is parsed into a ControlMessage for the registered
 * listeners, and binary streams go to the inherited type-byte dispatch. onConnect registers the
 * connector with the server and then sends hello, onClose reports the disconnect, and close
 * cancels transfer jobs before closing the session.
 */
package de.selsavel.server.connect.tool.innobeamer;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ws.jsr356.Jsr356WebSocketConnector;
import de.selsavel.server.connect.ws.jsr356.Jsr356WebSocketToolServer;
import de.selsavel.tools.SerializationTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import websocketclient.ConimonBinaryObject;

/**
 * Connector to innobeamer websocket based devices
 */
public class InnoBeamerWsConnector extends InnoBeamerConnector implements Jsr356WebSocketConnector {
	private static final Logger logger = LoggerFactory.getLogger(InnoBeamerWsConnector.class);
	private final Session toolSession;
	/**
	 * Counts messages sent through sendAsText on an open session, starting at 0.
	 */
	private int messageCounter = 0;

	public InnoBeamerWsConnector(String toolId, Jsr356WebSocketToolServer server, Session session) {
		super(toolId, SerializationTools.getMessageGson());

		toolSession = session;
	}

	@Override
	public synchronized void onClose(Session session, CloseReason closeReason) {
		// Close events for a session other than the one this connector holds, by reference
		// comparison, are ignored.
		if (session != toolSession) {
			logger.warn("closing note of old session.");
			return;
		}
		logger.info("Session closed: {}\n\t{}\n\t{}", session, toolId, closeReason);

		// Check if SelsavelServerConnector is already disabled...
		if (SelsavelServerConnector.exists()) {
			// The disconnect is reported as abnormal whenever the close code is anything other
			// than NORMAL_CLOSURE.
			SelsavelServerConnector.get().onToolDisconnect(this,
					CloseReason.CloseCodes.NORMAL_CLOSURE != closeReason.getCloseCode(), closeReason.getReasonPhrase());
		}
	}

	@Override
	public synchronized void onConnect() {
		logger.debug("Got connect: {}", toolId);
		logger.debug("   notify tool server...");
		SelsavelServerConnector.get().onToolConnect(this);
		logger.info("tool connect done!");
		sendHello();
	}

	@Override
	public void close() {
		super.close();
		disconnect();
	}

	@Override
	public void sendAsText(ControlMessage m, SendCallback callback) {
		// A null or closed session fails the callback immediately with an IOException; otherwise
		// the async send handler reports success or the send's exception.
		if (toolSession != null && toolSession.isOpen()) {
			JsonObject jsonObject = gson.toJsonTree(m).getAsJsonObject();
			jsonObject.addProperty("messageCounter", messageCounter++);
			String json = gson.toJson(jsonObject);
			logger.trace("sendAsText {}", json);

			toolSession.getAsyncRemote().sendText(json, r -> {
				if (r.isOK()) {
					callback.writeSuccess();
				} else {
					callback.writeFailed(r.getException());
				}
			});
		} else {
			callback.writeFailed(new IOException("sendAsText Error - session not open!"));
		}
	}

	@Override
	public void onTextMessageReceived(String message) {

		ControlMessage ctrl = null;
		// Malformed JSON is logged at debug level and dropped without notifying listeners.
		try {
			ctrl = gson.fromJson(message, ControlMessage.class);
		} catch (JsonSyntaxException ex) {
			logger.debug("onTextMessage exception", ex);
			return;
		}
		notifyControlMessageListener(ctrl);
	}

	public void onBinaryMessage(Session session, InputStream stream) {
		// Any exception from binary handling, including an unknown type id, is logged and
		// swallowed here.
		try {
			executeBinaryCommand(stream);
		} catch (Exception ex) {
			logger.error("error processing binary message!");
		}
	}

	@Override
	public void onBinaryMessageReceived(ConimonBinaryObject message) {
	}

	@Override
	public void disconnect() {
		if (toolSession != null && toolSession.isOpen()) {
			try {
				toolSession.close();
			} catch (IOException e) {
				logger.error("error closing seesion.", e);
			}
		}
	}

	@Override
	public void sendAsBinary(ByteBuffer byteMessage, SendCallback callBack) {
		// nothing to do here.
	}

	@Override
	public void disconnect(CloseReason reason) {
		disconnect();
	}

	@Override
	public String getSessionId() {
		// Throws NullPointerException if the connector was created with a null session.
		return toolSession.getId();
	}

}
