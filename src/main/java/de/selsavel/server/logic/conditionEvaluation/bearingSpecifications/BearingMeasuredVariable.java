package de.selsavel.server.logic.conditionEvaluation.bearingSpecifications;

/**
 * The class BearingMeasuredVariable.
 */
public enum BearingMeasuredVariable {     

	/** The header */       Header, 
	
	/** The path. */        Path,  
	
	/** The speed. */		Speed,
	
	/** The acceleration.  */      Acceleration, 
	
	/** The jerk. */        Jerk, 
	
	/** The jump. */		Jump,
	
	/** The u value. */        U, 
	
	/** The i value. */        I; 
	
	/**
	 * Gets the localized message for the enum.
	 *
	 * @return the localized message
	 */
	public String getLocalizedMessage() {
		return EnumUtil.bearingSpecUtil.getLocalizedMessage(getID());
	}
	
	/**
	 * Gets the id of the enum.
	 *
	 * @return the id of the enum
	 */
	public String getID() {
		// Single-letter constants such as U give IDs like "BearingMeasuredVariable.U".
		return getClass().getSimpleName() + "." + toString();
	}
	
	/**
	 * Searches for the enum for the id.
	 *
	 * @param id the id
	 * @return the bearing measured variable
	 */
	public static BearingMeasuredVariable fromID(String id) {
		// Returns null when no constant matches.
		for (BearingMeasuredVariable mv : BearingMeasuredVariable.values()) {
			if (mv.getID().equals(id)) {
				return mv;
			}
		}
		
		return null;
	}		
}
