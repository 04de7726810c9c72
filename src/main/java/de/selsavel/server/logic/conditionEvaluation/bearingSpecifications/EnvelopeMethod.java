package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class EnvelopeMethod.
 */
public enum EnvelopeMethod {
	
	/** The absolute value. */ //|x| = { -x when x<0; x when x>=0  }
	AbsoluteValue,
	
	/** The hilbert transform. */
	HilbertTransform;
	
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
	 * @return the ID
	 */
	public String getID() {
		// The ID is "EnvelopeMethod." plus the constant name, used for translation.
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * searches for the enum with the id.
	 *
	 * @param id the ID
	 * @return the envelope method
	 */
	public static EnvelopeMethod fromID(String id) {
		// Returns null for an unknown id.
		for (EnvelopeMethod me : EnvelopeMethod.values()) {
			if (me.getID().equals(id)) {
				return me;
			}
		}
		return null;
	}
}
