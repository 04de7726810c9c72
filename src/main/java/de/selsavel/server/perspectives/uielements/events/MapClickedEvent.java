/*
 * Immutable record of one map click: who sent it, the mouse details, a system value and the
 * clicked feature's id and name.
 */
package de.selsavel.server.perspectives.uielements.events;

import com.vaadin.shared.MouseEventDetails;

public class MapClickedEvent {
	
	
	private Object sender;
		
	private MouseEventDetails details;
	
	private String system;
	
	private String featureId;
	
	private String featureName;
	
	public MapClickedEvent(Object sender, MouseEventDetails details, String system, String featureId, String featureName)
	{
		this.sender = sender;
		this.details = details;
		this.system = system;
		this.featureId = featureId;
		this.featureName = featureName;
	}

	public Object getSender() {
		return sender;
	}

	public MouseEventDetails getDetails() {
		return details;
	}

	/**
	 * Returns the value passed as system.
	 */
	public String getSystemLevel() {
		return system;
	}

	public String getFeatureId() {
		return featureId;
	}

	public String getFeatureName() {
		return featureName;
	}
	
	/**
	 * A click on empty map area carries a null feature id, so a non-null id is the only test used.
	 */
	public boolean isFeatureClicked() {
		return featureId != null;
	}

}
