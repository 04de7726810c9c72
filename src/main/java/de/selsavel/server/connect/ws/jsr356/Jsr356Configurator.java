/*
 * Checks a WebSocket handshake before the endpoint opens. It reads the tool id, password and
 * optional API version and name from the request headers, and rejects the handshake by throwing
 * when a required value is missing or repeated. It then stores the values in the endpoint config's
 * user properties and logs the tool in through Subjects. The endpoint's onOpen reads the same
 * property keys later to choose a connector.
 */
package de.selsavel.server.connect.ws.jsr356;

import de.selsavel.server.communication.GlobalMessage;
import de.selsavel.server.communication.MapAuthBusMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.UnknownSessionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class Jsr356Configurator extends ServerEndpointConfig.Configurator {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Standard WebSocket header that lists the subprotocols the client offers.
     */
    public static final String KEY_SUBPROTOCOLLS = "Sec-WebSocket-Protocol";

    /**
     * Skips stack trace capture: fillInStackTrace returns this without recording frames, so the
     * exception is cheap to throw and carries only its message.
     */
    private class InvalidConfigurationException extends RuntimeException {
        public InvalidConfigurationException(String message) {
            super(message);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    /**
     * Yields an empty list when the header is absent, so callers need no null check.
     */
    public static List<String> getSubProtocolls(HandshakeRequest request) {
        return request.getHeaders().getOrDefault(KEY_SUBPROTOCOLLS, Collections.emptyList());
    }

    /**
     * Always throws; the handshake is aborted by the exception propagating out of modifyHandshake.
     */
    private void killRequst(String message) {
        throw new RuntimeException(message);
    }

    /**
     * Always throws the stack-trace-free InvalidConfigurationException with the given message.
     */
    private void killRequst(String message, Throwable t) {
        throw new InvalidConfigurationException(message);
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {

        final MapAuthBusMessage msg = MapAuthBusMessage.create(GlobalMessage.ConnectionStateType.Request).
                set("subProtocols",
                        getSubProtocolls(request));

        logger.debug("request");

        final Map<String, List<String>> headers = new HashMap<>();
        for (Jsr356WebSocketToolServer.UseHeaders h : Jsr356WebSocketToolServer.UseHeaders.values()) {
            if (request.getHeaders().containsKey(h.name())) {
                headers.put(h.name(), request.getHeaders().get(h.name()));
            }
        }
        msg.set("headers", headers);

        logger.debug("\t {}", request.getHeaders().keySet());

        /* Basic filteres */
        final List<String> toolIds = request.getHeaders().get("toolid");

        // Exactly one toolid value is accepted; a missing header, an empty list or two values all
        // abort the handshake.
        if (toolIds == null || toolIds.isEmpty() || toolIds.size() > 1) {
            killRequst("Not authenticated");
        }

        String toolId = toolIds.get(0);

        final List<String> pw = request.getHeaders().get("toolpassword");

        if (pw == null || pw.isEmpty() || pw.size() > 1) {//killRequst throws, so below pw holds exactly one entry
            killRequst("Not authenticated");
        }

        // Optional, but when present it must have exactly one value parsed as a Long. A value of
        // "3" becomes 3L, while non-numeric text throws NumberFormatException out of the
        // handshake.
        Long apiVersion = null;
        if (request.getHeaders().containsKey("apiVersion")) {

            final List<String> apiVersions = request.getHeaders().get("apiVersion");

            if (apiVersions != null && apiVersions.size() == 1) {
                apiVersion = Long.parseLong(apiVersions.get(0));
            } else {
                killRequst("Invalid api vseriosn value");
            }

        }

        // Optional under the same single-value rule as apiVersion, and kept as text.
        String apiName = null;
        if (request.getHeaders().containsKey("apiName")) {

            final List<String> apiNames = request.getHeaders().get("apiName");

            if (apiNames != null && apiNames.size() == 1) {
                apiName = apiNames.get(0);
            } else {
                killRequst("Invalid api name value");
            }

        }

        // Any exception while storing properties or logging in is turned into
        // InvalidConfigurationException, which aborts the handshake.
        try {
            config.getUserProperties().put("toolId", toolId);
            config.getUserProperties().put("toolPassword", pw.get(0));
            // Tomcat keeps the user properties in a ConcurrentHashMap, which takes no null values.
            if (apiVersion != null) {
                config.getUserProperties().put("apiVersion", apiVersion);
            }
            if (apiName != null) {
                config.getUserProperties().put("apiName", apiName);
            }
            // Runs after the properties are stored; a failed login still aborts the handshake
            // through the catch below.
            tryLogin(toolId, pw.get(0));
        } catch (Exception ex) {
            killRequst(ex.getMessage(), ex);
        }

        // Reached only when every header check and the login passed.
        super.modifyHandshake(config, request, response);
    }

    /**
     * An UnknownSessionException is logged and swallowed, so the handshake continues. Other login
     * exceptions reach the catch in modifyHandshake.
     */
    private void tryLogin(final String toolId, final String toolPassword) {
        try {
            Subjects.login(new UsernamePasswordToken(toolId, toolPassword));
        } catch (UnknownSessionException ex) {
            logger.info("Found old session from {}", toolId);
        }

    }

}
