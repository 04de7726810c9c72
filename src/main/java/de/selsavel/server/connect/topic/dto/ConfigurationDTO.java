/*
 * Carries configuration text; the no-arg constructor leaves content null, while the other
 * constructor rejects null.
 */
package de.selsavel.server.connect.topic.dto;

import java.util.Objects;

public class ConfigurationDTO 
{
	private String content;
	
	public ConfigurationDTO()
	{
	}
	
	public ConfigurationDTO(String configuration)
	{
		Objects.requireNonNull(configuration);
		this.content = configuration;
	}
	
	public String getContent() {
		return content;
	}
}
