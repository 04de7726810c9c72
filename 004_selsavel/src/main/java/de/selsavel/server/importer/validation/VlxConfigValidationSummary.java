package de.selsavel.server.importer.validation;

import java.util.Collections;
import java.util.List;

/**
 * Result of validating a VLX configuration: errors make the configuration unusable, warnings point
 * at parts that will not give values or names.
 */
public class VlxConfigValidationSummary {

	private final List<String> errors;

	private final List<String> warnings;

	public VlxConfigValidationSummary(List<String> errors, List<String> warnings) {
		this.errors = Collections.unmodifiableList(errors);
		this.warnings = Collections.unmodifiableList(warnings);
	}

	/**
	 * True when no error was found; warnings do not count.
	 */
	public boolean isConfigValid() {
		return errors.isEmpty();
	}

	public List<String> getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return "VlxConfigValidationSummary [errors=" + errors + ", warnings=" + warnings + "]";
	}
}
