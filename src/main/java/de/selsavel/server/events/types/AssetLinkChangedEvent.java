/*
 * Event recording that a link between an asset and a data-source asset was added or removed. A
 * per-project topic builder goes with it; for example, project 7 gives
 * projects/7/channel-mappings.
 */
package de.selsavel.server.events.types;

import de.selsavel.server.events.Event;

public class AssetLinkChangedEvent implements Event {
	
	public enum Type{ADDED,REMOVED};

	private final Type type;
	private final long dataSourceAssetId;
	private final long assetId;
	
	/**
	 * The third argument, channelId, is stored as dataSourceAssetId.
	 */
	public AssetLinkChangedEvent(Type type, long assetId, long channelId){
		this.type=type;
		this.assetId=assetId;
		this.dataSourceAssetId=channelId;
	}
	
	public static String generateEventTopic(long projectId){
		return String.format("projects/%s/channel-mappings", projectId);
	}
	
	public Type getType(){
		return type;
	}

	public long getAssetId() {
		return assetId;
	}	
	
	public long getDataSourceAssetId() {
		return dataSourceAssetId;
	}	
}
