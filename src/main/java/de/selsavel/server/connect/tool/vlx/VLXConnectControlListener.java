/*
 * Callbacks for data a VLX proxy receives: the config version, the parsed config and the
 * characteristic values. Each has an empty default body, so implementers override only the events
 * they handle.
 */
package de.selsavel.server.connect.tool.vlx;

import de.selsavel.server.connect.listener.ConnectApiControlListener;
import de.selsavel.server.connect.tool.vlx.message.ChannelCharacteristicValueResponse;
import de.selsavel.server.importer.parser.VlConfigWrapper;

import java.util.List;

public interface VLXConnectControlListener extends ConnectApiControlListener
{
	public default void onConfigVersionReceived(VlxControlProxy connector, String configVersion)
	{		
	}
	
	public default void onConfigReceived(VlxControlProxy connector, VlConfigWrapper config)
	{		
	}
	
	public default void onChannelCharacteristicValueReceived(VlxControlProxy connector, List<ChannelCharacteristicValueResponse> characteristicValues)
	{		
	}
}
