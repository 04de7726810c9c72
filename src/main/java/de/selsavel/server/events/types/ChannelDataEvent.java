/*
 * Immutable event identifying a channel's data by project, tool id, channel index and realm. Its
 * topic is the fixed string project/channel_data, not built per project, so listeners tell
 * projects apart by the fields. toString lists all four fields for logging.
 */
package de.selsavel.server.events.types;

import de.selsavel.server.events.Event;

public class ChannelDataEvent implements Event{
	
	private static final long serialVersionUID = 624120197174331297L;
	
	private final long projectId;
	private final String toolId;
	private final long channelIndex;
	private final long realmId;

	public ChannelDataEvent(long projectId, String toolId, long channelIndex, long realmId) {
		this.projectId = projectId;
		this.toolId = toolId;
		this.channelIndex = channelIndex;
		this.realmId = realmId;
	}
	
	public long getProjectId() {
		return projectId;
	}

	public String getToolId() {
		return toolId;
	}

	public long getChannelIndex() {
		return channelIndex;
	}

	public long getRealmId() {
		return realmId;
	}
	
	public static String generateEventTopic() {
		return "project/channel_data";
	}
	
	public String toString(){
		return String.format("ChannelDataEvent [projectId=%s, toolId=%s, channelIndex=%s, realmId=%s]"
				, projectId, toolId, channelIndex, realmId);
	}

}
