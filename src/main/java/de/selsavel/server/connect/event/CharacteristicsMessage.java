/*
 * Carries a list of channel characteristic value responses as an event payload.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.connect.tool.vlx.message.ChannelCharacteristicValueResponse;
import de.selsavel.server.events.Event;

import java.util.List;

/**
 * Should represent a list of Characteristics
 * from uniformity.
 */
public class CharacteristicsMessage implements Event {

	/**
	 * Stored as given without copying, so getValues returns the same list the constructor
	 * received.
	 */
	private List<ChannelCharacteristicValueResponse> values;
	
	private static final long serialVersionUID = -7903195917998165540L;

	public CharacteristicsMessage(List<ChannelCharacteristicValueResponse> fccvs) {
		this.values = fccvs;
	}
	
	/**
	 * Leaves values null, so getValues returns null for instances built this way.
	 */
	public CharacteristicsMessage() {
		
	}
	
	public List<ChannelCharacteristicValueResponse> getValues() {
		return this.values;
	}

	
}
