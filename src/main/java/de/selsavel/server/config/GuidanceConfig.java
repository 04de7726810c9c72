/*
 * Value holder that pairs a damage class number with its guidance text, plus a map of named data
 * access settings that starts out empty.
 */
package de.selsavel.server.config;

import java.util.Collections;
import java.util.Map;

public class GuidanceConfig {

	private int damageClass;
	private String guidance;
	/**
	 * Starts as an unmodifiable empty map, and nothing in this class replaces it.
	 */
	private Map<String, DataAccessConfig> inputConfig = Collections.emptyMap();

	public GuidanceConfig() {
	}

	public GuidanceConfig(int damageClass, String guidance) {
		this.damageClass = damageClass;
		this.guidance = guidance;
	}

	public int getDamageClass() {
		return damageClass;
	}

	public String getGuidance() {
		return guidance;
	}

	public Map<String, DataAccessConfig> getInputConfig() {
		return inputConfig;
	}

	@Override
	public String toString() {
		// Prints the damage class and guidance between dashed lines and leaves the input map out.
		return "---------Guidance------------\n" + "Damage Class: " + damageClass + "\n" + "Guidance: " + guidance
				+ "\n-----------------------------";
	}

}
