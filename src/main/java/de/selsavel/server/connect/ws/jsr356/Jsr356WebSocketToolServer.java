/*
 * Serves the /ws WebSocket endpoint for tools when toolserver.enabled is true, with
 * Jsr356Configurator checking each handshake first. On open it reads the tool id and API details
 * from the config's user properties and chooses a connector type from them. It then registers
 * handlers that route text, binary and pong frames either to that connector or to the message
 * transfer manager. A static map from tool id to session and connector, guarded by its own lock,
 * keeps one live connection per tool. A new session closes and replaces the old one, and onClose
 * removes an entry only if it still belongs to the closing session.
 */
package de.selsavel.server.connect.ws.jsr356;

import com.google.gson.Gson;

import de.selsavel.server.connect.SelsavelServerConnector;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.tool.innobeamer.InnoBeamerWsConnector;
import de.selsavel.server.connect.tool.sonaphone.SonaphoneWsConnector;
import de.selsavel.server.connect.tool.vlx.VLXWsConnector;
import de.selsavel.server.data.services.ToolConnectorService;
import de.selsavel.tools.SerializationTools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ServerEndpoint(value="/ws",
				   configurator=Jsr356Configurator.class
				   )
@ConditionalOnProperty(value="toolserver.enabled", havingValue="true")
public class Jsr356WebSocketToolServer
extends Endpoint {

	/**
	 * 1024 * 64 = 65536 bytes for a whole text message.
	 */
	public static final int MAX_TEXT_MESSAGE_SIZE = 1024 * 64;
	/**
	 * 1024 * 1024 * 512 = 536870912 bytes, which still fits in an int.
	 */
	public static final int MAX_BINARY_MESSAGE_SIZE = 1024 * 1024 * 512; // 512MB
	private static final Logger logger =
			LoggerFactory.getLogger(Jsr356WebSocketToolServer.class);

	/**
	 * Header names that Jsr356Configurator looks up by enum name.
	 */
	enum UseHeaders {
		TOOLPASSWORD,
		TOOLID,
		APIVERSION,
		APINAME,
	}

	@SuppressWarnings("unused")
	private class Jsr356WebSocketConnectorSession {
		private Session session;
		private Jsr356WebSocketConnector connector;

		public Jsr356WebSocketConnectorSession(Session session, Jsr356WebSocketConnector connector) {
			this.session = session;
			this.connector = connector;
		}
		public Session getSession() {
			return session;
		}
		public Jsr356WebSocketConnector getConnector() {
			return connector;
		}

	}

	protected final Gson gson = SerializationTools.getMessageGson();

	/**
	 * Static, so all endpoint instances share one registry. HashMap is not thread-safe, so the
	 * methods here access it only while holding its lock.
	 */
	private static Map<String, Jsr356WebSocketConnectorSession> mapConnectors = new HashMap<>();

	protected Jsr356WebSocketConnectorSession createToolConnector(
			final String toolId,
			final Long version,
			final String apiName,
			final Session session) {

		// Drops any connection registered for this tool under a different session before the new
		// entry is stored.
		closeOldToolConnection(toolId, session.getId());

		// No version and no name selects InnoBeamer; apiName "sph" selects Sonaphone whatever the
		// version; otherwise a version selects VLX. For example, version 2 with apiName "sph"
		// picks Sonaphone, because that test comes first.
		if(version == null && apiName == null) {
			final Jsr356WebSocketConnector con =
					new InnoBeamerWsConnector(toolId, this, session);
			mapConnectors.put(toolId,
					new Jsr356WebSocketConnectorSession(session, con));
		} else if("sph".equals(apiName)) {
			final Jsr356WebSocketConnector con =
					new SonaphoneWsConnector(toolId, this, session);
			mapConnectors.put(toolId, new Jsr356WebSocketConnectorSession(session, con));
		} else if(version != null) {
			final Jsr356WebSocketConnector con =
					new VLXWsConnector(toolId, this, session);
			mapConnectors.put(toolId, new Jsr356WebSocketConnectorSession(session, con));
		}

		return mapConnectors.get(toolId);

	}

	/**
	 * Reads toolId from the endpoint config's user properties, which Jsr356Configurator filled
	 * during the handshake.
	 */
	private String sanitizeConfig(final Session session, final EndpointConfig config) {
		if (!config.getUserProperties().containsKey("toolId")) {
			logger.info("invalid endpoint config");
			this.onClose(session, new CloseReason(() -> 0, "invalid endpoint config"));
		}

		return config.getUserProperties().get("toolId").toString();
	}

	private String sanitizeConfig(final Session session) {
		return session.getUserProperties().get("toolId").toString();
	}


	@Override
	public void onOpen(final Session session,
					   EndpointConfig config) {

		final String toolId = sanitizeConfig(session, config);

		Long apiVersion = null;
		String apiName = null;

		// The configurator stores these keys only when the headers were sent, so their absence
		// leaves null here, and null steers the connector choice.
		if (config.getUserProperties().containsKey("apiVersion")) {
			apiVersion = (Long) config.getUserProperties().get("apiVersion");
		}
		if (config.getUserProperties().containsKey("apiName")) {
			apiName = (String) config.getUserProperties().get("apiName");
		}

		// Replacing the old connection, registering the new one and adding handlers under the map
		// lock keeps a concurrent open or close for the same tool from interleaving with this
		// sequence.
		synchronized (mapConnectors) {

			final Jsr356WebSocketConnector con =
					createToolConnector(toolId, apiVersion, apiName, session).getConnector();

			session.setMaxTextMessageBufferSize(MAX_TEXT_MESSAGE_SIZE);
			session.setMaxBinaryMessageBufferSize(MAX_BINARY_MESSAGE_SIZE);
			// A timeout of 0 disables idle closing, so quiet tool connections stay open until one
			// side closes them.
			session.setMaxIdleTimeout(0);

			// InnoBeamer connectors handle text themselves; other ToolConnector instances go
			// through the shared message transfer manager; any other type is only logged.
			session.addMessageHandler(new MessageHandler.Whole<String>() {

				@Override
				public void onMessage(String message) {

					if(con instanceof InnoBeamerWsConnector) {
						((InnoBeamerWsConnector) con).onTextMessageReceived(message);
					} else if(con instanceof ToolConnector) {
						SelsavelServerConnector.get().getMessageTransferManager().onTextMessage((ToolConnector)con, message);
					} else {
						logger.info("{} not supported", con.getClass().getSimpleName());
					}


				}
			});

			// Binary frames arrive whole as an InputStream and follow the same routing as text.
			session.addMessageHandler(new MessageHandler.Whole<InputStream>() {

				@Override
				public void onMessage(InputStream message) {

					if(con instanceof InnoBeamerWsConnector) {
						((InnoBeamerWsConnector) con).onBinaryMessage(session, message);
					} else if(con instanceof ToolConnector) {
						SelsavelServerConnector.get().getMessageTransferManager().onBinaryMessage((ToolConnector)con, message);
					} else {
						logger.info("{} not supported", con.getClass().getSimpleName());
					}

				}

			});

			// Pongs are forwarded with their application data only for ToolConnector instances;
			// for other connectors they are ignored.
			session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {

				@Override
				public void onMessage(PongMessage message) {

					if(con instanceof ToolConnector) {
						SelsavelServerConnector.get().getMessageTransferManager().onPongMessage((ToolConnector)con, message.getApplicationData());
					}

				}

			});

			// Called last, after all three handlers are registered.
			con.onConnect();

		}

	}

	/**
	 * Returns true only when an entry for the tool existed under a different session id and was
	 * disconnected and removed. Returns false when there is no entry or the entry is this same
	 * session. Java locks are reentrant, so calling this from onOpen while already holding the
	 * lock is allowed.
	 */
	public boolean closeOldToolConnection(String toolId, final String sessionId) {
		synchronized (mapConnectors) {
			if (mapConnectors.containsKey(toolId)) {
				Jsr356WebSocketConnectorSession connectorSession = mapConnectors.get(toolId);

				if (!connectorSession.session.getId().equals(sessionId)) {

					logger.debug(
							"{} SessionId {} closing old session {}",
							ToolConnectorService.getToolIdString(toolId),
							sessionId,
							connectorSession.getSession().getId());

					// Disconnecting before removal means the old session's own later onClose finds
					// either no entry or a newer session, and leaves the map alone.
					connectorSession.getConnector().disconnect(
							new CloseReason(
									CloseReason.CloseCodes.CLOSED_ABNORMALLY,
									"Connection replaced by new connection"));

					mapConnectors.remove(toolId);

					return true;

				} else {
					return false;
				}

			} else {
				return false;
			}
		}

	}

	@Override
	public void onClose(final Session session, final CloseReason closeReason) {

		synchronized (mapConnectors) {

			// Sessions without a toolId property are ignored.
			if (session.getUserProperties().containsKey("toolId")) {

				final String toolId = (String) session.getUserProperties().get("toolId");

				logger.debug("{} SessionId={} onClose-Event session open = {}",
						ToolConnectorService.getToolIdString(toolId),
						session.getId(),
						session.isOpen());

				if (mapConnectors.containsKey(toolId)) {

					Jsr356WebSocketConnectorSession connectorSession =
							mapConnectors.get(toolId);

					// Only the registered session may remove the entry, so closing a replaced
					// session never drops the newer connection.
					if (connectorSession.getSession().equals(session)) {

						// The connector is notified before its entry is removed.
						connectorSession.getConnector().onClose(session, closeReason);
						mapConnectors.remove(toolId);

					}
				}

			}

		}

	}

}
