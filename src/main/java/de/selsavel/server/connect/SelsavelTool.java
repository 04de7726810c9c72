/*
 * Wraps a user account as a permittable tool identity. Its tool id is the user's login, its
 * numeric id is the user's id, and its permission prefix is the tool prefix. Equality and hashing
 * depend only on the wrapped user.
 */
package de.selsavel.server.connect;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.security.Permittable;
import de.selsavel.server.security.types.PermittablePrefix;

public class SelsavelTool implements Permittable {
	private SelsavelUser toolAgent;
	
	/**
	 * The agent is required, and the field is set only here.
	 */
	public SelsavelTool(SelsavelUser toolAgent) {
		if (toolAgent == null) {
			throw new IllegalArgumentException();
		}
		this.toolAgent = toolAgent;
	}
	
	public SelsavelUser getToolAgent() {
		return this.toolAgent;
	}
	
	public String getToolId() {
		if (toolAgent == null) {
			return null;
		}
		
		return toolAgent.getLogin();
	}

	@Override
	public long getId() {
		if (toolAgent == null) {
			return 0;
		}
		return toolAgent.getId();
	}
	
	public boolean hasAgent() {
		return toolAgent != null;
	}

	@Override
	public int hashCode() {
		// Same result as 31 + the agent's hash code; for example, an agent hash of 5 gives 36,
		// matching equals, which compares only the agent.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((toolAgent == null) ? 0 : toolAgent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SelsavelTool other = (SelsavelTool) obj;
		if (toolAgent == null) {
			if (other.toolAgent != null)
				return false;
		} else if (!toolAgent.equals(other.toolAgent))
			return false;
		return true;
	}

	@Override
	public PermittablePrefix getPrefix() {
		return PermittablePrefix.tool;
	}

}
