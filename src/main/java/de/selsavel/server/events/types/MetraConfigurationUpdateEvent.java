/*
 * Immutable event identifying a configuration update by project, tool id and realm. It is
 * published on the fixed topic project/configuration_update, and toString lists the three ids.
 */
package de.selsavel.server.events.types;

import de.selsavel.server.events.Event;

public class MetraConfigurationUpdateEvent implements Event {

	private static final long serialVersionUID = 2782787543959685802L;
	
	private final long projectId;
	/**
	 * Unlike ChannelDataEvent, the tool id here is a long rather than a String.
	 */
	private final long toolId;
	private final long realmId;
	
	public MetraConfigurationUpdateEvent(long projectId, long toolId, long realmId) {
		this.projectId = projectId;
		this.toolId = toolId;
		this.realmId = realmId;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getToolId() {
		return toolId;
	}

	public long getRealmId() {
		return realmId;
	}


	public static String generateEventTopic(){
		return "project/configuration_update";
	}
	
	public String toString(){
		return String.format("MetraConfigurationUpdateEvent [projectId=%s, toolId=%s, realmId=%s]"
				, projectId, toolId, realmId);
	}
	
}
