/*
 * Turns a parsed VLX configuration wrapper into its object form by passing the wrapper's DTO, and
 * the wrapper itself, to VlConfig.from.
 */
package de.selsavel.server.importer.converter;

import de.selsavel.server.importer.converter.dto.VlConfig;
import de.selsavel.server.importer.parser.VlConfigWrapper;

import java.util.Objects;

/**
 * Turns a parsed VLX configuration into its object form.
 */
public final class VlConfigConverter {

	private VlConfigConverter() {
	}

	public static VlConfig convertToObjectBasedConfig(VlConfigWrapper configWrapper) {
		Objects.requireNonNull(configWrapper);
		// The wrapper goes along so the result's getVersionString reads the version currently set
		// on the wrapper's DTO, including one set after this conversion.
		return VlConfig.from(configWrapper.getConfig(), configWrapper);
	}
}
