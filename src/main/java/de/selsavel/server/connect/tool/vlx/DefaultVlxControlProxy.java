/*
 * Forwards a VLX tool's config requests to the event system and routes that tool's incoming config
 * and characteristic-value messages to a listener. The request methods publish a "requested" text
 * on a per-tool topic and return nothing, while the receive methods pair that publish with a reply
 * topic and return a SyncRequest that maps the reply text. updateListener first registers through
 * the base class, then binds three reply topics to the listener's callbacks.
 */
package de.selsavel.server.connect.tool.vlx;

import de.selsavel.server.connect.event.CharacteristicsMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.tool.DefaultToolControlProxy;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.impl.SyncRequest;
import de.selsavel.server.events.messages.TextMessage;
import de.selsavel.server.importer.parser.VlConfigWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultVlxControlProxy extends DefaultToolControlProxy implements VlxControlProxy 
{
	private static final Logger logger = LoggerFactory.getLogger(DefaultVlxControlProxy.class);

	public DefaultVlxControlProxy(String toolId)
	{
		super(toolId);
	}
		
	@Override
	public void requestConfigVersion()
	{
		ToolCommunication.publishEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG_VERSION, 
				new TextMessage("requested"));
	}

	/**
	 * For the VLX status enum the value must be an exact constant name, since Enum.valueOf throws
	 * IllegalArgumentException for any other string; every other class is left to the base
	 * mapping.
	 */
	@Override
	protected IToolConnectorStatusCode mapStatusCode(Class<IToolConnectorStatusCode> clazz, String value) 
	{				
		if(VLXWsConnectorStatusCode.class.equals(clazz))
		{
			return Enum.valueOf(VLXWsConnectorStatusCode.class, value);
		}
		
		return super.mapStatusCode(clazz, value);
	}
		
	@Override
	public void requestConfig()
	{
		ToolCommunication.publishEvent(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG, 
				new TextMessage("requested"));
	}
	
	/**
	 * Only VLX listeners are accepted; the type check runs before the base registration, so a
	 * rejected listener leaves no partial registration behind.
	 */
	@Override
	public void updateListener(String listenerId, ToolControlListener listener)
	{
		if(!(listener instanceof VLXConnectControlListener))
		{
			throw new IllegalArgumentException();
		}
		
		super.updateListener(listenerId, listener);

		// Each callback receives this proxy, so one listener can serve several tools and still
		// tell them apart.
		VLXConnectControlListener controlListener = (VLXConnectControlListener) listener;

		updateListener(ToolCommunication.CommunicationTopic.CONFIG_VERSION,
				TextMessage.class, 
				message -> controlListener.onConfigVersionReceived(this, message.getMessage()));

		// The config text is parsed with VlConfigWrapper.create each time a CONFIG_DATA message
		// arrives, before the listener sees it.
		updateListener(ToolCommunication.CommunicationTopic.CONFIG_DATA,
				TextMessage.class, 
				message -> controlListener.onConfigReceived(this, VlConfigWrapper.create(message.getMessage())));
		
		updateListener(ToolCommunication.CommunicationTopic.CHARACTERISTIC_VALUES,
				CharacteristicsMessage.class, 
				message -> controlListener.onChannelCharacteristicValueReceived(this, message.getValues()));
	}
	
	/**
	 * Sends the request on this tool's REQUEST_CONFIG topic and expects a TextMessage on
	 * CONFIG_DATA, whose text is converted into a VlConfigWrapper as the result.
	 */
	@Override
	public SyncRequest<VlConfigWrapper> receiveConfig()
	{
		return Events.getInstance().request(
				ToolCommunication.getToolTopic(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG),
				new TextMessage("requested"),
				ToolCommunication.getToolTopic(toolId, ToolCommunication.CommunicationTopic.CONFIG_DATA),
				TextMessage.class,
				(TextMessage m) -> 
				{
					return VlConfigWrapper.create(m.getMessage());
				});			
	}
	
	/**
	 * Same pattern as receiveConfig, with REQUEST_CONFIG_VERSION and CONFIG_VERSION, and the reply
	 * text returned unchanged as the version.
	 */
	@Override
	public SyncRequest<String> receiveConfigVersion()
	{
		return Events.getInstance().request(
				ToolCommunication.getToolTopic(toolId, ToolCommunication.CommunicationTopic.REQUEST_CONFIG_VERSION),
				new TextMessage("requested"),
				ToolCommunication.getToolTopic(toolId, ToolCommunication.CommunicationTopic.CONFIG_VERSION),
				TextMessage.class,
				(TextMessage m) -> m.getMessage());
	}
}
