package de.selsavel.server.config;

/**
 * How one input of a {@link GuidanceConfig} gets its data, read from the guidance JSON under the
 * input's name. Nothing reads its settings yet, so it holds none; unknown JSON fields are
 * skipped.
 */
public class DataAccessConfig {

	/**
	 * For JSON deserialization.
	 */
	public DataAccessConfig() {
	}
}
