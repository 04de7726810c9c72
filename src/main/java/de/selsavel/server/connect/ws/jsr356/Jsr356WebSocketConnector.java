/*
 * Defines what the tool server endpoint needs from a per-tool connector: close and connect
 * notifications, sending a ControlMessage as text with a callback, and disconnecting with or
 * without a reason.
 */
package de.selsavel.server.connect.ws.jsr356;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SendCallback;
import de.selsavel.server.connect.ability.Sessionable;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public interface Jsr356WebSocketConnector extends Sessionable {

	void onClose(final Session session, final CloseReason closeReason);

	void onConnect();
	
	void sendAsText(ControlMessage msg, final SendCallback callback);

	void disconnect();
	void disconnect(CloseReason reason);

}
