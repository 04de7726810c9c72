package de.selsavel.server.importer.validation;

import java.util.Collections;
import java.util.List;

/**
 * Result of validating a VLX configuration: errors make the configuration unusable.
 */
public class VlxConfigValidationSummary {

	private final List<String> errors;

	public VlxConfigValidationSummary(List<String> errors) {
		// The list is wrapped as a view, not copied, so later additions to the caller's list show
		// through this summary.
		this.errors = Collections.unmodifiableList(errors);
	}

	/**
	 * True when no error was found; warnings do not count.
	 */
	public boolean isConfigValid() {
		return errors.isEmpty();
	}
}
