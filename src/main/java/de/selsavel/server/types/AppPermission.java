package de.selsavel.server.types;

import java.util.Objects;

/**
 * Application wide permissions that are not bound to a realm or project. Each constant carries the
 * Shiro permission string that is granted to roles and checked for the subject.
 */
public enum AppPermission {

	/**
	 * Switch the current realm to another one than the user's own.
	 */
	SwitchRealm("realms:switch"),
	/**
	 * Change the configuration of the diagnosis.
	 */
	ConfigureDiagnosis("diagnosis:configure"),
	/**
	 * Mark diagnosis hypotheses as reference.
	 */
	ReferenceHypotheses("diagnosis:hypotheses:reference");

	/**
	 * The string uses Shiro's wildcard form with colon-separated parts. A role granted e.g.
	 * "diagnosis:*" therefore also holds ConfigureDiagnosis and ReferenceHypotheses.
	 */
	private final String permission;

	private AppPermission(String permission) {
		this.permission = Objects.requireNonNull(permission);
	}

	public String getPermission() {
		return permission;
	}
}
