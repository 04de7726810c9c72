/*
 * Event naming a changed asset by id. A static helper builds the per-project topic string; for
 * example, project 7 gives projects/7/assetchanged.
 */
package de.selsavel.server.events.types;

import de.selsavel.server.events.Event;

public class AssetChangedEvent implements Event {

	private static final long serialVersionUID = 2278823155611957016L;
	
	private final long assetId;

	public AssetChangedEvent(long assetId){
		this.assetId=assetId;
	}
	
	public static String generateEventTopic(long projectId){
		return String.format("projects/%s/assetchanged", projectId);
	}

	public long getAssetId() {
		return assetId;
	}	
}
