/*
 * Adds route handling for sonaphone tools on top of the generic tool proxy. Registering a listener
 * subscribes it to the generic topics and then to the three route topics. Each incoming event is
 * passed to the listener with this proxy as its source. Outgoing route commands are published on
 * the tool's topics and return without waiting for a reply.
 */
package de.selsavel.server.connect.tool;

import com.google.gson.Gson;

import de.selsavel.server.connect.event.JsonMessage;
import de.selsavel.server.connect.event.RouteMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.tool.sonaphone.SonaphoneConnectControlListener;
import de.selsavel.server.events.messages.TextMessage;
import de.selsavel.tools.FileTools;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Default implementation of {@link SonaphoneControlProxy}.
 * 
 *
 */
public class DefaultSonaphoneControlProxy extends DefaultToolControlProxy implements SonaphoneControlProxy {
	
	private final Gson gson = FileTools.gson();

	/**
	 * Construct a tool control proxy.
	 * 
	 * @param toolId the id of the external tool
	 */
	public DefaultSonaphoneControlProxy(String toolId) {
		super(toolId);
	}
	
	@Override
	public void updateListener(String listenerId, ToolControlListener listener) {
		// The type check runs before any subscription, so a listener of the wrong type leaves
		// every existing handler in place.
		if (!(listener instanceof SonaphoneConnectControlListener)) {
			throw new IllegalArgumentException();
		}
		super.updateListener(listenerId, listener);
		SonaphoneConnectControlListener sphListener = (SonaphoneConnectControlListener) listener;
		
		// routes
		updateListener(ToolCommunication.CommunicationTopic.ROUTE_LIST, JsonMessage.class, message -> processRoutes(message, sphListener));
		updateListener(ToolCommunication.CommunicationTopic.ROUTE_RECEIVED, RouteMessage.class, message -> sphListener.onRouteReceived(this, message.getRouteName(), message.getRouteData()));
		updateListener(ToolCommunication.CommunicationTopic.ROUTE_TRANSFERRED, TextMessage.class, message -> sphListener.onRouteTransferFinished(this, message.getMessage()));
	}

	private void processRoutes(JsonMessage message, SonaphoneConnectControlListener sphListener) {
		// The message element must be a JSON array of strings, for example ["a.route","b.route"],
		// which becomes a two-entry fixed-size list.
		List<String> routeList = Arrays.asList(gson.fromJson(message.getElement(), String[].class));
		sphListener.onRouteListReceived(this, routeList);
	}

	@Override
	public void sendRoute(String routeName, byte[] routeData, Consumer<Throwable> communicationErrorCallback) {
		ToolCommunication.publishEvent(toolId, ToolCommunication.CommunicationTopic.SEND_ROUTE, new RouteMessage(routeName, routeData));
	}

	@Override
	public void requestRouteList() {
		// The text payload only marks the request; it carries no route name.
		ToolCommunication.publishEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_ROUTE_LIST, new TextMessage("requested"));
	}

	@Override
	public void requestRoute(String routeName) {
		ToolCommunication.publishEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_ROUTE, new TextMessage(routeName));
	}
}
