package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class BearingPropertySpecifications.
 */
public enum BearingPropertySpecifications { 

	/**
	 * Header
	 */
	Header;
	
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
		// The only constant yields the ID "BearingPropertySpecifications.Header".
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * searches for the enum with the id.
	 *
	 * @param id the ID
	 * @return the bearing property specification
	 */
	public static BearingPropertySpecifications fromID(String id) {
		// Any id other than that Header ID returns null.
		for (BearingPropertySpecifications lu : BearingPropertySpecifications.values()) {
			if (lu.getID().equals(id)) {
				return lu;
			}
		}

		return null;
	}
}
