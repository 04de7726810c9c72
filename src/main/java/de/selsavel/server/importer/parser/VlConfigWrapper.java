package de.selsavel.server.importer.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.selsavel.server.importer.parser.dto.VlConfigDTO;

import java.util.Objects;

/**
 * Holds a parsed VLX configuration ({@link VlConfigDTO}) and turns it back into JSON. The DTO is
 * mutable (the version is set after parsing), so {@link #toJson()} always reflects its current
 * state.
 */
public class VlConfigWrapper {

	/**
	 * Lets NaN or Infinity limits be written back; without this option toJson would throw on them.
	 */
	private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	private final VlConfigDTO config;

	/**
	 * Only create builds instances, so config is never null.
	 */
	private VlConfigWrapper(VlConfigDTO config) {
		this.config = config;
	}

	/**
	 * Parses the JSON text of a VLX configuration.
	 *
	 * @throws com.google.gson.JsonSyntaxException if the text is not valid JSON of that layout
	 * @throws IllegalArgumentException if the text holds no configuration (empty or "null")
	 */
	public static VlConfigWrapper create(String json) {
		Objects.requireNonNull(json, "configuration json");
		final VlConfigDTO dto = GSON.fromJson(json, VlConfigDTO.class);
		if (dto == null) {
			throw new IllegalArgumentException("empty VLX configuration");
		}
		return new VlConfigWrapper(dto);
	}

	public VlConfigDTO getConfig() {
		return config;
	}

	public String toJson() {
		return GSON.toJson(config);
	}
}
