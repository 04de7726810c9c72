package de.selsavel.server.connect.topic.dto;

/**
 * This carries no fields and serializes as an empty object.
 */
public class ConfigurationRequestDTO 
{
	//No parameters required
	
	public ConfigurationRequestDTO()
	{
	}
}
