package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class BearingDamageDistribution.
 */
public enum BearingDamageDistribution {
	
	/** The is the header will be identified separately. */
	Header,
	
	/** It is a local point damage that travels. */
	LocalSingular,
	
	/** There are other local damages. */
	LocalMultiple,
	
	/** Rotating punctiform damage is detected on the outer ring. */
	PunctualRotating,
	
	/** Rotating surface damage is detected on the outer ring. */
	PlanarRotating,
	
	/** A cage marker was detected */
	StandMarker;

	/**
	 * Gets the localized message for the enum
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}

	/**
	 * Gets the ID of the enum.
	 *
	 * @return the id
	 */
	public String getID() {
		// The ID is the simple class name plus the constant name, and it doubles as the key for
		// the localized message.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Determines for the given ID the corresponding bearing damage distribution.
	 *
	 * @param id the ID
	 * @return the bearing damage distribution
	 */
	public static BearingDamageDistribution fromID(String id) {
		// Unknown or null ids return null instead of throwing.
		for (BearingDamageDistribution ms : BearingDamageDistribution.values()) {
			if (ms.getID().equals(id)) {
				return ms;
			}
		}
		return null;
	}
}
