package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The Class BearingProperties.
 */
public enum BearingProperties { 

	/**
	 * Header	
	 */
	Header,
	
	/**
	 * Alternating cycling frequency: Description of the automatic switching of the cyclic frequencies
	 */
	AlternatingCyclingFrequency, 
	
	/***
	 * Impulse pattern: the measurement was taking under impulse pattern 
	 */
	ImpulsePattern, 
	
	/**
	 * ShockPattern: the measurement was taking under shock pattern 
	 */
	ShockPattern,
	
	/**
	 * UnderLoad: the measurement was taking under load of the bearing
	 */
	UnderLoad, 
	
	/**
	 * OverLoad: the measurement was taking while there was no load under the bearing
	 */
	OverLoad;
	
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
		// The ID is "BearingProperties." plus the constant name, e.g.
		// "BearingProperties.UnderLoad", used as the translation key.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * searches for the enum with the id.
	 *
	 * @param id the ID
	 * @return the BearingProperties for the id
	 */
	public static BearingProperties fromID(String id) {
		// Unknown ids give null, not an exception.
		for (BearingProperties lu : BearingProperties.values()) {
			if (lu.getID().equals(id)) {
				return lu;
			}
		}

		return null;
	}
}
