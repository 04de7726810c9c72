/*
 * Announces a tool by its required id and an optional version. The id is serialized as "id" under
 * both Jackson and Gson.
 */
package de.selsavel.server.connect.topic.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;
import java.util.Optional;

/**
 * Common tool advertisement DTO
 */
public class ToolAdvertisementDTO {
	
	/**
	 * Tool identification
	 */
	@JsonProperty("id")
	@SerializedName("id")
	String toolId;
	
	/**
	 * Optional version of the tool
	 */
	@JsonProperty(required = false)
	String version;
	
	public ToolAdvertisementDTO(String toolId, String version)
	{
		Objects.requireNonNull(toolId);
		this.toolId = toolId;
		this.version = version;
	}
	
	public String getToolId()
	{
		return toolId;
	}
	
	/**
	 * The stored version may be null; callers get an empty Optional then.
	 */
	public Optional<String> getVersion()
	{
		return Optional.ofNullable(version);
	}
}
